// Stand-in for Google Play services' DataSource (the real library is not served here).
package com.google.android.gms.fitness.data;

public class DataSource {
    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private DataType dataType;
    private int type = TYPE_RAW;
    private String streamName;
    private String appPackageName;
    private Device device;

    public DataType getDataType() {
        return dataType;
    }

    public int getType() {
        return type;
    }

    public String getStreamName() {
        return streamName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public Device getDevice() {
        return device;
    }

    // e.g. "derived:com.google.step_count.delta:com.google.android.gms:estimated_steps"
    public String getStreamIdentifier() {
        StringBuilder id = new StringBuilder(type == TYPE_RAW ? "raw" : "derived");
        id.append(':').append(dataType.getName());
        if (appPackageName != null) {
            id.append(':').append(appPackageName);
        }
        if (device != null) {
            id.append(':').append(device.getManufacturer()).append(':').append(device.getModel())
                    .append(':').append(device.getUid());
        }
        if (streamName != null) {
            id.append(':').append(streamName);
        }
        return id.toString();
    }

    public static class Builder {
        private final DataSource source = new DataSource();

        public Builder setDataType(DataType dataType) {
            source.dataType = dataType;
            return this;
        }

        public Builder setType(int type) {
            source.type = type;
            return this;
        }

        public Builder setStreamName(String streamName) {
            source.streamName = streamName;
            return this;
        }

        public Builder setAppPackageName(String appPackageName) {
            source.appPackageName = appPackageName;
            return this;
        }

        public Builder setDevice(Device device) {
            source.device = device;
            return this;
        }

        public DataSource build() {
            // Hands back the single instance this builder edits, so setter calls after build
            // change sources already built, and a missing data type passes. The real builder makes
            // a new source and throws when no data type is set.
            return source;
        }
    }
}
