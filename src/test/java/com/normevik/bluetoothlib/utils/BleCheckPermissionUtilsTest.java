/*
 * Robolectric tests of BleCheckPermissionUtils.checkPermissionIsOk, under the runner's default SDK
 * and under a forced SDK 30. The first test expects false for a null context, and true only once
 * BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE and BLUETOOTH_CONNECT are all granted. The second expects
 * that at SDK 30 ACCESS_FINE_LOCATION is needed as well, and that at least one of the GPS and
 * network providers is enabled.
 */
package com.normevik.bluetoothlib.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BleCheckPermissionUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bluetoothPermissionsFromApi31() {
        assertFalse(BleCheckPermissionUtils.checkPermissionIsOk(null));
        assertFalse(BleCheckPermissionUtils.checkPermissionIsOk(app));
        // Scan and advertise without connect are still not enough.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
        assertFalse(BleCheckPermissionUtils.checkPermissionIsOk(app));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(BleCheckPermissionUtils.checkPermissionIsOk(app));
    }

    @Test
    public void locationPermissionAndProviderBeforeApi31() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is set by reflection and restored in finally, which
        // keeps later tests in the same JVM unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
            location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            // All three Bluetooth permissions are granted first, so only location decides the
            // result.
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT);
            assertFalse(BleCheckPermissionUtils.checkPermissionIsOk(app));

            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            assertTrue(BleCheckPermissionUtils.checkPermissionIsOk(app));
            // With fine location granted, the result follows the providers: network alone passes,
            // neither fails, and GPS alone passes.
            location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
            assertFalse(BleCheckPermissionUtils.checkPermissionIsOk(app));
            location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            assertTrue(BleCheckPermissionUtils.checkPermissionIsOk(app));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
