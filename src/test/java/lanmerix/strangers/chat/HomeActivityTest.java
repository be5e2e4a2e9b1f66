/*
 * Tests HomeActivity's connection life: the start screen it shows once connected, with its topic
 * spinner and the server's ad, and each way it ends. The endings are an unknown token, the server
 * stopping, back on the start screen, and the activity being destroyed. The tests check that the
 * socket disconnects, the conversation is deleted or the activity finishes. tearDown closes the
 * activity through TestSupport unless the test cleared the field.
 */
package lanmerix.strangers.chat;

import static lanmerix.strangers.chat.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import lanmerix.strangers.chat.database.ConversationDao;
import lanmerix.strangers.chat.view.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private HomeActivity home;

    @After
    public void tearDown() throws Exception {
        if (home != null) TestSupport.close(home);
    }

    @Test
    public void connectingShowsTheStartScreenWithTopicsAndAd() throws Exception {
        home = TestSupport.home("movies");
        Spinner topics = (Spinner) home.findViewById(R.id.sp_topics);
        // There are four topics, and the one passed to TestSupport.home is selected.
        assertEquals(4, topics.getCount());
        assertEquals("movies", topics.getSelectedItem());
        // The title, text and logo come from the server's ad. Glide loads the logo asynchronously,
        // so the test waits for it.
        assertEquals("Sample App", ((TextView) home.findViewById(R.id.ad_title)).getText().toString());
        assertEquals("A sample ad from the chat stand-in", ((TextView) home.findViewById(R.id.ad_desc)).getText().toString());
        ImageView logo = (ImageView) home.findViewById(R.id.ad_logo);
        await("ad logo", () -> logo.getDrawable() instanceof GlideDrawable);
        home.findViewById(R.id.lay_ad_view).performClick();
        // Clicking the ad opens its redirect address.
        assertEquals("http://app.example/sample-app", shadowOf(home).getNextStartedActivity().getDataString());

        // Index 3 is sports. The choice is stored in chatManager, and the test waits because this
        // is not immediate.
        topics.setSelection(3);
        await("topic stored", () -> "sports".equals(AppClass.chatManager.getTopic()));
        // Driving the activity through to destroy disconnects its socket.
        TestSupport.controller.pause().stop().destroy();
        io.socket.client.Socket socket = TestSupport.socket(home);
        await("disconnected at destroy", () -> !socket.connected());
    }

    @Test
    public void withoutStoragePermissionsItAsksAndExplainsAfterADenial() throws Exception {
        TestSupport.device(false);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        // Both permissions are denied while the rationale flag is set, so the activity explains
        // itself in a dialog.
        home.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("We require requested permissions to in order to function correctly.",
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        // Cleared so that tearDown does not try to close this activity.
        home = null;
    }

    @Test
    public void anUnknownTokenIsClearedAndHomeCloses() throws Exception {
        TestSupport.startServer();
        TestSupport.device(true);
        // With a token the server rejects, the activity finishes, the stored token is cleared and
        // a retry toast follows.
        AppClass.chatManager.setToken("not-a-token");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        await("unauthorized", () -> home.isFinishing());
        assertEquals(null, AppClass.chatManager.getToken());
        await("toast", () -> "Please try once again!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theServerGoingAwayDeletesTheConversationAndClosesHome() throws Exception {
        home = TestSupport.home("anything");
        ConversationDao.getInstance(home).insertMessage(0, "hello", 0, 0);
        // Once the server stops, the stored message is deleted and the activity finishes.
        TestSupport.stopServer();
        await("home closed", () -> home.isFinishing());
        assertEquals(0, ConversationDao.getInstance(home).getAllMessages().getCount());
    }

    @Test
    public void backOnTheStartScreenDisconnectsAndCloses() throws Exception {
        home = TestSupport.home("anything");
        // After one second of clock, back on the start screen disconnects the socket and finishes
        // the activity.
        TestSupport.idleFor(1000);
        home.onBackPressed();
        io.socket.client.Socket socket = TestSupport.socket(home);
        await("disconnected", () -> !socket.connected());
        assertTrue(home.isFinishing());
    }
}
