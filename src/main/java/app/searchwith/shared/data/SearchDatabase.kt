/*
 * Keeps search engines in one SQLite table, seeded on creation with a non-AI engine and a pinned
 * AI engine. getDatabase builds the helper on the application context, searchEngineDao wraps its
 * database, and each DAO lookup returns at most one row mapped to SearchEngine.
 */
package app.searchwith.shared.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.CoroutineScope

data class SearchEngine(val name: String, val baseTemplateUrl: String, val isAiEngine: Boolean)

class SearchDatabase private constructor(context: Context) : SQLiteOpenHelper(context, "engines.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE engine (name TEXT, baseTemplateUrl TEXT, isAiEngine INTEGER, isPinned INTEGER)")
        db.execSQL(
            "INSERT INTO engine VALUES (?, ?, 0, 0), (?, ?, 1, 1)",
            arrayOf("Brave Search", "https://search.brave.com/search?q={q}",
                "Perplexity", "https://www.perplexity.ai/search?q={q}")
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun searchEngineDao() = SearchEngineDao(readableDatabase)

    companion object {
        fun getDatabase(context: Context, scope: CoroutineScope) = SearchDatabase(context.applicationContext)
    }
}

class SearchEngineDao(private val db: SQLiteDatabase) {

    fun getEngineByName(name: String) = first("name = ?", arrayOf(name))

    fun getFirstPinnedEngine() = first("isPinned = 1", null)

    /**
     * Orders by rowid with limit 1, so the earliest inserted match wins and no match gives null;
     * from the seed, getFirstPinnedEngine yields Perplexity, the only pinned row.
     */
    private fun first(where: String, args: Array<String>?): SearchEngine? =
        db.query("engine", null, where, args, null, null, "rowid", "1").use {
            if (it.moveToFirst()) SearchEngine(it.getString(0), it.getString(1), it.getInt(2) != 0) else null
        }
}
