/*
 * Sets up process-wide state at application start: it keeps the application context and an
 * AppPreferences built from it in static fields, and installs the EmojiOne emoji provider.
 */
package lanmerix.strangers.chat;

import android.app.Application;
import android.content.Context;

import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.one.EmojiOneProvider;

import lanmerix.strangers.chat.prefs.AppPreferences;

public class AppClass extends Application {
    public static AppPreferences chatManager;
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        chatManager = new AppPreferences(appContext);
        EmojiManager.install(new EmojiOneProvider());
    }
}
