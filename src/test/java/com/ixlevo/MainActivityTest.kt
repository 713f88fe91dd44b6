/*
 * Drives the launched MainActivity through its header and tab bar: it checks the tab selected at
 * launch, switches tabs, flips the language both ways and opens and closes the settings sheet.
 * Every step runs in one test on the same activity, so each step starts from the state the
 * previous one left.
 */
package com.ixlevo

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun tabsAndLanguageSwitchFromTheHeaderAndTabBar() {
        rule.onNodeWithTag(FgTags.WORDMARK).assertExists()
        // Events is the tab selected at launch, before any click.
        rule.onNodeWithTag(FgTags.TAB_EVENTS).assertIsSelected()

        rule.onNodeWithTag(FgTags.TAB_MARKET).performClick()
        rule.onNodeWithTag(FgTags.TAB_MARKET).assertIsSelected()
        // The You tab is matched by its English label together with selectability, so other "You"
        // text cannot match; this only works while English labels show, which is why it runs
        // before the switch to ES.
        val youTab = rule.onNode(hasText("You") and isSelectable())
        youTab.performClick()
        youTab.assertIsSelected()
        rule.onNodeWithTag(FgTags.YOU).assertExists()

        // ES relabels the tab bar, and the choice is kept in the app's preferences.
        rule.onNodeWithTag("language-es").performClick()
        rule.onNodeWithText("Eventos").assertExists()
        rule.onNodeWithText("Mercado local").assertExists()
        // The flag is read from the "fulton-grid" preferences file in private mode; with false as
        // the default, the assertion passes only if the switch wrote true.
        assertTrue(rule.activity.getSharedPreferences("fulton-grid", 0).getBoolean("spanish", false))
        rule.onNodeWithTag("language-en").performClick()
        // Switching back must remove every "Eventos" node, so the check is on all matches being
        // gone.
        assertTrue(rule.onAllNodesWithText("Eventos").fetchSemanticsNodes().isEmpty())

        // The gear opens the settings sheet; Done closes it.
        rule.onNodeWithTag(FgTags.SETTINGS).performClick()
        rule.onNodeWithTag(FgTags.SETTINGS_LANGUAGE).assertExists()
        rule.onNodeWithTag(FgTags.SETTINGS_DONE).performClick()
        rule.onNodeWithTag(FgTags.SETTINGS_LANGUAGE).assertDoesNotExist()
    }
}
