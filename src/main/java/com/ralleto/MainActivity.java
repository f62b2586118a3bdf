/*
 * Hosts four pages in a ViewPager, a list of recorded chats followed by three file browsers, plus
 * an options menu whose checkable items are each backed by a boolean in its own preferences file.
 * onCreateOptionsMenu copies the stored states into the menu, and onOptionsItemSelected flips an
 * item and writes the new state back; the purchase item is handled first. ChatsFragment reloads
 * from AppHelper on resume and whenever a USER_ACTION broadcast arrives while it is resumed. Both
 * update checks start on every onCreate, including after a rotation.
 */
package com.ralleto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.messagerecoveryapp.recover.deleted.messages.R;
import com.ralleto.AppActivities.OpenSingleChatActivity;
import com.ralleto.LClasses.StoragePaths;
import com.ralleto.browser.DocumentFragment;
import com.ralleto.browser.ImageFragment;
import com.ralleto.browser.StatusFragment;
import com.ralleto.database.AppHelper;
import com.ralleto.f.PurchaseManager;
import com.ralleto.h.UpdateChecker;
import com.ralleto.h.UpdateNotifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main screen: the recorded WhatsApp chats, then the recovered images, statuses and documents.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The broadcast action ChatsFragment registers for in order to reload; a sender must use
     * exactly this string.
     */
    public static final String USER_ACTION = "com.ralleto.recover.message.deleted.USER_ACTION";

    /**
     * The settings items and the preference files that My_B_Receiver and RecursiveMediaObserver
     * read; item i is stored under "checked" + (i + 1). The six save switches default to on, move
     * and hide to off.
     */
    private static final int[] SETTING_ITEMS = {R.id.save_images, R.id.save_videos, R.id.save_audio,
            R.id.save_documents, R.id.save_voice_notes, R.id.save_statuses, R.id.move_files, R.id.hide_files};
    /**
     * Parallel to SETTING_ITEMS: index i in both arrays names the same setting, so the two arrays
     * must keep the same length and order.
     */
    private static final String[] SETTING_FILES = {"btnimage", "btnvideo", "btnaudio", "btndocument",
            "btnvoice", "btnstatus", "btncheckbox", "btnhidedata"};

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        // getItem returns these instances by page position, and titles follows the same order, so
        // the two arrays must stay aligned.
        final Fragment[] pages = {new ChatsFragment(), new ImageFragment(), new StatusFragment(), new DocumentFragment()};
        final String[] titles = {"Chats", "Images", "Status", "Documents"};
        ViewPager viewPager = findViewById(R.id.view_pager);
        // The browser pages reload when setUserVisibleHint(true) reaches them, which this
        // adapter's default behaviour does.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        UpdateChecker.check(this);
        new UpdateNotifier(this).fetchVersionInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        for (int i = 0; i < SETTING_ITEMS.length; i++) {
            // The default i < 6 is what makes the first six items on and the last two off until a
            // value is stored; for example i = 6 is move_files, which reads "checked7" from
            // btncheckbox with default 6 < 6, false.
            menu.findItem(SETTING_ITEMS[i]).setChecked(getSharedPreferences(SETTING_FILES[i], MODE_PRIVATE)
                    .getBoolean("checked" + (i + 1), i < 6));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.purchase) {
            new PurchaseManager(this).showPurchaseDialog();
            return true;
        }
        for (int i = 0; i < SETTING_ITEMS.length; i++) {
            if (item.getItemId() == SETTING_ITEMS[i]) {
                // A checkable menu item does not flip its own check mark, so the new state is set
                // here first and then read back for storage.
                item.setChecked(!item.isChecked());
                getSharedPreferences(SETTING_FILES[i], MODE_PRIVATE).edit()
                        .putBoolean("checked" + (i + 1), item.isChecked()).apply();
                // apply() writes in the background; the menu already shows the new state.
                return true;
            }
        }
        // Ids that are neither the purchase item nor a setting fall through to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The recorded WhatsApp chats with their unread counts, reloaded on resume and whenever the
     * listener service reports a new notification.
     */
    public static class ChatsFragment extends Fragment {

        private ListView listView;
        /**
         * Kept in the same order as the adapter rows, so a clicked position maps straight back to
         * a chat name.
         */
        private final List<String> names = new ArrayList<>();

        private final BroadcastReceiver userActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshChats();
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            listView = new ListView(getContext());
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    String name = names.get(position);
                    Intent intent = new Intent(getContext(), OpenSingleChatActivity.class);
                    intent.putExtra("title", name);
                    // The icon path is built from the chat name under StoragePaths.cacheDir
                    // whether or not such a file exists; the chat screen checks for it.
                    intent.putExtra("user_icon", StoragePaths.cacheDir.getPath() + "/" + name + ".png");
                    startActivity(intent);
                }
            });
            return listView;
        }

        private void refreshChats() {
            // Each refresh opens its own helper and closes it before building the adapter; every
            // row's unread count is a separate query, so n chats cost n + 1 queries, and a chat
            // with no count row shows "0 unread".
            AppHelper chatDb = new AppHelper(getContext());
            names.clear();
            names.addAll(chatDb.getWhatsAppChats());
            List<Map<String, String>> rows = new ArrayList<>();
            for (String name : names) {
                Map<String, String> row = new HashMap<>();
                row.put("name", name);
                row.put("unread", chatDb.getUnreadCount(name) + " unread");
                rows.add(row);
            }
            chatDb.close();
            // A fresh adapter is set on every refresh rather than updating the old one.
            listView.setAdapter(new SimpleAdapter(getContext(), rows, android.R.layout.simple_list_item_2,
                    new String[]{"name", "unread"}, new int[]{android.R.id.text1, android.R.id.text2}));
        }

        @Override
        public void onResume() {
            super.onResume();
            refreshChats();
            // Registered only between onResume and onPause, so broadcasts sent while the page is
            // paused are missed; the refresh just above covers what arrived meanwhile.
            requireContext().registerReceiver(userActionReceiver, new IntentFilter(USER_ACTION));
        }

        @Override
        public void onPause() {
            // Must pair with the register in onResume, because unregistering a receiver that is
            // not registered throws IllegalArgumentException.
            requireContext().unregisterReceiver(userActionReceiver);
            super.onPause();
        }
    }
}
