/*
 * Runs reads and writes on the conversation table through the shared ChatDbHelper database.
 * insertMessage adds a row whose media status and timestamp come from column defaults.
 * getAllMessages returns every row with the columns ChatListAdapter reads. The two update methods
 * change one row's read or media status by _id, and deleteAll empties the table.
 */
package lanmerix.strangers.chat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ConversationDao {
    private static final String logTag = ConversationDao.class.getSimpleName();

    private static ConversationDao instance = null;
    private static Context context = null;

    public ConversationDao(Context context) {
        this.context = context;
    }

    public static ConversationDao getInstance(Context context) {
        if (instance == null) {
            instance = new ConversationDao(context);
        }
        return instance;
    }

    /**
     * Both branches go through the same helper instance, which opens the database on first use.
     */
    private SQLiteDatabase getDatabase(boolean readOnly) {
        return readOnly ? ChatDbHelper.getInstance(context).getReadableDatabase() : ChatDbHelper.getInstance(context).getWritableDatabase();
    }

    public long insertMessage(int messageType, String message, int isFrom, int readStatus) {
        SQLiteDatabase db = getDatabase(false);
        ContentValues contentValues = new ContentValues();
        contentValues.put(ChatDbHelper.CN_MESSAGE_TYPE, messageType);
        contentValues.put(ChatDbHelper.CN_MESSAGE, message);
        contentValues.put(ChatDbHelper.CN_IS_FROM, isFrom);
        contentValues.put(ChatDbHelper.CN_READ_STATUS, readStatus);

        // Returns the new _id, or -1 if the insert fails. media_status starts at 0 and timestamp
        // at the current UTC time.
        long id = db.insert(ChatDbHelper.TABLE_CONVERSATION, null, contentValues);
        return id;
    }

    public Cursor getAllMessages() {
        SQLiteDatabase db = getDatabase(false);
        // datetime(timestamp, 'localtime') converts the stored UTC time to device local time. The
        // result is aliased back to timestamp so the adapter's column lookup and its "yyyy-MM-dd
        // HH:mm:ss" parse both still match.
        String query = "select  " + ChatDbHelper.CN_ID + ", " + ChatDbHelper.CN_MESSAGE_TYPE + ", " + ChatDbHelper.CN_MESSAGE + ", " + ChatDbHelper.CN_IS_FROM + ", " + ChatDbHelper.CN_READ_STATUS + ", " + ChatDbHelper.CN_MEDIA_STATUS + ", datetime(timestamp, 'localtime') " + " as " + ChatDbHelper.CN_TIMESTAMP + " from " + ChatDbHelper.TABLE_CONVERSATION;
        Cursor cursor = db.rawQuery(query, null);
        return cursor;
    }

    public long updateReadStatus(int id, int status) {
        SQLiteDatabase db = getDatabase(false);
        ContentValues contentValues = new ContentValues();
        contentValues.put(ChatDbHelper.CN_READ_STATUS, status);
        // Returns the number of rows changed, which is 0 when no row has that id.
        long result = db.update(ChatDbHelper.TABLE_CONVERSATION, contentValues, ChatDbHelper.CN_ID + "=?", new String[]{String.valueOf(id)});
        return result;
    }

    public long updateMediaStatus(long id, int status) {
        SQLiteDatabase db = getDatabase(false);
        ContentValues contentValues = new ContentValues();
        contentValues.put(ChatDbHelper.CN_MEDIA_STATUS, status);
        long result = db.update(ChatDbHelper.TABLE_CONVERSATION, contentValues, ChatDbHelper.CN_ID + "=?", new String[]{String.valueOf(id)});
        return result;
    }

    public long deleteAll() {
        SQLiteDatabase db = getDatabase(false);
        // A null where clause deletes every row and returns how many were removed. AUTOINCREMENT
        // stops new rows from reusing the deleted ids.
        long rows = db.delete(ChatDbHelper.TABLE_CONVERSATION, null, null);
        return rows;
    }

}
