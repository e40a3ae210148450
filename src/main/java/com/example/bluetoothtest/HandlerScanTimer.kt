/*
 * Backs ScanTimer with the Android main looper, so each task runs on the main thread.
 */
package com.example.bluetoothtest

import android.os.Handler
import android.os.Looper

/**
 * 生产环境 [ScanTimer]：在主线程 Handler 上延迟执行 task；返回的函数把该 runnable 从队列移除。
 * handler 首次使用时才创建。
 */
class HandlerScanTimer : ScanTimer {
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    override fun schedule(delayMs: Long, task: () -> Unit): () -> Unit {
        // Using one Runnable gives removeCallbacks the exact object to drop; once it has run,
        // cancelling does nothing.
        val runnable = Runnable(task)
        handler.postDelayed(runnable, delayMs)
        return { handler.removeCallbacks(runnable) }
    }
}
