/*
 * Fetches the comment list for one channel from the remote repository.
 */
package radio

import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.remote.Repo
import com.garvenix.orgs.data.remote.RemoteRepository

suspend fun fetchList(channelId: String): Repo.ListResult<Comment> = RemoteRepository.channelComments(channelId)
