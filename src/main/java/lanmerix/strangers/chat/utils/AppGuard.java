package lanmerix.strangers.chat.utils;

import lanmerix.strangers.chat.AppClass;
import lanmerix.strangers.chat.prefs.AppUtils;

/**
 * Forced-update guard: true when a pushed must_update_version is above this app's version code.
 */
public class AppGuard {

    /**
     * AppClass.chatManager must be set before this is called, or it throws NullPointerException.
     */
    public static boolean shouldFinish() {
        return AppUtils.isUpdateRequired(AppClass.appContext, AppClass.chatManager.getMustUpdateVersion());
    }
}
