/*
 * Creates RewardViewModel for ViewModelProvider, and isAvailable reports true only when
 * RemoteRepository's cached state belongs to the current session generation and its third value is
 * available.
 */
package app.reward

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.library.SessionStore
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.cachedState

object RewardViewModelFactory : ViewModelProvider.Factory {

    val isAvailable
        get() = RemoteRepository.cachedState.run {
            first == SessionStore.sessionGeneration &&
                    third.available
        }

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(
        modelClass: Class<T>
    ): T = RewardViewModel() as T

    /** The points screen reads the factory under these forms too. */
    val instance: RewardViewModelFactory get() = this

    operator fun invoke(): RewardViewModelFactory = this

    @JvmName("checkAvailable")
    fun isAvailable(): Boolean = isAvailable
}
