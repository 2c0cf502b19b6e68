/*
 * Posts the listener's position to the station's map every ten minutes while they listen: from GPS
 * with fine permission, from the network with coarse alone; with neither it stops itself.
 */
package com.dravara.truckerradio

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * Registers itself as the LocationListener, so each new position arrives in onLocationChanged
 * until onDestroy removes it.
 */
class LocationService : Service(), LocationListener {
    companion object {
        fun start(ctx: Context) { ctx.startService(Intent(ctx, LocationService::class.java)) }
        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, LocationService::class.java)) }
    }

    /**
     * Looked up on each use rather than kept in a field.
     */
    private val lm get() = getSystemService(LOCATION_SERVICE) as LocationManager

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val granted = { p: String -> checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED }
        // Fine permission picks GPS, and coarse alone picks the network provider. With neither,
        // the service stops and returns START_NOT_STICKY, so Android won't recreate it.
        val provider = when {
            granted(Manifest.permission.ACCESS_FINE_LOCATION) -> LocationManager.GPS_PROVIDER
            granted(Manifest.permission.ACCESS_COARSE_LOCATION) -> LocationManager.NETWORK_PROVIDER
            else -> { stopSelf(); return START_NOT_STICKY }
        }
        // 600,000 ms is the ten-minute interval. A minimum distance of 0 means a parked truck
        // still reports.
        lm.requestLocationUpdates(provider, 10 * 60_000L, 0f, this)
        // START_STICKY lets Android recreate the service with a null intent, which is fine because
        // the intent is never read.
        return START_STICKY
    }

    override fun onLocationChanged(l: Location) {
        // mapOf keeps insertion order, so fields go out as dev, name, lat, lon, speed; for
        // example, 25 m/s becomes speed=90.0.
        val form = mapOf("dev" to Station.dev(this), "name" to Station.name(this),
            "lat" to l.latitude, "lon" to l.longitude, "speed" to l.speed * 3.6f)   // m/s to km/h
            .map { (k, v) -> k + "=" + URLEncoder.encode(v.toString(), "UTF-8") }.joinToString("&")
        // Callbacks arrive on the main looper, where network access would throw, so the POST runs
        // on its own thread.
        thread {
            try {
                val c = URL("${Station.BASE}/location").openConnection() as HttpURLConnection
                c.doOutput = true
                c.outputStream.use { it.write(form.toByteArray()) }
                // Reading responseCode sends the request and waits for the reply; the body is
                // never read.
                c.responseCode; c.disconnect()
            } catch (_: Exception) {}   // the next position tries again
        }
    }

    /**
     * Updates are removed first, so no position arrives after the service is gone.
     */
    override fun onDestroy() { lm.removeUpdates(this); super.onDestroy() }
}
