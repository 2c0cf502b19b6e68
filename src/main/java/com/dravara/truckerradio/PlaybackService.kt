/*
 * Native playback: an ExoPlayer wrapped in RadioPlayer, so that the page (through Bridge's
 * startService actions), the notification, headsets and Android Auto all reach the callbacks below.
 * They act on the ExoPlayer itself; calling the RadioPlayer would call them again.
 */
package com.dravara.truckerradio

import android.content.Intent
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.collect.ImmutableList

class PlaybackService : MediaSessionService() {
    private lateinit var exo: ExoPlayer
    private lateinit var radio: RadioPlayer
    private lateinit var session: MediaSession

    override fun onCreate() {
        super.onCreate()
        exo = ExoPlayer.Builder(this).build()
        exo.addListener(object : Player.Listener {
            // An error leaves the player idle: "stopped".
            override fun onEvents(player: Player, events: Player.Events) = Station.set(when {
                player.isPlaying -> "playing"
                player.playbackState == Player.STATE_BUFFERING -> "buffering"
                else -> "stopped"
            })
        })
        radio = RadioPlayer(exo, { start(false) }, {
            exo.stop(); LocationService.stop(this); Station.set("stopped")
        }, { start(true) })
        session = MediaSession.Builder(this, radio).setCustomLayout(listOf(
            button(R.drawable.ic_skip, "Next", Player.COMMAND_SEEK_TO_NEXT),
            button(R.drawable.ic_close, "Close", Player.COMMAND_STOP))).build()
        // The default provider leaves out layout buttons without a session command: show both.
        setMediaNotificationProvider(object : DefaultMediaNotificationProvider(this) {
            override fun getMediaButtons(s: MediaSession, c: Player.Commands,
                layout: ImmutableList<CommandButton>, showPause: Boolean) = s.customLayout
        })
        addSession(session)
    }

    private fun button(icon: Int, name: String, command: Int) =
        CommandButton.Builder().setIconResId(icon).setDisplayName(name).setPlayerCommand(command).build()

    /** fromSong asks the station to start the next song from its beginning. */
    private fun start(fromSong: Boolean) {
        exo.setMediaItem(MediaItem.fromUri(Station.streamUrl(this, fromSong)))
        exo.prepare(); exo.play()
        if (Station.locationYes(this)) LocationService.start(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "play" -> radio.play()
            "stop" -> radio.stop()
            "next" -> radio.seekToNext()
            "song" -> radio.song(intent.getLongExtra("pos", 0), intent.getLongExtra("len", 0))
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    override fun onDestroy() {
        session.release(); exo.release()
        super.onDestroy()
    }
}
