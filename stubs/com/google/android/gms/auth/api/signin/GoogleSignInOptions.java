// Stand-in for Google Play services' GoogleSignInOptions; it carries nothing here (the real library is not served here).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.fitness.FitnessOptions;

public class GoogleSignInOptions {
    public static class Builder {
        public Builder addExtension(FitnessOptions options) {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
