package lanmerix.strangers.chat;

import android.app.Application;
import android.content.Context;

import com.vanniktech.emoji.c.a_2;
import com.vanniktech.emoji.c_2;

import lanmerix.strangers.chat.prefs.AppPreferences;

public class AppClass extends Application {
    public static AppPreferences chatManager;
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is kept rather than an Activity, so these static fields outlive
        // every screen without pinning one.
        appContext = getApplicationContext();
        chatManager = new AppPreferences(appContext);
        c_2.a(new a_2());
    }
}
