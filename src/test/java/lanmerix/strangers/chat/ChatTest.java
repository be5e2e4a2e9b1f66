/*
 * Drives a chat between the app and a Stranger, a second client on the same topic, through the
 * real screens. The tests cover starting a search, sending and receiving texts with their sent,
 * read and delivery receipts, typing notices, the emoji keyboard, leaving or being left, the
 * rate-us prompt after a long chat, and notifications while paused. Each test checks both sides:
 * what the app shows and which events the stranger's socket recorded. The stranger acts by
 * emitting events on its socket, and these arrive asynchronously, so most checks use await rather
 * than asserting at once.
 */
package lanmerix.strangers.chat;

import static lanmerix.strangers.chat.TestSupport.await;
import static lanmerix.strangers.chat.TestSupport.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.vanniktech.emoji.EmojiPopup;

import java.lang.reflect.Field;

import lanmerix.strangers.chat.TestSupport.Stranger;
import lanmerix.strangers.chat.database.ConversationDao;
import lanmerix.strangers.chat.view.HomeActivity;
import lanmerix.strangers.chat.view.fragment.ChatFragment;
import lanmerix.strangers.chat.view.fragment.RateUsFragment;
import lanmerix.strangers.chat.view.fragment.SearchFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ChatBase {
    @Test
    public void chatNowSearchesThenOpensTheChatWithAGreeting() throws Exception {
        home = TestSupport.home("music");
        // A message is stored before the search. The final assertion shows that starting a chat
        // empties the conversation table.
        ConversationDao.getInstance(home).insertMessage(0, "old", 0, 0);
        home.findViewById(R.id.btn_start).performClick();
        // The status changes at the click itself, before any stranger exists.
        assertEquals("searching..", status());
        stranger = new Stranger("phone-2", "music");
        await("chat screen", () -> screen() instanceof ChatFragment);
        // The stranger's recorded state event names this device's ANDROID_ID as its partner.
        assertTrue(stranger.has("state {\"status\":\"joined\",\"partnerid\":\"" + TestSupport.ANDROID_ID));
        await("title", () -> "Strangers Chat - music".equals(((TextView) home.findViewById(R.id.tv_title)).getText().toString()));
        EditText input = (EditText) home.findViewById(R.id.et_message);
        // Once the chat opens, the app fills the input with a greeting. Only its presence is
        // checked, not its text.
        await("greeting", () -> input.getText().length() > 0);
        assertEquals(0, ConversationDao.getInstance(home).getAllMessages().getCount());
    }

    @Test
    public void sentTextIsStoredShownAndTicksThroughItsReceipts() throws Exception {
        chat();
        EditText input = (EditText) home.findViewById(R.id.et_message);
        // An empty text and a text starting with a newline are both refused, and neither reaches
        // the database.
        for (String refused : new String[]{"", "\nhello"}) {
            input.setText(refused);
            home.findViewById(R.id.btn_send).performClick();
        }
        assertEquals(0, ConversationDao.getInstance(home).getAllMessages().getCount());

        input.setText("hello stranger");
        home.findViewById(R.id.btn_send).performClick();
        Cursor stored = ConversationDao.getInstance(home).getAllMessages();
        assertTrue(stored.moveToFirst());
        assertEquals("hello stranger", stored.getString(stored.getColumnIndex("message")));
        // Column 0 holds the row id, which the app sends as the message id. The stranger's event
        // and the later read receipt carry the same number.
        long id = stored.getLong(0);
        assertEquals("hello stranger", ((TextView) bubble(R.id.tv_right)).getText().toString());
        // The timestamp is a two-digit hour and minute with AM or PM, for example 09:05 PM.
        assertTrue(((TextView) bubble(R.id.tv_timestamp_right)).getText().toString().matches("\\d\\d:\\d\\d [AP]M"));
        await("stranger got it", () -> stranger.has("chat message {\"text\":\"hello stranger\",\"id\":" + id + ",\"type\":0}"));
        await("sent tick", () -> drawableOf(R.id.iv_status_right) == R.drawable.ic_msg_sent);
        // The stranger acknowledges with the id as a string, which turns the tick from sent to
        // read.
        stranger.socket.emit("read", String.valueOf(id));
        await("read tick", () -> drawableOf(R.id.iv_status_right) == R.drawable.ic_msg_read);
    }

    @Test
    public void receivedTextShowsAndIsMarkedRead() throws Exception {
        chat();
        JSONObject message = new JSONObject().put("text", "hi from afar").put("id", 42).put("type", 0);
        stranger.socket.emit("chat message", message);
        await("partner bubble", () -> "hi from afar".equals(((TextView) bubble(R.id.tv_left)).getText().toString()));
        assertTrue(((TextView) bubble(R.id.tv_timestamp_left)).getText().toString().matches("\\d\\d:\\d\\d [AP]M"));
        // A received message makes the app send a delivery receipt whose messageid is the id as a
        // string, so 42 becomes "42".
        await("read receipt", () -> stranger.has("receipt {\"messageid\":\"42\",\"type\":\"delivery\"}"));
    }

    @Test
    public void typingIsSentAtMostEveryTwoSecondsAndShownFromTheStranger() throws Exception {
        chat();
        EditText input = (EditText) home.findViewById(R.id.et_message);
        // After 2.5 s of clock, the greeting's own typing notice has been sent. The events are
        // then cleared so only the notices caused below are counted.
        TestSupport.idleFor(2500);
        await("greeting's typing", () -> stranger.has("typing 1"));
        stranger.events.clear();
        input.setText("a");
        input.setText("ab");
        // While the input holds text the picture button is hidden, and it returns once the input
        // is emptied.
        assertEquals(View.GONE, home.findViewById(R.id.iv_pick_image).getVisibility());
        TestSupport.idleFor(2000);
        await("typing", () -> stranger.has("typing 1"));
        Thread.sleep(300);
        // The two edits fall within the same two seconds. Exactly one typing event has arrived
        // even after the extra wait, so the second edit was held back.
        assertEquals(1, stranger.events.stream().filter(e -> e.startsWith("typing")).count());
        input.setText("");
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_pick_image).getVisibility());

        // The stranger's typing notice turns the status into typing.... Two seconds later, with no
        // further notice, it falls back to online.
        stranger.socket.emit("typing", "1");
        await("typing shown", () -> "typing...".equals(status()));
        TestSupport.idleFor(2000);
        assertEquals("online", status());
    }

    /** The device's soft keyboard: the screen is taller than the window's visible frame by its height. */
    @Implements(Display.class)
    public static class SoftKeyboard extends ShadowDisplay {
        /**
         * A test sets this before it acts. getSize adds it to the frame height, so with height 300
         * and a frame 1000 tall the screen reports 1300. That 300 gap is what reads as an open
         * keyboard.
         */
        static int height;
        @RealObject
        Display display;

        @Implementation
        protected void getSize(Point size) {
            Rect frame = new Rect();
            display.getRectSize(frame);
            size.set(frame.width(), frame.height() + height);
        }
    }

    @Test
    @Config(shadows = SoftKeyboard.class)
    public void emojiButtonTogglesTheEmojiKeyboardAndTheInputClosesIt() throws Exception {
        ChatFragment chat = chat();
        // emojiPopup is private, so it is read by reflection to check whether the popup is
        // showing.
        Field field = ChatFragment.class.getDeclaredField("emojiPopup");
        field.setAccessible(true);
        EmojiPopup popup = (EmojiPopup) field.get(chat);
        SoftKeyboard.height = 300; // the phone's keyboard is up
        // With the keyboard up, the emoji button shows the popup. Tapping the input hides it, and
        // the button then toggles it on and off.
        home.findViewById(R.id.btn_emoji).performClick();
        assertTrue(popup.isShowing());
        home.findViewById(R.id.et_message).performClick();
        assertFalse(popup.isShowing());
        home.findViewById(R.id.btn_emoji).performClick();
        assertTrue(popup.isShowing());
        home.findViewById(R.id.btn_emoji).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void nextStrangerLeavesThisChatAndSearchesAgain() throws Exception {
        chat();
        // Next asks for confirmation. After it, this device leaves the chat and goes straight back
        // to searching.
        shadowOf(home).clickMenuItem(R.id.menu_next);
        confirm();
        await("stranger left", () -> stranger.has("state {\"status\":\"left\""));
        assertEquals("searching..", status());
        await("search screen", () -> screen() instanceof SearchFragment && screen().isResumed());
        // After 8 s with no match, the search screen shows the busy-strangers hint.
        TestSupport.idleFor(8000);
        assertTrue(text(R.id.tv_search_status).startsWith("Seems like other Strangers are too busy"));
        // Back during this search, once confirmed, returns to the start screen without finishing
        // the activity.
        home.onBackPressed();
        confirm();
        await("start screen", () -> home.findViewById(R.id.lay_start).isShown() && "Chat Now".equals(text(R.id.btn_start)));
        assertFalse(home.isFinishing());
    }

    @Test
    public void leavingAndBeingLeftBothReturnToTheStartScreen() throws Exception {
        chat();
        // Leaving by back: the status reads you left, and the start button becomes Chat again
        // beside a report button for the stranger just left.
        home.onBackPressed();
        confirm();
        await("stranger left", () -> stranger.has("state {\"status\":\"left\""));
        assertEquals("you left", status());
        await("chat again", () -> screen() instanceof SearchFragment && screen().isResumed());
        assertEquals("Chat again", text(R.id.btn_start));
        assertTrue(home.findViewById(R.id.btn_report_user).isShown());

        home.findViewById(R.id.btn_start).performClick();
        // The stranger rejoins by emitting start with the same topic, which pairs the two again.
        stranger.socket.emit("start", json("topic", "music"));
        await("chat screen", () -> screen() instanceof ChatFragment && screen().isResumed());
        // Being left: the stranger's leave event brings back the start screen with the Stranger
        // left status and a reason view.
        stranger.socket.emit("leave", "");
        await("start screen", () -> screen() instanceof SearchFragment && screen().isResumed());
        assertEquals("Stranger left", status());
        assertTrue(home.findViewById(R.id.tv_reason).isShown());
    }

    @Test
    public void backWhileSearchingStopsTheSearch() throws Exception {
        home = TestSupport.home("music");
        home.findViewById(R.id.btn_start).performClick();
        home.onBackPressed();
        confirm();
        await("start screen", () -> screen().isResumed() && "Chat Now".equals(text(R.id.btn_start)) && home.findViewById(R.id.lay_start).isShown());
        Thread.sleep(1000); // the app's "leave" reaches the server before the stranger comes
        stranger = new Stranger("phone-2", "music");
        // This gives the server time to pair the two. A joined state would mean the search was
        // still running.
        Thread.sleep(500);
        assertFalse(stranger.has("state {\"status\":\"joined\""));
    }

    /** The stranger sends 81 messages, which the app shows. */
    private void longChat() throws Exception {
        // Sends 81 messages, m0 to m80, with ids 0 to 80. The helper returns only after all of
        // them are stored.
        for (int i = 0; i < 81; i++) {
            stranger.socket.emit("chat message", new JSONObject().put("text", "m" + i).put("id", i).put("type", 0));
        }
        await("81 messages", () -> ConversationDao.getInstance(home).getAllMessages().getCount() == 81);
    }

    private boolean rateUsShown() {
        // The rate-us dialog is looked up by its empty tag.
        return home.getSupportFragmentManager().findFragmentByTag("") instanceof RateUsFragment;
    }

    @Test
    public void aLongChatAsksForARatingUnlessDeclined() throws Exception {
        chat();
        // With never-ask set, a long chat that ends with the stranger leaving shows no rate-us
        // prompt.
        AppClass.chatManager.setNeverAsk(true);
        longChat();
        stranger.socket.emit("leave", "");
        await("start screen", () -> screen() instanceof SearchFragment && screen().isResumed());
        assertFalse(rateUsShown());

        // With never-ask cleared, a second long chat ended by Next does show the prompt.
        AppClass.chatManager.setNeverAsk(false);
        home.findViewById(R.id.btn_start).performClick();
        stranger.socket.emit("start", json("topic", "music"));
        await("chat screen", () -> screen() instanceof ChatFragment && screen().isResumed());
        longChat();
        shadowOf(home).clickMenuItem(R.id.menu_next);
        confirm();
        await("rate us", this::rateUsShown);
    }

    @Test
    public void whilePausedStrangersAndMessagesPostNotifications() throws Exception {
        home = TestSupport.home("music");
        home.findViewById(R.id.btn_start).performClick();
        // The activity is paused right after the search starts, so the join and the messages below
        // arrive while it is in the background.
        TestSupport.controller.pause();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE));
        stranger = new Stranger("phone-2", "music");
        // All notifications use id 0, so each new one replaces the last: first the join, then the
        // text, then the picture.
        await("joined", () -> notifications.getNotification(0) != null);
        assertEquals("connected to new stranger!", notifications.getNotification(0).extras.getString(Notification.EXTRA_TEXT));
        await("chat screen", () -> screen() instanceof ChatFragment && screen().getView() != null);
        stranger.socket.emit("chat message", new JSONObject().put("text", "are you there?").put("id", 1).put("type", 0));
        await("message", () -> "are you there?".equals(notifications.getNotification(0).extras.getString(Notification.EXTRA_TEXT)));
        // Type 1 marks a picture. Its notification shows a fixed line instead of the file name.
        stranger.socket.emit("chat message", new JSONObject().put("text", "pic.jpg").put("id", 2).put("type", 1));
        await("picture", () -> "Stranger sent you a picture!".equals(notifications.getNotification(0).extras.getString(Notification.EXTRA_TEXT)));
    }
}
