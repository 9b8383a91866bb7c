/*
 * A screen that shows a content item (a title, an episode, a source being played): the support
 * report (SupportReport.buildReport) names the item the screen reports as its content.
 */
package app.capture

interface Action {
    fun content(): Content?
}
