/*
 * Backs a grid of files with a thumbnail per cell and keeps the grid's selection as a list of
 * positions. toggleSelection and selectAll change that list, redraw the grid and return a copy,
 * while setFiles swaps the list and drops the selection. showSelection paints each cell's
 * background from the selection and is reused by subclasses for their own cells.
 */
package com.ralleto.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.messagerecoveryapp.recover.deleted.messages.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid cells of recovered files: a thumbnail for images (type 0) and statuses (type 3), where an
 * mp4 status is marked as a video. The selection of the grid's action mode is kept here and shown
 * on the cells.
 */
public class MediaAdapter extends BaseAdapter {

    public static final int TYPE_STATUS = 3;
    /**
     * Opaque ARGB colour drawn behind a selected cell; unselected cells get 0, which is
     * transparent.
     */
    private static final int SELECTED_COLOR = 0xFF25D366;

    protected final Context context;
    protected List<File> files;
    private final int type;
    /**
     * Positions, not files, so they only have meaning against the current files list.
     */
    private final List<Integer> selectedPositions = new ArrayList<>();

    public MediaAdapter(Context context, List<File> files, int type) {
        this.context = context;
        this.files = files;
        this.type = type;
    }

    /**
     * A new list clears the selection, whose positions belonged to the old one.
     */
    public void setFiles(List<File> files) {
        this.files = files;
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    public List<Integer> toggleSelection(int position) {
        // remove(Object) is needed here, since remove(int) would remove by index; each call flips
        // one position, e.g. with [2, 5] selected, toggling 5 gives [2] and toggling 7 then gives
        // [2, 7].
        if (!selectedPositions.remove(Integer.valueOf(position))) {
            selectedPositions.add(position);
        }
        notifyDataSetChanged();
        // A copy, so changes the caller makes to it leave the adapter's selection as it is.
        return new ArrayList<>(selectedPositions);
    }

    public List<Integer> selectAll() {
        // Cleared first so positions that were already selected are not added twice.
        selectedPositions.clear();
        for (int i = 0; i < files.size(); i++) {
            selectedPositions.add(i);
        }
        notifyDataSetChanged();
        return new ArrayList<>(selectedPositions);
    }

    protected void showSelection(View cell, int position) {
        // Every cell, recycled or new, is repainted here, so no background from an earlier
        // position carries over.
        cell.setBackgroundColor(selectedPositions.contains(position) ? SELECTED_COLOR : 0);
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public File getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_media, parent, false);
        File file = files.get(position);
        // Only statuses are checked for video; an mp4 in an image grid goes to the decode branch
        // instead.
        boolean video = type == TYPE_STATUS && file.getName().endsWith(".mp4");
        ImageView thumbnail = cell.findViewById(R.id.media_thumbnail);
        if (video) {
            // Cleared so a recycled cell does not keep the previous file's thumbnail.
            thumbnail.setImageBitmap(null);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a quarter of the width and height, a sixteenth of the pixels: a 4000x3000
            // photo comes out at about 1000x750.
            options.inSampleSize = 4;
            thumbnail.setImageBitmap(BitmapFactory.decodeFile(file.getPath(), options));
        }
        cell.findViewById(R.id.media_video_label).setVisibility(video ? View.VISIBLE : View.GONE);
        showSelection(cell, position);
        return cell;
    }
}
