/*
 * Declares an Android service whose onBind throws UnsupportedOperationException, so it cannot be
 * bound.
 */
package lanmerix.strangers.chat.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SocketIOService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
