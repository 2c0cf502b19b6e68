/*
 * Drives MainActivity through Robolectric shadows and checks its observable behaviour. This covers
 * the start-up page, settings and permission request, link routing, offline and renderer-crash
 * recovery, and state pushed to the page. It also covers the notification and location permission
 * flow with its dialog, back handling, and Station's state, device-id and stream-URL rules. Each
 * test starts from resetApp, so no service, listener or request log carries over between tests.
 */
package com.dravara.truckerradio

import android.Manifest.permission.*
import android.app.Activity
import android.content.DialogInterface.*
import android.content.Intent
import android.content.pm.PackageManager.*
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun fresh() = resetApp()

    /**
     * A minimal GET request; mainFrame lets a test tell a page load apart from a resource such as
     * an image.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun start() {
        val act = launch()
        assertEquals(Station.PLAYER, shadowOf(web(act)).lastLoadedUrl)
        assertTrue(web(act).settings.javaScriptEnabled)
        assertTrue(web(act).settings.userAgentString.endsWith(" TruckerRadioApp/1.0"))
        assertNotNull(bridge(act))
        // Launch requests only the notification permission, with request code 1, and shows the
        // location dialog at the same time.
        val asked = shadowOf(act).lastRequestedPermission
        assertEquals(1, asked.requestCode)
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), asked.requestedPermissions)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test fun links() {
        val act = launch()
        val client = shadowOf(web(act)).webViewClient
        shadowOf(act).clearNextStartedActivities()                    // the permission request
        // A page under the station's base stays in the WebView: false is returned and no activity
        // is started.
        assertFalse(client.shouldOverrideUrlLoading(web(act), request("${Station.BASE}/news")))
        assertNull(shadowOf(act).nextStartedActivity)
        // Both the APK path and a page on another host are handed to ACTION_VIEW with exactly that
        // URL.
        for (url in listOf("${Station.BASE}/downloads/truckerradio.apk", "https://maps.example/x")) {
            assertTrue(client.shouldOverrideUrlLoading(web(act), request(url)))
            assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse(url)).toUri(0), shadowOf(act).nextStartedActivity.toUri(0))
        }
    }

    @Test fun offline() {
        val web = web(launch())
        val err = object : WebResourceError() {
            override fun getErrorCode() = 0
            override fun getDescription() = "offline"
        }
        // A failed sub-resource leaves the page alone; only a failed main-frame load replaces it
        // with an offline page that links back to PLAYER.
        shadowOf(web).webViewClient.onReceivedError(web, request("${Station.BASE}/a.png", false), err)
        assertNull(shadowOf(web).lastLoadDataWithBaseURL)
        shadowOf(web).webViewClient.onReceivedError(web, request(Station.PLAYER), err)
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("href='${Station.PLAYER}'"))
    }

    @Test fun rendererCrash() {
        val act = launch()
        val dead = web(act)
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Returning true keeps the app process alive. Once the looper runs, a new WebView replaces
        // the dead one and loads PLAYER again.
        assertTrue(shadowOf(dead).webViewClient.onRenderProcessGone(dead, detail))
        idle()
        assertNotSame(dead, web(act))
        assertEquals(Station.PLAYER, shadowOf(web(act)).lastLoadedUrl)
    }

    @Test fun stateToThePage() {
        val act = launch()
        val page = shadowOf(web(act))
        Station.set("buffering")
        idle()
        assertEquals("window.trNativeState&&window.trNativeState('buffering')", page.lastEvaluatedJavascript)
        // updateStatus evaluates trUpdate. onPageFinished then resends the current state, so a
        // reloaded page learns it again and the last script is the state call.
        act.updateStatus("x")
        idle()
        page.webViewClient.onPageFinished(web(act), Station.PLAYER)
        assertEquals("window.trNativeState&&window.trNativeState('buffering')", page.lastEvaluatedJavascript)
    }

    @Test fun locationChoice() {
        val act = launch()
        // Grant notifications through the permission activity's result, then accept the location
        // dialog: the choice is stored as "yes" and fine plus coarse are requested with code 2.
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(POST_NOTIFICATIONS))
            .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PERMISSION_GRANTED)))
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("yes", Station.location(act))
        assertEquals(2, shadowOf(act).lastRequestedPermission.requestCode)
        val asked = shadowOf(act).lastRequestedPermission.requestedPermissions
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), asked)
        val coarseOnly = intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED)
        // Coarse alone is enough to share, but nothing starts while the radio is stopped; once the
        // state is "playing", the same result starts LocationService.
        act.onRequestPermissionsResult(2, asked, coarseOnly)
        assertNull(shadowOf(app()).nextStartedService)                // stopped: nothing to share
        Station.set("playing")
        act.onRequestPermissionsResult(2, asked, coarseOnly)
        assertEquals(LocationService::class.java.name, shadowOf(app()).nextStartedService.component!!.className)
        // Denying both permissions turns the stored choice to "no".
        act.onRequestPermissionsResult(2, asked, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        assertEquals("no", Station.location(act))

        // Refusing in the dialog after a "yes" stores "no" and also stops a running
        // LocationService.
        Station.setLocation(act, "yes")
        act.askLocation(true)
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("no", Station.location(act))
        assertEquals(LocationService::class.java.name, shadowOf(app()).nextStoppedService.component!!.className)
        // With a choice already stored, a new launch shows no dialog.
        ShadowAlertDialog.reset()
        launch()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    /**
     * Back walks the WebView's history first. With no history left, the task moves to the back
     * instead of finishing.
     */
    @Test fun back() {
        val act = launch()
        shadowOf(web(act)).setCanGoBack(true)
        act.onBackPressed()
        assertEquals(1, shadowOf(web(act)).goBackInvocations)
        assertFalse(shadowOf(act).isTaskMovedToBack)
        shadowOf(web(act)).setCanGoBack(false)
        act.onBackPressed()
        assertTrue(shadowOf(act).isTaskMovedToBack)
    }

    @Test fun stationRules() {
        val heard = mutableListOf<String>()
        Station.listener = { heard += it }
        // A repeated state is not passed on, so the listener hears "playing" once.
        Station.set("playing"); Station.set("playing"); Station.set("stopped")
        assertEquals(listOf("playing", "stopped"), heard)

        val id = Station.dev(app())
        assertEquals(id, Station.dev(app()))
        // The device id survives a URL without dev and one whose dev decodes to a blank.
        Station.remember(app(), "${Station.BASE}/stream?noicy=1")
        Station.remember(app(), "${Station.BASE}/stream?dev=%20")
        assertEquals(id, Station.dev(app()))
        // A non-blank dev replaces the id. streamUrl then keeps dev and noicy, adds a numeric t,
        // and adds from=song only when fromSong is true.
        Station.remember(app(), "${Station.BASE}/stream?dev=truck7")
        val url = Uri.parse(Station.streamUrl(app(), true))
        assertEquals(listOf("truck7", "1", "song"), listOf("dev", "noicy", "from").map { url.getQueryParameter(it) })
        assertNotNull(url.getQueryParameter("t")?.toLongOrNull())
        assertNull(Uri.parse(Station.streamUrl(app(), false)).getQueryParameter("from"))
    }
}
