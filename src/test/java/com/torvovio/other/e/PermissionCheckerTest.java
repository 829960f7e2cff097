/*
 * Runs under Robolectric to check the shared PermissionChecker instance: that it lists exactly
 * three network permissions in a fixed order, and that isWeChatInstalled turns true only after the
 * package manager knows the package.
 */
package com.torvovio.other.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 权限检查器测试
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {

    @Test
    public void sharedInstanceListsTheSdkPermissions() {
        // This is list equality, so both order and count matter; an extra or reordered permission
        // fails.
        assertEquals(Arrays.asList(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE), PermissionChecker.Holder.INSTANCE.permissions);
    }

    @Test
    public void weChatInstalledOnlyOnceItsPackageIs() {
        Context context = RuntimeEnvironment.getApplication();
        PermissionChecker checker = PermissionChecker.Holder.INSTANCE;
        // Robolectric starts each test with a fresh application, so the package is absent here.
        assertFalse(checker.isWeChatInstalled(context));

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(context.getPackageManager()).installPackage(weChat);
        assertTrue(checker.isWeChatInstalled(context));
    }

}
