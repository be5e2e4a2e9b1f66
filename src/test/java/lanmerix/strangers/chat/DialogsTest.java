/*
 * Tests the dialogs around a chat: reporting the stranger, sending feedback and the rate-us
 * prompt, together with their input checks. For reports and feedback, the test reads the last line
 * of a JSON-lines file under TestSupport.DATA to see the stored record. Success and error both
 * appear as toasts, so awaitToast waits for the latest toast's text. Switching the device's
 * ANDROID_ID to unknown-phone makes the same request end in the error toast.
 */
package lanmerix.strangers.chat;

import static lanmerix.strangers.chat.TestSupport.await;
import static lanmerix.strangers.chat.TestSupport.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import lanmerix.strangers.chat.view.HomeActivity;
import lanmerix.strangers.chat.view.fragment.ChatFragment;
import lanmerix.strangers.chat.view.fragment.FeedbackFragment;
import lanmerix.strangers.chat.view.fragment.RateUsFragment;
import lanmerix.strangers.chat.view.fragment.SearchFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DialogsTest extends ChatBase {

    /**
     * Reads the whole file and returns its last line, which is the newest record. It throws on an
     * empty file.
     */
    private static String lastLine(String file) throws Exception {
        List<String> lines = Files.readAllLines(new File(TestSupport.DATA, file).toPath());
        return lines.get(lines.size() - 1);
    }

    private void awaitToast(String text) {
        await(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The report dialog: ticks the given reasons (1 to 6) and submits. */
    private MaterialDialog report(int... reasons) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Reason n ticks box n-1 of this array. So report(1, 5) ticks cb_op1 and cb_op5, which the
        // stored report shows as abusive,spam.
        int[] boxes = {R.id.cb_op1, R.id.cb_op2, R.id.cb_op3, R.id.cb_op4, R.id.cb_op5, R.id.cb_op6};
        for (int reason : reasons) dialog.getCustomView().findViewById(boxes[reason - 1]).performClick();
        ((EditText) dialog.getCustomView().findViewById(R.id.et_desc)).setText("rude");
        // The description is always rude. The dialog is returned so callers can check whether
        // submit closed it.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void reportingTheStrangerOncePerChat() throws Exception {
        chat();
        shadowOf(home).clickMenuItem(R.id.menu_report);
        // Submitting with no reason ticked only shows a toast and leaves the dialog open.
        MaterialDialog dialog = report();
        assertEquals("Please select at least one option", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        report(1, 5);
        assertFalse(dialog.isShowing());
        awaitToast("Report submitted successfully.");
        assertTrue(lastLine("reports.jsonl").startsWith("{\"reporter\":\"phone-1\",\"report_to\":\"phone-2\",\"reason\":\"abusive,spam\",\"desc\":\"rude\""));
        shadowOf(home).clickMenuItem(R.id.menu_report);
        // A second report in the same chat is refused with a toast.
        assertEquals("Report already sent", ShadowToast.getTextOfLatestToast());

        // The stranger's next event ends this chat. A new chat follows so the start screen's
        // report button can be tried after being left.
        stranger.socket.emit("next", "");
        await("start screen", () -> screen() instanceof SearchFragment && screen().isResumed());
        home.findViewById(R.id.btn_start).performClick();
        stranger.socket.emit("start", json("topic", "music"));
        await("chat screen", () -> screen() instanceof ChatFragment && screen().isResumed());
        stranger.socket.emit("leave", "");
        await("start screen", () -> screen() instanceof SearchFragment && screen().isResumed());
        // From here the device reports as unknown-phone, and the submit with reason 6 ends in the
        // error toast.
        Settings.Secure.putString(home.getContentResolver(), Settings.Secure.ANDROID_ID, "unknown-phone");
        home.findViewById(R.id.btn_report_user).performClick();
        report(6);
        awaitToast("Error in submitting in report");
    }

    private FeedbackFragment feedback(String desc, String email) {
        // Finds the feedback dialog by its empty tag, fills both fields and presses submit. The
        // fragment is returned so callers can check isAdded.
        FeedbackFragment dialog = (FeedbackFragment) home.getSupportFragmentManager().findFragmentByTag("");
        ((EditText) dialog.getDialog().findViewById(R.id.et_desc)).setText(desc);
        ((EditText) dialog.getDialog().findViewById(R.id.et_email)).setText(email);
        dialog.getDialog().findViewById(R.id.btn_submit_feedback).performClick();
        return dialog;
    }

    @Test
    public void feedbackIsCheckedThenSent() throws Exception {
        home = TestSupport.home("music");
        home.findViewById(R.id.lay_feedback).performClick();
        TestSupport.idleFor(0);
        feedback("", "");
        assertEquals("Please enter description", ShadowToast.getTextOfLatestToast());
        // Validation runs in order: a description is required first, and then the email must look
        // like an address.
        feedback("nice app", "not-an-email");
        assertEquals("Invalid email id", ShadowToast.getTextOfLatestToast());
        FeedbackFragment dialog = feedback("nice app", "me@example.com");
        awaitToast("Feedback Sent successfully");
        assertFalse(dialog.isAdded());
        assertTrue(lastLine("feedback.jsonl").startsWith("{\"feedback_by\":\"phone-1\",\"feedback_type\":\"Suggestion\",\"desc\":\"nice app\",\"email\":\"me@example.com\""));

        Settings.Secure.putString(home.getContentResolver(), Settings.Secure.ANDROID_ID, "unknown-phone");
        home.findViewById(R.id.lay_feedback).performClick();
        TestSupport.idleFor(0);
        // An empty email passes validation, so this submit goes ahead and, under the changed id,
        // ends in the error toast.
        feedback("nice app", "");
        awaitToast("Error! Try again");
    }

    /** The rate-us dialog as HomeActivity shows it after a long chat. */
    private View rateUs() {
        // Shown under an empty tag, as HomeActivity does. idleFor(0) lets the show transaction run
        // before the fragment's view is read.
        RateUsFragment.newInstance("", false).show(home.getSupportFragmentManager().beginTransaction(), "");
        TestSupport.idleFor(0);
        return ((RateUsFragment) home.getSupportFragmentManager().findFragmentByTag("")).getView();
    }

    @Test
    public void rateUsStoresARatingOrLaterOrNever() throws Exception {
        TestSupport.device(false);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View dialog = rateUs();
        // Submitting with no stars only asks for a rating.
        dialog.findViewById(R.id.btn_rate_submit).performClick();
        assertEquals("Please provide us Rating", ShadowToast.getTextOfLatestToast());
        ((RatingBar) dialog.findViewById(R.id.rb_RateUs)).setRating(4);
        dialog.findViewById(R.id.btn_rate_submit).performClick();
        // Four stars open the app's store page and mark the app as rated.
        assertEquals("market://details?id=lanmerix.strangers.chat", shadowOf(home).getNextStartedActivity().getDataString());
        assertTrue(AppClass.chatManager.hasRated());

        AppClass.chatManager.setRated(false);
        dialog = rateUs();
        ((RatingBar) dialog.findViewById(R.id.rb_RateUs)).setRating(2);
        dialog.findViewById(R.id.btn_rate_submit).performClick();
        // Two stars only thank the user, but the app still counts as rated.
        assertEquals("Thank You!", ShadowToast.getTextOfLatestToast());
        assertTrue(AppClass.chatManager.hasRated());

        for (int later = 1; later <= 4; later++) {
            dialog = rateUs();
            // On each of the first four prompts the never-ask link is hidden, and each Later
            // raises the later count by one, from 1 to 4.
            assertEquals(View.GONE, dialog.findViewById(R.id.tv_never_ask).getVisibility());
            dialog.findViewById(R.id.btn_rate_later).performClick();
            assertEquals(later, AppClass.chatManager.getRateLaterCount());
        }
        dialog = rateUs();
        // On the fifth prompt never-ask is tapped, which records the rating as declined.
        dialog.findViewById(R.id.tv_never_ask).performClick();
        assertTrue(AppClass.chatManager.hasDeclinedRating());
    }
}
