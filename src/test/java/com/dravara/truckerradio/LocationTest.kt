/*
 * Checks both sides of location sharing: LocationService posts nothing without permission and
 * posts one exact form once fine permission is granted. It also checks that Bridge's name and
 * location calls reach the stored name and the location dialog.
 */
package com.dravara.truckerradio

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.StationStandIn

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    @Before fun fresh() = resetApp()

    /**
     * The shadow LocationManager passes this fix to registered listeners; 25 m/s should be posted
     * as 90.0 km/h.
     */
    private fun position() = shadowOf(app().getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.5; longitude = 13.25; speed = 25f })

    @Test fun sharing() {
        LocationService.start(app())
        // With no location permission, the first start ends with the service stopping itself.
        assertTrue(shadowOf(runServices()[LocationService::class.java.name]).isStoppedBySelf)
        position()                                                    // no permission: not posted
        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION)
        Station.setName(app(), "Kit")
        LocationService.start(app())
        runServices()
        position()
        // Posting runs on its own thread, so wait for the first POST, then sleep so a second,
        // unwanted POST would show up in the exact-list check below.
        until { StationStandIn.requests.any { it.startsWith("POST") } }
        Thread.sleep(300)
        assertEquals(listOf("POST /location dev=${Station.dev(app())}&name=Kit&lat=52.5&lon=13.25&speed=90.0"),
            StationStandIn.requests.filter { it.startsWith("POST") })
    }

    @Test fun pageCalls() {
        val act = launch()
        // Ten copies of "Trucker" make 70 characters between spaces; the stored name is trimmed
        // and cut to its first 60.
        bridge(act).setName("  " + "Trucker".repeat(10) + " ")
        assertEquals("Trucker".repeat(10).take(60), bridge(act).name())
        // Dismiss the dialog that launch showed, so the assertion after askLocation proves that
        // the call opens it again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        bridge(act).askLocation()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }
}
