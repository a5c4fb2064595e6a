/*
 * Single-method callback run when a permission is denied.
 */
package com.lanrilix.android.googlefit.permission;

public interface PermissionDenied {
    void onPermissionDenied();
}
