/*
 * Checks a group of Android runtime permissions and reports the outcome as one granted or denied
 * answer through the PermissionCallback, asking the host activity for just the permissions not yet
 * held.
 */
package com.lanrilix.android.googlefit.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.react.modules.core.PermissionAwareActivity;
import com.lanrilix.android.googlefit.Constants;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    /**
     * Granted at once when the context holds every permission. Otherwise the missing ones are
     * asked for through React Native's host activity; a context that can't ask is denied.
     */
    public static void checkGroup(Context context, PermissionCallback callback, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onPermissionGranted();
            return;
        }
        if (!(context instanceof PermissionAwareActivity)) {
            callback.onPermissionDenied();
            return;
        }
        ((PermissionAwareActivity) context).requestPermissions(missing.toArray(new String[0]),
                Constants.GOOGLE_FIT_PERMISSIONS_REQUEST_CODE, (requestCode, asked, grantResults) -> {
                    // Granted needs one result for each permission asked and every result
                    // PERMISSION_GRANTED; an empty result array for a non-empty request, as when
                    // the request is cancelled, counts as denied.
                    boolean granted = grantResults.length == asked.length;
                    for (int result : grantResults) {
                        granted &= result == PackageManager.PERMISSION_GRANTED;
                    }
                    if (granted) {
                        callback.onPermissionGranted();
                    } else {
                        callback.onPermissionDenied();
                    }
                    // Returning true tells React Native this listener is finished and can be
                    // removed.
                    return true;
                });
    }
}
