/*
 * Stand-in for the Play services Task that the sign-in stand-in returns. Its work is already done
 * when it is handed out, so a completion listener runs at once.
 */
package com.google.android.gms.tasks

class Task<T> internal constructor(val isSuccessful: Boolean, val result: T?) {
    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
