/*
 * Gates network work on a usable connection. A connection is usable when the active network is
 * connected, the scheduler is not paused, and it is not mobile data while mobile data is off.
 * Callbacks scheduled while unusable are queued in a static set, and testWakeup runs them once a
 * connection is usable. testWakeup is called on resume, on a change to the mobile-data preference,
 * and by the wakeup timer. It also fires events when the connection type, the Wi-Fi network or the
 * connected state changes. Most state is static, so all instances share the queue, pause flag,
 * mobile preference and last connection type.
 */
package com.zalnovio.echo.scheduling;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.IContextProvider;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.SafeHandler;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.data.IOnPreferenceChangedListener;
import com.zalnovio.echo.data.IPreferencesManager;
import com.zalnovio.echo.events.IEventManager;
import com.zalnovio.echo.network.IOnConnectionTypeChanged;
import com.zalnovio.echo.network.IOnNetworkChanged;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class ConnectionScheduler implements IConnectionScheduler {
    public static final String MOBILE_CONNECTION_KEY = "allow_mobile_data";
    /**
     * Static, so pausing one instance pauses scheduling for every instance.
     */
    private static volatile boolean isPaused;
    private static final Object locker = new Object();
    /**
     * Tasks waiting for a connection, guarded by locker. As a set, adding the same task object
     * twice queues it once.
     */
    private static final HashSet<Callback<Object>> mCallbacks = new HashSet<>();
    private static final int WAKEUP_TIMER = 1200000;
    /**
     * Id of the pending wakeup timer, or null when none is pending; guarded by wakeup_lock.
     */
    private static UUID wakeupTimerId = null;
    private static final Object wakeup_lock = new Object();
    /**
     * Written by PreferenceChangeListener from the shared preference, which defaults to true.
     */
    static boolean allowMobileConnection;
    /**
     * Last seen connection type. testWakeup compares against it so that type-change events fire
     * only on a change.
     */
    static boolean lastWifi;
    private final IOnPreferenceChangedListener prefChanged = new PreferenceChangeListener(this);
    private Context context;
    private final ConnectivityManager mConnectivityMgr;
    private final WifiManager mWifiManager;
    private WifiInfo lastWifiInfo;
    /**
     * Last result of hasConnection; ConnectionChangedExecutor reads it when delivering events.
     */
    boolean isConnected;

    public ConnectionScheduler() {
        context = ServiceLocator.getService(IContextProvider.class).getContext().getApplicationContext();
        mConnectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // This must run after both managers are assigned, because loading the preference calls
        // testWakeup, which uses them.
        initMobilePreference();
    }

    private void initMobilePreference() {
        ServiceLocator.getService(IEventManager.class).addEvent(IOnPreferenceChangedListener.class, prefChanged, -1);
        prefChanged.onChange(IPreferencesManager.Level.SHARED, MOBILE_CONNECTION_KEY);
    }

    void ensureWakeup() {
        synchronized (wakeup_lock) {
            // Keeps at most one wakeup timer at a time; WakeupCallback calls testWakeup when it
            // fires.
            if (wakeupTimerId == null) {
                wakeupTimerId = ServiceLocator.getService(IScheduler.class).schedule(IScheduler.Level.General, WAKEUP_TIMER, null, new WakeupCallback(this));
            }
        }
    }

    static void clearWakeup() {
        if (wakeupTimerId != null) {
            synchronized (wakeup_lock) {
                ServiceLocator.getService(IScheduler.class).cancel(wakeupTimerId);
                wakeupTimerId = null;
            }
        }
    }

    @Override
    public void testWakeup() {
        Logger.d("testing wakeup");
        NetworkInfo activeNetwork = mConnectivityMgr.getActiveNetworkInfo();
        Logger.d("Active network: %s", activeNetwork);
        if (activeNetwork != null) {
            // Any type that is not mobile, such as Ethernet, counts as Wi-Fi here.
            boolean isWifi = !isNetworkTypeMobile(activeNetwork.getType());
            if (lastWifi != isWifi) {
                Logger.d("changed wifi state");
                lastWifi = isWifi;
                ServiceLocator.getService(IEventManager.class).fireEvent(IOnConnectionTypeChanged.class, new ConnectionTypeChangedExecutor(isWifi));
            }
            if (isWifi) {
                testWifiChange();
            } else {
                lastWifiInfo = null;
            }
        } else {
            // A disconnect event fires only when the last seen type was Wi-Fi.
            if (lastWifi) {
                ServiceLocator.getService(IEventManager.class).fireEvent(IOnConnectionTypeChanged.class, new DisconnectedExecutor());
            }

            lastWifi = false;
            lastWifiInfo = null;
        }

        // hasConnection is evaluated before the pause check, so isConnected and the change event
        // stay current even while paused.
        if (hasConnection(activeNetwork) && !isPaused)
            onConnect();
    }

    private void testWifiChange() {
        WifiInfo newWifi = mWifiManager.getConnectionInfo();
        // Fires when Wi-Fi info appears, disappears, or its BSSID differs. Example: BSSID "a" then
        // "b" fires an event; "a" then "a" does not.
        if (newWifi == null && lastWifiInfo != null || newWifi != null && lastWifiInfo == null
                || newWifi != null && !TextUtils.equals(newWifi.getBSSID(), lastWifiInfo.getBSSID())) {
            Logger.d("changed wifi network");
            lastWifiInfo = newWifi;
            ServiceLocator.getService(IEventManager.class).fireEvent(IOnNetworkChanged.class, new NetworkChangedExecutor(lastWifiInfo));
        }
    }

    /**
     * Executes the callback right away if the device has a connection and the scheduler is not paused.
     * Otherwise the callback is rejected with a ConnectException and executed again once a connection is available.
     *
     * @param task The callback.
     */
    @Override
    public void schedule(Callback<Object> task) {
        if (hasConnection() && !isPaused()) {
            // The task runs at once on the calling thread.
            task.callback(null);
        } else {
            Logger.d("no network connection found, scheduling for network wakeup");
            // A queued task gets error() now and callback(null) later, so it must cope with both
            // calls.
            task.error(new ConnectException());
            synchronized (locker) {
                mCallbacks.add(task);
            }

            Logger.i("Scheduling for onConnect ");
        }
    }

    public static boolean isNetworkTypeMobile(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return true;
            default:
                return false;
        }
    }

    boolean hasConnection(NetworkInfo info) {
        boolean wasConnected = isConnected;
        isConnected = testHasConnection(info);

        // The event is posted only on a transition, for example false to true, not on every check.
        if (wasConnected != isConnected)
            SafeHandler.post(new ConnectionChangedRunnable(this));

        return isConnected;
    }

    boolean testHasConnection(NetworkInfo info) {
        if (info != null && info.isConnected())
            if (!allowMobileConnection && isNetworkTypeMobile(info.getType())) {
                Logger.d("On mobile network, but data is not allowed");
                isConnected = false;
                return false;
            } else {
                isConnected = true;
                return true;
            }

        isConnected = false;
        return false;
    }

    @Override
    public boolean hasConnection() {
        return hasConnection(mConnectivityMgr.getActiveNetworkInfo());
    }

    @Override
    public void pause() {
        isPaused = true;
    }

    @Override
    public void resume() {
        isPaused = false;
        // Resuming checks the network at once, so queued tasks run straight away if a usable
        // connection exists.
        testWakeup();
    }

    @Override
    public boolean isWifi() {
        NetworkInfo info = mConnectivityMgr.getActiveNetworkInfo();
        // Unlike hasConnection, this does not consult the mobile-data preference and does not
        // update isConnected.
        return info != null && info.isConnected() && !isNetworkTypeMobile(info.getType());
    }

    @Override
    public boolean isPaused() {
        return isPaused;
    }

    private static void onConnect() {
        // A connection is present, so the pending wakeup timer is no longer needed.
        clearWakeup();
        Logger.i("current schedules: " + mCallbacks.size());
        synchronized (locker) {
            // The queue is emptied first, then each task taken from it gets callback(null) while
            // locker is held; a task that schedules again is queued anew.
            List<Callback<Object>> callbacks = new ArrayList<Callback<Object>>(mCallbacks);
            mCallbacks.clear();
            for (Callback<Object> callback : callbacks) {
                callback.callback(null);
            }
        }
    }
}
