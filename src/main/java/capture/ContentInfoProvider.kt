/*
 * A screen that describes what it shows for a support report (the title, the kind of content, its
 * id and the stream).
 */
package capture

import app.capture.SupportReport

interface ContentInfoProvider {
    fun describeContent(): SupportReport
}
