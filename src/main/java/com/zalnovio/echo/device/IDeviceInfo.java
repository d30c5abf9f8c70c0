/*
 * Contract for querying device model, OS level, display size, app identity, device id and locale.
 * DeviceInfo reports width as the shorter and height as the longer screen side.
 */
package com.zalnovio.echo.device;

public interface IDeviceInfo {

    public abstract String getModel();

    public abstract String getBrand();

    public abstract String getManufacturer();

    public abstract int getOSVersion();

    public abstract int getDisplayWidth();

    public abstract int getDisplayHeight();

    public abstract int getDisplayDPI();

    public abstract int getAppVersion();

    public abstract String getAppPackage();

    public abstract String getAppName();

    public abstract String getDeviceId();

    public abstract String getLanguage();

    public abstract String getCountry();
}
