// Stand-in for the activity's androidx Lifecycle under the Flutter engine: observers in a list,
// the state moved by the host; LifecycleEventObservers hear each step.
package io.flutter.embedding.engine.plugins.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CopyOnWriteArrayList

class LocalLifecycle : Lifecycle() {
    private val observers = CopyOnWriteArrayList<LifecycleObserver>()
    private val owner = object : LifecycleOwner {
        override val lifecycle: Lifecycle get() = this@LocalLifecycle
    }

    @Volatile
    override var currentState: State = State.INITIALIZED
        private set

    override fun addObserver(observer: LifecycleObserver) {
        observers.add(observer)
        // A new observer is brought up to the current state, as androidx does.
        var state = State.INITIALIZED
        while (state < currentState) {
            val event = Event.upFrom(state)!!
            (observer as? LifecycleEventObserver)?.onStateChanged(owner, event)
            state = event.targetState
        }
    }

    override fun removeObserver(observer: LifecycleObserver) {
        observers.remove(observer)
    }

    /** Steps to [state] one event at a time, telling every observer of each. */
    fun moveTo(state: State) {
        while (currentState != state) {
            val event = if (currentState < state) Event.upFrom(currentState)!! else Event.downFrom(currentState)!!
            currentState = event.targetState
            for (observer in observers) {
                (observer as? LifecycleEventObserver)?.onStateChanged(owner, event)
            }
        }
    }
}
