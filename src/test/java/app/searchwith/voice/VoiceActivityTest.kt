/*
 * Runs VoiceActivity under Robolectric with a search-action intent and checks what it launches and
 * that it finishes. voiceSearch puts the query extra on the intent, targets either VoiceActivity
 * or a named alias, runs the activity through setup, then idles the main looper so queued work
 * finishes before assertions read started activities.
 */
package app.searchwith.voice

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceActivityTest {

    private fun voiceSearch(query: String, component: String = "VoiceActivity"): VoiceActivity {
        val intent = Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", query)
            .setComponent(ComponentName("app.searchwith.voice", "app.searchwith.voice.$component"))
        val activity = Robolectric.buildActivity(VoiceActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun aliasOpensItsEngine() {
        val activity = voiceSearch("kotlin & coroutines", "Alias_Brave_Search")
        val alias = activity.packageManager.getActivityInfo(activity.intent.component!!, 0)
        assertEquals(VoiceActivity::class.java.name, alias.targetActivity)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // Percent-encoding turns the space into %20 and & into %26 before the query fills {q} in
        // the seeded Brave template.
        assertEquals("https://search.brave.com/search?q=kotlin%20%26%20coroutines", started.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noAliasGoesToPinnedAiEngineSidecar() {
        val activity = voiceSearch("why")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName("app.searchwith.ai", "app.searchwith.ai.AiIntentActivity"), started.component)
        assertEquals("why", started.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Perplexity", started.getStringExtra("EXTRA_AI_ENGINE"))
        // With activity checking on, starting an intent that no activity resolves throws, so the
        // second run asserts VoiceActivity still finishes in that case.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(voiceSearch("why").isFinishing)
    }

    @Test
    fun blankQueryOrUnstoredEngineEndsQuietly() {
        // A whitespace-only query and an alias with no stored engine must both launch nothing yet
        // still finish.
        for (activity in listOf(voiceSearch(" "), voiceSearch("why", "Alias_Nowhere"))) {
            assertNull(shadowOf(activity).nextStartedActivity)
            assertTrue(activity.isFinishing)
        }
    }
}
