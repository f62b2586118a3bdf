/*
 * Keeps five tables in one SQLite file: chats and messages for one source, a per-chat unread
 * count, and chats and messages for all other sources, each chat keyed by its name. Public methods
 * are thin wrappers over private helpers that take the table name, so each query is written once
 * for both sources. Every call opens the database through getReadableDatabase or
 * getWritableDatabase and closes its cursor before returning, and callers close the helper when
 * they are done. Writers do not check for existing rows, so callers pair a has... check with
 * insert... or update....
 */
package com.ralleto.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own database of recorded chats: WhatsApp chats with their messages and unread counts,
 * and the chats and messages of other apps' notifications.
 */
public class AppHelper extends SQLiteOpenHelper {

    private static final String WHATSAPP_CHATS = "whatsapp_chats";
    private static final String WHATSAPP_MESSAGES = "whatsapp_messages";
    private static final String UNREAD_COUNTS = "unread_counts";
    private static final String OTHER_CHATS = "other_chats";
    private static final String OTHER_MESSAGES = "other_messages";

    public AppHelper(Context context) {
        // Version 1 with an empty onUpgrade: raising the version would call onUpgrade and leave
        // every table unchanged.
        super(context, "recovered_chats.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // name is the primary key, so a second insert for the same chat adds no row; time is TEXT,
        // so the latest-first ordering compares strings.
        db.execSQL("CREATE TABLE " + WHATSAPP_CHATS + " (name TEXT PRIMARY KEY, time TEXT)");
        // The AUTOINCREMENT id records arrival order, which messages() and lastMessage() sort by;
        // status is written, but no query here reads it.
        db.execSQL("CREATE TABLE " + WHATSAPP_MESSAGES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, message TEXT, status TEXT)");
        db.execSQL("CREATE TABLE " + UNREAD_COUNTS + " (name TEXT PRIMARY KEY, count INTEGER)");
        db.execSQL("CREATE TABLE " + OTHER_CHATS + " (name TEXT PRIMARY KEY, time TEXT)");
        db.execSQL("CREATE TABLE " + OTHER_MESSAGES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private boolean has(String table, String name) {
        Cursor cursor = getReadableDatabase().query(table, new String[]{"name"}, "name = ?", new String[]{name}, null, null, null);
        try {
            // True when at least one row matches; the row's contents are not read.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    private void insertChat(String table, String name, String time) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("time", time);
        // insert() returns -1 rather than throwing when the name already exists, and that result
        // is dropped, so a duplicate insert quietly does nothing.
        getWritableDatabase().insert(table, null, values);
    }

    private void updateChatTime(String table, String time, String name) {
        ContentValues values = new ContentValues();
        values.put("time", time);
        // Changes no rows when the chat is absent; it never inserts one.
        getWritableDatabase().update(table, values, "name = ?", new String[]{name});
    }

    /**
     * The first column of every row, in the cursor's order.
     */
    private static List<String> firstColumn(Cursor cursor) {
        // An empty cursor yields an empty list, never null.
        List<String> values = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    /**
     * Messages of one chat in the order they came.
     */
    private List<String> messages(String table, String name) {
        return firstColumn(getReadableDatabase().query(table, new String[]{"message"}, "name = ?", new String[]{name}, null, null, "id"));
    }

    private String lastMessage(String table, String name) {
        // Ordered by id descending and limited to one row, so this is the newest message; null
        // when the chat has none.
        Cursor cursor = getReadableDatabase().query(table, new String[]{"message"}, "name = ?", new String[]{name}, null, null, "id DESC", "1");
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public boolean hasWhatsAppChat(String name) {
        return has(WHATSAPP_CHATS, name);
    }

    public void insertWhatsAppChat(String name, String time) {
        insertChat(WHATSAPP_CHATS, name, time);
    }

    public void updateWhatsAppChatTime(String time, String name) {
        updateChatTime(WHATSAPP_CHATS, time, name);
    }

    public String getLastWhatsAppMessage(String name) {
        return lastMessage(WHATSAPP_MESSAGES, name);
    }

    public void insertWhatsAppMessage(String name, String message, String status) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("message", message);
        values.put("status", status);
        getWritableDatabase().insert(WHATSAPP_MESSAGES, null, values);
    }

    /**
     * Recorded WhatsApp chats, the latest first.
     */
    public List<String> getWhatsAppChats() {
        // The sort compares text, so the order is chronological only if stored times sort as
        // strings: "9:30" would come before "10:15" because '9' is greater than '1'.
        return firstColumn(getReadableDatabase().query(WHATSAPP_CHATS, new String[]{"name"}, null, null, null, null, "time DESC"));
    }

    public List<String> getWhatsAppMessages(String name) {
        return messages(WHATSAPP_MESSAGES, name);
    }

    /**
     * 0 when the chat has no stored count.
     */
    public int getUnreadCount(String name) {
        Cursor cursor = getReadableDatabase().query(UNREAD_COUNTS, new String[]{"count"}, "name = ?", new String[]{name}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public boolean hasUnreadCount(String name) {
        return has(UNREAD_COUNTS, name);
    }

    public void insertUnreadCount(String name, int count) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("count", count);
        // As with chats, a second insert for the same name adds no row because name is the primary
        // key.
        getWritableDatabase().insert(UNREAD_COUNTS, null, values);
    }

    public void updateUnreadCount(String name, int count) {
        ContentValues values = new ContentValues();
        values.put("count", count);
        // Changes nothing for a name without a row, so a chat's first count has to go through
        // insertUnreadCount.
        getWritableDatabase().update(UNREAD_COUNTS, values, "name = ?", new String[]{name});
    }

    public boolean hasOtherChat(String name) {
        return has(OTHER_CHATS, name);
    }

    public void insertOtherChat(String name, String time) {
        insertChat(OTHER_CHATS, name, time);
    }

    public void updateOtherChatTime(String time, String name) {
        updateChatTime(OTHER_CHATS, time, name);
    }

    public String getLastOtherMessage(String name) {
        return lastMessage(OTHER_MESSAGES, name);
    }

    public void insertOtherMessage(String name, String message) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("message", message);
        // This table has no status column, unlike the other message table.
        getWritableDatabase().insert(OTHER_MESSAGES, null, values);
    }
}
