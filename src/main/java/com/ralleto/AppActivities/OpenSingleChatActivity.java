/*
 * Shows one chat whose name arrives in the "title" extra: the icon at the "user_icon" path if that
 * file exists, and the messages stored under that name in AppHelper, oldest first. After loading,
 * the chat's unread count is set to 0 and the database is closed. When Check_Back is true, back
 * starts MainActivity and finishes this screen instead of returning to the previous one.
 */
package com.ralleto.AppActivities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.messagerecoveryapp.recover.deleted.messages.R;
import com.ralleto.MainActivity;
import com.ralleto.database.AppHelper;

import java.io.File;

/**
 * One recorded chat: the contact's icon, name and stored messages. Opening it marks the chat
 * read. Opened from the deleted-message alert (extra Check_Back), back leads to the main screen.
 */
public class OpenSingleChatActivity extends AppCompatActivity {

    private boolean checkBack;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_open_single_chat);
        String title = getIntent().getStringExtra("title");
        String userIcon = getIntent().getStringExtra("user_icon");
        checkBack = getIntent().getBooleanExtra("Check_Back", false);

        ((TextView) findViewById(R.id.chat_title)).setText(title);
        // The caller builds this path whether or not an icon was saved, so the existence check
        // leaves the layout's default image in place when there is none.
        if (userIcon != null && new File(userIcon).exists()) {
            ((ImageView) findViewById(R.id.user_icon)).setImageBitmap(BitmapFactory.decodeFile(userIcon));
        }
        AppHelper chatDb = new AppHelper(this);
        ListView messageList = findViewById(R.id.message_list);
        messageList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, chatDb.getWhatsAppMessages(title)));
        // An update, not an insert: a chat with no unread_counts row still has none afterwards.
        chatDb.updateUnreadCount(title, 0);
        chatDb.close();
    }

    @Override
    public void onBackPressed() {
        if (checkBack) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
