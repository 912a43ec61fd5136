/*
 * Keeps all drafts as one Gson-encoded JSON array under a single SharedPreferences key. Each save
 * or remove reads the whole list through list, changes it in memory and writes the full array
 * back.
 */
package com.velrevio.field.app.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object DraftStore {
    private const val FILE = "miorafield_drafts"
    private const val KEY = "drafts_json"
    private val gson = Gson()

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun list(ctx: Context): List<Draft> {
        // A missing key means nothing was saved yet or clearAll ran.
        val raw = prefs(ctx).getString(KEY, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<Draft>>() {}.type
            gson.fromJson<List<Draft>>(raw, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun save(ctx: Context, draft: Draft) {
        val list = list(ctx).toMutableList()
        val idx = list.indexOfFirst { it.clientLogId == draft.clientLogId }
        // A draft with a matching clientLogId is replaced in place; a new one goes to the front,
        // so list returns the newest first.
        if (idx >= 0) list[idx] = draft else list.add(0, draft)
        write(ctx, list)
    }

    fun remove(ctx: Context, clientLogId: String) {
        val list = list(ctx).filter { it.clientLogId != clientLogId }
        write(ctx, list)
    }

    fun count(ctx: Context): Int = list(ctx).size

    private fun write(ctx: Context, list: List<Draft>) {
        // apply updates the in-memory preferences at once and saves to disk in the background.
        prefs(ctx).edit().putString(KEY, gson.toJson(list)).apply()
    }

    fun clearAll(ctx: Context) {
        prefs(ctx).edit().remove(KEY).apply()
    }
}
