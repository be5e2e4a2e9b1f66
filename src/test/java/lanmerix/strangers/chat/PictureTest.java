/*
 * Drives the app's picture flow against the chat server: gallery and camera picks cropped to a
 * square, uploaded and sent, a refused upload retried, a stranger's uploaded picture received, and
 * pictures opened full screen. chat(), home, stranger and bubble come from ChatBase. pickAndCrop
 * plays the system picker and the crop screen by hand through Robolectric's activity-result calls.
 * awaitUploaded and loaded decide when a bubble's picture is done.
 */
package lanmerix.strangers.chat;

import static lanmerix.strangers.chat.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;

import lanmerix.strangers.chat.view.fragment.FullScreenImageFragment;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class PictureTest extends ChatBase {

    /** A 120x80 picture on the phone. */
    private static File picture(File file) throws Exception {
        // mkdirs' result is ignored, since the directory may already exist.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 120x80 picture is not square, so the width-equals-height check in pickAndCrop can
            // only pass if the crop reshaped it.
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The picture button, the user's pick (its result data), then the crop screen. */
    private void pickAndCrop(Intent picked) {
        home.findViewById(R.id.iv_pick_image).performClick();
        // The click must have started an activity for result; this takes that request off the
        // queue so the next call sees the crop request.
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Hands the picked data back to home as the system picker would, which makes home start
        // the crop screen.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
        // Only create() runs: the asserts below expect the crop screen to have set RESULT_OK and
        // its result data by then.
        ActivityController<CropImageActivity> cropper = Robolectric.buildActivity(CropImageActivity.class, crop).create();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper.get()).getResultCode());
        Intent cropped = shadowOf(cropper.get()).getResultIntent();
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile only fills in the size and decodes no pixels.
        BitmapFactory.decodeFile(cropped.getData().getPath(), size);
        assertEquals(size.outWidth, size.outHeight);
        // The result is delivered against the crop request's own intent, so home matches it to the
        // crop it started.
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, cropped);
    }

    private void awaitUploaded() {
        // An upload counts as done once the bubble's progress bar and retry button are both gone
        // and its picture is fully opaque.
        await("uploaded", () -> bubble(R.id.pb_iv_right).getVisibility() == View.GONE
                && bubble(R.id.btn_upload).getVisibility() == View.GONE && bubble(R.id.iv_right).getAlpha() == 1f);
    }

    @Test
    public void aPickedPictureIsCroppedUploadedAndSent() throws Exception {
        chat();
        pickAndCrop(new Intent().setData(Uri.fromFile(picture(new File(home.getCacheDir(), "gallery.jpg")))));
        assertEquals(View.VISIBLE, bubble(R.id.lay_iv_right).getVisibility());
        awaitUploaded();
        // The stranger must get a chat message whose text is a .jpg file name, with a numeric id
        // and type 1 for a gallery picture.
        await("stranger got it", () -> stranger.events.stream().anyMatch(e -> e.matches("chat message \\{\"text\":\"\\w+\\.jpg\",\"id\":\\d+,\"type\":1}")));
        assertEquals(View.GONE, bubble(R.id.lay_cam_right).getVisibility());

        // The next pick returns an intent with no data and the test then expects a camera picture
        // (type 2), so the file read in that case is written here first.
        picture(new File(home.getExternalCacheDir(), "pickImageResult.jpeg"));
        pickAndCrop(new Intent());
        await("camera picture sent", () -> stranger.has("chat message") && stranger.events.get(stranger.events.size() - 1).endsWith("\"type\":2}"));
        assertEquals(View.VISIBLE, bubble(R.id.lay_cam_right).getVisibility());
    }

    @Test
    public void aRefusedUploadCanBeRetried() throws Exception {
        chat();
        // The real token is kept to put back; with the token "refused" the upload fails and the
        // bubble must offer its retry button.
        String token = AppClass.chatManager.getToken();
        AppClass.chatManager.setToken("refused");
        pickAndCrop(new Intent().setData(Uri.fromFile(picture(new File(home.getCacheDir(), "gallery.jpg")))));
        await("retry button", () -> bubble(R.id.btn_upload).getVisibility() == View.VISIBLE);
        AppClass.chatManager.setToken(token);
        bubble(R.id.btn_upload).performClick();
        awaitUploaded();
        await("stranger got it", () -> stranger.has("chat message"));
    }

    /** The stranger uploads a picture and sends its name. */
    private void strangerSendsAPicture() throws Exception {
        // Uploads as a second phone with its own login; messageid 9 is the id the chat message
        // below carries.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", TestSupport.login("phone-2")).addFormDataPart("messageid", "9")
                .addFormDataPart("post_image", "p.jpg", RequestBody.create(MediaType.parse("image/jpeg"), picture(new File("target/stranger.jpg"))))
                .build();
        Request request = new Request.Builder().url("https://chat.example:4000/api/post/add").post(body).build();
        String name;
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            // The server's reply names the stored file, which becomes the message text.
            name = new JSONObject(response.body().string()).getString("filename");
        }
        stranger.socket.emit("chat message", new JSONObject().put("text", name).put("id", 9).put("type", 1));
    }

    @Test
    public void aReceivedPictureLoadsFromTheServer() throws Exception {
        chat();
        strangerSendsAPicture();
        await("loaded", () -> bubble(R.id.pb_iv_left).getVisibility() == View.GONE);
        assertTrue(loaded((ImageView) bubble(R.id.iv_left)));
    }

    /** Glide has put the picture in, cross-faded from the placeholder or not. */
    private static boolean loaded(ImageView view) {
        Drawable shown = view.getDrawable();
        // During a cross-fade the view holds a TransitionDrawable whose layer 1 is the loaded
        // picture; otherwise the drawable itself is checked.
        return (shown instanceof TransitionDrawable ? ((TransitionDrawable) shown).getDrawable(1) : shown) instanceof GlideDrawable;
    }

    private void fullScreen(int picture) {
        bubble(picture).performClick();
        // Waits until the tap has put a FullScreenImageFragment into home's fragment manager.
        await("full screen", () -> home.getSupportFragmentManager().findFragmentByTag("") instanceof FullScreenImageFragment);
        FullScreenImageFragment shown = (FullScreenImageFragment) home.getSupportFragmentManager().findFragmentByTag("");
        ImageView image = (ImageView) shown.getDialog().findViewById(R.id.iv_image);
        await("full picture", () -> loaded(image));
        shown.dismiss();
        // A zero-length idle runs the tasks already due, letting the dismissal finish before the
        // next step.
        TestSupport.idleFor(0);
    }

    @Test
    public void aTapOnAPictureOpensItFullScreen() throws Exception {
        chat();
        strangerSendsAPicture();
        await("loaded", () -> bubble(R.id.pb_iv_left).getVisibility() == View.GONE);
        // Opens the received picture, then sends one of the user's own and opens that too, so both
        // bubble sides are covered.
        fullScreen(R.id.lay_iv_left);
        pickAndCrop(new Intent().setData(Uri.fromFile(picture(new File(home.getCacheDir(), "gallery.jpg")))));
        awaitUploaded();
        fullScreen(R.id.lay_iv_right);
    }
}
