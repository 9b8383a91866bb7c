/*
 * The name LambdaAction kind 1 builds its end-of-request step by: ActionThunk,
 * whose kind 17 takes the comment's id out of the set of ids in flight.
 */
package app.actions

typealias CommentAction = app.download.ActionThunk
