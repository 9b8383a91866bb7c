/*
 * Suspending action asking the remote repository to mark all notifications read.
 */
package app.notifications2

import com.garvenix.orgs.data.remote.RemoteRepository

private val markAllReadAction = suspend { RemoteRepository.updateNotification("read_all", "") }
