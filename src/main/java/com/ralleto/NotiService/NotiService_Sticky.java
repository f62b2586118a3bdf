/*
 * Listens to every posted notification and records its title and text as chat entries and messages
 * in an AppHelper database. It also caches each notification's large icon as a PNG per contact.
 * onNotificationPosted copies the title, text, icon and time into shared fields. For WhatsApp it
 * then calls handleWhatsAppNotification, which strips group and count markers from the title,
 * raises an alert when the text says a message was deleted, and stores new messages with an unread
 * counter. Notifications from other apps go to separate tables with a different filter list. The
 * handler reads the values onNotificationPosted just wrote into the fields, so it must run after
 * them in the same callback.
 */
package com.ralleto.NotiService;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.messagerecoveryapp.recover.deleted.messages.R;
import com.ralleto.AppActivities.OpenSingleChatActivity;
import com.ralleto.BackgroundService.NewfileReciever;
import com.ralleto.LClasses.StoragePaths;
import com.ralleto.database.AppHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@TargetApi(18)
public class NotiService_Sticky extends NotificationListenerService {

    private static final String TAG = "NotiService_Sticky";

    Context context;
    Bundle extras;
    /**
     * Shared per-notification state, written by onNotificationPosted and rewritten by the WhatsApp
     * handler. Only messageText is reset, to null, at the start of each notification.
     */
    String messageText = "";
    Bitmap icon;
    CharSequence notificationText;
    long Timestamp; String Ticker = "";
    String contactName;
    private NotificationManager notificationManager;
    int messageCount = 0;

    AppHelper chatDb;
    SharedPreferences historyPrefs;
    int unreadCount;

    List<ChatItem> chatList;
    ChatItem chatItem;

    /**
     * Chat times use this fixed-width format with milliseconds, so sorting the strings
     * alphabetically also sorts them by time.
     */
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");


    File savedFile; boolean historyEnabled;

    /**
     * Maps a name to a PNG inside the cache directory, creating the directory when it is absent.
     * Returns null when the directory cannot be created, when a canonical path cannot be resolved,
     * or when the name would land outside the directory. For example, "../x" resolves above the
     * cache directory and is refused. An accepted file is also kept in savedFile.
     */
    private File cacheFileFor(String s) {

        if (!StoragePaths.cacheDir.exists()) {
            if (!StoragePaths.cacheDir.mkdirs()) {
                return null;
            }

        }

        File candidate = new File(StoragePaths.cacheDir.getPath() + File.separator + s.trim() + ".png");

        try {
            // The trailing separator keeps a sibling folder such as ".cache2" from passing the
            // startsWith test.
            String basePath = StoragePaths.cacheDir.getCanonicalPath() + File.separator;
            if (!candidate.getCanonicalPath().startsWith(basePath)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }

        savedFile = candidate;

        return savedFile;
    }

    /**
     * Sends a fixed app-specific action after every WhatsApp notification, whether or not anything
     * was stored.
     */
    private void notifyUserAction() {

        Log.e("BC_", "SENT");

        sendBroadcast(new Intent("com.ralleto.recover.message.deleted.USER_ACTION"));
    }

    /**
     * Writes the icon as a PNG, replacing any earlier icon for the same name; the quality value
     * has no effect on lossless PNG. A refused path is logged and nothing is written.
     */
    private void saveBitmap(Bitmap b, String fileName) {


        File pictureFile = cacheFileFor(fileName.trim());

        if (pictureFile == null) {
            Log.d(TAG,
                    "Error creating media file, check storage permissions: ");
            return;
        }

        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
        }
    }

