/*
 * Wraps the private SharedPreferences file app_preferences. getInstance makes a new wrapper on
 * each call, but every wrapper reads and writes that same file.
 */
package ec;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored values (card data, user data, the pending order id) in SharedPreferences.
 */
public class PreferenceHelper {
    private final SharedPreferences preferences;

    private PreferenceHelper(Context context) {
        preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public static PreferenceHelper getInstance(Context context) {
        return new PreferenceHelper(context);
    }

    public String getString(String key) {
        // Null when the key is absent, which callers read as not set.
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        // apply changes the in-memory values at once and writes them to disk later.
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
