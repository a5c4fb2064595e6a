// Stand-in for Google Play services' RecordingClient (the real library is not served here).
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;

public class RecordingClient {
    private final GoogleSignInAccount account;

    RecordingClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Void> subscribe(DataType dataType) {
        FitnessOptions options = FitnessOptions.builder().addDataType(dataType, FitnessOptions.ACCESS_READ).build();
        if (!GoogleSignIn.hasPermissions(account, options)) {
            return Task.failure(new ApiException(CommonStatusCodes.SIGN_IN_REQUIRED));
        }
        // Only consent is checked here, and no recording of the data type starts, unlike the real
        // client.
        return Task.success(null);
    }
}
