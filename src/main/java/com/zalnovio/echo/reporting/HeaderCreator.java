package com.zalnovio.echo.reporting;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.zalnovio.echo.IContextProvider;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.device.IDeviceInfo;
import com.zalnovio.echo.helpers.PropertyUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class HeaderCreator implements IHeaderCreator {

    private final WifiManager WIFI_MANAGER = (WifiManager) ServiceLocator.getService(IContextProvider.class).getContext().getSystemService(Context.WIFI_SERVICE);

    /**
     * The JSON object for describing this device. Only generated once per run
     * since the information will be static.
     */
    private final JSONObject deviceJson = new JSONObject();

    /**
     * Avoids repeating the maker when the model already starts with it, case-sensitively.
     * Manufacturer "abc" with model "abc 1" gives "abc 1", and with model "z1" gives "abc z1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public HeaderCreator() {
        IDeviceInfo deviceInfo = ServiceLocator.getService(IDeviceInfo.class);
        try {
            deviceJson.put("app_ver", deviceInfo.getAppVersion());
            deviceJson.put("mac_type", 1);
            deviceJson.put("id", deviceInfo.getDeviceId());
            deviceJson.put("device_type", 1);
            deviceJson.put("device_name", getDeviceName());

            // The "mac" key is added only when this lookup returns a non-empty value.
            String hardwareId = PropertyUtils.formatParams("HARDWARE_ID");
            if (!TextUtils.isEmpty(hardwareId)) {
                deviceJson.put("mac", hardwareId);
            }
        } catch (JSONException e) {
            // A JSON failure is only logged, and deviceJson keeps whatever keys were put before it.
            Logger.e(e);
        }
    }

	@Override
	public JSONObject createBucket()
	{
        JSONObject bucket = new JSONObject();
        try {
            // Every bucket holds the same deviceJson instance, so changing "device" in one bucket's
            // JSON changes it for all. The timestamp is in epoch milliseconds.
            bucket.put("device", deviceJson);
            bucket.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
        	Logger.e(e);
        }
        return bucket;
	}
}
