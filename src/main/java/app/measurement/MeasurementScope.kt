package app.measurement

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Registers every URI of the request as a source, each in its own coroutine of the scope. */
fun measurementScopeBlock(client: MeasurementClient, request: BannerHolder?): suspend CoroutineScope.() -> Unit = {
    request?.registrationUris?.forEach { uri ->
        launch { client.registerSource(uri, request.inputEvent) }
    }
}
