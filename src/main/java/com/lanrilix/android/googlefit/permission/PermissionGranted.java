/*
 * Single-method callback run when a permission is granted.
 */
package com.lanrilix.android.googlefit.permission;

public interface PermissionGranted {
    void onPermissionGranted();
}
