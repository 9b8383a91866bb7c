/*
 * Tag of a request to the public registry: SessionRegistry.signRequest leaves a request carrying
 * it unsigned.
 */
package app.ads

class PublicRegistryReceipt
