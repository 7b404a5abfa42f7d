package com.raldetro

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.Test

/**
 * The start command (see README): starts MainActivity against the server stand-in, signed out,
 * and prints the visible text of the first screen. The normal test run leaves it out.
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        waitForText("没有账号？注册")
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.map { it.text }
        println("RaldeTro started against $baseUrl, first screen: " + texts.joinToString(" | "))
    }
}
