/*
 * How far the measurement of the installed APK got: still PENDING, MEASURED (a hash and size are
 * known), SPLIT_INSTALL (the app came as split APKs, so one file's hash says nothing) or
 * UNAVAILABLE. wireName is the form reports send to the API.
 */
package app.library

enum class MeasurementStatus(val wireName: String) {
    PENDING("pending"),
    MEASURED("measured"),
    SPLIT_INSTALL("split_install"),
    UNAVAILABLE("unavailable"),
}
