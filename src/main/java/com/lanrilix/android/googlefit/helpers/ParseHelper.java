/*
 * Converts Google Fit read results into a tree of plain model objects, and converts that tree into
 * React Native maps and arrays. The first half walks each bucket, data set, data point and field,
 * copying timestamps in milliseconds along with sources and devices. It drops buckets and data
 * sets that end up with nothing beneath them. The second half mirrors the same tree under fixed
 * keys for the JavaScript side. parseDataDaily runs the first half and flattens the result into
 * one daily record, keeping the last calories, distance and steps values it meets. All methods are
 * static and share no state.
 */
package com.lanrilix.android.googlefit.helpers;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Device;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.lanrilix.android.googlefit.models.FitData;
import com.lanrilix.android.googlefit.models.FitDataDaily;
import com.lanrilix.android.googlefit.models.FitDataDevice;
import com.lanrilix.android.googlefit.models.FitDataField;
import com.lanrilix.android.googlefit.models.FitDataPoint;
import com.lanrilix.android.googlefit.models.FitDataSet;
import com.lanrilix.android.googlefit.models.FitDataSource;
import com.lanrilix.android.googlefit.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ParseHelper {

    /**
     * Returns an empty list, never null, for a null response or no buckets. Only buckets holding
     * at least one non-empty data set are kept.
     */
    public static List<FitData> parseData(DataReadResponse dataReadResponse){
        List<FitData> listData = new ArrayList<>();
        if (dataReadResponse == null){
            return listData;
        }

        List<Bucket> buckets = dataReadResponse.getBuckets();
        if (buckets == null || buckets.isEmpty()){
            return listData;
        }

        for (Bucket bucket : buckets){
            FitData fitData = parseToFitData(bucket);
            // parseToFitData leaves fitDataSets unset when it finds no sets, so this check drops
            // such buckets.
            if (fitData.fitDataSets != null && !fitData.fitDataSets.isEmpty()){
                listData.add(fitData);
            }
        }

        return listData;
    }

    public static FitData parseToFitData(Bucket bucket){
        if (bucket == null){
            return new FitData();
        }

        FitData fitData = new FitData();
        fitData.activity = bucket.getActivity();
        // Bucket bounds are kept in epoch milliseconds, the unit every timestamp in this tree
        // uses.
        fitData.startTime = bucket.getStartTime(TimeUnit.MILLISECONDS);
        fitData.endTime = bucket.getEndTime(TimeUnit.MILLISECONDS);

        List<FitDataSet> dataSets = parseToFitDataSet(bucket);
        if (!dataSets.isEmpty()){
            fitData.fitDataSets = dataSets;
        }

        return fitData;
    }

    public static List<FitDataSet> parseToFitDataSet(Bucket bucket){
        List<FitDataSet> listDataSets = new ArrayList<>();
        if (bucket == null){
            return listDataSets;
        }

        // A bucket with no data sets, null or empty, yields an empty list.
        if (bucket.getDataSets() == null || bucket.getDataSets().isEmpty()){
            return listDataSets;
        }

        for (DataSet dataSet : bucket.getDataSets()){
            FitDataSet fitDataSet = parseToFitDataSetItem(dataSet);
            // Sets with no points are dropped, so every kept FitDataSet has a non-empty dataPoints
            // list; parseToFitDataPointRN iterates that list without a null check.
            if (fitDataSet.dataPoints != null && !fitDataSet.dataPoints.isEmpty()){
                listDataSets.add(fitDataSet);
            }
        }

        return listDataSets;
    }

    public static FitDataSet parseToFitDataSetItem(DataSet dataSet){
        FitDataSet fitDataSet = new FitDataSet();
        if (dataSet == null){
            return fitDataSet;
        }

        fitDataSet.dataPoints = parseToFitDataPoint(dataSet);

        return fitDataSet;
    }

    public static List<FitDataPoint> parseToFitDataPoint(DataSet dataSet){
        List<FitDataPoint> dataPoints = new ArrayList<>();
        if (dataSet == null){
            return dataPoints;
        }

        if (dataSet.getDataPoints().isEmpty()){
            return dataPoints;
        }

        for (DataPoint dataPoint : dataSet.getDataPoints()){
            // Every point is kept, even one whose fields list comes back empty.
            dataPoints.add(parseToFitDataPointItem(dataPoint));
        }
        return dataPoints;
    }

    public static FitDataPoint parseToFitDataPointItem(DataPoint dataPoint){
        FitDataPoint fitDataPoint = new FitDataPoint();
        if (dataPoint == null){
            return fitDataPoint;
        }

        fitDataPoint.startTime = dataPoint.getStartTime(TimeUnit.MILLISECONDS);
        fitDataPoint.endTime = dataPoint.getEndTime(TimeUnit.MILLISECONDS);
        fitDataPoint.fitDataSource = parseToFitDataSource(dataPoint.getDataSource());
        // Both the point's source and its original source are parsed. A null DataSource becomes an
        // empty FitDataSource, so neither member is ever null here.
        fitDataPoint.originalFitDataSource = parseToFitDataSource(dataPoint.getOriginalDataSource());
        fitDataPoint.fitDataFields = parseToFitDataField(dataPoint,dataPoint.getDataType());

        return fitDataPoint;
    }

    public static FitDataSource parseToFitDataSource(DataSource dataSource){
        FitDataSource fitDataSource = new FitDataSource();
        if (dataSource == null){
            return fitDataSource;
        }

        fitDataSource.appPKGName = dataSource.getAppPackageName();
        // name and streamName both receive the stream name.
        fitDataSource.name = dataSource.getStreamName();
        fitDataSource.streamId = dataSource.getStreamIdentifier();
        fitDataSource.streamName = dataSource.getStreamName();
        // Only TYPE_RAW maps to "TYPE_RAW". Every other value becomes "TYPE_DERIVED".
        fitDataSource.type = dataSource.getType() == DataSource.TYPE_RAW ? "TYPE_RAW" : "TYPE_DERIVED";
        fitDataSource.fitDataDevice = parseToFitDataDevice(dataSource.getDevice());

        return fitDataSource;
    }

    public static FitDataDevice parseToFitDataDevice(Device device){
        FitDataDevice fitDataDevice = new FitDataDevice();
        if (device == null){
            return fitDataDevice;
        }

        fitDataDevice.deviceType = Utils.getDataSourceTypeString(device.getType());
        fitDataDevice.deviceManufacturer = device.getManufacturer();
        fitDataDevice.deviceModel = device.getModel();
        fitDataDevice.deviceUID = device.getUid();
        return fitDataDevice;
    }

    public static List<FitDataField> parseToFitDataField(DataPoint dataPoint, DataType dataType){
        List<FitDataField> fields = new ArrayList<>();
        // A data type without fields gives an empty list. dataPoint is read only inside the loop,
        // so it is used only when there are fields.
        if (dataType == null || dataType.getFields() == null || dataType.getFields().isEmpty()){
            return fields;
        }

        for (Field field : dataType.getFields()){
            // Entries follow the order of the data type's field list, one per field, each holding
            // the point's value for that field.
            fields.add(parseToFitDataFieldItem(field,dataPoint.getValue(field)));
        }
        return fields;
    }

    public static FitDataField parseToFitDataFieldItem(Field field ,Value value){
        FitDataField fitDataField = new FitDataField();
        // A null field or value leaves the FitDataField with its default members.
        if (field == null || value == null){
            return fitDataField;
        }

        fitDataField.name = field.getName();
        // Value.toString gives text, so a step count stored as the int 1234 reaches the daily
        // record and JavaScript as the string "1234".
        fitDataField.value = value.toString();

        return fitDataField;
    }

    /**
     * Always returns an array, empty for null or empty input, with one map per FitData in list
     * order.
     */
    public static WritableArray parseDataRN(List<FitData> listData){
        WritableArray writableArray = new WritableNativeArray();
        if (listData == null || listData.isEmpty()){
            return writableArray;
        }

        for (FitData data : listData){
            writableArray.pushMap(parseToFitDataRN(data));
        }
        return writableArray;
    }

    public static WritableMap parseToFitDataRN(FitData fitData){
        if (fitData == null){
            // A null FitData still becomes an empty map, so the array stays as long as the input
            // list.
            return new WritableNativeMap();
        }

        WritableMap writableMap = new WritableNativeMap();
        writableMap.putString("activity",fitData.activity);
        // WritableMap has no long type, so millisecond timestamps go out as doubles. Epoch
        // milliseconds stay far below 2^53, so they convert exactly.
        writableMap.putDouble("start_time",fitData.startTime);
        writableMap.putDouble("end_time",fitData.endTime);
        // data_set is always present, as an empty array when the FitData has no sets.
        writableMap.putArray("data_set",parseToFitDataSetRN(fitData));

        return writableMap;
    }

    public static WritableArray parseToFitDataSetRN(FitData fitData){
        WritableArray writableArray = new WritableNativeArray();
        if (fitData == null || fitData.fitDataSets == null){
            return writableArray;
        }

        for (FitDataSet dataSet : fitData.fitDataSets){
            writableArray.pushMap(parseToFitDataSetItemRN(dataSet));
        }
        return writableArray;
    }

    public static WritableMap parseToFitDataSetItemRN(FitDataSet fitDataSet){
        WritableMap writableMap = new WritableNativeMap();
        if (fitDataSet == null){
            return writableMap;
        }

        // Each set becomes a map holding only a data_point array.
        writableMap.putArray("data_point",parseToFitDataPointRN(fitDataSet));
        return writableMap;
    }

    public static WritableArray parseToFitDataPointRN(FitDataSet fitDataSet){
        WritableArray writableArray = new WritableNativeArray();
        if (fitDataSet == null){
            return writableArray;
        }

        // Relies on dataPoints being set, which holds for every set kept by parseToFitDataSet.
        for (FitDataPoint dataPoint : fitDataSet.dataPoints){
            writableArray.pushMap(parseToFitDataPointItemRN(dataPoint));
        }
        return writableArray;
    }

    public static WritableMap parseToFitDataPointItemRN(FitDataPoint fitDataPoint){
        WritableMap writableMap = new WritableNativeMap();
        if (fitDataPoint == null){
            return writableMap;
        }

        writableMap.putDouble("start_time",fitDataPoint.startTime);
        writableMap.putDouble("end_time",fitDataPoint.endTime);
        writableMap.putMap("data_source",parseToFitDataSourceRN(fitDataPoint.fitDataSource));
        writableMap.putMap("original_data_source",parseToFitDataSourceRN(fitDataPoint.originalFitDataSource));
        // fields is always present, as an empty array for a point without fields.
        writableMap.putArray("fields",parseToFitDataFieldRN(fitDataPoint));

        return writableMap;
    }

    public static WritableMap parseToFitDataSourceRN(FitDataSource fitDataSource){
        WritableMap writableMap = new WritableNativeMap();
        if (fitDataSource == null){
            return writableMap;
        }
        writableMap.putString("app_pkg_name",fitDataSource.appPKGName);
        writableMap.putString("name",fitDataSource.name);
        writableMap.putString("stream_id",fitDataSource.streamId);
        writableMap.putString("stream_name",fitDataSource.streamName);
        writableMap.putString("type",fitDataSource.type);
        // Unlike the snake_case keys around it, the device map goes under fitDataDevice;
        // JavaScript must read that exact name.
        writableMap.putMap("fitDataDevice",parseToFitDataDeviceRN(fitDataSource.fitDataDevice));
        return writableMap;
    }

    public static WritableMap parseToFitDataDeviceRN(FitDataDevice fitDataDevice){
        WritableMap writableMap = new WritableNativeMap();
        if (fitDataDevice == null){
            return writableMap;
        }
        writableMap.putString("device_type",fitDataDevice.deviceType);
        writableMap.putString("device_manufacturer",fitDataDevice.deviceManufacturer);
        writableMap.putString("device_model",fitDataDevice.deviceModel);
        writableMap.putString("device_uid",fitDataDevice.deviceUID);

        return writableMap;
    }

    public static WritableArray parseToFitDataFieldRN(FitDataPoint fitDataPoint){
        WritableArray writableArray = new WritableNativeArray();
        if (fitDataPoint == null || fitDataPoint.fitDataFields == null || fitDataPoint.fitDataFields.isEmpty()){
            return writableArray;
        }

        for (FitDataField dataField : fitDataPoint.fitDataFields){
            writableArray.pushMap(parseToFitDataFieldItemRN(dataField));
        }
        return writableArray;
    }

    public static WritableMap parseToFitDataFieldItemRN(FitDataField fitDataField){
        WritableMap writableMap = new WritableNativeMap();
        if (fitDataField == null){
            return writableMap;
        }

        writableMap.putString("name",fitDataField.name);
        // value is the text from Value.toString, so JavaScript must parse numbers itself.
        writableMap.putString("value",fitDataField.value);
        return writableMap;
    }

    public static FitDataDaily parseDataDaily(DataReadResponse response, long date){
        FitDataDaily fitDataDaily = new FitDataDaily();
        // The date is formatted before any check, so even a null or empty response returns a
        // record carrying the date.
        fitDataDaily.date = Utils.getFormattedTimeDate(date);
        if (response == null){
            return fitDataDaily;
        }

        List<FitData> data = parseData(response);
        if (data.size() == 0){
            return fitDataDaily;
        }

        for (FitData item :data){
            if (item.fitDataSets == null || item.fitDataSets.size() == 0){
                continue;
            }
            for (FitDataSet fitDataSet : item.fitDataSets){

                if (fitDataSet.dataPoints == null || fitDataSet.dataPoints.size() == 0){
                    continue;
                }

                for (FitDataPoint fitDataPoint: fitDataSet.dataPoints){
                    if (fitDataPoint.fitDataFields == null || fitDataPoint.fitDataFields.size() == 0){
                        continue;
                    }
                    for (FitDataField fitDataField : fitDataPoint.fitDataFields){
                      // Matching is exact and case-sensitive; other field names are ignored. Each
                      // match overwrites rather than adds, so two points with steps "100" then
                      // "250" leave steps as "250".
                      switch (fitDataField.name){
                            case "calories":
                                fitDataDaily.calories = fitDataField.value;
                                break;
                            case "distance":
                                fitDataDaily.distance = fitDataField.value;
                                break;
                            case "steps":
                                fitDataDaily.steps = fitDataField.value;
                                break;
                        }
                    }

                    // A DataPoint parsed from a non-null source always carries a non-null source
                    // object, so the record ends up with the sources of the last point that had
                    // fields, not the first.
                    if (fitDataPoint.fitDataSource != null){
                        fitDataDaily.fitDataSource = fitDataPoint.fitDataSource;
                    }

                    if (fitDataPoint.originalFitDataSource != null){
                        fitDataDaily.originalFitDataSource = fitDataPoint.originalFitDataSource;
                    }
                }
            }
        }

        return fitDataDaily;
    }

}
