/*
 * Wraps each observer so that it passes on a value only after setValue has marked it pending, and
 * clears that flag when it delivers.
 */
package com.quavebex.corp.msc15.login

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

/**
 * MutableLiveData that delivers each value set to every observer at most once.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {
    /**
     * Holds the wrappers created in observe, so that setValue can mark each one pending.
     */
    private val observers = CopyOnWriteArraySet<ObserverWrapper<in T>>()

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // A new wrapper starts not pending, so a value set before this call is not delivered to
        // it.
        val wrapper = ObserverWrapper(observer)
        observers.add(wrapper)
        super.observe(owner, wrapper)
    }

    override fun setValue(value: T?) {
        // The flags are set before super.setValue dispatches, so each wrapper forwards this value
        // once, and any later re-delivery of the same value finds the flag already cleared.
        observers.forEach { it.markPending() }
        super.setValue(value)
    }

    override fun removeObserver(observer: Observer<in T>) {
        observers.remove(observer)
        super.removeObserver(observer)
    }

    private class ObserverWrapper<T>(private val observer: Observer<in T>) : Observer<T> {

        private val pending = AtomicBoolean(false)

        override fun onChanged(event: T) {
            // compareAndSet checks and resets the flag in one atomic step, so one value reaches
            // the observer at most once.
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(event)
            }
        }

        fun markPending() {
            pending.set(true)
        }
    }
}
