/*
 * Base for the chat-screen tests. Subclass tests fill home and stranger, usually through chat(),
 * and tearDown closes both. The helpers read the activity's views: the fragment in the holder, the
 * status text, the newest chat bubble and the latest dialog's positive button. Rows reach the list
 * asynchronously, so bubble waits with await until they are there.
 */
package lanmerix.strangers.chat;

import static lanmerix.strangers.chat.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import lanmerix.strangers.chat.TestSupport.Stranger;
import lanmerix.strangers.chat.view.HomeActivity;
import lanmerix.strangers.chat.view.fragment.ChatFragment;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A chat with a stranger of the same topic, from the start screen, for the chat-screen tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatBase {
    protected HomeActivity home;
    protected Stranger stranger;

    /**
     * Closes the stranger first, then the activity. Either may be null if a test failed early or
     * never made one.
     */
    @After
    public void tearDown() throws Exception {
        if (stranger != null) stranger.close();
        if (home != null) TestSupport.close(home);
    }

    protected Fragment screen() {
        return home.getSupportFragmentManager().findFragmentById(R.id.fl_fragment_holder);
    }

    protected String status() {
        return ((TextView) home.findViewById(R.id.tv_status)).getText().toString();
    }

    /** From the start screen: "Chat Now", then a stranger of the same topic comes. */
    protected ChatFragment chat() throws Exception {
        home = TestSupport.home("music");
        home.findViewById(R.id.btn_start).performClick();
        stranger = new Stranger("phone-2", "music");
        // Waits for the fragment to be resumed, not just present, so the chat's views are ready
        // before the test uses them.
        await("chat screen", () -> screen() instanceof ChatFragment && screen().isResumed());
        return (ChatFragment) screen();
    }

    /** The newest bubble's view with the given id. */
    protected View bubble(int id) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rv_chat);
        // Polls until the last row exists and holds a view with this id, because rows are added
        // after a message arrives. Callers therefore get the newest message's bubble.
        await("bubble", () -> list.getChildCount() > 0 && list.getChildAt(list.getChildCount() - 1).findViewById(id) != null);
        return list.getChildAt(list.getChildCount() - 1).findViewById(id);
    }

    protected int drawableOf(int id) {
        // Returns the resource id the drawable was created from, so tests can compare it with
        // R.drawable constants such as the sent or read tick.
        return shadowOf(((ImageView) bubble(id)).getDrawable()).getCreatedFromResId();
    }

    protected void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The idleFor(0) after the click lets the dialog's result be handled before the next step
        // runs.
        TestSupport.idleFor(0);
    }

    protected String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
