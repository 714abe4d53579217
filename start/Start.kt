// The start: launches the app in Robolectric as Android's launcher does and taps the buttons named
// by -Dtaps, while AndroidHost plays Android's part; see README.md for the command and its properties.
package ru.galvanex.notes

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val host = AndroidHost(File(System.getProperty("release")), System.getProperty("allow.install", "true").toBoolean())
        host.launch(System.getProperty("download").toBoolean())
        println("== start\n" + host.screen().joinToString("\n"))
        for (text in System.getProperty("taps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            host.tap(text)
            println("== tap «$text»\n" + host.screen().joinToString("\n"))
        }
    }
}
