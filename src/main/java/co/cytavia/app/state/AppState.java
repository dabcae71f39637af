/*
 * Keeps a single "fqdn" string in the default SharedPreferences. Each create() reads it afresh,
 * and setFqdn writes it back at once. An empty value reads back through fqdn() as null, so storing
 * "" clears the site.
 */
package co.cytavia.app.state;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

public class AppState {
    private static final String TAG = "AppState";

    private Context context;
    private String fqdn;

    public static AppState create(Context context) {
        return new AppState(context);
    }

    private AppState(Context context) {
        this.context = context;
        load();
    }

    void load() {
        // When the key has never been stored, the value is null.
        fqdn = PreferenceManager.getDefaultSharedPreferences(context).getString("fqdn", null);
        Log.d(TAG, "Loaded FQDN: " + fqdn);
    }

    void save() {
        Log.d(TAG, "Saving FQDN: " + fqdn);
        // apply() writes to disk in the background, while the in-memory value and the preferences
        // object are already updated.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("fqdn", fqdn).apply();
    }

    public String fqdn() {
        // Empty is treated as unset, so callers only ever see a non-empty string or null.
        if (fqdn != null && !fqdn.isEmpty()) {
            return fqdn;
        } else {
            return null;
        }
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
        save();
    }
}
