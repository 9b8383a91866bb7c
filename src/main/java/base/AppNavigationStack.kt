/*
 * The post at the root of each task's detail screens, keyed by task id; readers lock the map.
 */
package base

object AppNavigationStack {
    @JvmField
    val rootPosts: MutableMap<Int, String> = HashMap()
}
