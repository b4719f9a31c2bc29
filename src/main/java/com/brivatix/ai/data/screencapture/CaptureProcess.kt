/*
 * Waits for a child process's exit code under a single deadline, while two daemon threads discard
 * its stdout and stderr. The child's stdin is closed first, then exitValue is polled every 50 ms
 * inside withTimeout. On normal exit, timeout or cancellation, the finally block destroys the
 * process, closes its output pipes and interrupts the readers. A timeout arrives as the
 * TimeoutCancellationException thrown by withTimeout rather than as a return value.
 */
package com.brivatix.ai.data.screencapture

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import java.io.IOException
import java.io.OutputStream

/**
 * Runs a one-shot child process to completion under one bounded deadline.
 *
 * Background threads drain and discard stdout/stderr so the child never
 * blocks on a full pipe while its exit is awaited.
 */
object CaptureProcess {
    suspend fun run(process: Process, timeoutMs: Long): Int {
        val readers = listOf(process.inputStream, process.errorStream).map { stream ->
            Thread {
                try {
                    stream.use { input ->
                        input.copyTo(object : OutputStream() {
                            override fun write(b: Int) = Unit
                            override fun write(b: ByteArray, off: Int, len: Int) = Unit
                        })
                    }
                } catch (_: IOException) {
                }
            }.apply {
                isDaemon = true
                start()
            }
        }
        return try {
            // Closing stdin gives the child end of input, so a child that reads stdin does not
            // wait for data that will never come.
            process.outputStream.close()
            // Poll the non-blocking `exitValue()` under `withTimeout` so the
            // wait for the child stays bounded and cancellable.
            withTimeout(timeoutMs) {
                var exitCode: Int? = null
                while (exitCode == null) {
                    exitCode = try {
                        process.exitValue()
                    } catch (_: IllegalThreadStateException) {
                        null
                    }
                    // delay suspends rather than blocks, so this is where the timeout and outside
                    // cancellation take effect.
                    if (exitCode == null) delay(CAPTURE_PROCESS_POLL_MS)
                }
                exitCode
            }
        } finally {
            // Stop the child if it is still running after cancellation or
            // timeout, and release the reader threads.
            process.destroy()
            // Closing the pipes ends copyTo in the reader threads; errors are ignored because a
            // reader's use block may already have closed its stream.
            try {
                process.inputStream.close()
            } catch (_: Exception) {
            }
            try {
                process.errorStream.close()
            } catch (_: Exception) {
            }
            readers.forEach(Thread::interrupt)
        }
    }

    private const val CAPTURE_PROCESS_POLL_MS = 50L
}
