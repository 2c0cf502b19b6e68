/*
 * Holds the process-wide playback state string and its single listener. It also keeps device id,
 * location choice and name in a private preferences file named "station". set() only notifies on a
 * real change, so a repeated state never reaches the listener. The device id comes from a stream
 * URL's dev parameter, or else from a random UUID saved on first use.
 */
package com.dravara.truckerradio

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.util.UUID

/** Shared playback state and its listener, plus stored preferences (device id, location choice, name). */
object Station {
    const val BASE = "https://stream.example"
    const val PLAYER = "$BASE/player?app=native"

    @Volatile var state: String = "stopped"
        /**
         * Only set() can change the state, so every change passes through the listener.
         */
        private set
    @Volatile var listener: ((String) -> Unit)? = null

    @Synchronized fun set(s: String) {
        if (s == state) return
        state = s
        // The listener runs on the caller's thread; MainActivity's listener moves the work to the
        // UI thread itself.
        listener?.invoke(s)
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("station", Context.MODE_PRIVATE)

    /** Stores the device id from a stream URL's dev parameter. */
    fun remember(ctx: Context, streamUrl: String) {
        val dev = Uri.parse(streamUrl).getQueryParameter("dev")
        // A missing or blank dev parameter leaves any stored id unchanged.
        if (!dev.isNullOrBlank()) prefs(ctx).edit().putString("dev", dev).apply()
    }

    fun dev(ctx: Context): String {
        val p = prefs(ctx)
        var d = p.getString("dev", null)
        // apply() writes in the background, but the new id is returned at once and later reads
        // already see it.
        if (d.isNullOrBlank()) { d = UUID.randomUUID().toString(); p.edit().putString("dev", d).apply() }
        return d
    }

    /** Location sharing choice: "" not asked yet, "yes" or "no". */
    fun location(ctx: Context) = prefs(ctx).getString("loc", "") ?: ""
    fun locationYes(ctx: Context) = location(ctx) == "yes"
    fun setLocation(ctx: Context, v: String) = prefs(ctx).edit().putString("loc", v).apply()

    fun name(ctx: Context) = prefs(ctx).getString("name", "") ?: ""
    fun setName(ctx: Context, n: String) =
        prefs(ctx).edit().putString("name", n.trim().take(60)).apply()

    /** The stream URL for this device, ending in the current time. */
    fun streamUrl(ctx: Context, fromSong: Boolean): String {
        val dev = dev(ctx)
        val from = if (fromSong) "&from=song" else ""
        // The trailing t parameter makes each URL distinct, e.g. dev=<id>&noicy=1&from=song&t=<ms>
        // when fromSong is true.
        return "$BASE/stream?dev=$dev&noicy=1$from&t=${System.currentTimeMillis()}"
    }
}
