/*
 * Checks app rules that need no server: the update threshold, the HMAC helper, e-mail checks and
 * empty preferences. It also covers the conversation table's insert, update and delete, and how
 * ChatListAdapter picks bubble types, formats times and swaps cursors. rows builds in-memory
 * cursors in the table's column order for the adapter tests.
 */
package lanmerix.strangers.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import lanmerix.strangers.chat.adapter.ChatListAdapter;
import lanmerix.strangers.chat.database.ConversationDao;
import lanmerix.strangers.chat.prefs.AppPreferences;
import lanmerix.strangers.chat.prefs.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void updateIsRequiredOnlyAboveTheVersionCode() {
        // 0 and 1 give false and 2 gives true, so only a value above the build's version code
        // requires an update; these asserts put that code at 1.
        assertFalse(AppUtils.isUpdateRequired(RuntimeEnvironment.getApplication(), 0));
        assertFalse(AppUtils.isUpdateRequired(RuntimeEnvironment.getApplication(), 1));
        assertTrue(AppUtils.isUpdateRequired(RuntimeEnvironment.getApplication(), 2));
    }

    @Test
    public void hmacSha512MatchesRfc4231() throws Exception {
        // The message is the first argument and the key the second; the result is lowercase hex of
        // the 64-byte MAC.
        assertEquals("164b7a7bfcf819e2e395fbe73b56e0a387bd64222e831fd610270cd7ea2505549758bf75c05a994a6d034f65f8f0e6fdcaeab1a34d4a6b4b636e070a38bce737",
                AppUtils.hmacSha512("what do ya want for nothing?", "Jefe"));
    }

    @Test
    public void emailValidation() {
        assertTrue(AppUtils.isValidEmail("me@example.com"));
        assertFalse(AppUtils.isValidEmail("me@"));
        // null is rejected as invalid rather than throwing.
        assertFalse(AppUtils.isValidEmail(null));
    }

    @Test
    public void preferencesStartEmpty() {
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        assertNull(prefs.getToken());
        assertNull(prefs.getTopic());
        // On a fresh store the counts and the update version read 0 and each flag reads false.
        assertEquals(0, prefs.getRateLaterCount());
        assertEquals(0, prefs.getMustUpdateVersion());
        assertFalse(prefs.hasRated() || prefs.hasDeclinedRating() || prefs.isAgreementAccepted());
    }

    @Test
    public void conversationRowsAreInsertedUpdatedAndDeleted() throws Exception {
        // Clears the database singletons so getInstance builds fresh ones.
        TestSupport.device(false);
        ConversationDao dao = ConversationDao.getInstance(RuntimeEnvironment.getApplication());
        long first = dao.insertMessage(0, "hi", 0, 0);
        long second = dao.insertMessage(1, "/p.jpg", 0, 0);
        // Both updates return the number of rows changed, here one each.
        assertEquals(1, dao.updateReadStatus((int) first, 2));
        assertEquals(1, dao.updateMediaStatus(second, 2));
        Cursor rows = dao.getAllMessages();
        // Rows come back in insertion order: the first has read_status 2 with media_status still
        // 0, and the second has media_status 2.
        assertTrue(rows.moveToFirst());
        assertEquals(2, rows.getInt(rows.getColumnIndex("read_status")));
        assertEquals(0, rows.getInt(rows.getColumnIndex("media_status")));
        // The timestamp is stored as text in the form 2020-01-01 13:05:00.
        assertTrue(rows.getString(rows.getColumnIndex("timestamp")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(rows.moveToNext());
        assertEquals(2, rows.getInt(rows.getColumnIndex("media_status")));
        // deleteAll returns how many rows it removed.
        assertEquals(2, dao.deleteAll());
        assertEquals(0, dao.getAllMessages().getCount());
        // The delete does not restart ids: the next row gets an id above the last one.
        assertTrue(dao.insertMessage(0, "again", 0, 0) > second);
    }

    private static MatrixCursor rows(Object[]... values) {
        // Each row array must give these seven columns in this order.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "message_type", "message", "is_from", "read_status", "media_status", "timestamp"});
        for (Object[] row : values) cursor.addRow(row);
        return cursor;
    }

    @Test
    public void chatListShowsSelfAndPartnerBubblesWithTwelveHourTimes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The rows carry is_from values 0, 1, 2 and 5, an unparsable timestamp and an empty one;
        // the third argument is left null.
        ChatListAdapter adapter = new ChatListAdapter(activity, rows(new Object[]{1, 0, "mine", 0, 0, 0, "2020-01-01 13:05:00"},
                new Object[]{2, 0, "theirs", 1, 0, 0, "2020-01-01 09:30:00"}, new Object[]{3, 0, "x", 2, 0, 0, "bad"},
                new Object[]{4, 0, "x", 5, 0, 0, ""}, new Object[]{5, 0, "noon", 0, 0, 0, "2020-01-01 12:05:00"}), null);
        // is_from 0 gives view type 0 for the user's own bubble, 1 and 2 both give the partner
        // type 1, and 5 gives -1.
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(1, adapter.getItemViewType(1));
        assertEquals(1, adapter.getItemViewType(2));
        assertEquals(-1, adapter.getItemViewType(3));
        FrameLayout parent = new FrameLayout(activity);
        RecyclerView.ViewHolder self = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(self, 0);
        // 13:05 becomes 01:05 PM, and rebinding the same holder to the noon row replaces it with
        // 12:05 PM, so noon keeps 12.
        assertEquals("01:05 PM", ((TextView) self.itemView.findViewById(R.id.tv_timestamp_right)).getText().toString());
        adapter.onBindViewHolder(self, 4);
        assertEquals("12:05 PM", ((TextView) self.itemView.findViewById(R.id.tv_timestamp_right)).getText().toString());
        RecyclerView.ViewHolder partner = adapter.onCreateViewHolder(parent, 1);
        adapter.onBindViewHolder(partner, 1);
        assertEquals("09:30 AM", ((TextView) partner.itemView.findViewById(R.id.tv_timestamp_left)).getText().toString());
        adapter.onBindViewHolder(partner, 2);
        // A timestamp that does not parse leaves the time empty instead of failing.
        assertEquals("", ((TextView) partner.itemView.findViewById(R.id.tv_timestamp_left)).getText().toString());
    }

    @Test
    public void cursorSwapKeepsTheCountAndClosesOnlyOnChange() {
        MatrixCursor first = rows(new Object[]{1, 0, "a", 0, 0, 0, ""});
        ChatListAdapter adapter = new ChatListAdapter(RuntimeEnvironment.getApplication(), first, null);
        assertEquals(1, adapter.getItemCount());
        // Item ids come from the _id column, here 1.
        assertEquals(1, adapter.getItemId(0));
        // Swapping in the cursor already held changes nothing and returns null.
        assertNull(adapter.swapCursor(first));
        MatrixCursor second = rows(new Object[]{5, 0, "a", 0, 0, 0, ""}, new Object[]{6, 0, "b", 0, 0, 0, ""});
        adapter.changeCursor(second);
        // changeCursor closes the cursor it replaces, while swapCursor hands the old one back
        // still open.
        assertTrue(first.isClosed());
        assertEquals(2, adapter.getItemCount());
        assertEquals(6, adapter.getItemId(1));
        assertEquals(second, adapter.swapCursor(null));
        assertFalse(second.isClosed());
        // With no cursor the adapter reports zero items.
        assertEquals(0, adapter.getItemCount());
        try {
            // A cursor lacking an _id column must be refused with IllegalArgumentException.
            adapter.swapCursor(new MatrixCursor(new String[]{"message"}));
            throw new AssertionError("a cursor without _id was taken");
        } catch (IllegalArgumentException expected) {
        }
    }
}
