// Stand-in for the Play Store's in-app update service (its client API): the store's answer, complete when made;
// its listeners run on the main thread.
package com.google.android.play.core.tasks

import android.os.Handler
import android.os.Looper

class Task<T>(private val result: T?, private val exception: Exception? = null) {
    /**
     * Always complete at construction, unlike Play's Task, which completes later, once the work
     * finishes.
     */
    val isComplete = true
    val isSuccessful = exception == null

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = apply { if (isSuccessful) onMain { listener(result as T) } }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> = apply { exception?.let { onMain { listener(it) } } }

    fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> = apply { onMain { listener(this) } }

    companion object {
        fun onMain(action: () -> Unit) {
            Handler(Looper.getMainLooper()).post(action)
        }
    }
}
