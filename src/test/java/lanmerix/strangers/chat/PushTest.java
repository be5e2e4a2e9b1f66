/*
 * Feeds push messages straight into the app's messaging service and checks the effects. These are
 * an update version stored with the app guarded and no notification, and a notification whose tap
 * opens home and then the pushed link. There is also a big-picture notification posted only after
 * its image loads, and a logged token refresh. push resets the device, builds the service through
 * Robolectric and returns the notification manager's shadow for the checks.
 */
package lanmerix.strangers.chat;

import static lanmerix.strangers.chat.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.Map;

import lanmerix.strangers.chat.fcm.MyFirebaseInstanceIDService;
import lanmerix.strangers.chat.fcm.MyFirebaseMessagingService;
import lanmerix.strangers.chat.utils.AppGuard;
import lanmerix.strangers.chat.view.HomeActivity;
import lanmerix.strangers.chat.view.InitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Hands a message to the app's push service as the push host would; gives the shown notifications. */
    private static ShadowNotificationManager push(Map<String, String> data, String title, String body) throws Exception {
        Context app = TestSupport.device(false);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // A null title builds a message with no notification part, so only the data map arrives.
        service.onMessageReceived(new RemoteMessage("push-host", data, title == null ? null : new RemoteMessage.Notification(title, body)));
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void aPushedUpdateVersionIsStoredAndGuardsTheApp() throws Exception {
        ShadowNotificationManager notifications = push(Collections.singletonMap("must_update_version", "7"), null, null);
        // The pushed string "7" must be stored as the int 7.
        assertEquals(7, AppClass.chatManager.getMustUpdateVersion());
        assertTrue(AppGuard.shouldFinish());
        // An update push must post no notification.
        assertEquals(0, notifications.size());
    }

    @Test
    public void aNotificationOpensHomeAndItsLink() throws Exception {
        ShadowNotificationManager notifications = push(Collections.singletonMap("link", "http://app.example/news"), "Hello", "World");
        // The notification is expected under id 1.
        Notification shown = notifications.getNotification(1);
        assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", shown.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent is the one the notification's PendingIntent would fire.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        // Both the home and the init screen, created with the tap's intent, must start an
        // ACTION_VIEW for the link straight away.
        for (Class<? extends Activity> screen : new Class[]{HomeActivity.class, InitActivity.class}) {
            Activity opened = Robolectric.buildActivity(screen, tap).create().get();
            Intent link = shadowOf(opened).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals("http://app.example/news", link.getDataString());
        }
    }

    @Test
    public void anImagePushShowsTheLoadedPicture() throws Exception {
        // The picture is fetched from the local chat server, which must be running first.
        TestSupport.startServer();
        ShadowNotificationManager notifications = push(Map.of("image_url", "https://backend.example:4000/api/adservice/ad/logo/logo.png",
                "link", "http://app.example/news"), "Look", "A picture");
        // The image loads in the background, so nothing is posted right after the push; await then
        // runs the looper until it is.
        assertNull(notifications.getNotification(1));
        await("image notification", () -> notifications.getNotification(1) != null);
        Notification shown = notifications.getNotification(1);
        assertEquals("Look", shown.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(shown.extras.getParcelable(Notification.EXTRA_PICTURE));
        // For an image push the link travels as a string extra of the tap intent.
        assertEquals("http://app.example/news", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("link"));
    }

    @Test
    public void aTokenRefreshLogsTheNewToken() {
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        // The first log line under the service's tag must carry the token Firebase currently
        // reports.
        assertEquals("Refreshed token: " + FirebaseInstanceId.getInstance().getToken(),
                ShadowLog.getLogsForTag("MyFirebaseIIDService").get(0).msg);
    }
}