    /**
     * Cleans up the WhatsApp title and text held in the fields, then in order raises a
     * deleted-message alert, caches the icon, creates or touches the chat row, and stores the
     * message with its unread count. Each stage has its own catch, so a failure in one does not
     * stop the next.
     */
    @TargetApi(19)
    private void handleWhatsAppNotification(StatusBarNotification sbn) {

        messageCount = 0;

        if (sbn.getNotification().tickerText != null) {
            Ticker = sbn.getNotification().tickerText.toString();
        }


        // Log.e throws on a null message, so a notification without a title or text returns here
        // and skips every later step.
        try {
            Log.e("WhatsChat_Package", sbn.getPackageName());
            Log.e("WhatsChat_Ticker", Ticker);
            Log.e("WhatsChat_Title", contactName);
            Log.e("WhatsChat_Text", messageText);
        } catch (Exception e) {
            return;
        }

        historyPrefs = context.getSharedPreferences("chat_history", MODE_PRIVATE);
        historyEnabled = historyPrefs.getBoolean("checked_1", true);


        //Remove trailing separator from title
        if (contactName.endsWith(": \u200B")) {
            // Drops the last three characters: the colon, the space and the zero-width space.
            contactName = contactName.substring(0, contactName.length() - 3);
        }

        //Move the last part of a group title into the message text
        if (contactName.contains(": ")) {
            String key = ": ";
            String[] parts = contactName.split(key);
            if (parts.length > 0) {
                try {

                    String name = parts[parts.length - 1].trim();

                    contactName = contactName.replace(name, "").trim();

                    contactName = contactName.substring(0, contactName.length() - 1);
                    messageText = name.concat(":\u200B " + messageText.trim());
                } catch (Exception e) {

                }
            }
        }

        //Remove message count from group name
        if (contactName.contains("(")) {
            // Example: "Team (3 messages)" splits into "Team " and "3 messages)". The last part
            // mentions messages, so "(3 messages)" is removed, leaving "Team ", which later trim
            // calls tidy.
            String key = "\\(";
            String[] parts = contactName.split(key);
            if (parts.length > 0) {
                try {
                    String message = parts[parts.length - 1];
                    if (message.contains("messages")) {
                        message = "(" + message;
                        contactName = contactName.replace(message, "");
                    }
                } catch (Exception e) {
                }
            }
        }

        //Extracting person name from group chat
        if (contactName.contains("@")) {
            String key = "@";
            String[] parts = contactName.split(key);
            if (parts.length > 0) {
                try {
                    // Example: "Sam @ Team" with text "hi" gives name "Team". Replace leaves "Sam
                    // @ ", and dropping its last three characters gives "Sam". The text becomes
                    // "Sam: hi" and the chat is keyed as "Team".
                    String name = parts[parts.length - 1].trim();

                    String title = contactName.replace(name, "");
                    title = title.substring(0, title.length() - 3);
                    messageText = title.concat(": " + messageText.trim());

                    contactName = name;
                } catch (Exception e) {

                }
            }
        }

        try {
            // The alert needs a non-empty title and an icon. The check looks only at the end of
            // the text, so a group text rewritten to "Sam: This message was deleted" still
            // matches.
            if (!contactName.trim().equals("") && icon != null) {
                if (messageText.endsWith("This message was deleted")) {
                    showDeletedNotification(contactName.trim(), icon, messageText);
                }

            }
        } catch (Exception err) {
        }


        try {
            // Icons are cached for every title except the user's own and missed-call summaries, so
            // the alert and chat views can find them by name.
            if (!contactName.trim().equals("You") && !contactName.trim().contains("missed calls") && !contactName.trim().contains("missed voice call") && icon != null) {
                saveBitmap(icon, contactName.trim());
            }


            // An unknown title creates a chat row only when it is not a status, call or system
            // title. A known title just gets its time refreshed.
            if (!chatDb.hasWhatsAppChat(contactName.trim())) {
                if (!contactName.trim().contains("Deleting messages...")) {
                    if (!contactName.trim().equals("You") && !contactName.trim().contains("WhatsApp") &&
                            !contactName.trim().contains("missed voice call") &&
                            !contactName.trim().contains("missed video call") &&
                            !contactName.trim().contains("calling") &&
                            !contactName.trim().contains("ringing") &&
                            !contactName.trim().contains("missed calls")) {
                        chatDb.insertWhatsAppChat(contactName.trim(), dateFormat.format(new Date()));
                    }
                }

            } else {
                chatDb.updateWhatsAppChatTime(dateFormat.format(new Date()), contactName.trim());
            }

        } catch (Exception err) {
        }


        try {
            // A message is stored only when it is not a summary or call line and not the user's
            // own reply. It must also differ from the last stored text for that chat, so a
            // notification re-posted with the same text is stored once.
            if (!contactName.trim().equals("") &&
                    !messageText.contains("Checking for new messages") &&
                    !messageText.contains("new messages") &&
                    !messageText.contains("Missed voice call") &&
                    !messageText.contains("messages from") &&
                    !contactName.trim().contains("missed voice call") &&
                    !contactName.trim().contains("missed calls") &&
                    !messageText.equals(chatDb.getLastWhatsAppMessage(contactName.trim())) &&
                    !messageText.startsWith("You:\u200B ")) {

                chatDb.insertWhatsAppMessage(contactName.trim(), messageText, "0");

                // increment the stored unread counter for this chat
                unreadCount = chatDb.getUnreadCount(contactName.trim()) + 1;

                // The counter row is inserted on the first stored message and updated afterwards,
                // keeping one counter row per chat.
                if (!chatDb.hasUnreadCount(contactName.trim())) {
                    chatDb.insertUnreadCount(contactName.trim(), unreadCount);
                } else {
                    chatDb.updateUnreadCount(contactName.trim(), unreadCount);
                }

            }

        } catch (Exception err) {
        }

    }

