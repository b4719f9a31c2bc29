/*
 * Builds the root shell command that types remote text on the device. The command goes to the
 * shell through su's standard input, so the text is single-quoted for the shell, and spaces are
 * written as %s, which is how `input text` takes a space.
 */
package com.brivatix.ai.data.remote

object RemoteInput {
    fun rootText(text: String): String {
        // Control characters cannot be typed by `input text`; they are dropped.
        val typed = text.filter { !it.isISOControl() }.replace(" ", "%s")
        return "input text '" + typed.replace("'", "'\\''") + "'"
    }
}
