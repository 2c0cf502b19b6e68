/*
 * The page's window.TRNative. Its methods run on a background thread, so playback calls go as
 * startService actions that PlaybackService handles on the main thread.
 */
package com.dravara.truckerradio

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface

class Bridge(private val ctx: Context, private val act: MainActivity) {
    /** The page's stream URL carries the device id in dev. */
    @JavascriptInterface fun play(streamUrl: String) { Station.remember(ctx, streamUrl); send("play") }
    @JavascriptInterface fun stop() = send("stop")
    @JavascriptInterface fun next() = send("next")
    /** The current song's position and length for the media session's timeline. */
    @JavascriptInterface fun song(posMs: Long, lenMs: Long) =
        send("song", Intent().putExtra("pos", posMs).putExtra("len", lenMs))

    @JavascriptInterface fun name() = Station.name(ctx)
    @JavascriptInterface fun setName(n: String) = Station.setName(ctx, n)
    @JavascriptInterface fun askLocation() = act.runOnUiThread { act.askLocation(true) }

    private fun send(action: String, extras: Intent = Intent()) {
        ctx.startService(extras.setClass(ctx, PlaybackService::class.java).setAction(action))
    }
}
