/*
 * Reports a permission request's outcome.
 */
package com.gun0912.tedpermission;

import java.util.ArrayList;

/**
 * Stand-in for TedPermission's PermissionListener.
 */
public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
