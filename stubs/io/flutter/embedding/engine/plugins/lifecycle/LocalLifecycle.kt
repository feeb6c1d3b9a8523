// Stand-in for the activity's androidx Lifecycle under the Flutter engine: observers in a list,
// the state moved by the host. No observer of the project listens for events, so none are sent.
package io.flutter.embedding.engine.plugins.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import java.util.concurrent.CopyOnWriteArrayList

class LocalLifecycle : Lifecycle() {
    private val observers = CopyOnWriteArrayList<LifecycleObserver>()

    @Volatile
    override var currentState: State = State.INITIALIZED
        private set

    override fun addObserver(observer: LifecycleObserver) {
        observers.add(observer)
    }

    override fun removeObserver(observer: LifecycleObserver) {
        observers.remove(observer)
    }

    fun moveTo(state: State) {
        currentState = state
    }
}
