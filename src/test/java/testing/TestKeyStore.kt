/*
 * Registers an "AndroidKeyStore" provider whose key store and RSA generator share one in-memory
 * map by alias. install must run before the app asks for the provider. Generator reads the alias
 * and size from the app's spec by reflection, makes the pair and files it under that alias. Store
 * then answers lookups, aliases, size and deletions from the same map. Cert wraps a stored public
 * key so the store can return it as a certificate.
 */
package testing

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

/**
 * The "AndroidKeyStore" provider the app's session store encrypts with, which the test host lacks:
 * RSA pairs made by alias and kept in memory.
 */
object TestKeyStore {
    /**
     * Belongs to the object, so pairs outlive a single test until they are deleted or replaced by
     * the same alias.
     */
    private val pairs = ConcurrentHashMap<String, KeyPair>()

    fun install() {
        // The provider is added only when none of that name is registered, so calling install
        // again has no effect.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(Provider())
    }

    class Provider : java.security.Provider("AndroidKeyStore", "1.0", "in-memory keystore for tests") {
        init {
            // Classes are named as strings, as the provider API requires; they are created by
            // reflection and need public no-argument constructors.
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyPairGenerator.RSA", Generator::class.java.name)
        }
    }

    class Generator : KeyPairGeneratorSpi() {
        private var alias = ""
        /**
         * Used when initialize never sets a size.
         */
        private var bits = 2048

        override fun initialize(keysize: Int, random: SecureRandom?) {
            bits = keysize
        }

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Reads getKeystoreAlias and getKeySize by reflection, so any spec with those methods
            // works. A size of 0 or less falls back to 2048, and a spec lacking either method
            // throws.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            bits = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 2048
        }

        override fun generateKeyPair(): KeyPair =
            KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(bits) }.generateKeyPair()
                .also { pairs[alias] = it }
    }

    class Cert(private val key: PublicKey) : Certificate("X.509") {
        /**
         * The encoding is the public key's own bytes.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) {}
        override fun verify(key: PublicKey?, sigProvider: String?) {}
        override fun toString() = "test certificate"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        /**
         * Null for an unknown alias; the password is not checked.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        /**
         * A chain of exactly one certificate, or null when the alias is unknown.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { Cert(it.public) }
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Entries can only be added through Generator; every set call throws.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            pairs.remove(alias)
        }
        /**
         * Copies the keys to a list first, so later changes to the map do not reach the
         * enumeration.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(pairs.keys.toList())
        override fun engineContainsAlias(alias: String) = pairs.containsKey(alias)
        override fun engineSize() = pairs.size
        override fun engineIsKeyEntry(alias: String) = pairs.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Nothing is written or read; the entries exist only in memory.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }
}
