/*
 * Carries current signer and rotation-history SHA-256 lists with a basis and history status;
 * multipleSigners may be null.
 */
package app.library

data class SignerReport(
    val basis: String,
    val currentSignersSha256: List<String>,
    val rotationHistorySha256: List<String>,
    val multipleSigners: Boolean?,
    val historyStatus: String
) {
    /**
     * Prints every field under the label Report.
     */
    override fun toString(): String =
        "Report(basis=$basis, currentSignersSha256=$currentSignersSha256, " +
            "rotationHistorySha256=$rotationHistorySha256, multipleSigners=$multipleSigners, " +
            "historyStatus=$historyStatus)"
}
