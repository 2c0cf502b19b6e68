/*
 * Checks Updater end to end against StationStandIn. An announced version of 1 leads to no APK
 * fetch and no installer. With version 2, the page sees the download status, then an empty status,
 * and then a content URI install intent starts whose file matches the served bytes.
 */
package com.dravara.truckerradio

import android.content.Intent
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StationStandIn
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @Before fun fresh() = resetApp()

    @Test fun update() {
        val upToDate = launch()
        // Wait for the version request, then allow time for a download that should never be made.
        until { StationStandIn.requests.isNotEmpty() }
        Thread.sleep(300)
        assertTrue(StationStandIn.requests.none { it.endsWith(".apk") })
        assertNotEquals(Intent.ACTION_VIEW, shadowOf(upToDate).peekNextStartedActivity()?.action)

        StationStandIn.version = 2
        // The latch holds the APK response open, so the "Downloading update…" status can be seen
        // before the download ends.
        StationStandIn.holdApk = CountDownLatch(1)
        val act = launch()
        val page = shadowOf(web(act))
        until { "GET /downloads/truckerradio.apk" in StationStandIn.requests }
        idle()
        assertEquals("window.trUpdate&&window.trUpdate(\"Downloading update…\")", page.lastEvaluatedJavascript)
        // Releasing the latch lets the download finish; the status is cleared before the installer
        // intent starts.
        StationStandIn.holdApk!!.countDown()
        until { shadowOf(act).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        idle()
        assertEquals("window.trUpdate&&window.trUpdate(\"\")", page.lastEvaluatedJavascript)
        val install = shadowOf(act).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        // The installer gets read access to the content URI, and the cached file equals the served
        // package byte for byte.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(File("target/truckerradio.ap_").readBytes(), File(act.cacheDir, "truckerradio.apk").readBytes())
    }
}
