/*
 * Makes a media3 player act like a radio: transport commands go to callbacks, and the timeline is
 * built from song() values. After song() supplies a length and the wrapped player has media, every
 * duration, position and buffer getter answers from the three volatile fields. Otherwise they fall
 * back to the wrapped player.
 */
package com.dravara.truckerradio

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player

/**
 * Wraps the real player so that play, stop and next go to the given callbacks. Once song(pos, len)
 * has supplied the current song's length and position, duration and position are reported from
 * those, with the position advancing while the player is playing.
 */
class RadioPlayer(
    player: Player,
    private val onPlay: () -> Unit,
    private val onStop: () -> Unit,
    private val onNext: () -> Unit,
) : ForwardingPlayer(player) {

    /**
     * The fields are volatile so values written by song() on one thread are seen by getters called
     * on another.
     */
    @Volatile private var songPos = 0L       // position at the moment song() was called
    @Volatile private var songLen = 0L       // song length, ms (0 = not yet known)
    @Volatile private var songAt = 0L        // elapsedRealtime() when song() was called

    fun song(posMs: Long, lenMs: Long) {
        songPos = posMs
        songLen = lenMs
        songAt = android.os.SystemClock.elapsedRealtime()
    }

    // True once a song length is known and the player has media.
    private fun known() = songLen > 0 && wrappedPlayer.mediaItemCount > 0

    /**
     * Example: after song(30_000, 180_000), 5 s of playing gives 35_000. When not playing, elapsed
     * is 0, so it returns songPos. After 200 s it is clamped to 180_000.
     */
    private fun nowPos(): Long {
        val elapsed = if (wrappedPlayer.isPlaying)
            android.os.SystemClock.elapsedRealtime() - songAt else 0L
        return (songPos + elapsed).coerceIn(0, songLen)
    }

    override fun getDuration() = if (known()) songLen else super.getDuration()
    override fun getContentDuration() = if (known()) songLen else super.getContentDuration()
    override fun getCurrentPosition() = if (known()) nowPos() else super.getCurrentPosition()
    override fun getContentPosition() = if (known()) nowPos() else super.getContentPosition()
    // The buffered position follows the play position.
    override fun getBufferedPosition() = if (known()) nowPos() else super.getBufferedPosition()
    override fun getContentBufferedPosition() = if (known()) nowPos() else super.getContentBufferedPosition()
    /**
     * Reports nothing buffered ahead of the position, which matches the buffered position equal to
     * the play position.
     */
    override fun getTotalBufferedDuration() = if (known()) 0L else super.getTotalBufferedDuration()

    // With a known length the item is reported as neither live nor dynamic.
    override fun isCurrentMediaItemLive() = if (known()) false else super.isCurrentMediaItemLive()
    override fun isCurrentMediaItemDynamic() = if (known()) false else super.isCurrentMediaItemDynamic()

    override fun play() = onPlay()
    override fun pause() = onStop()       // pause stops playback too
    override fun stop() = onStop()
    /**
     * Controllers that toggle playWhenReady reach the same callbacks as play() and stop().
     */
    override fun setPlayWhenReady(playWhenReady: Boolean) = if (playWhenReady) onPlay() else onStop()
    override fun seekToNext() = onNext()
    override fun seekToNextMediaItem() = onNext()
    /**
     * Next is always true. Every other command is answered by getAvailableCommands below, which
     * strips previous and all seeking.
     */
    override fun isCommandAvailable(command: Int): Boolean =
        when (command) {
            Player.COMMAND_SEEK_TO_NEXT,
            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM -> true
            else -> availableCommands.contains(command)
        }

    // Next is always offered; previous and seeking are withheld.
    override fun getAvailableCommands(): Player.Commands =
        super.getAvailableCommands().buildUpon()
            .add(Player.COMMAND_SEEK_TO_NEXT)
            .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
            .remove(Player.COMMAND_SEEK_TO_PREVIOUS)
            .remove(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
            .remove(Player.COMMAND_SEEK_BACK)
            .remove(Player.COMMAND_SEEK_FORWARD)
            .remove(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
            .build()

    /**
     * Always claims a next item, so next stays enabled even with a single stream item.
     */
    override fun hasNextMediaItem() = true
}
