// Stand-in for Firebase Remote Config (not served by any registry): fetch() reads the console's
// values from remote_config.properties beside it; activated values come first, then defaults.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private Map<String, Object> defaults = new HashMap<>();
    private Properties fetched;
    private Properties active = new Properties();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * The settings are dropped, unlike Firebase, which applies them.
     */
    public void setConfigSettings(FirebaseRemoteConfigSettings s) {
    }

    public void setDefaults(Map<String, Object> defaults) {
        this.defaults = defaults == null ? new HashMap<String, Object>() : new HashMap<>(defaults);
    }

    /**
     * The cache expiry is ignored and values load at once from a bundled resource, whereas
     * Firebase fetches from its server and honours the expiry.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        Properties values = new Properties();
        try (InputStream in = FirebaseRemoteConfig.class.getResourceAsStream("remote_config.properties")) {
            values.load(in);
        } catch (Exception e) {
            return new Task<>(false);
        }
        fetched = values;
        return new Task<>(true);
    }

    public boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public String getString(String key) {
        Object value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public long getLong(String key) {
        Object value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
