// Stand-in for Anko Commons (org.jetbrains.anko), which no registry here serves: the doAsync and
// uiThread helpers the app calls. doAsync runs its block on a background executor; uiThread runs
// its block on the main looper while the receiver is still reachable.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val executor: ExecutorService = Executors.newFixedThreadPool(2 * Runtime.getRuntime().availableProcessors()) { runnable ->
    Thread(runnable, "anko-async").apply { isDaemon = true }
}

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * Runs [task] on a background thread. The receiver is held weakly; an exception thrown by the
 * task is logged and ends up in the returned future.
 */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit<Unit> {
        try {
            context.task()
        } catch (error: Throwable) {
            Log.e("doAsync", "background task failed", error)
            throw error
        }
    }
}

/**
 * Runs [f] on the main thread (at once when already there, else posted to the main looper).
 * Returns false, and runs nothing, when the receiver of doAsync is gone.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) {
        f(ref)
    } else {
        mainHandler.post { f(ref) }
    }
    return true
}
