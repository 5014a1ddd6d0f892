/*
 * Follows a GPS fix from the location manager to a saved result. Launching MeterActivity starts
 * the GPSTracker service; the test enables the GPS provider, creates and starts the service from
 * that same intent, and feeds it a simulated fix. With auto-save on, an uplink quick run stores
 * one result whose uplink part carries the fix's latitude and longitude.
 */
package com.cydebex.speedflex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.cydebex.speedflex.database.TestResultDataSource;
import com.cydebex.speedflex.helpers.CombinedTestResultDTO;
import com.cydebex.speedflex.utils.GPSTracker;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LocationJobTest extends AppTestBase {

    @Test
    public void locationFixReachesSavedResult() throws Exception {
        MeterActivity meter = launch();
        Intent started = shadowOf(meter.getApplication()).getNextStartedService();
        // The first service started by the launch must be GPSTracker.
        assertEquals(GPSTracker.class.getName(), started.getComponent().getClassName());
        LocationManager locations = (LocationManager) meter.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled before the service is created and started from the intent
        // captured above.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildService(GPSTracker.class, started).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9716);
        fix.setLongitude(77.5946);
        shadowOf(locations).simulateLocation(fix);
        settle(100);

        // Auto-save is switched on, so the quick run writes its result to the database.
        PreferenceManager.getDefaultSharedPreferences(meter).edit().putBoolean("auto_save_enabled", true).commit();
        quickRun(meter, "Uplink");

        @SuppressWarnings("unchecked")
        List<CombinedTestResultDTO> runs = (List<CombinedTestResultDTO>) TestResultDataSource.getDataSource(meter)
                .getAllCombinedEntries();
        assertEquals(1, runs.size());
        // The stored coordinates must match the fix to within 1e-9.
        assertEquals(12.9716, runs.get(0).getUplinkDTO().getLatitude(), 1e-9);
        assertEquals(77.5946, runs.get(0).getUplinkDTO().getLongitude(), 1e-9);
    }
}
