/*
 * Shows the files found under two image folders in a grid, opens a tapped one in
 * ImageViewerActivity, and lets a long press start a multi-select action bar for deleting or
 * sharing. initView loads the list and wires the listeners. refreshFiles rereads the folders after
 * the viewer reports back, after a delete, when the bar closes and when the page becomes visible.
 * Selected positions index into the files list as it stood when they were chosen, so they are
 * turned into files before the bar is finished and the list is reloaded.
 */
package com.ralleto.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.messagerecoveryapp.recover.deleted.messages.R;
import com.ralleto.AppActivities.ImageViewerActivity;
import com.ralleto.LClasses.StoragePaths;
import com.ralleto.adapters.MediaAdapter;
import com.ralleto.g.ResultListener;
import com.ralleto.utils.DialogUtils;
import com.ralleto.utils.FileFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageFragment extends Fragment
{

    private MediaAdapter adapter;
    /**
     * Backs the grid and is passed whole to the viewer; each reload replaces it with a new list.
     */
    private ArrayList<File> files;
    private  TextView emptyView;
    private ActionMode actionMode;
    /**
     * Indexes returned by the adapter after each toggle or select-all; null until the first
     * selection.
     */
    private List<Integer> selectedPositions;

    /**
     * Rereads both image folder paths, gives the list to the adapter and updates the empty-state
     * view from its count; it relies on initView having set adapter and emptyView.
     */
    private void refreshFiles()
    {
        files= FileFinder.findFiles(StoragePaths.imagesDir.getAbsolutePath(), StoragePaths.hiddenImagesDir.getAbsolutePath());
        adapter.setFiles(files);
        DialogUtils.updateEmptyView(adapter.getCount(),emptyView);
    }

    private void initView(View view, final Context context)
    {
        files=FileFinder.findFiles(StoragePaths.imagesDir.getAbsolutePath(),StoragePaths.hiddenImagesDir.getAbsolutePath());
        emptyView=view.findViewById(R.id.tv_nofile_details);
        GridView gridView=view.findViewById(R.id.grid_view);
        // The third argument is 0 here, where StatusFragment passes MediaAdapter.TYPE_STATUS.
        adapter=new MediaAdapter(context ,files,0);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The viewer gets the whole list and the tapped index. The message it reports is
                // shown, and the grid is reloaded from disk.
                ImageViewerActivity.start(context, files, position, new ResultListener() {
                    @Override
                    public void onResult(boolean isSuccess, String msg) {
                        Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();
                        refreshFiles();
                    }
                });
            }
        });

        // A long press starts the contextual bar; while it is open, taps toggle items.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            int checkedCount=0;
            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {

                // The adapter owns the selection and returns every selected index, so the title
                // shows the count, for example "1" after the first long press.
                selectedPositions=adapter.toggleSelection(position);

                actionMode.setTitle(""+selectedPositions.size());
                Log.e("Position",""+position);
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

                // Kept on the fragment so the delete, share and visibility paths can close the
                // bar.
                ImageFragment.this.actionMode=actionMode;
                MenuInflater inflater=actionMode.getMenuInflater();
                inflater.inflate(R.menu.menu_delete_chat,menu);
                checkedCount=0;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // False tells the framework the inflated menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

                switch (menuItem.getItemId())
                {
                    case R.id.delete:
                    {
                        confirmDelete(context);
                    }
                    break;
                    case R.id.share:
                    {
                        shareSelected(context);
                    }
                    break;
                    case R.id.select_all:
                        // Replaces the selection with the adapter's select-all result and updates
                        // the count.
                        selectedPositions=adapter.selectAll();
                        actionMode.setTitle(""+selectedPositions.size());
                        break;
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // Reloads on every close, including after delete, share or leaving the page.
                refreshFiles();
            }
        });
    }

    /**
     * Converts the stored positions into files from the current list; it must run before a reload
     * replaces that list.
     */
    private ArrayList<File >getSelectedFiles()
    {
        ArrayList<File> selectedFiles=new ArrayList<>();
        for(Integer position: selectedPositions)
            selectedFiles.add(files.get(position));
        return selectedFiles;
    }

    /**
     * Does nothing before the first bar has been created.
     */
    private void finishActionMode()
    {
        if (actionMode!=null)
            actionMode.finish();
    }



    /**
     * Deletes only on the positive button, then finishes the bar either way; the files are
     * gathered before finishing, so the positions still match the list.
     */
    private void confirmDelete(final Context context)
    {
        DialogUtils.showConfirmDialog(  context,"Confirm!", "Are you sure to delete selected files?", "DELETE", "CANCEL", true, true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(which== DialogInterface.BUTTON_POSITIVE)
                {

                    // The result callback reloads again whether the deletion succeeded or failed.
                    DialogUtils.deleteFiles(context, getSelectedFiles(), new ResultListener() {
                        @Override
                        public void onResult(boolean isSuccess, String msg) {
                            refreshFiles();
                        }
                    });
                }
                finishActionMode();
            }
        });
    }

    /**
     * Builds one ACTION_SEND_MULTIPLE intent carrying a content URI for each selected file, shows
     * a chooser, then closes the bar.
     */
    private void shareSelected(Context context)
    {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> fileUris=new ArrayList<>();
        for(File selectedFile: getSelectedFiles())
        {
            // getUriForFile throws if this authority matches no declared provider or the file lies
            // outside its configured paths.
            Uri fileUri = FileProvider.getUriForFile(
                    context ,
                    context.getApplicationContext()
                            .getPackageName() + ".my.package.name.provider", selectedFile);
            fileUris.add(fileUri);
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        shareIntent.putExtra(Intent.EXTRA_TEXT, DialogUtils.getShareText());
        shareIntent.setType("*/*");
        context.startActivity(Intent.createChooser(shareIntent,"Share files to..") );
        finishActionMode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_image, container, false);

        // initView captures this context for the dialogs, intents and viewer launches.
        initView(view, getContext());
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // May run before onCreateView, so the adapter check guards the reload; when the page is
        // hidden, an open bar is finished and onDestroyActionMode reloads.
        if(isVisibleToUser && adapter != null)
            refreshFiles();
        else
            finishActionMode();

    }
}
