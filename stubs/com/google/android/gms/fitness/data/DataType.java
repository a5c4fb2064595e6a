// Stand-in for Google Play services' DataType: a name, its one field and the consent scope it needs (the real library is not served here).
package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;

public class DataType {
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta", Field.STEPS, "activity");
    public static final DataType AGGREGATE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta", Field.STEPS, "activity");
    public static final DataType TYPE_DISTANCE_DELTA = new DataType("com.google.distance.delta", Field.DISTANCE, "location");
    public static final DataType AGGREGATE_DISTANCE_DELTA = new DataType("com.google.distance.delta", Field.DISTANCE, "location");
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType("com.google.calories.expended", Field.CALORIES, "activity");
    public static final DataType AGGREGATE_CALORIES_EXPENDED = new DataType("com.google.calories.expended", Field.CALORIES, "activity");
    public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType("com.google.activity.segment", Field.ACTIVITY, "activity");

    // Stand-in only: the scope consent must grant ("activity" or "location").
    public final String scope;

    private final String name;
    private final List<Field> fields;

    private DataType(String name, Field field, String scope) {
        this.name = name;
        this.fields = Collections.singletonList(field);
        this.scope = scope;
    }

    public String getName() {
        return name;
    }

    public List<Field> getFields() {
        return fields;
    }
}
