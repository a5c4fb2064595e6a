/*
 * Reports connect, disconnect and permission outcomes, each as a boolean flag with a message.
 */
package com.lanrilix.android.googlefit.listeners;

public interface GoogleFitAPIListener {
    void onGoogleFitConnected(boolean success, String message);

    void onGoogleFitDisconnected(boolean success, String message);

    void onPermission(boolean permission, String message);
}
