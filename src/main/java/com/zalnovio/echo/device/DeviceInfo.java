/*
 * Reports device, OS, display, app and locale facts for IDeviceInfo. Brand, model, manufacturer
 * and SDK level are captured from Build at construction. Display width and height and the device
 * id are looked up on first call and then cached. DPI, package info, app label, language and
 * country are read fresh on every call. All context-based lookups go through the IContextProvider
 * from the service locator.
 */
package com.zalnovio.echo.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.zalnovio.echo.IContextProvider;
import com.zalnovio.echo.ServiceLocator;

import java.util.Locale;

public class DeviceInfo implements IDeviceInfo {

    private String mBrand;
    private String mModel;
    private String mManufacturer;
    private int mDisplayDPI;
    private int mStatusBarHeight;
    private int mSystemBarHeight;
    private int mDisplayWidth;
    private int mDisplayHeight;
    private int mOSVer;
    private String mDeviceId;

    /**
     * Build values do not change while the process runs, so they are read once.
     */
    public DeviceInfo() {
        mBrand = Build.BRAND;
        mModel = Build.MODEL;
        mOSVer = Build.VERSION.SDK_INT;
        mManufacturer = Build.MANUFACTURER;
    }

    @Override
    public String getModel() {
        return mModel;
    }

    @Override
    public String getBrand(){
        return mBrand;
    }

    @Override
    public String getManufacturer(){
        return mManufacturer;
    }

    @Override
    public int getOSVersion() {
        return mOSVer;
    }

    @Override
    public int getDisplayWidth() {
        // A value of 0 means "not yet read". Width is always the shorter screen side regardless of
        // orientation, so 1920x1080 in landscape gives 1080.
        if (mDisplayWidth == 0) {
            DisplayMetrics metrics = ServiceLocator.getService(IContextProvider.class).getContext().getResources().getDisplayMetrics();
            mDisplayWidth = Math.min(metrics.heightPixels, metrics.widthPixels);
        }

        return mDisplayWidth;
    }

    @Override
    public int getDisplayHeight() {

        if (mDisplayHeight == 0) {
            DisplayMetrics metrics = ServiceLocator.getService(IContextProvider.class).getContext().getResources().getDisplayMetrics();
            // Height is always the longer side, so the same 1920x1080 screen gives 1920.
            mDisplayHeight = Math.max(metrics.heightPixels, metrics.widthPixels);
        }

        return mDisplayHeight;
    }

    @Override
    public int getDisplayDPI() {
        // Unlike width and height, DPI is not cached.
        DisplayMetrics metrics = ServiceLocator.getService(IContextProvider.class).getContext().getResources().getDisplayMetrics();
        return metrics.densityDpi;
    }

    @Override
    public int getAppVersion() {
        PackageInfo info = getAppInfo();
        // Returns 0 when the package info cannot be found.
        return info == null ? 0 : info.versionCode;
    }

    @Override
    public String getAppPackage() {
        PackageInfo info = getAppInfo();
        return info == null ? null : info.packageName;
    }

    @Override
    public String getAppName() {
        Context context = ServiceLocator.getService(IContextProvider.class).getContext().getApplicationContext();
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = null;
        try {
            // A missing package is swallowed, and the method returns null.
            ai = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        return ai != null ? pm.getApplicationLabel(ai).toString() : null;
    }

    private PackageInfo getAppInfo() {

        Context context = ServiceLocator.getService(IContextProvider.class).getContext().getApplicationContext();
        String packageName = context.getPackageName();
        PackageInfo packageInfo = null;

        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return packageInfo;
    }

    @Override
    public String getDeviceId() {
        // null is the "not yet read" marker, so a null from Settings.Secure causes a new lookup on
        // the next call.
        if (mDeviceId == null) {
            final Context context = ServiceLocator.getService(IContextProvider.class).getContext();

            mDeviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }

        return mDeviceId;
    }

    @Override
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @Override
    public String getCountry() {
        // Returns a three-letter code, for example "USA" for Locale.US.
        return Locale.getDefault().getISO3Country();
    }
}
