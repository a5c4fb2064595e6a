/*
 * Checks Pref's storage of sync times and several Utils helpers: converting UTC times to the
 * default zone, the current time in milliseconds, data source type names, and network availability
 * read from the shadowed connectivity manager.
 */
package com.lanrilix.android.googlefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lanrilix.android.googlefit.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PrefAndUtilsTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void syncTimesAreStoredOnceTrimmedAndWithoutT() {
        // The second save leaves the first value in place, and the stored value is trimmed; the
        // daily total time is stored without the T separator.
        Pref.saveLocalLatestSyncTime(context, " 2026-12-01 10:00:00 ");
        Pref.saveLocalLatestSyncTime(context, "2026-12-02 10:00:00");
        assertEquals("2026-12-01 10:00:00", Pref.getLocalLatestSyncTime(context));
        Pref.saveLatestSyncDailyTotalTime(context, "2026-12-01T10:00:00");
        assertEquals("2026-12-01 10:00:00", Pref.getLatestSyncDailyTotalTime(context));
    }

    @Test
    public void timesAreReadAsUtcAndWrittenInTheDeviceZone() throws Exception {
        TimeZone device = TimeZone.getDefault();
        try {
            // Tokyo is UTC+9, so 00:30 UTC reads as 09:30. The default zone is restored in finally
            // so that other tests are not affected.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            assertEquals("2026-12-01 09:30:00", Utils.getFormattedTimeDate("2026-12-01 00:30:00"));
            assertTrue(Math.abs(Utils.getCurrentMiliUTCTime() - System.currentTimeMillis()) < 2000);
        } finally {
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void dataSourceTypesMapZeroAndOneOnly() {
        assertEquals("TYPE_RAW", Utils.getDataSourceTypeString(0));
        assertEquals("TYPE_DERIVED", Utils.getDataSourceTypeString(1));
        // Any value other than 0 or 1 gives UNKNOWN.
        assertEquals("UNKNOWN", Utils.getDataSourceTypeString(3));
    }

    @Test
    public void networkIsAvailableOnlyWithWifiOrMobile() {
        // Robolectric's default connectivity reports a network; clearing both the wifi and the
        // mobile entries makes the check false.
        assertTrue(Utils.isNetworkAvailable(context));
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertFalse(Utils.isNetworkAvailable(context));
    }
}
