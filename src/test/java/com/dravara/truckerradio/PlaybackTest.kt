/*
 * Runs PlaybackService as Android would, through runServices, and checks playback started from the
 * page, the notification's two buttons and RadioPlayer's rules. StationStandIn serves the tone
 * stream and records each stream request. Playback and state changes happen on other threads, so
 * tests wait with until.
 */
package com.dravara.truckerradio

import android.app.NotificationManager
import androidx.media3.common.Player
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StationStandIn

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @Before fun fresh() = resetApp()

    /**
     * Only stream fetches count; the player page and version requests are left out.
     */
    private fun streams() = StationStandIn.requests.filter { it.startsWith("GET /stream?") }

    /**
     * Starts playback through Bridge, creates the service and waits until ExoPlayer reports
     * "playing".
     */
    private fun playing(act: MainActivity): PlaybackService {
        bridge(act).play("${Station.BASE}/stream?dev=cab42&noicy=1")
        val service = runServices()[PlaybackService::class.java.name] as PlaybackService
        until { Station.state == "playing" }
        return service
    }

    @Test fun playFromThePage() {
        val act = launch()
        playing(act)
        // The stream URL carries the page's dev and noicy values, then t.
        assertTrue(streams().single().startsWith("GET /stream?dev=cab42&noicy=1&t="))
        assertEquals("window.trNativeState&&window.trNativeState('playing')", shadowOf(web(act)).lastEvaluatedJavascript)
        // Next refetches the stream with from=song, so the station starts a new song from its
        // beginning.
        bridge(act).next()
        runServices()
        until { streams().size == 2 && Station.state == "playing" }
        assertTrue(streams()[1].startsWith("GET /stream?dev=cab42&noicy=1&from=song&t="))
        bridge(act).stop()
        runServices()
        assertEquals("stopped", Station.state)
    }

    @Test fun mediaControls() {
        playing(launch())
        val notifications = shadowOf(app().getSystemService(NotificationManager::class.java))
        // The notification appears asynchronously; its two actions are the custom Next and Close
        // buttons, in layout order.
        until { notifications.allNotifications.singleOrNull()?.actions != null }
        val (skip, close) = notifications.allNotifications.single().actions
        assertEquals(listOf(R.drawable.ic_skip, R.drawable.ic_close), listOf(skip.icon, close.icon))
        // Sending each action's intent goes back through the service, just as a tap would.
        skip.actionIntent.send()
        runServices()
        until { streams().size == 2 }
        assertTrue(streams()[1].contains("&from=song&"))
        close.actionIntent.send()
        runServices()
        until { Station.state == "stopped" }
    }

    @Test fun radioRules() {
        val act = launch()
        // The session's player is the RadioPlayer; pausing it stops playback outright, so the
        // state becomes "stopped".
        val player = playing(act).sessions.single().player
        player.pause()
        assertEquals("stopped", Station.state)
        // The page's song position and length become the player's position and duration.
        bridge(act).song(30_000, 180_000)
        runServices()
        assertEquals(180_000, player.duration)
        assertEquals(30_000, player.currentPosition)
        // Next is offered, but previous and seeking within the song are not.
        assertTrue(player.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT))
        assertFalse(player.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS))
        assertFalse(player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM))
    }
}
