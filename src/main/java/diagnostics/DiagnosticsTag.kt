/*
 * Tag of a diagnostics upload: the owner key (Diagnostics.currentOwnerKey) the batch was built
 * for. GuardInterceptor aborts the request once the current owner is another one.
 */
package diagnostics

class DiagnosticsTag(val owner: String)
