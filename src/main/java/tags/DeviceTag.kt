/*
 * Request tag carrying the auth token a JSON post was made for (JsonPostTask).
 */
package tags

class DeviceTag(val token: String)
