package app.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

/**
 * Hands each value of its source to observers once: an observer added later, as when a view comes
 * back from another screen, does not get the last event again.
 */
class EventStream<T>(source: LiveData<T>) : MediatorLiveData<T>() {
    private var pending = false

    init {
        addSource(source) {
            pending = true
            value = it
        }
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner) {
            if (pending) {
                pending = false
                observer.onChanged(it)
            }
        }
    }
}

fun <T> LiveData<T>.toEventStream(): EventStream<T> = EventStream(this)
