package com.lanrilix.android.googlefit.permission;

public abstract class PermissionCallback {
    /**
     * This method will run if the permission is granted by the user.
     */
    public abstract void onPermissionGranted();

    /**
     * This method will run if the permission is not granted by the user.
     */
    public abstract void onPermissionDenied();


    /**
     * If it will called, user will see the rationale dialog if the user denied the permission.
     */
    public int getRationaleTitleId() {
        // Zero is not a valid resource id, so by default no rationale title is supplied.
        return 0;
    }

    /**
     * If it will called, user will see the rationale dialog if the user denied the permission.
     */
    public int getRationaleMessageId() {
        // The rationale message uses the same zero default.
        return 0;
    }
}
