/*
 * Stores app settings in one private SharedPreferences file, with a setter and getter per key:
 * forced-update version, auth token, rating-prompt state, terms acceptance and selected topic.
 * Each setter opens a fresh editor and commits with apply(), which writes to disk asynchronously
 * but is visible to the getters at once. Getters fall back to 0, null or false when a key was
 * never saved.
 */
package lanmerix.strangers.chat.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    private static final String TAG = AppPreferences.class.getSimpleName();
    /**
     * The package name is the file name, so every instance, whatever context it is given, reads
     * and writes the same file.
     */
    private static final String PACKAGE_NAME = AppPreferences.class.getPackage().getName();

    private Context context;
    private SharedPreferences preferences;
    /**
     * Reassigned by every setter; no edit outlives the call that made it.
     */
    private SharedPreferences.Editor editor;

    public AppPreferences(Context context) {
        this.context = context;
        preferences = this.context.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
    }

    public void setMustUpdateVersion(int mustUpdateVersion) {
        editor = preferences.edit();
        editor.putInt("must_update_version", mustUpdateVersion);
        editor.apply();
    }

    public int getMustUpdateVersion() {
        // The default of 0 means no forced update, which AppUtils.isUpdateRequired treats as
        // nothing required.
        return preferences.getInt("must_update_version", 0);
    }

    public void setToken(String authToken) {
        editor = preferences.edit();
        editor.putString("auth_token", authToken);
        editor.apply();
    }

    public String getToken() {
        // Null until setToken has saved a value.
        return preferences.getString("auth_token", null);
    }

    /**
     * Saved under the key no_count.
     */
    public void setRateLaterCount(int noCount) {
        editor = preferences.edit();
        editor.putInt("no_count", noCount);
        editor.apply();
    }

    public int getRateLaterCount() {
        return preferences.getInt("no_count", 0);
    }

    public void setNeverAsk(boolean rateNever) {
        editor = preferences.edit();
        editor.putBoolean("rate_never", rateNever);
        editor.apply();
    }

    public boolean hasDeclinedRating() {
        return preferences.getBoolean("rate_never", false);
    }

    public void setRated(boolean rateFinished) {
        editor = preferences.edit();
        editor.putBoolean("rate_finished", rateFinished);
        editor.apply();
    }

    public boolean hasRated() {
        return preferences.getBoolean("rate_finished", false);
    }

    public void setAgreementAccepted(boolean termsAccept) {
        editor = preferences.edit();
        editor.putBoolean("terms_accept", termsAccept);
        editor.apply();
    }

    public boolean isAgreementAccepted() {
        return preferences.getBoolean("terms_accept", false);
    }

    public void setTopic(String topic) {
        editor = preferences.edit();
        editor.putString("selected_topic", topic);
        editor.apply();
    }

    public String getTopic() {
        return preferences.getString("selected_topic", null);
    }
}
