/*
 * Declares a key-value settings store in which every put method returns an int, typed getters read
 * values by string key, and PreferenceKey entries can be written, or read back as a long.
 */
package ru.privonor.trackme.trackme.db;

public interface SettingsStore {

    public int putInt(String key, int value);

    public int putLong(String key, long value);

    int putFloat(String key, float value);

    int putDouble(String key, double value);

    String getString(String key);

    public int getInt(String key);

    long getLong(String key);

    public int putEntry(PreferenceKey entry);

    long getMillis(String key);

    double getDouble(String key);

    float getFloat(String key);

    /**
     * This routine reads value of {@code entry} from preferences.
     */
    long readLong(PreferenceKey entry);
}
