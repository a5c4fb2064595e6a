// Stand-in for Google Play services' GoogleSignInClient (the real library is not served here).
package com.google.android.gms.auth.api.signin;

import android.content.Context;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    // Takes all consent back.
    public Task<Void> revokeAccess() {
        new GoogleSignInAccount(context).revokeAll();
        return Task.success(null);
    }
}
