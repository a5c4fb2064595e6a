/*
 * Receives a connection-status lookup result: the status and a message on success, or an error
 * string.
 */
package com.lanrilix.android.googlefit.listeners;

import com.lanrilix.android.googlefit.data_type.ConnectionStatus;

public interface ConnectionStatusListener {

    void onSuccessGetConnectionStatus(ConnectionStatus connectionStatus, String errMsg);

    void onFailureConnectionStatus(String error);
}
