/*
 * Handles voice search requests by reading the spoken query, choosing a stored search engine and
 * passing the query on to a browser or an AI activity. Both onCreate and onNewIntent feed
 * handleIntent, which looks up the engine in a coroutine and then calls executeSearch. The engine
 * is chosen by the name in the activity-alias the intent targeted, or else the first pinned
 * engine. The activity finishes itself on every path through handleIntent, whether the search
 * launched, failed or was skipped.
 */
package app.searchwith.voice

import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import app.searchwith.shared.data.SearchDatabase
import app.searchwith.shared.data.SearchEngine
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class VoiceActivity : ComponentActivity() {

    /**
     * Opened on first use, which happens inside the coroutine in handleIntent.
     */
    private val database by lazy { SearchDatabase.getDatabase(this, MainScope()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent is ignored, so nothing new runs for it.
        intent?.let { handleIntent(it) }
    }

    private fun handleIntent(intent: Intent) {
        // The spoken phrase arrives in the query extra
        val query = intent.getStringExtra(SearchManager.QUERY) ?: ""
        
        // Extract the engine name from the activity-alias component
        // e.g. .Alias_DuckDuckGo -> DuckDuckGo
        val shortcutClass = intent.component?.shortClassName ?: ""
        // Class names cannot hold spaces, so underscores stand for them: ".Alias_Brave_Search"
        // gives "Brave Search". Any other component gives an empty name.
        val targetEngineName = if (shortcutClass.startsWith(".Alias_")) {
            shortcutClass.substringAfter(".Alias_").replace("_", " ")
        } else ""

        Log.i("VoiceActivity", "Voice Search Request: '$query' via '$targetEngineName'")

        // A blank query finishes at once without touching the database.
        if (query.isNotBlank()) {
            MainScope().launch {
                val engine = if (targetEngineName.isNotBlank()) {
                    database.searchEngineDao().getEngineByName(targetEngineName)
                } else {
                    database.searchEngineDao().getFirstPinnedEngine()
                }

                Log.d("VoiceActivity", "Routing search to engine: ${engine?.name ?: "NONE"}")
                
                if (engine != null) {
                    // Only a missing handler app is caught here, and finish still runs afterwards.
                    try {
                        executeSearch(query, engine)
                    } catch (e: ActivityNotFoundException) {
                        Log.e("VoiceActivity", "No app can open ${engine.name}.", e)
                    }
                } else {
                    Log.e("VoiceActivity", "Engine '$targetEngineName' not found in database.")
                }
                
                finish()
            }
        } else {
            Log.w("VoiceActivity", "Empty query received from voice.")
            finish()
        }
    }

    private fun executeSearch(query: String, engine: SearchEngine) {
        if (engine.isAiEngine) {
            // The intent names its target component in another package explicitly and passes the
            // engine name along with the query.
            val aiIntent = Intent().apply {
                component = ComponentName("app.searchwith.ai", "app.searchwith.ai.AiIntentActivity")
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, query)
                putExtra("EXTRA_AI_ENGINE", engine.name)
                putExtra("EXTRA_IS_AD_SUPPORTED", false)
                putExtra("EXTRA_IS_TELEMETRY_ENABLED", false)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            Log.d("VoiceActivity", "Launching AI Summary Sidecar for voice search.")
            startActivity(aiIntent)
        } else {
            // Each "{q}" becomes the encoded query, so "cats & dogs" becomes "cats%20%26%20dogs".
            val searchUrl = engine.baseTemplateUrl.replace("{q}", Uri.encode(query))
            Log.d("VoiceActivity", "Launching browser for: $searchUrl")
            
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(searchUrl)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(browserIntent)
        }
    }
}
