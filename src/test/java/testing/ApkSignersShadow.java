package testing;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Stands in, for the tests that use it (@Config shadows), for the platform's reading of an APK's
 * v1 signers, whose JAR natives (android.util.jar.StrictJarFile) the host lacks: the archive is
 * parsed as built without its signers, then every entry is read through the JVM's verifying
 * JarFile, and the certificates that signed each of them become the package's signers (none, and
 * no package, when an entry is unsigned or signed otherwise).
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ApkSignersShadow extends ShadowApplicationPackageManager {
    private static final int SIGNING = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~SIGNING);
        if (info == null || (flags & SIGNING) == 0) return info;
        Signature[] signers = null;
        try (JarFile jar = new JarFile(path, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    in.readAllBytes();
                }
                CodeSigner[] codeSigners = entry.getCodeSigners();
                if (codeSigners == null) return null;
                Signature[] entrySigners = new Signature[codeSigners.length];
                for (int i = 0; i < codeSigners.length; i++) {
                    entrySigners[i] = new Signature(codeSigners[i].getSignerCertPath().getCertificates().get(0).getEncoded());
                }
                if (signers != null && !Arrays.equals(signers, entrySigners)) return null;
                signers = entrySigners;
            }
        } catch (IOException | SecurityException | CertificateEncodingException e) {
            return null;
        }
        if (signers == null) return null;
        SigningInfo signingInfo = new SigningInfo();
        Shadow.<ShadowSigningInfo>extract(signingInfo).setSignatures(signers);
        info.signingInfo = signingInfo;
        info.signatures = signers;
        return info;
    }
}
