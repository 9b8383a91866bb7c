/*
 * Fetches the comment list for one channel from the remote repository.
 */
package radio

import com.garvenix.orgs.data.remote.Repo
import com.garvenix.orgs.data.remote.RemoteRepository

suspend fun fetchList(channelId: String): Repo.ListResult = RemoteRepository.channelComments(channelId)
