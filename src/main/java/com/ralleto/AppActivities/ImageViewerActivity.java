/*
 * Pages through a list of files handed over in static fields by start(), beginning at the chosen
 * index. An mp4 file gets a tap-to-play label and any other file is decoded to a full-size bitmap.
 * start() must run before the activity is created, because onCreate and the adapter read
 * viewerFiles, startIndex and resultListener directly, and a second start() replaces them for a
 * viewer that is still open. The delete button removes only the page on screen, passes the
 * listener to DialogUtils.deleteFiles and closes the viewer whatever the result.
 */
package com.ralleto.AppActivities;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.messagerecoveryapp.recover.deleted.messages.R;
import com.ralleto.g.ResultListener;
import com.ralleto.utils.DialogUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Shows recovered files one at a time, paging through the list from the tapped one. An mp4 page
 * plays in VideoPlayerActivity when tapped. Delete removes the shown file and reports to the
 * listener handed to start().
 */
public class ImageViewerActivity extends AppCompatActivity {

    /**
     * Static so that start() can pass the list without putting it in the Intent; the caller's list
     * is assigned, not copied, so changes the caller makes later show up here.
     */
    private static List<File> viewerFiles;
    private static int startIndex;
    private static ResultListener resultListener;

    private ViewPager viewPager;

    public static void start(Context context, List<File> files, int index, ResultListener listener) {
        viewerFiles = files;
        startIndex = index;
        resultListener = listener;
        // The Intent carries no extras, because everything travels in the static fields assigned
        // just above, which is why they are set before the launch.
        context.startActivity(new Intent(context, ImageViewerActivity.class));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_image_viewer);
        viewPager = findViewById(R.id.viewer_pager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return viewerFiles.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, final int position) {
                // position indexes viewerFiles directly and getCount reads its size, so the pager
                // and the list must agree; deleting does not update the adapter, it closes the
                // activity.
                final File file = viewerFiles.get(position);
                View page;
                // Only the ending is checked, and case-sensitively: a name ending in .MP4 takes
                // the image branch.
                if (file.getName().endsWith(".mp4")) {
                    TextView playLabel = new TextView(ImageViewerActivity.this);
                    playLabel.setText("Tap to play " + file.getName());
                    playLabel.setTextColor(Color.WHITE);
                    playLabel.setGravity(Gravity.CENTER);
                    playLabel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The whole list and this position are handed on, not just this one
                            // file.
                            VideoPlayerActivity.launch(ImageViewerActivity.this, viewerFiles, position);
                        }
                    });
                    page = playLabel;
                } else {
                    ImageView image = new ImageView(ImageViewerActivity.this);
                    // Decoded at full size with no sampling, unlike the grid thumbnails; a file
                    // BitmapFactory cannot decode gives a null bitmap and an empty page.
                    image.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                    page = image;
                }
                // The page view itself is returned as the key, which is why isViewFromObject can
                // compare by identity and destroyItem can cast the key back to a View.
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        viewPager.setCurrentItem(startIndex);
        findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File shown = viewerFiles.get(viewPager.getCurrentItem());
                DialogUtils.deleteFiles(ImageViewerActivity.this, Collections.singletonList(shown), resultListener);
                // deleteFiles runs synchronously, so the listener has already been told the
                // outcome by the time the viewer closes.
                finish();
            }
        });
    }
}
