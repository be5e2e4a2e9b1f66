/*
 * Turns incoming FCM messages into app state and notifications. The data payload can carry
 * must_update_version, which is stored through AppClass.chatManager; image_url, which selects the
 * image path; and link, which is attached to the notification's intent. A visible notification is
 * built only when a notification payload is present, so data-only messages just update state.
 * Image notifications load the bitmap with Glide on the main looper and post from ImageTarget once
 * it arrives, while text notifications post at once. Both paths use notification id 1, so each new
 * one replaces the last.
 */
package lanmerix.strangers.chat.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import lanmerix.strangers.chat.AppClass;
import lanmerix.strangers.chat.R;
import lanmerix.strangers.chat.view.HomeActivity;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        Map<String, String> data = null;
        boolean hasImage = false;
        String link = null;
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
            data = remoteMessage.getData();
            if (data != null) {
                if (data.containsKey("must_update_version")) {
                    // The value must parse as an int; a non-numeric string makes Integer.valueOf
                    // throw NumberFormatException out of this method before any notification is
                    // built.
                    int mustUpdateVersion = Integer.valueOf(data.get("must_update_version"));
                    AppClass.chatManager.setMustUpdateVersion(mustUpdateVersion);
                }
                // These flags only matter if a notification payload follows; a data-only message
                // with image_url or link shows nothing.
                if (data.containsKey("image_url")) hasImage = true;
                if (data.containsKey("link")) link = data.get("link");
            }
        }

        if (remoteMessage.getNotification() != null) { // check whether message contains a notification payload
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            String title = remoteMessage.getNotification().getTitle();
            String messageContent = remoteMessage.getNotification().getBody();
            // Show an image notification
            if (hasImage) {
                // The whole data map is passed on, so the posted task reads image_url and link
                // from it directly rather than using the link variable above.
                showImageNotification(title, messageContent, remoteMessage.getData());
            } else { // Show a text only notification
                sendNotification(title, messageContent, null, link);
            }
        }
    }

    /**
     * Glide's into() has to run on the main thread, and FCM delivers messages on a background
     * thread, hence the Handler on the main looper.
     */
    private void showImageNotification(final String title,
                                       final String message, final Map<String, String> data) {

        // Load the image on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                // data.get("link") is null when no link was sent, and sendNotification then leaves
                // the extra off the intent.
                ImageTarget target = new ImageTarget(title, message, data.get("link"));
                Glide.with(MyFirebaseMessagingService.this.getApplicationContext()).
                        load(data.get("image_url")).asBitmap().
                        into(target);
            }
        });
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private void sendNotification(String title, String messageBody, Bitmap image, String link) {

        Intent intent = new Intent(getBaseContext(), HomeActivity.class);
        if (link != null) intent.putExtra("link", link);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so tapping any shown notification opens HomeActivity with the latest link.
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Stays null for text-only notifications, and setStyle(null) keeps the default layout.
        NotificationCompat.BigPictureStyle style = null;
        if (image != null) {
            style = new NotificationCompat.BigPictureStyle().setSummaryText(messageBody).bigPicture(image);
        }

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(messageBody)
                .setStyle(style)
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 means only one notification from this service is visible at a time.
        notificationManager.notify(1, builder.build());
    }

    /**
     * Image load target that posts the notification, with the message's link, when the bitmap is
     * ready.
     */
    private class ImageTarget extends SimpleTarget<Bitmap> {
        String title, body, link;

        public ImageTarget(String title, String body, String link) {
            this.title = title;
            this.body = body;
            this.link = link;
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
            // This callback runs only after a successful load, so an image notification appears
            // only once its bitmap exists, with the text as the big-picture summary.
            sendNotification(title, body, resource, link);
        }
    }
}
