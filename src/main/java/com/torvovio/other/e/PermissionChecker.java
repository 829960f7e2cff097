/*
 * Builds, in its constructor, a list of three network-related Android permission names held in a
 * public mutable field, and checks through the PackageManager whether the package com.tencent.mm
 * is installed. Holder.INSTANCE gives one shared instance, though the public constructor still
 * allows others, each with its own list.
 */
package com.torvovio.other.e;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;

/**
 * <p/>
 * 权限检查器
 */
public class PermissionChecker {

    ////////////////////////////////////////////////////////////////////////////////////////////////

    /** SDK所需要的权限 */
    public ArrayList<String> permissions;

    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 构造方法
     */
    public PermissionChecker() {
        permissions = new ArrayList<>();

        // 添加SDK所需权限
        permissions.add(Manifest.permission.INTERNET);
        permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
    }

    /** 静态内部类初始化单例 */
    public static class Holder {
        /**
         * The JVM runs Holder's static initializer once, on first use of INSTANCE, so every caller
         * going through it gets the same object and list.
         */
        public final static PermissionChecker INSTANCE = new PermissionChecker();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 判断微信是否已经安装
     *
     * @param context 上下文
     */
    public boolean isWeChatInstalled(Context context) {
        try {
            // Only a non-null result matters here; the signatures the flag requests are never
            // read. A missing package throws NameNotFoundException, which becomes false.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.tencent.mm", PackageManager.GET_SIGNATURES);
            if (packageInfo == null) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

}
