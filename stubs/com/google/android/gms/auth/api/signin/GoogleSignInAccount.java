// Stand-in for Google Play services' GoogleSignInAccount: the one signed-in account, its consent kept in the app's SharedPreferences (the real library is not served here).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private static final String PREFS_NAME = "gms_sign_in";
    private static final String KEY_SCOPES = "granted_scopes";

    private final Context context;

    GoogleSignInAccount(Context context) {
        this.context = context.getApplicationContext();
    }

    // The scopes the user has consented to, read live from the prefs.
    public Set<String> getGrantedScopes() {
        return new HashSet<>(prefs().getStringSet(KEY_SCOPES, Collections.emptySet()));
    }

    void grant(Collection<String> scopes) {
        Set<String> granted = getGrantedScopes();
        granted.addAll(scopes);
        prefs().edit().putStringSet(KEY_SCOPES, granted).apply();
    }

    void revokeAll() {
        prefs().edit().remove(KEY_SCOPES).apply();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
