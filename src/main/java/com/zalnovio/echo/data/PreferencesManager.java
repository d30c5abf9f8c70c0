/*
 * Stores typed settings in one private SharedPreferences file, giving each key a namespace by
 * prefixing the Level name and "$$". Each save or clear commits synchronously and then fires
 * IOnPreferenceChangedListener through the event manager with the level and the unprefixed key. A
 * preference listener registered in the constructor fires the same event for changes to the file.
 * It splits each changed stored key back into level and key. Before API 11, string sets are kept
 * as JSON array strings under an extra "__set__" prefix. From API 11 on, the platform's native set
 * support is used.
 */
package com.zalnovio.echo.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.zalnovio.echo.IContextProvider;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.events.IEventManager;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class PreferencesManager implements IPreferencesManager {

    public static final String PREFS_NAME = "Conduit.Echo";

    private final SharedPreferences mLockerPreferences;
    private final IEventManager mEventManager;
    // SharedPreferences holds its change listeners weakly, so the one registered below is kept here.
    private final SharedPreferences.OnSharedPreferenceChangeListener mChangeListener;

    public PreferencesManager() {
        // MODE_PRIVATE limits the file to this app. The context and the event manager come from
        // the service locator, so IContextProvider and IEventManager must be registered before
        // this constructor runs.
        mLockerPreferences = ServiceLocator.getService(IContextProvider.class).getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mEventManager = ServiceLocator.getService(IEventManager.class);
        mLockerPreferences.registerOnSharedPreferenceChangeListener(mChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                try {
                    // The limit of 2 keeps any "$$" inside the caller's key, so "SHARED$$a$$b"
                    // yields level SHARED and key "a$$b".
                    String[] params = key.split("\\$\\$", 2);
                    // Several key forms throw here: a key without "$$" fails on params[1], and a
                    // prefix that is not a Level constant fails in valueOf. For example,
                    // "__set__SHARED$$tags" from the pre-API-11 set path has such a prefix. These
                    // errors are only logged, and no event is fired for them.
                    onPreferenceChanged(Enum.valueOf(Level.class, params[0]), params[1]);
                }
                catch (Throwable e) {
                    Logger.e(e);
                }
            }
        });
    }

    /**
     * Every registered IOnPreferenceChangedListener receives the level and the key without the
     * level prefix.
     */
    final void onPreferenceChanged(final Level level, final String key) {
        mEventManager.fireEvent(IOnPreferenceChangedListener.class, new IEventManager.Executor<IOnPreferenceChangedListener>() {
            @Override
            public void Execute(IOnPreferenceChangedListener listener) {
                listener.onChange(level, key);
            }
        });
    }

    /**
     * Prefixing the level lets the same key exist separately per level. For example, Level.SHARED
     * with "volume" is stored as "SHARED$$volume".
     */
    String buildKey(Level level, String key) {
        return level.name() + "$$" + key;
    }

    private Level getLevel(String levelName) {
        return levelName != null ? Enum.valueOf(Level.class, levelName) : Level.SHARED;
    }

    private SettingsType getType(String type) {
        return type != null ? Enum.valueOf(SettingsType.class, type) : SettingsType.String;
    }

    @Override
    public void saveString(Level level, String key, String value) {
        SharedPreferences.Editor editor   = mLockerPreferences.edit();
        editor.putString(buildKey(level, key), value);
        // commit writes synchronously, so a listener that reads the value back during the event
        // sees the new value.
        editor.commit();

        onPreferenceChanged(level, key);
    }

    @Override
    public void clear(Level level, String key){
        SharedPreferences.Editor editor   = mLockerPreferences.edit();
        editor.remove(buildKey(level, key));
        editor.commit();
        // The change event fires even when the key was not present.
        onPreferenceChanged(level, key);
    }

    @Override
    public boolean contains(Level level, String key) {
        // Before API 11 a string set is stored under the "__set__" key, so this check does not
        // find it.
        return mLockerPreferences.contains(buildKey(level, key));
    }

    @Override
    public void saveInt(Level level, String key, int value) {
        SharedPreferences.Editor editor   = mLockerPreferences.edit();
        editor.putInt(buildKey(level, key), value);
        editor.commit();

        onPreferenceChanged(level, key);
    }

    @Override
    public void saveLong(Level level, String key, long value) {
        SharedPreferences.Editor editor   = mLockerPreferences.edit();
        editor.putLong(buildKey(level, key), value);
        editor.commit();

        onPreferenceChanged(level, key);
    }

    @Override
    public void saveBoolean(Level level, String key, boolean value) {
        SharedPreferences.Editor editor   = mLockerPreferences.edit();
        editor.putBoolean(buildKey(level, key), value);
        editor.commit();

        onPreferenceChanged(level, key);
    }

    @Override
    public void saveStringSet(Level level, String key, Set<String> value) {
        SharedPreferences.Editor editor   = mLockerPreferences.edit();

        String k = buildKey(level, key);

        // Before API 11 string sets are stored as a JSON array string
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // The extra prefix keeps the JSON string apart from a plain string setting that has
            // the same level and key.
            k = "__set__" + k;
            if (value == null) editor.remove(k);
            else editor.putString(k, new JSONArray(value).toString());
        }
        else {
            editor.putStringSet(k, value);
        }

        editor.commit();

        onPreferenceChanged(level, key);
    }

    @Override
    public Set<String> getStringSetSetting(Level level, String key) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Returns null when nothing is stored or the JSON fails to parse; parse errors are
            // logged.
            String json = mLockerPreferences.getString("__set__" + buildKey(level, key), null);
            if (json != null) {
                try {
                    JSONArray jarray = new JSONArray(json);
                    // The HashSet does not keep the order of the stored JSON array.
                    Set<String> values = new HashSet<String>(jarray.length());
                    for (int i = 0; i < jarray.length(); i++) {
                        String val = jarray.optString(i);
                        if (val != null) values.add(val);
                    }

                    return values;
                } catch (JSONException e) {
                    Logger.e(e);
                }
            }
            return null;
        }
        else {
            return mLockerPreferences.getStringSet(buildKey(level, key), null);
        }
    }

    @Override
    public String getStringSetting(Level level, String key) {
        // The overloads without a default return null, 0, 0L or false when the key is absent.
        return getStringSetting(level, key, null);
    }

    @Override
    public String getStringSetting(Level level, String key, String defaultValue) {
        return mLockerPreferences.getString(buildKey(level, key), defaultValue);
    }

    @Override
    public int getIntSetting(Level level, String key) {
        return getIntSetting(level, key, 0);
    }

    @Override
    public int getIntSetting(Level level, String key, int defaultValue) {
        return mLockerPreferences.getInt(buildKey(level, key), defaultValue);
    }

    @Override
    public long getLongSetting(Level level, String key) {
        return getLongSetting(level, key, 0L);
    }

    @Override
    public long getLongSetting(Level level, String key, long defaultValue) {
        return mLockerPreferences.getLong(buildKey(level, key), defaultValue);
    }

    @Override
    public Boolean getBooleanSetting(Level level, String key) {
        return getBooleanSetting(level, key, false);
    }

    @Override
    public Boolean getBooleanSetting(Level level, String key, boolean defaultValue) {
        // The primitive result is boxed, so this method never returns null.
        return mLockerPreferences.getBoolean(buildKey(level, key), defaultValue);
    }

    public enum SettingsType { String, Integer, Boolean, Long}
}
