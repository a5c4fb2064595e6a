// Stand-in for Google Play services' ConfigClient (the real library is not served here).
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class ConfigClient {
    private final Context context;
    private final GoogleSignInAccount account;

    ConfigClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    // Takes the consent back; fails when there is none.
    public Task<Void> disableFit() {
        if (account == null || account.getGrantedScopes().isEmpty()) {
            return Task.failure(new ApiException(CommonStatusCodes.SIGN_IN_REQUIRED));
        }
        return GoogleSignIn.getClient(context, new GoogleSignInOptions.Builder().build()).revokeAccess();
    }
}
