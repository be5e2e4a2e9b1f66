/*
 * Owns the chat.db SQLite file at schema version 1 and creates the conversation table that
 * ConversationDao reads and writes. getInstance builds one helper on first use and returns it
 * afterwards, so every caller shares the same database connection. The column name constants are
 * the names used by queries and cursor lookups.
 */
package lanmerix.strangers.chat.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChatDbHelper extends SQLiteOpenHelper {
    private static ChatDbHelper instance;

    public static final String TABLE_CONVERSATION = "table_conversation";
    public static final String CN_ID = "_id";
    public static final String CN_MESSAGE_TYPE = "message_type";
    public static final String CN_MESSAGE = "message";
    public static final String CN_IS_FROM = "is_from";
    public static final String CN_READ_STATUS = "read_status";
    public static final String CN_MEDIA_STATUS = "media_status";
    public static final String CN_TIMESTAMP = "timestamp";

    public static ChatDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ChatDbHelper(context);
        }
        return instance;
    }

    private ChatDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                         int version) {
        super(context, name, factory, version);
    }

    private ChatDbHelper(Context context) {
        this(context, "chat.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // media_status defaults to 0, and timestamp defaults to SQLite's CURRENT_TIMESTAMP, which
        // is UTC text in "yyyy-MM-dd HH:mm:ss" form. Inserts that leave out these columns take
        // these defaults.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CONVERSATION + "(" + CN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + CN_MESSAGE_TYPE + " INTEGER," + CN_MESSAGE + " TEXT," + CN_IS_FROM + " INTEGER," + CN_READ_STATUS + " INTEGER," + CN_MEDIA_STATUS + " INTEGER DEFAULT 0," + CN_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP" + ")");

    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
