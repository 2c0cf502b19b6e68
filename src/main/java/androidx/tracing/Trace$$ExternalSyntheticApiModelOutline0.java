/*
 * Static helpers that each wrap one framework call: leaving the foreground state of a media
 * session service, creating an audio track builder, or building a video performance point.
 */
package androidx.tracing;

import android.media.AudioTrack;
import android.media.MediaCodecInfo;

import androidx.media3.session.MediaSessionService;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static void m(MediaSessionService mediaSessionService, int notificationBehavior) {
        // The int goes unchanged to stopForeground as its behavior flags.
        mediaSessionService.stopForeground(notificationBehavior);
    }

    public static void m_2() {
    }

    public static void m$1() {
    }

    public static AudioTrack.Builder m() {
        return new AudioTrack.Builder();
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint m(int width, int height, int frameRate) {
        // Arguments keep width, height, frame-rate order.
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }
}
