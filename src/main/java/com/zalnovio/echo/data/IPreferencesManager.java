/*
 * Typed reads, writes and removal of settings, each addressed by a Level plus a string key. The
 * int, long, boolean and string getters each have an overload that takes a default value, and the
 * string-set getter has none. getBooleanSetting returns a Boolean object rather than a primitive.
 */
package com.zalnovio.echo.data;

import java.util.Set;

public interface IPreferencesManager
{
    /**
     * The three scopes a key can be stored under.
     */
    public enum Level
    {
        SHARED,
        UI,
        REPORT
    }

    public int getIntSetting(Level level, String key);

    public int getIntSetting(Level level, String key, int def);

    public long getLongSetting(Level level, String key);

    public long getLongSetting(Level level, String key, long def);

    public Boolean getBooleanSetting(Level level, String key);

    public Boolean getBooleanSetting(Level level, String key, boolean def);

    public Set<String> getStringSetSetting(Level level, String key);

    public String getStringSetting(Level level, String key);

    public String getStringSetting(Level level, String key, String def);

    public boolean contains(Level level, String key);

    public void saveInt(Level level, String key, int value);

    public void saveString(Level level, String key, String value);

    public void saveStringSet(Level level, String key, Set<String> value);

    public void saveLong(Level level, String key, long value);

    public void saveBoolean(Level level, String key, boolean value);

    public void clear(Level level, String key);
}
