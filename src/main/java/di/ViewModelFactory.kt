/*
 * Builds ViewModels on request by looking them up in a map of injected Providers.
 */
package di

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Provider

class ViewModelFactory(
    private val viewModelCreators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Uses the first entry whose key is modelClass or a subtype of it, so when several match,
        // map order decides; if none match, IllegalArgumentException is thrown.
        val viewModelCreator = viewModelCreators.entries.firstOrNull {
            modelClass.isAssignableFrom(it.key)
        }?.value ?: throw IllegalArgumentException("unknown model class $modelClass")

        try {
            return viewModelCreator.get() as T
        } catch (e: Exception) {
            throw RuntimeException(e)
        }

    }
}
