/*
 * Three constants naming a data source kind: derived, raw or unknown.
 */
package com.lanrilix.android.googlefit.data_type;

public enum DataSourceType {
    TYPE_DERIVED,
    TYPE_RAW,
    UNKNOWN;
}
