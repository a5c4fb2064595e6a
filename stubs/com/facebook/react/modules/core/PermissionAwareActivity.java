// Stand-in for React Native's PermissionAwareActivity: the host activity that asks the user for permissions.
package com.facebook.react.modules.core;

public interface PermissionAwareActivity {
    void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);
}
