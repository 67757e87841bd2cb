/*
 * Keeps a local SQLite store of direct messages, info and alert notices, contacts, broadcast lists
 * with their members and messages, and replies to messages. Database methods get the writable
 * connection through getDatabase, run their statements and often close it afterwards. Inserts use
 * CONFLICT_IGNORE, so a row whose unique key is already stored is skipped. Readers that return
 * text for display first create encryptor and load the "tree" preference into treeKey, then pass
 * encrypted columns through decryptField, so those two fields must be set before decryptField
 * runs. getChatList builds each conversation row by calling getAlias, getLastSentAt,
 * getUnreadCountFor and getContactStatus.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class MessageDatabase extends SQLiteOpenHelper {
    /**
     * Created by each decrypting reader before it calls decryptField. decryptField only reads this
     * field, because the CryptoUtil methods it uses are static.
     */
    CryptoUtil encryptor;
    /**
     * Holds the raw "tree" preference value, loaded by the decrypting readers. decryptField turns
     * it into the actual key on every call.
     */
    private String treeKey;
    /**
     * Context kept from the constructor and used only by readPref.
     */
    Context appContext;

    public MessageDatabase(Context context) {
        // The database file is "secure_messaging_chat" at version 1. A higher version number makes
        // SQLiteOpenHelper call onUpgrade.
        super(context, "secure_messaging_chat", null, 1);
        this.appContext = context;
    }

    private SQLiteDatabase getDatabase() {
        // Returns the helper's writable database, creating it on first use, which runs onCreate.
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase sQLiteDatabase) {
        // In inbox, unique(sqlmsg_id) makes the server message id the key that insertInboxMessage
        // deduplicates on. While a message is unread, read_dt_time holds either '' or the text
        // 'null', and the unread and read queries test for both values.
        sQLiteDatabase.execSQL("create table IF NOT EXISTS inbox(_id INTEGER PRIMARY KEY AUTOINCREMENT, sqlmsg_id INTEGER (30) , messenger VARCHAR(120), mflag VARCHAR(2), msg VARCHAR(1200),att TEXT,created_by VARCHAR(50) NOT NULL,sent_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,exp_dt_time DATE,read_dt_time VARCHAR(50) DEFAULT 'null' DEFAULT 0,unique(sqlmsg_id))");
        // In info_msg, an id is unique only together with its type, so an 'info' row and an
        // 'alert' row can share the same info_id.
        sQLiteDatabase.execSQL("create table IF NOT EXISTS info_msg(_id INTEGER PRIMARY KEY AUTOINCREMENT, info_id INTEGER (30) ,type VARCHAR(10), messenger VARCHAR(120), mflag VARCHAR(2), msg VARCHAR(1200),sent_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,is_active INTEGER(2) DEFAULT 0,unique(info_id,type))");
        // my_contacts is keyed by username. The alias column holds the stored form of the alias,
        // which the contact readers pass through decryptField.
        sQLiteDatabase.execSQL("create table IF NOT EXISTS my_contacts(username VARCHAR(50) PRIMARY KEY NOT NULL, alias VARCHAR(50) NOT NULL ,is_active INTEGER(3) NOT NULL)");
        // The composite key lets the same list name exist once for each creator.
        sQLiteDatabase.execSQL("create table IF NOT EXISTS bc_list(bcl_name VARCHAR(50), created_by VARCHAR(50), created_on  TIMESTAMP DEFAULT CURRENT_TIMESTAMP, is_active INTEGER(2), PRIMARY KEY (bcl_name, created_by))");
        // bcl_msg_id must be unique across all lists, not just within one list.
        sQLiteDatabase.execSQL("create table IF NOT EXISTS bcl_msg(bcl_msg_id INTEGER,bcl_name VARCHAR(50), sender VARCHAR(50), msg  VARCHAR(1200), att TEXT(2000), sent_at  TIMESTAMP DEFAULT CURRENT_TIMESTAMP, exp_dt DATETIME,unique(bcl_msg_id))");
        sQLiteDatabase.execSQL("create table IF NOT EXISTS bcl_members(_id INTEGER PRIMARY KEY AUTOINCREMENT,bcl_name VARCHAR(50), username VARCHAR(50), added_by VARCHAR(50), added_on  TIMESTAMP DEFAULT CURRENT_TIMESTAMP, is_admin INTEGER(2), unique(bcl_name,username))");
        // msg_reply rows point to an inbox message through sqlmsg_id, and reply_id is their
        // deduplication key.
        sQLiteDatabase.execSQL("create table IF NOT EXISTS msg_reply(reply_id INTEGER, sqlmsg_id INTEGER, sender VARCHAR(50), status VARCHAR(10), msg VARCHAR(1200), att TEXT, sent_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, unique(reply_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sQLiteDatabase, int oldVersion, int newVersion) {
        // msg_reply is not in this drop list. Because onCreate uses IF NOT EXISTS, that table and
        // its rows remain after an upgrade.
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS inbox");
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS info_msg");
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS my_contacts");
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS bc_list");
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS bcl_msg");
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS bcl_members");
        onCreate(sQLiteDatabase);
    }

    public int getLastInboxId() {
        SQLiteDatabase db = getDatabase();
        // Returns the highest stored server id, or 0 when no row matches. Rows with an empty id
        // are skipped.
        Cursor rawQuery = db.rawQuery("SELECT sqlmsg_id FROM inbox WHERE sqlmsg_id != '' ORDER BY sqlmsg_id DESC", null);
        int count = rawQuery.getCount();
        int i = 0;
        if (count > 0) {
            rawQuery.moveToFirst();
            i = rawQuery.getInt(0);
        }
        rawQuery.close();
        return i;
    }

    public int getLastMessageId(String messenger) {
        SQLiteDatabase db = getDatabase();
        // Same as getLastInboxId but limited to one messenger, and this method also closes the
        // database.
        Cursor rawQuery = db.rawQuery("SELECT sqlmsg_id FROM inbox WHERE messenger=? AND sqlmsg_id !='' ORDER BY sqlmsg_id DESC", new String[]{String.valueOf(messenger)});
        int count = rawQuery.getCount();
        int i = 0;
        if (count > 0) {
            rawQuery.moveToFirst();
            i = rawQuery.getInt(0);
        }
        rawQuery.close();
        db.close();
        return i;
    }

    public int getLastInfoId() {
        int i;
        SQLiteDatabase db = getDatabase();
        // Only 'info' rows count here, so alerts keep their own sequence of ids. If no row exists,
        // or the value fails to parse as an integer, the result is 0.
        Cursor rawQuery = db.rawQuery("SELECT info_id FROM info_msg WHERE  type='info' ORDER BY info_id DESC", null);
        if (rawQuery.getCount() > 0) {
            rawQuery.moveToFirst();
            try {
                i = Integer.parseInt(rawQuery.getString(0));
            } catch (Exception unused) {
                i = 0;
            }
        } else {
            i = 0;
        }
        rawQuery.close();
        return i;
    }

    public int getLastBroadcastMsgId(String str) {
        SQLiteDatabase db = getDatabase();
        // Returns the highest message id stored for one broadcast list, or 0 when that list has no
        // messages.
        Cursor rawQuery = db.rawQuery("SELECT bcl_msg_id FROM bcl_msg WHERE bcl_name=? AND bcl_msg_id !='' ORDER BY bcl_msg_id DESC", new String[]{String.valueOf(str)});
        int count = rawQuery.getCount();
        int i = 0;
        if (count > 0) {
            rawQuery.moveToFirst();
            i = rawQuery.getInt(0);
        }
        rawQuery.close();
        db.close();
        return i;
    }

    public Boolean contactExists(String str) {
        // The argument is matched against either username or the stored alias column. An alias
        // only matches in the form it is stored in.
        Cursor rawQuery = getDatabase().rawQuery("SELECT * FROM my_contacts WHERE username =? OR alias=?", new String[]{String.valueOf(str), String.valueOf(str)});
        boolean exists = rawQuery.getCount() > 0;
        rawQuery.close();
        return Boolean.valueOf(exists);
    }

    /**
     * Argument order differs from the column order: expiryTime is seventh, readTime eighth. All
     * values go in as strings and rely on SQLite column affinity.
     */
    public void insertInboxMessage(String msgId, String messenger, String msg, String flag, String createdBy, String sentAt, String expiryTime, String readTime) {
        SQLiteDatabase db = getDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("sqlmsg_id", msgId);
        contentValues.put("messenger", messenger);
        contentValues.put("msg", msg);
        contentValues.put("mflag", flag);
        contentValues.put("created_by", createdBy);
        contentValues.put("sent_at", sentAt);
        contentValues.put("exp_dt_time", expiryTime);
        contentValues.put("read_dt_time", readTime);
        try {
            // CONFLICT_IGNORE: a message whose sqlmsg_id is already stored
            // is dropped without an error.
            db.insertWithOnConflict("inbox", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLException e) {
            Log.e("DbHelper", "Sql Ex " + e.toString());
            db.close();
        }
        db.close();
    }

    public void clearActiveAlerts() {
        SQLiteDatabase db = getDatabase();
        try {
            // Marks every active info_msg row inactive, of any type. A rawQuery statement only
            // executes once the cursor is stepped, and getCount does that stepping here.
            Cursor rawQuery = db.rawQuery("UPDATE info_msg SET is_active ='0' WHERE is_active='1' ", null);
            rawQuery.getCount();
            rawQuery.close();
        } catch (SQLException e) {
            Log.e("DbHelper", " " + e);
        }
        db.close();
    }

    /**
     * Argument order differs from the column order: messenger comes before type,
     * and isActive before sentAt.
     */
    public void insertInfoMessage(String infoId, String messenger, String type, String msg, String flag, String isActive, String sentAt) {
        SQLiteDatabase db = getDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("info_id", infoId);
        contentValues.put("type", type);
        contentValues.put("messenger", messenger);
        contentValues.put("msg", msg);
        contentValues.put("mflag", flag);
        contentValues.put("sent_at", sentAt);
        contentValues.put("is_active", isActive);
        try {
            // CONFLICT_IGNORE skips a second row with the same info_id and type.
            db.insertWithOnConflict("info_msg", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLException e) {
            Log.e("DbHelper", "Sql Ex " + e.toString());
            db.close();
        }
        db.close();
    }

    public void insertContact(String username, String alias, String isActive) {
        SQLiteDatabase db = getDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("username", username);
        contentValues.put("alias", alias);
        contentValues.put("is_active", isActive);
        try {
            // A username that already exists keeps its old alias and status; the new values are
            // ignored.
            db.insertWithOnConflict("my_contacts", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLException unused) {
            db.close();
        }
        db.close();
    }

    public void insertBroadcastList(String listName, String createdBy) {
        SQLiteDatabase db = getDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("bcl_name", listName);
        contentValues.put("created_by", createdBy);
        try {
            // is_active is not set, so new rows start with a NULL value in that column.
            db.insertWithOnConflict("bc_list", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLException unused) {
            db.close();
        }
        db.close();
    }

    public void insertGroupMember(String str, String str2, String str3, String str4) {
        SQLiteDatabase db = getDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("bcl_name", str);
        contentValues.put("username", str2);
        contentValues.put("added_by", str3);
        contentValues.put("added_on", str4);
        try {
            // str is the list name, str2 the member, str3 who added them and str4 the time they
            // were added. A pair of list and username that is already stored is skipped.
            db.insertWithOnConflict("bcl_members", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLException e) {
            Log.e("DbHelper", "Ex " + e);
            db.close();
        }
        db.close();
    }

    public void insertGroupMessage(String str, String str2, String str3, String str4, String str5) {
        SQLiteDatabase db = getDatabase();
        ContentValues contentValues = new ContentValues();
        // str is the message id, str2 the list name, str3 the sender, str4 the text and str5 the
        // sent time. The att and exp_dt columns are left empty.
        contentValues.put("bcl_msg_id", str);
        contentValues.put("bcl_name", str2);
        contentValues.put("sender", str3);
        contentValues.put("msg", str4);
        contentValues.put("sent_at", str5);
        try {
            db.insertWithOnConflict("bcl_msg", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLException e) {
            Log.e("DbHelper", "Ex " + e);
            db.close();
        }
        db.close();
    }

    public boolean deleteContact(String str) {
        SQLiteDatabase db = getDatabase();
        try {
            // A DELETE returns no result rows, so getCount is 0 and execution falls through to
            // close the database and return true. The method returns false only when an
            // SQLException is thrown.
            if (db.rawQuery("DELETE FROM  my_contacts  WHERE username=?", new String[]{String.valueOf(str)}).getCount() > 0) {
                return true;
            }
            db.close();
            return true;
        } catch (SQLException unused) {
            db.close();
            return false;
        }
    }

    public boolean updateContactAlias(String str, String str2) {
        SQLiteDatabase db = getDatabase();
        try {
            // str is the username and str2 the new alias. As in deleteContact, the result is true
            // unless an SQLException is thrown.
            if (db.rawQuery("UPDATE my_contacts SET alias =? WHERE username=?", new String[]{String.valueOf(str2), String.valueOf(str)}).getCount() > 0) {
                return true;
            }
            db.close();
            return true;
        } catch (SQLException unused) {
            db.close();
            return false;
        }
    }

    public String readPref(String key, String defaultValue) {
        return this.appContext.getSharedPreferences("Hasher", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public String getAlias(String str) {
        SQLiteDatabase db = getDatabase();
        // When no contact row exists, the argument itself is returned unchanged. getChatList
        // relies on this to fall back to the messenger value.
        Cursor rawQuery = db.rawQuery("SELECT alias FROM my_contacts WHERE username =?", new String[]{String.valueOf(str)});
        if (rawQuery.getCount() > 0) {
            rawQuery.moveToFirst();
            str = rawQuery.getString(0);
        }
        rawQuery.close();
        db.close();
        return str;
    }

    public String getLastSentAt(String str) {
        SQLiteDatabase db = getDatabase();
        // Picks the newest row by insertion order (_id), not by the sent_at value itself. Returns
        // "" when the messenger has no rows.
        Cursor rawQuery = db.rawQuery("SELECT DISTINCT sent_at FROM inbox WHERE messenger=? ORDER BY _id DESC", new String[]{String.valueOf(str)});
        if (rawQuery.getCount() > 0) {
            rawQuery.moveToFirst();
            String string = rawQuery.getString(0);
            rawQuery.close();
            db.close();
            return string;
        }
        rawQuery.close();
        return "";
    }

    public ArrayList<Contact> getAllContacts() {
        ArrayList<Contact> arrayList = new ArrayList<>();
        this.encryptor = new CryptoUtil();
        this.treeKey = readPref("tree", "");
        SQLiteDatabase db = getDatabase();
        Cursor rawQuery = db.rawQuery("SELECT * FROM my_contacts", null);
        if (rawQuery.getCount() > 0) {
            rawQuery.moveToFirst();
            do {
                // Columns are read in table order: username, alias, is_active. Only the alias is
                // decrypted.
                arrayList.add(new Contact("none", rawQuery.getString(0), decryptField(rawQuery.getString(1)), rawQuery.getString(2), false));
            } while (rawQuery.moveToNext());
        }
        rawQuery.close();
        db.close();
        return arrayList;
    }

    public ArrayList<Contact> getSelectContacts() {
        ArrayList<Contact> arrayList = new ArrayList<>();
        this.encryptor = new CryptoUtil();
        this.treeKey = readPref("tree", "");
        SQLiteDatabase db = getDatabase();
        Cursor rawQuery = db.rawQuery("SELECT * FROM my_contacts", null);
        if (rawQuery.getCount() > 0) {
            rawQuery.moveToFirst();
            do {
                // Builds the same rows as getAllContacts but passes "select" as the first argument
                // instead of "none".
                arrayList.add(new Contact("select", rawQuery.getString(0), decryptField(rawQuery.getString(1)), rawQuery.getString(2), false));
            } while (rawQuery.moveToNext());
        }
        rawQuery.close();
        db.close();
        return arrayList;
    }

    public ArrayList<FeedRow> getMessages(String str) {
        ArrayList<FeedRow> arrayList = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        this.encryptor = new CryptoUtil();
        this.treeKey = readPref("tree", "");
        // Rows come back newest first by server id. Only the message text is decrypted; the flag
        // and the time are returned as stored.
        Cursor rawQuery = db.rawQuery("SELECT msg,mflag,sent_at FROM inbox WHERE messenger=? ORDER BY sqlmsg_id DESC", new String[]{String.valueOf(str)});
        if (rawQuery.getCount() > 0) {
            rawQuery.moveToFirst();
            do {
                arrayList.add(new FeedRow(decryptField(rawQuery.getString(0)), rawQuery.getString(1), rawQuery.getString(2)));
            } while (rawQuery.moveToNext());
        }
        rawQuery.close();
        db.close();
        return arrayList;
    }

    public ArrayList<FeedRow> getInfoMessages() {
        ArrayList<FeedRow> arrayList = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        this.encryptor = new CryptoUtil();
        this.treeKey = readPref("tree", "");
        // Info and alert rows are mixed together and ordered by sent_at as text. That order is
        // chronological only while every timestamp uses the same sortable format.
        Cursor rawQuery = db.rawQuery("SELECT msg,mflag,sent_at FROM info_msg  ORDER BY sent_at DESC", null);
        if (rawQuery.getCount() > 0) {
            rawQuery.moveToFirst();
            do {
                arrayList.add(new FeedRow(decryptField(rawQuery.getString(0)), rawQuery.getString(1), rawQuery.getString(2)));
            } while (rawQuery.moveToNext());
        }
        rawQuery.close();
        db.close();
        return arrayList;
    }

    public ArrayList getContactNames() {
        ArrayList arrayList = new ArrayList();
        SQLiteDatabase db = getDatabase();
        Cursor rawQuery = db.rawQuery("SELECT * FROM my_contacts", null);
        if (rawQuery.getCount() > 0) {
            rawQuery.moveToFirst();
            do {
                // Column 0 is username, so the list holds the raw usernames.
                arrayList.add(rawQuery.getString(0));
            } while (rawQuery.moveToNext());
        }
        rawQuery.close();
        db.close();
        return arrayList;
    }

    public ArrayList getBroadcastNames() {
        ArrayList arrayList = new ArrayList();
        SQLiteDatabase db = getDatabase();
        Cursor rawQuery = db.rawQuery("SELECT bcl_name FROM bc_list", null);
        if (rawQuery.getCount() > 0) {
            rawQuery.moveToFirst();
            do {
                arrayList.add(rawQuery.getString(0));
            } while (rawQuery.moveToNext());
        }
        rawQuery.close();
        db.close();
        return arrayList;
    }

    public ArrayList<FeedRow> getBroadcastMessages(String str) {
        ArrayList<FeedRow> arrayList = new ArrayList<>();
        this.encryptor = new CryptoUtil();
        this.treeKey = readPref("tree", "");
        SQLiteDatabase db = getDatabase();
        Cursor rawQuery = db.rawQuery("SELECT  * FROM bcl_msg WHERE bcl_name=? ORDER BY bcl_msg_id DESC", new String[]{String.valueOf(str)});
        if (rawQuery.getCount() > 0) {
            rawQuery.moveToFirst();
            do {
                // Columns follow the CREATE TABLE order (bcl_msg_id, bcl_name, sender, msg, att,
                // sent_at). Index 3 is therefore the message text and index 5 is sent_at, and both
                // are decrypted. The flag is always "S".
                arrayList.add(new FeedRow(decryptField(rawQuery.getString(3)), "S", decryptField(rawQuery.getString(5))));
            } while (rawQuery.moveToNext());
        }
        rawQuery.close();
        db.close();
        return arrayList;
    }

    // Decrypts a stored value with the key held under the "tree" preference.
    public String decryptField(String value) {
        CryptoUtil cryptoUtil = this.encryptor;
        // Decrypts in two steps: treeKey is decrypted into the key, and that key then decrypts the
        // value. The key step runs again on every call.
        String key = CryptoUtil.decrypt(this.treeKey);
        CryptoUtil cryptoUtil2 = this.encryptor;
        return CryptoUtil.decryptWithKey(value, key);
    }

    public int countActiveAlerts() {
        SQLiteDatabase db = getDatabase();
        // Counts alerts whose is_active is 1. clearActiveAlerts resets this count to 0.
        Cursor rawQuery = db.rawQuery("SELECT * FROM info_msg WHERE is_active=1 and type='alert'", null);
        int count = rawQuery.getCount();
        rawQuery.close();
        db.close();
        return count;
    }

    public int countAlerts() {
        SQLiteDatabase db = getDatabase();
        Cursor rawQuery = db.rawQuery("SELECT * FROM info_msg WHERE type='alert'", null);
        int count = rawQuery.getCount();
        rawQuery.close();
        return count;
    }

    public String getLastAlertTime() {
        SQLiteDatabase db = getDatabase();
        // Returns the sent_at of the alert with the highest info_id, or "" when there are no
        // alerts.
        Cursor rawQuery = db.rawQuery("SELECT sent_at FROM info_msg WHERE type='alert' ORDER by info_id DESC", null);
        String str = "";
        if (rawQuery.getCount() > 0) {
            rawQuery.moveToFirst();
            str = rawQuery.getString(0);
        }
        rawQuery.close();
        db.close();
        return str;
    }

    public int countInbox() {
        SQLiteDatabase db = getDatabase();
        Cursor rawQuery = db.rawQuery("SELECT * FROM inbox", null);
        int count = rawQuery.getCount();
        rawQuery.close();
        return count;
    }

    public void markRead(String str, String str2) {
        SQLiteDatabase db = getDatabase();
        try {
            // str is the messenger and str2 the read time. Only received ('R') rows that are still
            // unread get the time, so a row already marked read keeps its first read time.
            Cursor rawQuery = db.rawQuery("UPDATE inbox SET read_dt_time =? WHERE messenger=? AND (read_dt_time ='' OR read_dt_time ='null') AND mflag='R'", new String[]{String.valueOf(str2), String.valueOf(str)});
            rawQuery.getCount();
            rawQuery.close();
        } catch (SQLException e) {
            Log.e("DbHelper", " " + e);
        }
        db.close();
    }

    public int getUnreadCount() {
        SQLiteDatabase db = getDatabase();
        // Counts unread received messages across every messenger. An empty result gives 0.
        Cursor rawQuery = db.rawQuery("SELECT * FROM inbox WHERE  (read_dt_time ='' OR read_dt_time ='null') AND mflag='R' ", null);
        int i = 0;
        try {
            if (rawQuery.getCount() > 0) {
                i = rawQuery.getCount();
            }
        } catch (Exception unused) {
        }
        rawQuery.close();
        db.close();
        return i;
    }

    public int getUnreadCountFor(String str) {
        SQLiteDatabase db = getDatabase();
        Cursor rawQuery = db.rawQuery("SELECT * FROM inbox WHERE messenger =? AND (read_dt_time ='' OR read_dt_time ='null') AND mflag='R' ", new String[]{String.valueOf(str)});
        // Same unread test as getUnreadCount, limited to one messenger.
        int count = rawQuery.getCount() > 0 ? rawQuery.getCount() : 0;
        rawQuery.close();
        db.close();
        return count;
    }

    // Blocking is not tracked; every contact is reported as not blocked.
    public boolean isBlocked(String str) {
        return false;
    }

    public int getContactStatus(String str) {
        SQLiteDatabase db = getDatabase();
        Cursor rawQuery = db.rawQuery("SELECT is_active FROM my_contacts WHERE username=?", new String[]{String.valueOf(str)});
        int status;
        if (rawQuery.getCount() > 0) {
            rawQuery.moveToFirst();
            // is_active is parsed from text, and a non-numeric value throws NumberFormatException.
            // A username with no contact row reports 1.
            status = Integer.parseInt(rawQuery.getString(0));
        } else {
            status = 1;
        }
        rawQuery.close();
        db.close();
        return status;
    }

    public ArrayList<BroadcastItem> getBroadcastLists() {
        ArrayList<BroadcastItem> arrayList = new ArrayList<>();
        this.encryptor = new CryptoUtil();
        this.treeKey = readPref("tree", "");
        SQLiteDatabase db = getDatabase();
        Cursor rawQuery = db.rawQuery("SELECT * FROM bc_list", null);
        if (rawQuery.getCount() > 0) {
            rawQuery.moveToFirst();
            do {
                BroadcastItem bcListItem = new BroadcastItem();
                // The name shows the decrypted bcl_name, while the alias keeps the stored form.
                // That stored form is the value that bcl_members and bcl_msg rows use as bcl_name.
                bcListItem.setName(decryptField(rawQuery.getString(0)));
                bcListItem.setAlias(rawQuery.getString(0));
                arrayList.add(bcListItem);
            } while (rawQuery.moveToNext());
        }
        rawQuery.close();
        db.close();
        return arrayList;
    }

    public ArrayList<BroadcastItem> getChatList() {
        this.encryptor = new CryptoUtil();
        this.treeKey = readPref("tree", "");
        ArrayList<BroadcastItem> arrayList = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        // Produces one entry per distinct messenger, and each entry runs four further queries.
        // When a messenger is not a contact, getAlias returns the messenger itself, so the alias
        // decrypts to the same text as the name.
        Cursor rawQuery = db.rawQuery("SELECT DISTINCT messenger FROM inbox ORDER BY sqlmsg_id DESC", null);
        if (rawQuery.getCount() > 0) {
            rawQuery.moveToFirst();
            do {
                BroadcastItem bcListItem = new BroadcastItem();
                String string = rawQuery.getString(0);
                String alias = getAlias(string);
                String lastSentAt = getLastSentAt(string);
                int unreadCountFor = getUnreadCountFor(string);
                bcListItem.setName(decryptField(string));
                bcListItem.setAlias(decryptField(alias));
                bcListItem.setSentAt(lastSentAt);
                // The stored, still-encrypted messenger is kept so that later queries on inbox can
                // match it.
                bcListItem.setMessenger(string);
                bcListItem.setUnreadCount(unreadCountFor);
                bcListItem.setStatus(getContactStatus(string));
                arrayList.add(bcListItem);
            } while (rawQuery.moveToNext());
        }
        rawQuery.close();
        db.close();
        return arrayList;
    }

    public ArrayList getGroupMembers(String str) {
        ArrayList arrayList = new ArrayList();
        SQLiteDatabase db = getDatabase();
        Cursor rawQuery = db.rawQuery("SELECT * FROM bcl_members WHERE bcl_name =?", new String[]{String.valueOf(str)});
        if (rawQuery.getCount() > 0) {
            rawQuery.moveToFirst();
            do {
                // Column 2 of bcl_members is username.
                arrayList.add(rawQuery.getString(2));
            } while (rawQuery.moveToNext());
        }
        rawQuery.close();
        db.close();
        return arrayList;
    }

    public ArrayList getGroupMemberNames(String str) {
        ArrayList arrayList = new ArrayList();
        SQLiteDatabase db = getDatabase();
        try {
            // DISTINCT collapses repeated usernames, although unique(bcl_name,username) already
            // allows only one row per member in a list.
            Cursor rawQuery = db.rawQuery("SELECT DISTINCT username FROM bcl_members WHERE  bcl_name =?", new String[]{String.valueOf(str)});
            if (rawQuery.getCount() > 0) {
                rawQuery.moveToFirst();
                do {
                    arrayList.add(rawQuery.getString(0));
                } while (rawQuery.moveToNext());
            }
            rawQuery.close();
        } catch (SQLException unused) {
            db.close();
        }
        db.close();
        return arrayList;
    }

    /**
     * str is the current name, str2 the new one. Member rows keyed by the old name are moved in
     * renameGroupMembers, and the stored messages with them, so membership and messages follow
     * the list.
     */
    public boolean renameBroadcastList(String str, String str2) {
        SQLiteDatabase db = getDatabase();
        try {
            // The row count of an UPDATE cursor is never negative, so this branch runs whenever no
            // exception is thrown.
            if (db.rawQuery("UPDATE bc_list SET bcl_name =? WHERE bcl_name=?", new String[]{String.valueOf(str2), String.valueOf(str)}).getCount() >= 0) {
                renameGroupMembers(str, str2);
                execute("UPDATE bcl_msg SET bcl_name =? WHERE bcl_name=?", str2, str);
                return true;
            }
            db.close();
            return true;
        } catch (SQLException unused) {
            db.close();
            return false;
        }
    }

    public void renameGroupMembers(String str, String str2) {
        SQLiteDatabase db = getDatabase();
        try {
            // Calling getCount steps the cursor, which makes the UPDATE execute.
            db.rawQuery("UPDATE bcl_members SET bcl_name =? WHERE bcl_name=?", new String[]{String.valueOf(str2), String.valueOf(str)}).getCount();
        } catch (SQLException unused) {
            db.close();
        }
        db.close();
    }

    /**
     * Returns true unless an SQLException is thrown.
     */
    public boolean deleteGroupMembers(String str) {
        SQLiteDatabase db = getDatabase();
        try {
            if (db.rawQuery("DELETE FROM  bcl_members  WHERE bcl_name=? ", new String[]{String.valueOf(str)}).getCount() >= 0) {
                return true;
            }
        } catch (SQLException unused) {
            db.close();
        }
        db.close();
        return false;
    }

    public void removeGroupMember(String str, String str2) {
        SQLiteDatabase db = getDatabase();
        try {
            // Removes one member from one list. Other lists that member belongs to are untouched.
            db.delete("bcl_members", "bcl_name=? and username=?", new String[]{String.valueOf(str), String.valueOf(str2)});
        } catch (SQLException e) {
            Log.e("DbHelper", "Error  : " + e);
            db.close();
        }
        db.close();
    }

    public boolean deleteBroadcastList(String str) {
        SQLiteDatabase db = getDatabase();
        try {
            // Only the bc_list row is removed; members and messages under that name stay. The
            // result is true unless an SQLException is thrown.
            if (db.rawQuery("DELETE FROM  bc_list  WHERE bcl_name=?", new String[]{String.valueOf(str)}).getCount() > 0) {
                return true;
            }
            db.close();
            return true;
        } catch (SQLException unused) {
            db.close();
            return false;
        }
    }

    /**
     * Received messages that carry a read time; the complement of getUnreadCount.
     */
    public int countRead() {
        SQLiteDatabase db = getDatabase();
        Cursor rawQuery = db.rawQuery("SELECT * FROM inbox WHERE read_dt_time !='' AND read_dt_time !='null' AND mflag='R' ", null);
        int count = rawQuery.getCount();
        rawQuery.close();
        return count;
    }

    public ArrayList<String> getInboxIds() {
        // Ids are returned as strings in ascending order, and an empty table gives an empty list.
        return readColumn("SELECT sqlmsg_id FROM inbox ORDER BY sqlmsg_id");
    }

    public ArrayList<String> getAlertIds() {
        return readColumn("SELECT info_id FROM info_msg WHERE type='alert' ORDER BY info_id");
    }

    private ArrayList<String> readColumn(String query) {
        ArrayList<String> arrayList = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        Cursor rawQuery = db.rawQuery(query, null);
        // Stepping with moveToNext from before the first row also handles an empty cursor, so no
        // getCount check is needed.
        while (rawQuery.moveToNext()) {
            arrayList.add(rawQuery.getString(0));
        }
        rawQuery.close();
        return arrayList;
    }

    /**
     * str is the sqlmsg_id, str2 the read time and str3 the expiry the server now holds for it.
     */
    public void updateMessage(String str, String str2, String str3) {
        execute("UPDATE inbox SET read_dt_time =?, exp_dt_time =? WHERE sqlmsg_id=?", str2, str3, str);
    }

    /**
     * Replies are keyed by the message they answer (str) and their sender (str2).
     */
    public void deleteReply(String str, String str2) {
        execute("DELETE FROM msg_reply WHERE sqlmsg_id=? AND sender=?", str, str2);
    }

    public void updateReply(String str, String str2, String str3, String str4) {
        // str is the message id, str2 the new status, str3 the sender and str4 the attachment.
        // Every reply from that sender to that message is updated.
        execute("UPDATE msg_reply SET status =?, att =? WHERE sqlmsg_id=? AND sender=?", str2, str4, str, str3);
    }

    public void insertReply(String str, String str2, String str3, String str4, String str5) {
        SQLiteDatabase db = getDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("reply_id", str);
        contentValues.put("sqlmsg_id", str2);
        contentValues.put("sender", str3);
        contentValues.put("msg", str4);
        contentValues.put("sent_at", str5);
        try {
            // A reply whose reply_id is already stored is skipped.
            db.insertWithOnConflict("msg_reply", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLException e) {
            Log.e("DbHelper", "Sql Ex " + e.toString());
        }
    }

    /**
     * Runs a write statement with bound arguments. An SQLException is logged and not rethrown, so
     * callers cannot tell whether the statement succeeded.
     */
    private void execute(String sql, String... args) {
        try {
            getDatabase().execSQL(sql, args);
        } catch (SQLException e) {
            Log.e("DbHelper", " " + e);
        }
    }
}
