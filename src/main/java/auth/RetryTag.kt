/*
 * Request tag that marks a request sent with the long timeout (ApiClient.sendRequest,
 * JsonPostTask, MapBodyPostTask).
 */
package auth

class RetryTag(val attempt: Int)
