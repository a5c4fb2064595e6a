// Stand-in for Google Play services' fitness Field (the real library is not served here).
package com.google.android.gms.fitness.data;

public class Field {
    static final Field STEPS = new Field("steps");
    static final Field DISTANCE = new Field("distance");
    static final Field CALORIES = new Field("calories");
    static final Field ACTIVITY = new Field("activity");

    private final String name;

    Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
