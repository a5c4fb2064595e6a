// Stand-in for Google Play services' fitness Value: a number shown as text (the real library is not served here).
package com.google.android.gms.fitness.data;

public class Value {
    private final Number number;

    public Value(int value) {
        number = value;
    }

    public Value(float value) {
        number = value;
    }

    @Override
    public String toString() {
        return number.toString();
    }
}
