/*
 * Checks that ParseHelper turns a DataReadResponse into FitData and then into React Native arrays
 * with the JSON keys and values JS reads. It also checks that Utils.sendEvent writes an event to
 * the log, and that the daily total keeps the last bucket's step count.
 */
package com.lanrilix.android.googlefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Device;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.lanrilix.android.googlefit.helpers.ParseHelper;
import com.lanrilix.android.googlefit.models.FitData;
import com.lanrilix.android.googlefit.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Fit data handed to JS as React Native arrays and maps, and events sent as "RNGoogleFit". */
@RunWith(RobolectricTestRunner.class)
public class ParseHelperTest {
    /**
     * Builds a one-minute bucket named "walking" that starts at start and holds a single aggregate
     * step count point from a raw phone source.
     */
    static Bucket bucket(long start, int steps) {
        DataSource source = new DataSource.Builder().setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setType(DataSource.TYPE_RAW).setAppPackageName("com.google.android.gms")
                .setDevice(new Device("Google", "Pixel", "phone-1", Device.TYPE_PHONE)).build();
        DataPoint point = new DataPoint(DataType.AGGREGATE_STEP_COUNT_DELTA, start, start + 60000, source, source, new Value(steps));
        return new Bucket("walking", start, start + 60000, List.of(new DataSet(List.of(point))));
    }

    @Test
    public void fitDataBecomesReactNativeArraysWithTheKeysJsReads() {
        List<FitData> data = ParseHelper.parseData(new DataReadResponse(List.of(bucket(1000, 12))));
        String js = ParseHelper.parseDataRN(data).toString();
        // Times come out as doubles: a start of 1000 gives 1000.0, and an end of 1000 + 60000
        // gives 61000.0.
        assertTrue(js, js.startsWith("[{\"activity\":\"walking\",\"start_time\":1000.0,\"end_time\":61000.0,\"data_set\":[{\"data_point\":"));
        assertTrue(js, js.contains("\"fields\":[{\"name\":\"steps\",\"value\":\"12\"}]"));
        assertTrue(js, js.contains("\"type\":\"TYPE_RAW\",\"fitDataDevice\":{\"device_type\":\"TYPE_DERIVED\",\"device_manufacturer\":\"Google\""));

        WritableNativeMap event = new WritableNativeMap();
        event.putString("status", "synced");
        Utils.sendEvent(new ReactApplicationContext(RuntimeEnvironment.getApplication()), event);
        // In this test context an event is logged under the ReactNativeJS tag as the event name, a
        // space and the map's JSON, so the log line shows what JS would receive.
        assertEquals("RNGoogleFit {\"status\":\"synced\"}", ShadowLog.getLogsForTag("ReactNativeJS").get(0).msg);
    }

    @Test
    public void dailyTotalTakesTheLastPointOfEachField() {
        DataReadResponse response = new DataReadResponse(List.of(bucket(1000, 100), bucket(70000, 250)));
        // Buckets at 1000 and 70000 hold 100 and 250 steps. The result is 250, the last point, not
        // the sum 350; an empty response gives "0".
        assertEquals("250", ParseHelper.parseDataDaily(response, 130000).steps);
        assertEquals("0", ParseHelper.parseDataDaily(new DataReadResponse(List.of()), 130000).steps);
    }
}
