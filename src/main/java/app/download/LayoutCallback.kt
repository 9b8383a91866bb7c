/*
 * The cancellation handler a suspended download step registers: it receives the cause that
 * cancelled the step.
 */
package app.download

typealias LayoutCallback = (Throwable) -> Unit
