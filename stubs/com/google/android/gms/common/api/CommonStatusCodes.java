// Stand-in for Google Play services' CommonStatusCodes (the real library is not served here).
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SIGN_IN_REQUIRED = 4;
}
