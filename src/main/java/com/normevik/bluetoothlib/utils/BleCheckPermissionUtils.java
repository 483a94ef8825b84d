/*
 * Decides whether the app has what it needs for Bluetooth LE, depending on the Android version. On
 * API 31 and above, all three Bluetooth runtime permissions must be granted. Below that, fine
 * location permission must be granted and either the GPS or the network location provider must be
 * on. The public entry point chooses the branch and delegates to the private array check and the
 * location-switch check; a null context gives false.
 */
package com.normevik.bluetoothlib.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

public class BleCheckPermissionUtils {
    /**
     *位置信息权限
     */
    private static final String[] LOCATION_PERMISSION = {Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     *蓝牙权限 (SDK 31+ 以上需要申请的权限)
     */
    private static final String[] BLUETOOTH_PERMISSION = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    /**
     *检测权限
     */
    public static boolean checkPermissionIsOk(Context context) {
        if (null != context) {
            // On API 31+ the location switch is never consulted, only the Bluetooth permissions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return checkPermissionIsOk(context, BLUETOOTH_PERMISSION);//蓝牙权限
            } else {
                // Because of short-circuiting, the location providers are queried only after the
                // permission check passes.
                return checkPermissionIsOk(context, LOCATION_PERMISSION) && isLocServiceEnable(context);//位置权限+定位开关
            }
        }
        return false;
    }

    /**
     *检查定位开关是否开启 (Android 12 之前需要打开定位)
     */
    private static boolean isLocServiceEnable(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return true;
        }
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider being enabled counts as location being on.
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return (gps || network);
    }

    /**
     *判断权限是否申请
     * @param permissionStr 蓝牙权限 位置信息权限
     */
    private static boolean checkPermissionIsOk(Context context, String[] permissionStr) {
        // Below API 23 permissions are granted at install time, so every array reports true
        // without a runtime check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (null == context) {
            return false;
        }
        // A null or empty array counts as granted; otherwise the first denied permission returns
        // false, so every entry must be granted.
        if (null != permissionStr && permissionStr.length > 0) {
            for (String str : permissionStr) {
                if (context.checkSelfPermission(str) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }
}
