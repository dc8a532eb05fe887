/*
 * Wraps one private SharedPreferences file, chosen by name, with overloaded string and boolean
 * getters and setters. Each setter writes through apply, so a later read in this process sees the
 * new value at once, while the write to disk happens afterwards.
 */
package belbelor.mobile.app.support;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceManager {
    private SharedPreferences preferences;

    public SharedPreferenceManager(Context context, String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getValue(String key, String defaultValue) {
        return this.preferences.getString(key, defaultValue);
    }

    public boolean getValue(String key, boolean defaultValue) {
        return this.preferences.getBoolean(key, defaultValue);
    }

    public void setValue(String key, String value) {
        this.preferences.edit().putString(key, value).apply();
    }

    public void setValue(String key, boolean value) {
        this.preferences.edit().putBoolean(key, value).apply();
    }
}
