/*
 * Launches MainActivity by hand and writes the first screen's visible texts, one per line, for
 * inspection.
 */
package com.velrevio.field.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.velrevio.field.app.data.SessionStore
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README), not a test: starts MainActivity under Robolectric with the server-URL
 * setting pointed at -Dfield.server, and writes the texts of the first screen to target/start-screen.txt.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * An empty compose rule is used because ActivityScenario launches the activity below, not the
     * rule.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // The store is initialised before the URL is written, and both happen before launch so the
        // activity starts with that address. Without the property, the default local address is
        // used.
        SessionStore.init(ApplicationProvider.getApplicationContext())
        SessionStore.baseUrl = System.getProperty("field.server") ?: "http://127.0.0.1:8089/"
        ActivityScenario.launch(MainActivity::class.java).use {
            // Waiting for idle lets the first composition finish before the tree is read.
            rule.waitForIdle()
            val lines = mutableListOf("server: ${SessionStore.baseUrl}")
            // Depth-first walk: each node's Text values become lines, a non-empty editable value
            // is added in brackets, and then its children follow.
            fun collect(n: SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
                n.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.isNotEmpty()) lines += "[$it]" }
                n.children.forEach(::collect)
            }
            // The unmerged tree keeps each Text as its own node instead of merging it into its
            // parent.
            collect(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            // The path is relative to the working directory; postfix ends the file with a newline.
            File("target/start-screen.txt").writeText(lines.joinToString("\n", postfix = "\n"))
        }
    }
}
