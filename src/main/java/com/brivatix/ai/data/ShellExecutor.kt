/*
 * Runs a single shell command as root by starting su and writing the command, followed by exit, to
 * its standard input. execute discards the outcome, while run reports whether su exited cleanly.
 */
package com.brivatix.ai.data

import java.io.DataOutputStream

/**
 * Runs shell commands through `su` (root required).
 */
object ShellExecutor {

    /**
     * Executes [command] with `su`, discarding the result.
     */
    fun execute(command: String) {
        run(command)
    }

    /**
     * Executes [command] with `su` and only returns success/failure. Returns false if there is
     * no `su` (the common non-root case).
     */
    fun run(command: String): Boolean {
        var process: Process? = null
        return try {
            // Errors share the output pipe, which is read to its end below.
            process = ProcessBuilder("su").redirectErrorStream(true).start()
            // use closes stdin after the trailing exit, so the shell ends and waitFor can return.
            DataOutputStream(process.outputStream).use { stream ->
                stream.writeBytes("$command\n")
                stream.writeBytes("exit\n")
                stream.flush()
            }
            // The output is read and dropped, so a command that prints more than the pipe holds
            // does not block before it exits.
            process.inputStream.use { it.readBytes() }
            // A nonzero exit status gives false; a missing su makes exec throw, which the catch
            // also turns into false.
            process.waitFor() == 0
        } catch (e: Exception) {
            process?.destroy()
            false
        }
    }
}
