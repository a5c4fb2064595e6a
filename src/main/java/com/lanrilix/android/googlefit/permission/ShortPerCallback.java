/*
 * Gives both permission outcomes empty bodies, so subclasses override only the one they need.
 */
package com.lanrilix.android.googlefit.permission;

public abstract class ShortPerCallback extends PermissionCallback {

    @Override
    public void onPermissionGranted() {

    }

    @Override
    public void onPermissionDenied() {

    }
}
