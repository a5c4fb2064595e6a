// Stand-in for Google Play services' GoogleSignIn: account, consent check and consent screen (the real library is not served here).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.fitness.FitnessOptions;

import java.lang.reflect.Method;

public class GoogleSignIn {
    // The consent request waiting for the user's answer.
    private static Activity pendingActivity;
    private static int pendingRequestCode;
    private static FitnessOptions pendingOptions;

    public static GoogleSignInAccount getAccountForExtension(Context context, FitnessOptions options) {
        return new GoogleSignInAccount(context);
    }

    public static boolean hasPermissions(GoogleSignInAccount account, FitnessOptions options) {
        return account != null && account.getGrantedScopes().containsAll(options.getImpliedScopes());
    }

    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account,
                                          FitnessOptions options) {
        pendingActivity = activity;
        pendingRequestCode = requestCode;
        pendingOptions = options;
        try {
            activity.startActivityForResult(new Intent("com.google.android.gms.auth.CONSENT"), requestCode);
        } catch (RuntimeException e) {
            // No consent screen in this host; the answer comes through answerConsent.
        }
    }

    // Host call: the user's answer on the consent screen. Returns false if no request was pending.
    public static boolean answerConsent(boolean granted) {
        if (pendingActivity == null) {
            return false;
        }
        Activity activity = pendingActivity;
        int requestCode = pendingRequestCode;
        // Cleared before delivery, so the activity may start a new request from onActivityResult.
        pendingActivity = null;
        if (granted) {
            new GoogleSignInAccount(activity).grant(pendingOptions.getImpliedScopes());
        }
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }
}
