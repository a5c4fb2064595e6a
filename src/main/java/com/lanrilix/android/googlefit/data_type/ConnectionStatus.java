/*
 * Two connection states; each overrides toString to return its own lowercase name.
 */
package com.lanrilix.android.googlefit.data_type;

public enum ConnectionStatus {
    enabled {
        @Override
        public String toString() { return "enabled"; }
    },
    disabled {
        @Override
        public String toString() { return "disabled"; }
    };
}
