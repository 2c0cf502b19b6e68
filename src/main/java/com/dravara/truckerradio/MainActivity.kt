/*
 * Hosts the station's web player in a WebView and ties it to native playback state and location
 * sharing. onCreate registers a Station listener so every state change reaches the page on the UI
 * thread, asks for notification permission on API 33 and up, builds the WebView, then runs the
 * location prompt. The WebView keeps station pages inside, sends other links out, shows a local
 * retry page when the main frame fails, and rebuilds itself if its renderer dies. Location sharing
 * runs from the dialog to the stored choice, then the runtime permission, then LocationService,
 * which is only started while Station.state is not "stopped".
 */
package com.dravara.truckerradio

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

class MainActivity : Activity() {
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Station.set calls the listener on whichever thread changed the state, so the push hops
        // to the UI thread before touching the WebView.
        Station.listener = { runOnUiThread { push(it) } }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Request code 1 passes through onRequestPermissionsResult without effect, since that
            // method only acts on code 2.
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // This sets web, which onResume touches right after onCreate, so it has to run here.
        buildWeb()

        // First run: ask about location sharing right away. No is a real answer.
        askLocation(force = false)
    }

    private fun buildWeb() {
        web = WebView(this)
        setContentView(web)
        web.setBackgroundColor(0xFF11151A.toInt())
        val s = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.mediaPlaybackRequiresUserGesture = false
        // Appends a marker to the default agent string so every request from this WebView carries
        // it.
        s.userAgentString = s.userAgentString + " TruckerRadioApp/1.0"
        // Page script reaches the Bridge as window.TRNative; it gets both the application context
        // and this activity.
        web.addJavascriptInterface(Bridge(applicationContext, this), "TRNative")
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val u = req.url
                // Station pages stay in the WebView; downloads and other hosts open externally.
                if (u.host == Uri.parse(Station.BASE).host &&
                    !(u.path ?: "").startsWith("/downloads/")) return false
                // Returning true cancels the WebView's own load, so a /downloads/ link on the
                // station host is also handed to an outside app.
                startActivity(Intent(Intent.ACTION_VIEW, u))
                return true
            }
            // Each finished load re-sends the current state, because the page's trNativeState hook
            // only exists once the page has loaded.
            override fun onPageFinished(view: WebView, url: String) { pushState() }
            // If the renderer process dies, drop the dead WebView and build a new one
            // instead of letting the app go down with it.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // Returning true from this callback tells the WebView the app handled the crash;
                // returning false would end the whole process.
                try {
                    (view.parent as? ViewGroup)?.removeView(view)
                    view.destroy()
                } catch (_: Exception) {}
                runOnUiThread {
                    // buildWeb replaces the content view and reloads PLAYER, so the fresh page
                    // gets the state again through onPageFinished.
                    buildWeb()
                }
                return true
            }
            override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Only a failed main frame gets the fallback page; failed sub-resources leave the
                // page as it is. Its link points at PLAYER, which stays in the WebView.
                if (req.isForMainFrame)
                    view.loadDataWithBaseURL(null,
                        "<body style='background:#11151a;color:#e8edf2;font-family:sans-serif;text-align:center;padding:60px 20px'>" +
                        "<h2>Trucker Radio</h2><p>Can't reach the station right now.</p>" +
                        "<p><a style='color:#e0902a;font-size:20px' href='${Station.PLAYER}'>Try again</a></p></body>",
                        "text/html", "utf-8", null)
            }
        }
        web.loadUrl(Station.PLAYER)
    }

    // ------- location sharing (asked once) -------
    fun askLocation(force: Boolean) {
        val cur = Station.location(this)
        if (cur == "yes" && !force) { ensureLocationPermission(); return }
        if (cur != "" && !force) return      // already answered, don't nag
        // Not cancelable, so the dialog only closes through one of the two buttons and a choice is
        // always stored.
        AlertDialog.Builder(this)
            .setTitle("Show where you are?")
            .setMessage(
                "Trucker Radio can share your position every ten minutes while you listen. " +
                "Everyone listening can see your name, the town, the road you're on and your " +
                "speed on the listener map.")
            .setPositiveButton("Share") { _, _ ->
                Station.setLocation(this, "yes"); ensureLocationPermission()
            }
            .setNegativeButton("No thanks") { _, _ ->
                Station.setLocation(this, "no"); LocationService.stop(this)
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Either location permission is enough; with one granted the service starts only if playback
     * is not stopped.
     */
    private fun ensureLocationPermission() {
        val fine = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) {
            // The answer comes back in onRequestPermissionsResult under request code 2.
            requestPermissions(
                arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION), 2)
        } else if (Station.state != "stopped") LocationService.start(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 2) {
            // Any grant counts, so coarse location alone still starts the service; a full denial
            // stores "no" so the dialog does not come back.
            if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
                if (Station.state != "stopped") LocationService.start(this)
            } else Station.setLocation(this, "no")   // denied
        }
    }

    private fun push(state: String) {
        // The state goes between single quotes, and the && guard makes this do nothing until the
        // page has defined trNativeState.
        web.evaluateJavascript("window.trNativeState&&window.trNativeState('$state')", null)
    }
    fun updateStatus(s: String) {
        // quote() yields a quoted, escaped string literal, so quotes or newlines in s stay inside
        // the argument; the runOnUiThread below lets any thread call this.
        val js = JSONObject.quote(s)
        runOnUiThread { web.evaluateJavascript("window.trUpdate&&window.trUpdate($js)", null) }
    }
    private fun pushState() { push(Station.state) }

    override fun onResume() {
        // The state is pushed again after the WebView and its timers resume, so the page catches
        // up with changes made while it was paused.
        super.onResume(); web.onResume(); web.resumeTimers(); pushState()
        Updater.resume(this)
    }
    /**
     * pauseTimers is process-wide and affects every WebView, not just this one.
     */
    override fun onPause() { web.onPause(); web.pauseTimers(); super.onPause() }
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { if (web.canGoBack()) web.goBack() else moveTaskToBack(true) }
    override fun onDestroy() {
        // Cleared first so Station stops calling push on a destroyed activity and its WebView.
        Station.listener = null
        try { web.destroy() } catch (_: Exception) {}
        super.onDestroy()
    }
}
