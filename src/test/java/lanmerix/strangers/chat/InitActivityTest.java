/*
 * Tests InitActivity, the launch screen. It covers the user agreement dialog and checkbox, the
 * checks made when Start is pressed, and the login that stores a token and opens HomeActivity. It
 * also covers the forced update from remote config or a pushed version, and the links to the
 * privacy, terms and store pages. launch builds the activity and runs the main looper, so work the
 * activity has posted is done before any assertion. Remote-config defaults are reset after each
 * test because FirebaseRemoteConfig.getInstance is shared between tests.
 */
package lanmerix.strangers.chat;

import static lanmerix.strangers.chat.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Collections;

import lanmerix.strangers.chat.view.HomeActivity;
import lanmerix.strangers.chat.view.InitActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {

    private InitActivity launch() {
        InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        // Runs the looper's pending work so that dialogs shown during launch are there when the
        // test looks for them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @After
    public void resetConfig() {
        // Otherwise the update-version default set in remoteConfigForcesAnUpdate would carry over
        // to later tests through the shared instance.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.emptyMap());
    }

    @Test
    public void firstLaunchShowsAgreementAndTheAcceptedBoxIsKept() throws Exception {
        TestSupport.device(false);
        InitActivity activity = launch();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // On first launch, with no agreement accepted, the dialog shows the terms page in a
        // WebView.
        assertTrue(dialog.isShowing());
        assertEquals("User Agreement", dialog.getTitleView().getText().toString());
        WebView page = (WebView) dialog.getCustomView().findViewById(R.id.wv_agreement);
        assertEquals("http://app.example/user_agreement.html", shadowOf(page).getLastLoadedUrl());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());

        // Accepting the dialog sets the accepted flag, and the checkbox turns the same flag off
        // and on again.
        assertTrue(AppClass.chatManager.isAgreementAccepted());
        activity.findViewById(R.id.cb_accept).performClick();
        assertFalse(AppClass.chatManager.isAgreementAccepted());
        activity.findViewById(R.id.cb_accept).performClick();
        // Dialogs are reset so the second launch can prove it shows none. Its box is checked from
        // the stored flag.
        ShadowDialog.reset();
        InitActivity next = launch();
        assertTrue(((CheckBox) next.findViewById(R.id.cb_accept)).isChecked());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void startAsksForTheAgreementAndANetwork() throws Exception {
        TestSupport.device(false);
        InitActivity activity = launch();
        activity.findViewById(R.id.btn_start).performClick();
        // Without the agreement, Start only shows a toast and opens nothing.
        assertEquals("Please agree to Terms & Condition and Privacy Policy", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        AppClass.chatManager.setAgreementAccepted(true);
        // With no active network, Start shows the network toast.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btn_start).performClick();
        assertEquals("Oops! Check your Network Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startLogsInOnceAndOpensHome() throws Exception {
        TestSupport.startServer();
        TestSupport.device(false);
        AppClass.chatManager.setAgreementAccepted(true);
        InitActivity activity = launch();
        Button start = (Button) activity.findViewById(R.id.btn_start);
        start.performClick();
        // While login runs, the button is disabled and at half opacity. It is enabled again once
        // the token is stored and HomeActivity has been started.
        assertFalse(start.isEnabled());
        assertEquals(0.5f, start.getAlpha(), 0);
        await("login", () -> start.isEnabled());
        String token = AppClass.chatManager.getToken();
        assertNotNull(token);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With a token already stored, a second Start skips login. The button stays enabled, the
        // token is unchanged and HomeActivity opens at once.
        start.performClick();
        assertTrue(start.isEnabled());
        assertEquals(token, AppClass.chatManager.getToken());
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void remoteConfigForcesAnUpdate() throws Exception {
        TestSupport.device(false);
        // A remote must_update_version_code of 2 makes launch show the forced-update dialog.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.singletonMap("must_update_version_code", 2));
        InitActivity activity = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You must update App.", ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The update button opens the store page, and the other button finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=lanmerix.strangers.chat", shadowOf(activity).getNextStartedActivity().getDataString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushedUpdateVersionClosesTheApp() throws Exception {
        TestSupport.device(false);
        AppClass.chatManager.setMustUpdateVersion(2);
        // A pushed must-update version of 2 finishes the activity in create alone, before the rest
        // of setup runs.
        assertTrue(Robolectric.buildActivity(InitActivity.class).create().get().isFinishing());
    }

    @Test
    public void linksOpenTheirPages() throws Exception {
        TestSupport.device(false);
        InitActivity activity = launch();
        // Privacy and terms open their pages, and rate-me opens the app's store page with
        // ACTION_VIEW.
        activity.findViewById(R.id.tv_lnk_privacy).performClick();
        assertEquals("http://app.example/privacy_policy.html", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.tv_lnk_terms).performClick();
        assertEquals("http://app.example/user_agreement.html", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.btn_rate_me).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=lanmerix.strangers.chat", store.getDataString());
    }
}
