/*
 * Lists recovered documents by file name in plain text cells, reusing MediaAdapter's file list and
 * selection. The type -1 matches neither of the parent's image or status cases.
 */
package com.ralleto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * Grid cells of recovered documents: each file's name, with the same selection as MediaAdapter.
 */
public class DocumentAdapter extends MediaAdapter {

    public DocumentAdapter(Context context, List<File> files) {
        super(context, files, -1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is cast straight to TextView, so this adapter relies on getting back
        // only the cells it inflated.
        TextView cell = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        cell.setText(files.get(position).getName());
        showSelection(cell, position);
        return cell;
    }
}
