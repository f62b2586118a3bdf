/*
 * Shows the files found under two document folders in a grid, opens a tapped file in another app
 * through a content URI, and lets a long press start a multi-select action bar for deleting or
 * sharing. initView loads the list, builds the adapter and wires the click and multi-choice
 * listeners. refreshFiles rereads the folders when the action bar closes, when a delete reports
 * back, and when the page becomes visible. The files list and selectedPositions are shared state:
 * selected positions are indexes into the list as it stood when they were chosen, so they are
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
import com.ralleto.LClasses.StoragePaths;
import com.ralleto.adapters.DocumentAdapter;
import com.ralleto.g.ResultListener;
import com.ralleto.utils.DialogUtils;
import com.ralleto.utils.FileFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DocumentFragment extends Fragment
{

    /**
     * List backing the grid, indexed by grid position in the click and selection handlers; each
     * reload replaces it with a new list rather than editing it.
     */
    private ArrayList<File> files;
    private DocumentAdapter adapter;
    private TextView emptyView;
    /**
     * Null until a multi-select bar has first been created, which is why finishActionMode checks
     * it.
     */
    private ActionMode actionMode;
    /**
     * Indexes returned by the adapter after each toggle or select-all; null until the first
     * selection.
     */
    private List<Integer> selectedPositions;

    /**
     * Rereads both folder paths, hands the new list to the adapter, then passes the adapter's
     * count to DialogUtils to update the empty-state view. It needs initView to have run first,
     * since adapter and emptyView are set there.
     */
    private void refreshFiles()
    {
        files= FileFinder.findFiles(StoragePaths.documentsDir.getAbsolutePath(), StoragePaths.hiddenDocumentsDir.getAbsolutePath());
        adapter.setFiles(files);
        DialogUtils.updateEmptyView(adapter.getCount(),emptyView);
    }

    /**
     * Called once from onCreateView; the context passed in is captured by every listener below and
     * used for intents, dialogs and provider URIs.
     */
    private void initView(View view, final Context context)
    {
            files = FileFinder.findFiles(StoragePaths.documentsDir.getAbsolutePath(), StoragePaths.hiddenDocumentsDir.getAbsolutePath());
            GridView gridView= view.findViewById(R.id.grid_view);
            emptyView=view.findViewById(R.id.tv_nofile_details);
        adapter=new DocumentAdapter(context,files);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                File file=files.get(position);
                String name=file.getName();
                // Takes the text after the last dot. With no dot, lastIndexOf gives -1, so the
                // name "notes" yields the whole name "notes", which matches no branch and ends at
                // the toast.
                String extension=name.substring(name.lastIndexOf(".")+1);
                Intent intentOpen = null;
                // Each test uses contains rather than equality, so order matters: "pdf" is checked
                // first, and an extension such as "xpdf" also takes this branch. Every branch
                // builds the same VIEW intent with a read grant and differs only in MIME type.
                if(extension.contains("pdf"))
                {
                    intentOpen = new Intent(Intent.ACTION_VIEW);
                    // The authority must match a FileProvider declared for the app and the file
                    // must lie inside one of its configured paths, or getUriForFile throws.
                    Uri fileUri = FileProvider.getUriForFile(
                            context,
                            context.getPackageName() + ".my.package.name.provider", file);
                    // Without this grant the receiving app cannot read the content URI.
                    intentOpen.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intentOpen.setDataAndType(fileUri, "application/pdf");
                }
                else if(extension.contains("docx"))
                {
                    intentOpen = new Intent(Intent.ACTION_VIEW);
                    Uri fileUri = FileProvider.getUriForFile(
                            context,
                            context.getPackageName() + ".my.package.name.provider", file);
                    intentOpen.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intentOpen.setDataAndType(fileUri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                }
                else if(extension.contains("rar"))
                {
                    intentOpen = new Intent(Intent.ACTION_VIEW);
                    Uri fileUri = FileProvider.getUriForFile(
                            context,
                            context.getPackageName() + ".my.package.name.provider", file);
                    intentOpen.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intentOpen.setDataAndType(fileUri, "application/x-rar-compressed");
                }
                else if(extension.contains("zip"))
                {
                    intentOpen = new Intent(Intent.ACTION_VIEW);
                    Uri fileUri = FileProvider.getUriForFile(
                            context,
                            context.getPackageName() + ".my.package.name.provider", file);
                    intentOpen.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intentOpen.setDataAndType(fileUri, "application/zip");
                }
                else if(extension.contains("apk"))
                {
                    intentOpen = new Intent(Intent.ACTION_VIEW);
                    Uri fileUri = FileProvider.getUriForFile(
                            context,
                            context.getPackageName() + ".my.package.name.provider", file);
                    intentOpen.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intentOpen.setDataAndType(fileUri, "application/vnd.android.package-archive");
                }
                else
                {
                    // Any other extension returns here, before any intent is launched.
                    Toast.makeText(getActivity(),"You cannot open zip file",Toast.LENGTH_SHORT).show();
                    return;
                }
                try
                {
                    // startActivity throws ActivityNotFoundException when no installed app handles
                    // the MIME type; the catch turns that into a toast.
                    context.startActivity(intentOpen);
                }
                catch (Exception e)
                {
                    Toast.makeText(getActivity(),"Something went Wrong..!",Toast.LENGTH_SHORT).show();
                }
            }
        });

            // In modal multi-choice mode, a long press starts the contextual action bar, and taps
            // toggle items while it is open.
            gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                int checkedCount=0;


                @Override
                public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {

                    // The adapter keeps the selection and returns every selected index, so the
                    // title is the running count: three items toggled on and one toggled off gives
                    // "2".
                    selectedPositions=adapter.toggleSelection(position);

                    actionMode.setTitle(""+selectedPositions.size());
                    Log.e("Position",""+position);
                }

                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

                    // Stored on the fragment so confirmDelete, shareSelected and
                    // setUserVisibleHint can close the bar from outside this listener.
                    DocumentFragment.this.actionMode=actionMode;
                    MenuInflater inflater=actionMode.getMenuInflater();
                    inflater.inflate(R.menu.menu_delete_chat,menu);
                    checkedCount=0;
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    // Returning false tells the framework the menu was not changed after it was
                    // inflated.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

                    Log.e("Position",""+menuItem.getTitle());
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
                            // Replaces the selection with what the adapter reports for select-all
                            // and shows the new count.
                            selectedPositions=adapter.selectAll();
                            actionMode.setTitle(""+selectedPositions.size());
                            break;
                    }
                    // Every click is reported as handled, including ids not matched above.
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode actionMode) {
                    // However the bar closes, the folders are reread so the grid reflects any
                    // deletion.
                    refreshFiles();
                }
            });
    }

    /**
     * Maps the stored positions onto the current files list. The positions must still refer to
     * that list, so this has to run before anything reloads files.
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
     * Deletes only on the positive button; either choice then finishes the bar, and its destroy
     * callback reloads the grid. The selected files are gathered as the deleteFiles argument,
     * before finishActionMode runs.
     */
    private void confirmDelete(final Context context)
    {
       DialogUtils.showConfirmDialog(  context,"Confirm!", "Are you sure to delete selected files?", "DELETE", "CANCEL", true, true, new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {

               if(which== DialogInterface.BUTTON_POSITIVE)
               {

                   DialogUtils.deleteFiles(context, getSelectedFiles(), new ResultListener() {
                       @Override
                       public void onResult(boolean isSuccess, String msg) {
                           // Reloads once more when deleteFiles reports its result, whether it
                           // succeeded or failed.
                           refreshFiles();
                       }
                   });
               }
               finishActionMode();
           }
       });
    }

    /**
     * Sends all selected files in one ACTION_SEND_MULTIPLE intent through a chooser, then finishes
     * the bar.
     */
    private void shareSelected(Context context)
    {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> fileUris=new ArrayList<>();
        for(File selectedFile: getSelectedFiles())
        {
            // Uses the same provider authority as the open path, built from the application
            // context's package name.
            Uri fileUri = FileProvider.getUriForFile(
                    context ,
                    context.getApplicationContext()
                            .getPackageName() + ".my.package.name.provider", selectedFile);
            fileUris.add(fileUri);
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        shareIntent.putExtra(Intent.EXTRA_TEXT, DialogUtils.getShareText());
        // A wildcard type lets the chooser offer apps for a mix of file kinds.
        shareIntent.setType("*/*");
        context.startActivity(Intent.createChooser(shareIntent,"Share files to..") );
        finishActionMode();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_document, container, false);
        // The context comes from the fragment while it is attached, and initView stores it in the
        // listeners.
        initView(view,getContext() );
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser && adapter != null)
            refreshFiles();
        else
            finishActionMode();

    }
}
