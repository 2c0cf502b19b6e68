/* The app as Android starts it, and its services as Android runs them. */
package com.dravara.truckerradio

import android.app.Service
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StationStandIn
import java.time.Duration

private val services = HashMap<String, Service>()

fun app() = RuntimeEnvironment.getApplication()

/** The last test's services end and no old activity listens; the station is up. */
fun resetApp() {
    services.values.forEach { it.onDestroy() }; services.clear()
    Station.listener = null; Station.set("stopped")
    StationStandIn.start(); StationStandIn.requests.clear(); StationStandIn.version = 1
}

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun web(act: MainActivity) = act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

fun bridge(act: MainActivity) = shadowOf(web(act)).getJavascriptInterface("TRNative") as Bridge

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Creates each started service once and hands it its intents. */
fun runServices(): Map<String, Service> {
    while (true) {
        val i = shadowOf(app()).nextStartedService ?: return services
        @Suppress("UNCHECKED_CAST") val type = Class.forName(i.component!!.className) as Class<Service>
        services.getOrPut(type.name) { Robolectric.buildService(type).create().get() }.onStartCommand(i, 0, 1)
    }
}

/** Runs the main looper, its clock and the other threads until cond holds. */
fun until(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}
