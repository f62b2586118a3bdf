/*
 * Feeds the notification listener hand-built notifications and checks three things: what AppHelper
 * then holds, when the deleted-message alert is raised, and how the chat screen and the main
 * screen's list show the result. post builds each notification with an 8 by 8 large icon and calls
 * onNotificationPosted directly, without NotificationManager. deletedAlertIntent reads back the
 * alert the listener posted and the intent a tap on it would start. Notifications from
 * com.whatsapp and from other packages end up in separate stores, so each test asks the store it
 * expects.
 */
package com.ralleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.messagerecoveryapp.recover.deleted.messages.R;
import com.ralleto.AppActivities.OpenSingleChatActivity;
import com.ralleto.NotiService.NotiService_Sticky;
import com.ralleto.database.AppHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/**
 * J2 to J5: notifications recorded by the listener service, the chat screen and the main screen's
 * chat list.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest {

    private Application app;
    private NotiService_Sticky service;

    @Before
    public void setUp() throws Exception {
        TestSupport.useExternalStorage();
        TestSupport.startStandIns();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(NotiService_Sticky.class).create().get();
    }

    private void post(String pkg, String title, String text) {
        // The channel needs no registration: the notification is only handed to the listener,
        // never posted.
        Notification notification = new Notification.Builder(app, "chat")
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(text)
                .build();
        // Set after build so the chat screen test can later find this 8 pixel width in its header
        // icon.
        notification.largeIcon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Every post reuses id 1 with a null tag, so two posts share one key; the listener still
        // keeps both of Alice's texts, so it tells messages apart by content.
        service.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, 0, notification,
                Process.myUserHandle(), System.currentTimeMillis()));
    }

    private Intent deletedAlertIntent() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification alert = shadowOf(manager).getNotification(84900997);
        // No alert gives null rather than an exception, so a test can assert that none was raised
        // yet.
        return alert == null ? null : shadowOf(alert.contentIntent).getSavedIntent();
    }

    @Test
    public void whatsAppMessagesAreRecordedAndADeletedOneRaisesTheAlert() {
        post("com.whatsapp", "Alice", "hi");
        assertNull(deletedAlertIntent());
        post("com.whatsapp", "Alice", "This message was deleted");

        AppHelper chatDb = new AppHelper(app);
        assertEquals(Arrays.asList("Alice"), chatDb.getWhatsAppChats());
        assertEquals(Arrays.asList("hi", "This message was deleted"), chatDb.getWhatsAppMessages("Alice"));
        assertEquals(2, chatDb.getUnreadCount("Alice"));
        Intent alert = deletedAlertIntent();
        assertEquals(OpenSingleChatActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("Alice", alert.getStringExtra("title"));
        assertTrue(alert.getBooleanExtra("Check_Back", false));
        // The second broadcast the app sent carries USER_ACTION; what the first one is is not
        // pinned here.
        assertEquals(MainActivity.USER_ACTION, shadowOf(app).getBroadcastIntents().get(1).getAction());
    }

    @Test
    public void aMessageDeletedInAGroupRaisesTheAlertForTheGroup() {
        // The text before the colon names the group, so Family: Alice raises the alert for Family
        // rather than for Alice.
        post("com.whatsapp", "Family: Alice", "This message was deleted");
        assertEquals("Family", deletedAlertIntent().getStringExtra("title"));
    }

    @Test
    public void aNotificationWithoutTextStoresNoMessage() {
        post("com.whatsapp", "Alice", "hi");
        // A null text stores nothing, for a com.whatsapp title and for another package alike.
        post("com.whatsapp", "Carol", null);
        post("org.telegram.messenger", "Bob", null);
        AppHelper chatDb = new AppHelper(app);
        assertTrue(chatDb.getWhatsAppMessages("Carol").isEmpty());
        assertNull(chatDb.getLastOtherMessage("Bob"));
    }

    @Test
    public void aRepeatedWhatsAppMessageIsStoredOnce() {
        post("com.whatsapp", "Alice", "hi");
        // The same text twice is one message and one unread.
        post("com.whatsapp", "Alice", "hi");
        AppHelper chatDb = new AppHelper(app);
        assertEquals(1, chatDb.getWhatsAppMessages("Alice").size());
        assertEquals(1, chatDb.getUnreadCount("Alice"));
    }

    @Test
    public void otherAppsNotificationsAreRecordedAsOtherChats() {
        post("org.telegram.messenger", "Bob", "hello");
        AppHelper chatDb = new AppHelper(app);
        // Other packages go to their own store, so Bob is there and not among the WhatsApp chats.
        assertTrue(chatDb.hasOtherChat("Bob"));
        assertEquals("hello", chatDb.getLastOtherMessage("Bob"));
        assertFalse(chatDb.hasWhatsAppChat("Bob"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theAlertOpensTheChatAndBackLeadsToTheMainScreen() {
        post("com.whatsapp", "Alice", "hi");
        post("com.whatsapp", "Alice", "This message was deleted");
        ActivityController<OpenSingleChatActivity> controller =
                Robolectric.buildActivity(OpenSingleChatActivity.class, deletedAlertIntent()).setup();
        OpenSingleChatActivity chat = controller.get();

        assertEquals("Alice", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());
        // 8 is the width post gave the large icon, so the icon reached the chat header unscaled.
        assertEquals(8, ((BitmapDrawable) ((ImageView) chat.findViewById(R.id.user_icon)).getDrawable()).getBitmap().getWidth());
        ListView messages = chat.findViewById(R.id.message_list);
        assertEquals("hi", messages.getAdapter().getItem(0));
        assertEquals("This message was deleted", messages.getAdapter().getItem(1));
        assertEquals(0, new AppHelper(app).getUnreadCount("Alice"));

        // The alert's intent set Check_Back, and with it Back starts the main screen and finishes
        // the chat.
        chat.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        assertTrue(chat.isFinishing());
    }

    @Test
    public void theMainScreenListsChatsRefreshesOnNewMessagesAndOpensAChat() throws Exception {
        post("com.whatsapp", "Alice", "hi");
        post("com.whatsapp", "Alice", "how are you");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView chats = (ListView) main.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(1, chats.getAdapter().getCount());
        assertEquals(0, shadowOf(chats).findIndexOfItemContainingText("Alice"));
        // One row per chat: Alice's two messages fold into a single row that shows 2 unread.
        assertEquals(0, shadowOf(chats).findIndexOfItemContainingText("2 unread"));

        post("com.whatsapp", "Carol", "hey");
        // The refresh arrives later, so the count is polled rather than checked once; the
        // fragment's view is fetched afresh on every check.
        TestSupport.waitFor(() -> ((ListView) main.getSupportFragmentManager().getFragments().get(0).getView())
                .getAdapter().getCount() == 2);

        ListView refreshed = (ListView) main.getSupportFragmentManager().getFragments().get(0).getView();
        // The row is found by its text, since the test does not fix the order of the two chats.
        shadowOf(refreshed).performItemClick(shadowOf(refreshed).findIndexOfItemContainingText("Alice"));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(OpenSingleChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Alice", opened.getStringExtra("title"));
        assertNotNull(opened.getStringExtra("user_icon"));
    }
}
