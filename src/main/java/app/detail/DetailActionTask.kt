/*
 * The name the callers build and call BadgeDetails by: ProfileLoadCoroutine's
 * avatar result (kind 4: the image, or the name's initials when it fails) and the like button of
 * MultiTypeAdapter's comment rows (ClickDispatcher kind 10 invokes it with the comment; kind 3).
 */
package app.detail

typealias DetailActionTask = BadgeDetails