    /**
     * Posts a high-priority alert that opens OpenSingleChatActivity on the chat with the given
     * title. It passes the icon path, built the same way cacheFileFor builds it.
     */
    private void showDeletedNotification(String title, Bitmap bitmap, String message) {

        // OREO創建 channel id
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel is created only once, because its settings take effect only when it is
            // first created; after that the system keeps them.
            NotificationChannel channel = notificationManager.getNotificationChannel("foreground_channel_id_whats_delete");
            if (channel == null) {
                String channelName = getString(R.string.text_value_radio_notification);
                channel = new NotificationChannel("foreground_channel_id_whats_delete", channelName, NotificationManager.IMPORTANCE_HIGH);


                // 設定震動
                channel.enableVibration(false);
                // 設定鎖定螢幕內容public
                channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);

            }
        }

        // notification click事件
        Intent i = new Intent(NotiService_Sticky.this, OpenSingleChatActivity.class);
        // NEW_TASK is required to start an activity from a service context, and CLEAR_TASK drops
        // any task that already exists.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("title", title.trim());

        i.putExtra("user_icon", Environment.getExternalStorageDirectory() + "/Android/data/com.ralleto.recover.message.deleted/.cache/" + title.trim() + ".png");
        i.putExtra("Check_Back", true);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every alert share one PendingIntent, whose
        // extras are replaced by the latest deleted chat.
        PendingIntent pendingIntent = PendingIntent.getActivity(NotiService_Sticky.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // 設定Notification
        NotificationCompat.Builder mBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(NotiService_Sticky.this, "foreground_channel_id_whats_delete");
        } else {
            mBuilder = new NotificationCompat.Builder(NotiService_Sticky.this);
        }


        // After KitKat the alert shows the contact icon as its large icon. Older versions use a
        // different small icon and no large icon.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            mBuilder
                    .setContentTitle(title)
                    .setContentText("Click here to see deleted message")
                    .setSmallIcon(R.drawable.svg_logo)
                    .setLargeIcon(bitmap)
                    .setAutoCancel(true);
        } else {
            mBuilder
                    .setContentTitle(title)
                    .setContentText("Click here to see deleted message")
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.logo);
        }
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent);

        if (notificationManager != null) {
            try {
                // A fixed id makes each new deleted-message alert replace the previous one instead
                // of stacking.
                notificationManager.notify(84900997, mBuilder.build());
            } catch (Exception e) {

            }
        }

    }

    /**
     * Sets context, chatDb and notificationManager before any callback, because the handler and
     * the alert use them without checking.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        chatDb = new AppHelper(this);

        chatList = new ArrayList<>();
        chatItem = new ChatItem();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }


    /**
     * Called for every notification from any app. It restarts the NewfileReciever service each
     * time, fills the shared fields, then dispatches on the package name.
     */
    @Override
    @TargetApi(19)
    public void onNotificationPosted(StatusBarNotification sbn) {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(NotiService_Sticky.this, NewfileReciever.class));
        } else {
            startService(new Intent(NotiService_Sticky.this, NewfileReciever.class));
        }


        messageCount++;

        String pack = sbn.getPackageName();
        extras = sbn.getNotification().extras;
        try {
            notificationText = extras.getCharSequence("android.text");

            contactName = extras.getString("android.title");
            icon = sbn.getNotification().largeIcon;
            Timestamp = sbn.getNotification().when;

        } catch (Exception error) {
        }
        messageText = null;
        if (notificationText != null) {
            messageText = notificationText.toString();
            // Example: the text "3 new messages" gives first word "3", so messageCount becomes 3.
            // The text "hello" fails to parse and leaves the count as incremented above.
            String[] arrMessage = messageText.split(" ");
            String firstWord = arrMessage[0];
            try {
                messageCount = Integer.parseInt(firstWord);
            } catch (NumberFormatException nfe) {

            }
        }

        // Any package whose name contains "com.whatsapp" takes the WhatsApp path.
        if (pack.contains("com.whatsapp")) {

            handleWhatsAppNotification(sbn);

            notifyUserAction();

        } else if (!pack.contains("com.whatsapp")) {

            try {
                if (contactName != null && !contactName.equals("") && !contactName.contains("Missed video call") &&
                        icon != null) {
                    saveBitmap(icon, contactName.trim());
                }

                // For other apps, a new title creates a chat row unless it is a system or overlay
                // notice. The time update below then runs for every non-empty title, whether or
                // not a row was just made.
                if (contactName != null && !contactName.equals("")) {
                    if (!chatDb.hasOtherChat(contactName.trim())) {
                        if (!contactName.trim().contains("WhatsApp") &&
                                !contactName.trim().contains("Usb debugging connected") &&
                                !contactName.trim().contains("Connected as a media device") &&
                                !contactName.trim().contains("using battery") &&
                                !contactName.trim().contains("chat heads") &&
                                !contactName.trim().contains("Messenger is displaying over other apps")) {
                            try {

                                chatDb.insertOtherChat(contactName.trim(), dateFormat.format(new Date()));
                            } catch (Exception err1) {
                            }
                        }



                    }

                    chatDb.updateOtherChatTime(dateFormat.format(new Date()), contactName.trim());
                }



            } catch (Exception err) {
            }


            try {
                if (!pack.contains("com.whatsapp") && contactName != null && !contactName.equals("") && !contactName.trim().contains("WhatsApp")) {

                    // Messages from other apps are trimmed before storage but compared untrimmed
                    // against the last stored message.
                    if (!messageText.equals(chatDb.getLastOtherMessage(contactName.trim()))
                            && messageText != null)
                        chatDb.insertOtherMessage(contactName.trim(), messageText.trim());
                }

            } catch (Exception err) {
            }
        }
    }

    /**
     * Removals are ignored, so a withdrawn notification leaves its stored message in place.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }

}
