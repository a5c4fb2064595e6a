// Stand-in for Google Play services' FitnessOptions: the data types an app asks consent for (the real library is not served here).
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;

public class FitnessOptions {
    public static final int ACCESS_READ = 0;

    private final List<DataType> dataTypes;

    private FitnessOptions(List<DataType> dataTypes) {
        this.dataTypes = dataTypes;
    }

    public static Builder builder() {
        return new Builder();
    }

    // The scopes consent must grant for these data types.
    public List<String> getImpliedScopes() {
        List<String> scopes = new ArrayList<>();
        for (DataType dataType : dataTypes) {
            scopes.add(dataType.scope);
        }
        return scopes;
    }

    public static class Builder {
        private final List<DataType> dataTypes = new ArrayList<>();

        public Builder addDataType(DataType dataType, int access) {
            dataTypes.add(dataType);
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions(new ArrayList<>(dataTypes));
        }
    }
}
