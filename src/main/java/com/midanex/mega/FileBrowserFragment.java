/*
 * Shows the user's remote file tree in a list and lets them browse folders, run searches and act
 * on files and folders. A FileTree comes from MegaApi, or from a static per-account cache for up
 * to six hours. changeFolder then feeds the adapter either the children of the current parent hash
 * or the search results, and records each move in a history list that back navigation walks.
 * Rename, trash and new-folder requests update the local tree when MegaApi reports success and
 * then broadcast a refresh, which the registered receiver turns back into refresh(). Downloads,
 * sharing, moving and opening files are handed to the host activity through the nested interfaces,
 * and a background task turns an incoming intent into ShareInfo items for the activity to collect.
 */
package com.midanex.mega;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.midanex.mega.MegaDocument.DocumentType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * List fragment that owns the browsing state: current parent hash, search flag and history. It
 * also receives item clicks directly from its ListView.
 */
public class FileBrowserFragment extends SherlockFragment
        implements AdapterView.OnItemClickListener {


    /**
     * Stays null when onCreate found no stored credentials; onCreateView and refresh check it and
     * do nothing useful in that case.
     */
    private FileBrowserAdapter adapter;
    private AlertDialog newFolderDialog;
    private ProgressDialog refreshProgress;
    private ListView listView;
    private FileBrowserBroadcastReceiver receiver;
    private Handler handler;
    private FilePrepareTask filePrepareTask;
    /**
     * Set only by FilePrepareTask.onPostExecute, together with filePreparedInfos, so a caller can
     * check this flag before reading the list.
     */
    private boolean filePrepareTaskDone;
    private List<ShareInfo> filePreparedInfos;

    /**
     * These three fields survive configuration changes because the instance is retained.
     * onSaveInstanceState fills the first two, and onResume reads all three to bring the dialog or
     * the progress back.
     */
    boolean newFolderDialogVisible = false;
    String newFolderDialogText = "";
    boolean isRefreshing = false;

    /**
     * Hash of the folder being shown, or the search query text when search is true; changeFolder
     * sets both together.
     */
    private String parentHash = null;
    private boolean search = false;
    /**
     * One entry per folder or search change; the last entry is the current location, so
     * backPressed needs at least two entries to go back.
     */
    private LinkedList<History> history = new LinkedList<History>();

    private FileTree fileTree = null;
    
    private boolean simple = false;
    
    private UserCredentials credentials;

    /**
     * Pairs a location (folder hash or search query) with the search flag it was opened with, so
     * backPressed can restore either kind.
     */
    static private class History {
        public String query;
        public boolean search;
        
        public History(String searchQuery, boolean search) {
            this.query = searchQuery;
            this.search = search;
        }
    }

    public FileBrowserFragment() {
    }


    /**
     * Without stored credentials the user is logged out and adapter stays null, which turns the
     * rest of the fragment into a no-op. Otherwise the credentials are also stored for MegaApi to
     * use.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("ON CREATE");
        
        credentials = Preferences.getCredentials(getSherlockActivity());
        if (credentials == null) {
            ManagerActivity.logout(getSherlockActivity());
        }
        else {
	        MegaApi.credentials = credentials;
	        // Keeps the fragment, its adapter, tree and history across activity recreation, which
	        // is what lets the dialog flags and isRefreshing carry over to the new activity.
	        setRetainInstance(true);
	        adapter = new FileBrowserAdapter();
        }
    }

    public void setSimple(boolean simple) {
        this.simple = simple;
    }
    
    /**
     * Restores the adapter's simple flag and, when a new-folder dialog or a refresh was in
     * progress before recreation, shows it again. The 50 ms delay lets the new window finish
     * attaching first.
     */
    @Override
    public void onResume() {
        super.onStart();
        if (adapter != null) {
            adapter.setSimple(simple);
        }
        if (newFolderDialogVisible) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reopens the dialog with the text captured in onSaveInstanceState, so a
                    // partly typed folder name is not lost.
                    showNewFolderDialog(newFolderDialogText);
                }
            }, 50);
        }
        if (isRefreshing) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // refreshProgress was created again in onCreateView; the fetch listener from
                    // before recreation is still pending and dismisses it when done.
                    refreshProgress.show();
                }
            }, 50);
        }
    }

    /**
     * Builds the list and the refresh progress dialog for the current activity on each view
     * creation. The handler is created here as well, so delayed posts from onResume and
     * showKeyboardDelayed depend on this having run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	log("ON CREATE VIEW");
        super.onCreateView(inflater, container, savedInstanceState);
        
        // Without credentials there is no adapter, so an empty placeholder view is returned
        // instead of the list.
        if (adapter == null) {
        	return new View(getSherlockActivity());
        }
        adapter.setContext(getSherlockActivity());
        
        refreshProgress = new ProgressDialog(getSherlockActivity());
        refreshProgress.setMessage(getString(R.string.download_updating_filelist));
        refreshProgress.setCancelable(false);
        refreshProgress.setCanceledOnTouchOutside(false);

        listView = (ListView)inflater.inflate(R.layout.filebrowser_fragment, container, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The list is always in multiple-choice mode, so ordinary clicks also toggle the checked
        // state; the adapter's multiple flag decides whether those checks mean anything.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setItemsCanFocus(false);

        handler = new Handler();
        registerForContextMenu(listView);
        

        return listView;
    }
    
    /**
     * Switches between normal browsing and multiple selection based on the adapter's current mode.
     */
    public void toggleMultipleSelect() {
    	if (adapter.isMultiple()) {
    	    hideMultipleSelect();
    	}
    	else {
    	    showMultipleSelect();
    	}
    }
    
    /**
     * Finishing the action mode also triggers onDestroyActionMode, which clears the adapter flag
     * again.
     */
    private void hideMultipleSelect() {
        adapter.setMultipleSelect(false);
        if (actionMode != null) {
            actionMode.finish();
        }
    }
    /**
     * Clears stale checks first, since the list checks rows even outside multiple selection (see
     * onCreateView). Then it starts an action mode whose title shows the selection count.
     */
    private void showMultipleSelect() {
        clearSelections();
        adapter.setMultipleSelect(true);
        updateActionModeTitle();
        actionMode = getSherlockActivity().startActionMode(actionCallback);
    }
    
    /**
     * Unchecks every position that is currently checked. The array can also hold positions with
     * false values, so each value is tested before unchecking.
     */
    private void clearSelections() {
        SparseBooleanArray selected = listView.getCheckedItemPositions();
        for (int i = 0; i < selected.size(); i++) {
            if (selected.valueAt(i) == true) {
                int selectedPosition = selected.keyAt(i);
                listView.setItemChecked(selectedPosition, false);
            }
        }
        updateActionModeTitle();
    }
    
    /**
     * Counts only true entries, because the checked-positions array keeps unchecked rows as false
     * entries instead of removing them.
     */
    private int getCheckedItemCount() {
        int result = 0;
        SparseBooleanArray selected = listView.getCheckedItemPositions();
        for (int i = 0; i < selected.size(); i++) {
            if (selected.valueAt(i) == true) {
                result++;
            }
        }
        return result;
    }
    
    /**
     * Context menu entries. The three flags say whether an entry may appear for a file, for a file
     * or folder inside contact content, and for a folder. The ordinal doubles as the menu item id
     * and order, so onContextItemSelected matches by ordinal and reordering changes both.
     */
    private enum ContextItem {
        SHARE_FILE(R.string.context_get_file, true, true, false),
        SHARE_LINK(R.string.context_get_link, true, false, false),
        DOWNLOAD(R.string.context_download, true, true, false),
        DOWNLOAD_TO(R.string.context_download_to_fs, true, true, true),
        SELECT(R.string.context_select, true, false, true),
        RENAME(R.string.context_rename, true, false, true),
        MOVE(R.string.general_move_to, true, false, true),
        MOVE_TO_TRASH(R.string.context_move_to_trash, true, false, true),
        ;
        
        public int resId;
        public boolean file;
        public boolean contactContent;
        public boolean folder;
        
        ContextItem(int resId, boolean file, boolean contactContent,
                boolean folder) {
            this.resId = resId;
            this.file = file;
            this.contactContent = contactContent;
            this.folder = folder;
        }
    }
    
    private ActionMode actionMode;
    /**
     * Set when the download menu is opened from action mode, so that onContextItemSelected acts on
     * the checked rows instead of a single row.
     */
    private boolean dlContextMenuAction;
    /**
     * One-shot flag telling onCreateContextMenu to build only the two download entries for the
     * next menu it creates.
     */
    private boolean dlContextMenu;
    
    /**
     * Action mode used during multiple selection. Its buttons act on every checked document.
     */
    private ActionMode.Callback actionCallback = new ActionMode.Callback() {
        
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.file_browser_action, menu);
            return true;
        }
        
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Covers the case where the user closes the action mode directly, so the adapter
            // leaves multiple-select mode as well.
            adapter.setMultipleSelect(false);
        }
        
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode nothing changed, since the menu is inflated
            // once and never altered.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Collected up front for every button, even though the default branch does not use the
            // list.
            List<MegaDocument> docs = getSelectedDocuments();
            
            switch (item.getItemId()) {
            case R.id.menu_download:
                boolean hasFolder = false;
                for (MegaDocument doc : docs) {
                    if (doc.getType() == DocumentType.FOLDER) {
                        hasFolder = true;
                        break;
                    }
                }
                // On newer platforms, a selection without folders gets the small
                // download/download-to context menu. Its choice comes back through
                // onContextItemSelected with no row info, using the selection because of the flag
                // set here.
                dlContextMenuAction = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && !hasFolder) {
                    dlContextMenu = true;
                    listView.showContextMenu();
                }
                else {
                    // Folders, or platforms older than HONEYCOMB_MR1, skip the menu and go
                    // straight to the download-to callback. The host activity must implement
                    // FileBrowserOnFileClick for anything to happen.
                    if (getSherlockActivity() instanceof FileBrowserOnFileClick) {
                        FileBrowserOnFileClick activity = (FileBrowserOnFileClick)getSherlockActivity();
                        activity.onDownloadToClick(docs);
                    }
                }
                return true;
            case R.id.menu_trash:
                if (docs.size() > 0)
                    moveToTrash(docs);
                return true;
            case R.id.menu_move:
                // Moves are passed on by hash, so the selection is reduced to each document's
                // hash; an empty selection does nothing.
                List<String> nodes = new ArrayList<String>();
                for (MegaDocument doc : docs) {
                    nodes.add(doc.getHash());
                }
                if (nodes.size() > 0)
                    moveTo(nodes);
                return true;
            default:
                // Unknown items close the action mode and report the click as unhandled.
                mode.finish();
            }
            
            return false;
        }
    };
    
    /**
     * Maps each checked position to its adapter document, in the order the checked-positions array
     * holds them (ascending position).
     */
    private List<MegaDocument> getSelectedDocuments() {
        List<MegaDocument> result = new ArrayList<MegaDocument>();
        SparseBooleanArray selected = listView.getCheckedItemPositions();
        for (int i = 0; i < selected.size(); i++) {
            if (selected.valueAt(i) == true) {
                int selectedPosition = selected.keyAt(i);
                MegaDocument doc = adapter.getDocumentAt(selectedPosition);
                result.add(doc);
            }
        }
        
        return result;
    }
    
    /**
     * Builds one of two menus. The first is the two download entries requested from action mode.
     * The second is the per-row menu for a long-pressed file or folder, filtered by type, contact
     * content, platform level and the activity's interfaces.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        
        // Handles the request from the action-mode download button. The flag is cleared so the
        // next long press builds a normal row menu.
        if (dlContextMenu) {
            menu.add(0, ContextItem.DOWNLOAD.ordinal(), ContextItem.DOWNLOAD.ordinal(), ContextItem.DOWNLOAD.resId);
            menu.add(0, ContextItem.DOWNLOAD_TO.ordinal(), ContextItem.DOWNLOAD_TO.ordinal(), ContextItem.DOWNLOAD_TO.resId);
            dlContextMenu = false;
            return;
        }
        
        if (menuInfo != null) {
            // A long press on a row means a single-document action, so any pending selection-based
            // download from action mode is dropped.
            dlContextMenuAction = false;
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            log(v.getClass().getName() + " OF view!");
            log(info.position + " OF POSITION!");

            MegaDocument doc = adapter.getDocumentAt(info.position);

            // Contact entries get no menu. fileTree is used unguarded here, so a row can only be
            // long-pressed after a tree has been loaded into the adapter.
            if (doc != null && doc.getType() != MegaDocument.DocumentType.CONTACT) {
                
                boolean isContactContent = fileTree.isContactContent(doc);
                menu.setHeaderTitle(doc.getName());

                // Example: a folder keeps only entries with folder=true (DOWNLOAD_TO, SELECT,
                // RENAME, MOVE, MOVE_TO_TRASH). If it is also contact content, only DOWNLOAD_TO
                // passes both checks. A contact-content file gets SHARE_FILE, DOWNLOAD and
                // DOWNLOAD_TO.
                for (ContextItem item : ContextItem.values()) {
                    if (doc.getType() == MegaDocument.DocumentType.FOLDER && !item.folder) {
                        continue;
                    }
                    if (isContactContent && !item.contactContent) {
                        continue;
                    }
                    if (doc.getType() == MegaDocument.DocumentType.FILE && !item.file) {
                        continue;
                    }
                    // Plain DOWNLOAD is only offered from HONEYCOMB_MR1 on, matching the
                    // action-mode download path above.
                    if (item == ContextItem.DOWNLOAD && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                        continue;
                    }
                    // MOVE needs the host activity to implement DocumentMove, because moveTo casts
                    // to it without checking.
                    if (item == ContextItem.MOVE && !(getSherlockActivity() instanceof DocumentMove)) {
                        continue;
                    }
                    menu.add(0, item.ordinal(), item.ordinal(), item.resId);
                }
            }
        }
    }
    
    public void disableNodes(List<String> nodes) {
        adapter.disableNodes(nodes);
    }

    /**
     * Runs the chosen context entry. It works either on the long-pressed row's document or, after
     * the action-mode download menu, on the checked documents. The entry is found by comparing the
     * item id with each ContextItem ordinal.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int id = item.getItemId();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The action-mode download menu is opened without a row, so it has no menu info.
        MegaDocument doc = info == null ? null : adapter.getDocumentAt(info.position);
        
        List<MegaDocument> selectedDocs = null;
        // Only the download entries use selectedDocs. The other entries all use doc, which is
        // always set for a row menu.
        if (dlContextMenuAction) {
            selectedDocs = getSelectedDocuments();
        }
        
        if (doc != null || selectedDocs != null) {
            if (id == ContextItem.SHARE_LINK.ordinal()) {
                shareLink(doc);
                return true;
            }
            else if (id == ContextItem.RENAME.ordinal()) {
                showRenameDialog(doc);
                log("rename!");
                return true;
            }
            else if (id == ContextItem.MOVE_TO_TRASH.ordinal()) {
                // Trashing goes through the same list-based path as a multiple selection, with a
                // one-element list.
                LinkedList<MegaDocument> docs = new LinkedList<MegaDocument>();
                docs.add(doc);
                moveToTrash(docs);
                log("trash");
                return true;
            }
            else if (id == ContextItem.SELECT.ordinal()) {
                // Enters multiple selection with the long-pressed row already checked, so the
                // action-mode title starts at one.
                showMultipleSelect();
                listView.setItemChecked(info.position, true);
                updateActionModeTitle();
            }
            else if (id == ContextItem.SHARE_FILE.ordinal()) {
                if (getSherlockActivity() instanceof FileBrowserOnFileClick) {
                    ((FileBrowserOnFileClick)getSherlockActivity()).onShareClick(doc);
                    return true;
                }
            }
            else if (id == ContextItem.DOWNLOAD.ordinal()) {
                List<MegaDocument> docs;
                // Copies the selection so the activity gets its own list. Without a selection the
                // single row document is wrapped in a list, since both callbacks take lists.
                if (selectedDocs != null) {
                    docs = new ArrayList<MegaDocument>(selectedDocs);
                }
                else {
                    docs = new ArrayList<MegaDocument>();
                    docs.add(doc);
                }
                

                if (getSherlockActivity() instanceof FileBrowserOnFileClick) {
                    ((FileBrowserOnFileClick)getSherlockActivity()).onDownloadClick(docs);
                    return true;
                }
            }
            else if (id == ContextItem.DOWNLOAD_TO.ordinal()) {
                List<MegaDocument> docs;
                if (selectedDocs != null) {
                    docs = new ArrayList<MegaDocument>(selectedDocs);
                }
                else {
                    docs = new ArrayList<MegaDocument>();
                    docs.add(doc);
                }
                if (getSherlockActivity() instanceof FileBrowserOnFileClick) {
                    ((FileBrowserOnFileClick)getSherlockActivity()).onDownloadToClick(docs);
                    return true;
                }
            }
            else if (id == ContextItem.MOVE.ordinal()) {
                // MOVE is only offered when the activity implements DocumentMove (see
                // onCreateContextMenu), so moveTo's cast holds here.
                List<String> nodes = new ArrayList<String>();
                nodes.add(doc.getHash());
                moveTo(nodes);
                return true;
            }
            log("what's up?");
        }
        return false;
    }
    
    /**
     * Leaves multiple selection before handing the hashes to the host activity, which must
     * implement DocumentMove.
     */
    private void moveTo(List<String> nodes) {
        hideMultipleSelect();
        ((DocumentMove)getSherlockActivity()).onMovePress(nodes);
    }
    
    /**
     * Asks MegaApi for a public link suffix behind a progress dialog. On success it builds a
     * shareable link from that suffix and the document key, then offers it through the system
     * share chooser as plain text.
     */
    private void shareLink(final MegaDocument doc) {
    	final ProgressDialog dialog = new ProgressDialog(getSherlockActivity());
        dialog.setMessage(getString(R.string.context_creating_link));
        dialog.show();
        
        MegaApi.getLink(doc, new MegaApi.GetLinkListener() {

			public void onResult(String linkSuffix, MegaError error) {
				// The progress dialog goes in any case; dismiss throws IllegalArgumentException when
				// its window has already gone with its activity.
				try {
					dialog.dismiss();
				}
				catch (IllegalArgumentException e) {
					// ignored
				}
				// The answer can arrive after the fragment has been hidden or detached. In that
				// case nothing more is shown, and errors are dropped too.
				if(getSherlockActivity() == null || !FileBrowserFragment.this.isVisible() || 
	    				!FileBrowserFragment.this.getView().isShown()){
	    			return;
	    		}
				if(error != null) {
					Util.getErrorAlertDialog(error, getSherlockActivity()).show();
				}
				else {
					// The key is base64url-encoded so it fits in the link text next to the suffix.
					String link = String.format("https://mega.co.nz/#!%s!%s", linkSuffix, MegaHelper.base64urlencode(doc.getKey()));
					
		            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		            sendIntent.setType("text/plain");
		            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, link);
		            
		            startActivity(Intent.createChooser(sendIntent, getString(R.string.context_creating_link_intent)));
				}
				
			}
        	
        });
    }


    /**
     * Moves the documents into the tree's trash folder on the server behind a progress dialog. On
     * success it drops them from the local tree and broadcasts a refresh. On failure it shows an
     * error dialog, but only while the fragment is visible.
     */
    private void moveToTrash(final List<MegaDocument> docs) {
        final ProgressDialog mdialog = new ProgressDialog(getSherlockActivity());
        mdialog.setMessage(getString(R.string.context_moving_to_trash));
        mdialog.show();

        // A fresh LinkedList is passed so MegaApi gets a list separate from the caller's.
        MegaApi.moveNodes(new LinkedList<MegaDocument>(docs), fileTree.getTrashHash(), new MegaApi.GenericListener() {
            public void onResult(MegaError error) {
                try {
                    mdialog.dismiss();
                }
                catch (IllegalArgumentException e) {
                    // ignored
                }
                if (error == null) {
                    hideMultipleSelect();
                    // The tree is rebuilt after each removal, so it is rebuilt once per trashed
                    // document.
                    for (MegaDocument doc : docs) {
                        fileTree.removeDocument(doc);
                        fileTree.build();
                    }
                    if (getSherlockActivity() != null) {
                        Util.sendBroadcastIntentRefresh(getSherlockActivity(), false);
                    }
                    return;
                }

                if(isVisible()){
                    Util.getErrorAlertDialog(error, getSherlockActivity()).show();
                }
            }
        });
    }
    
    /**
     * Waits 50 ms so the dialog holding the view has a window before the soft keyboard is
     * requested. It skips the request if the fragment is no longer visible by then.
     */
    private void showKeyboardDelayed(final View view) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isVisible()){
                    InputMethodManager mgr = (InputMethodManager) getSherlockActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 50);
    }


    /**
     * Id shared by the rename and new-folder text fields. onSaveInstanceState uses it to find the
     * new-folder field and read its text.
     */
    static private int EDIT_TEXT_ID = 1;
    /**
     * Shows a single-line field prefilled with the current name and all selected on focus. Either
     * the positive button or the keyboard's done action passes the trimmed value to rename.
     */
    private void showRenameDialog(final MegaDocument doc) {
        AlertDialog.Builder b = new AlertDialog.Builder(getSherlockActivity());
        final String text = doc.getName();

        b.setTitle(getString(R.string.context_rename) + " " + doc.getName());
        final EditText input = new EditText(getSherlockActivity());
        input.setId(EDIT_TEXT_ID);
        input.setSingleLine();
        input.setSelectAllOnFocus(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setImeActionLabel(getString(R.string.context_rename), KeyEvent.KEYCODE_ENTER);
        input.setText(text);
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showKeyboardDelayed(v);
                }
            }
        });
        b.setView(input);

        b.setPositiveButton(getString(R.string.context_rename),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Surrounding spaces are trimmed. An empty or blank name is ignored, and the
                // button closes the dialog anyway.
                String value = input.getText().toString().trim();
                if (value.length() == 0) {
                    return;
                }
                rename(doc, value);
            }
        });
        b.setNegativeButton(getString(android.R.string.cancel), null);
        final AlertDialog dialog = b.create();
        dialog.show();
        // Set after show() because the listener needs the created dialog to close it from the
        // keyboard action.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The dialog closes before the value is checked, so a blank name closes it
                    // without renaming, like the button.
                    dialog.dismiss();
                    String value = v.getText().toString().trim();
                    if (value.length() == 0) {
                        return true;
                    }
                    rename(doc, value);
                    return true;
                }
                return false;
            }
        });
    }
    
    /**
     * Skips the server call when the name is unchanged. Otherwise it renames through MegaApi
     * behind a progress dialog, and updates the local tree and broadcasts a refresh on success.
     */
    private void rename(final MegaDocument doc, final String newName) {
        if (newName.equals(doc.getName())) {
            return;
        }
        final ProgressDialog mdialog = new ProgressDialog(getSherlockActivity());
        mdialog.setMessage(getString(R.string.context_renaming));
        mdialog.show();

        log("renaming " + doc.getName() + " to " + newName);

        MegaApi.rename(doc, newName, new MegaApi.GenericListener() {
            public void onResult(MegaError error) {
                try {
                    mdialog.dismiss();
                }
                catch (IllegalArgumentException e) {
                    // ignored
                }
                if (error == null) {
                    // The local tree is patched and rebuilt so the new name shows without a fresh
                    // fetch.
                    fileTree.renameDocument(doc, newName);
                    fileTree.build();
                    if (getSherlockActivity() != null) {
                        Util.sendBroadcastIntentRefresh(getSherlockActivity(), false);
                    }
                    return;
                }

                if(isVisible()){
                    Util.getErrorAlertDialog(error, getSherlockActivity()).show();
                }
            }
        });
    }
    
    public Object foreignObject;
    
    /**
     * Records whether the new-folder dialog is open and what it holds, so onResume can reopen it
     * after recreation. The dialog's EditText is found by EDIT_TEXT_ID.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (newFolderDialog != null && newFolderDialog.isShowing()) {
            newFolderDialogVisible = true;
            EditText edit = (EditText)newFolderDialog.findViewById(EDIT_TEXT_ID);
            newFolderDialogText = edit.getText().toString();
        }
        else {
            newFolderDialogVisible = false;
            newFolderDialogText = null;
        }
    }
    
    /**
     * Listens for the refresh broadcast while attached. The receiver is created once and reused,
     * since the retained instance attaches to each new activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        IntentFilter filter = new IntentFilter("MEGA.REFRESH_FILES");
        if (receiver == null) {
            receiver = new FileBrowserBroadcastReceiver();
        }
        activity.registerReceiver(receiver, filter);
    }
    
    /**
     * Unregisters from the activity it was registered with in onAttach, then closes any dialogs
     * that belonged to that activity's window.
     */
    @Override
    public void onDetach() {
        getSherlockActivity().unregisterReceiver(receiver);
        super.onDetach();
        
        if (newFolderDialog != null) {
            newFolderDialog.dismiss();
        }
        if (refreshProgress != null) {
            refreshProgress.dismiss();
        }
    }
    
    @SuppressLint("DefaultLocale")
    private void updateActionModeTitle() {
        if (actionMode == null || getSherlockActivity() == null) {
            return;
        }
        int checked = getCheckedItemCount();
        String format = "%d %s";
        String title = String.format(format, checked, getSherlockActivity().getResources().getQuantityString(R.plurals.general_num_files, checked));
        actionMode.setTitle(title);
    }
    
    /**
     * In multiple selection the list has already toggled the row, so only the count in the title
     * is updated. Otherwise folders and contacts are opened as folders, and files go to the host
     * activity.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View v, final int position, long id) {
        if (this.adapter.isMultiple()) {
            if (actionMode != null) {
                updateActionModeTitle();
            }
        }
        else {
            MegaDocument doc = this.adapter.getDocumentAt(position);
            if (doc != null) {
                
                if (doc.getType() == DocumentType.FOLDER ||
                        doc.getType() == DocumentType.CONTACT) {
                    changeFolder(doc.getHash(), false);
                }
                else if (doc.getType() == DocumentType.FILE) {
                    Activity activity = getSherlockActivity();
                    if (activity instanceof FileBrowserOnFileClick) {
                        FileBrowserOnFileClick callback = (FileBrowserOnFileClick)activity;
                        callback.onFileClick(doc);
                    }
                }
            } 
        }
    }
    
    /**
     * Installs a newly loaded tree and shows it again. A search, or a folder that still exists in
     * the new tree, is kept; otherwise the view falls back to the root.
     */
    private void onNewFileTree(FileTree newFileTree) {
        fileTree = newFileTree;
        if (search || fileTree.getDocumentByHash(parentHash) != null) { 
            changeFolder(parentHash, search);
        }
        else {
            changeFolder(fileTree.getRootHash(), false);
        }
    }
    
    public FileTree getFileTree() {
        return fileTree;
    }
    
    /**
     * Loads the tree, using the cached one unless force is set or the cache is empty, expired or
     * for another account. A second call while a fetch is running is ignored, and without an
     * adapter nothing happens.
     */
    public void refresh(boolean force){
        if (adapter == null) {
            return;
        }
        if (isRefreshing) {
            log("already refreshing");
            return;
        }

        // A fresh tree within the cache window skips the network entirely and is shown at once.
        FileTree cachedTree = getCachedTree(credentials);
        if (cachedTree != null && !force) {
            onNewFileTree(cachedTree);
        }
        else {

            if(isVisible()){
                refreshProgress.show();
            }
            // Set before the fetch so repeated calls and onResume see the refresh in progress; the
            // listener clears it first thing.
            isRefreshing = true;
            MegaApi.FetchFileTreeListener listener = new MegaApi.FetchFileTreeListener() {
                public void onFetch(FileTree newFileTree, MegaError error) {
                    isRefreshing = false;
                    if(isVisible()){
                        refreshProgress.dismiss();
                    }

                    if (error == null) {
                        // The fetched tree becomes the shared cache for this account before it is
                        // shown.
                        setCachedTree(newFileTree, credentials);
                        onNewFileTree(newFileTree);
                        // generating thumbnails
                        if (getSherlockActivity() != null) {
                            getSherlockActivity().startService(new Intent(getSherlockActivity(), ThumbnailService.class));
                        }
                        return;
                    }
                    
                    // NOENT from the fetch clears the stored credentials and, if the fragment is
                    // visible, logs the user out instead of showing an error.
                    if (error == MegaError.NOENT) {
                        if (getSherlockActivity() != null) {
                            Preferences.clearCredentials(getSherlockActivity());
                        }
                        if(isVisible()){
                            ManagerActivity.logout(getSherlockActivity());
                        }
                        return;
                    }
                    if(isVisible()){
                        Util.getErrorAlertDialog(error, getSherlockActivity()).show();
                    }

                }
            };

            MegaApi.fetchFileTree(listener);
        }
    }
    
    /**
     * Builds the new-folder dialog, prefilled either with text restored from a saved state or with
     * the default folder name. newFolderDialog is kept so onSaveInstanceState and onDetach can
     * reach it.
     */
    private void showNewFolderDialog(String text) {
        if (getSherlockActivity() == null) {
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(getSherlockActivity());

        // Null or empty text, as from the public no-argument call, falls back to the default
        // folder name.
        if (text == null || text.equals("")) {
            text = getString(R.string.manager_new_folder_name);
        }

        b.setTitle(getString(R.string.menu_new_folder));

        final EditText input = new EditText(getSherlockActivity());
        input.setId(EDIT_TEXT_ID);
        input.setSingleLine();
        input.setSelectAllOnFocus(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String value = v.getText().toString().trim();
                    // A blank name keeps the dialog open; unlike the rename dialog, it is only
                    // dismissed after a folder is requested.
                    if (value.length() == 0) {
                        return true;
                    }
                    createFolder(value);
                    newFolderDialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        input.setImeActionLabel(getString(R.string.general_create), KeyEvent.KEYCODE_ENTER);
        input.setText(text);
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showKeyboardDelayed(v);
                }
            }
        });
        b.setView(input);

        b.setPositiveButton(getString(R.string.general_create),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString().trim();
                if (value.length() == 0) {
                    return;
                }
                createFolder(value);
            }
        });
        b.setNegativeButton(getString(android.R.string.cancel), null);
        newFolderDialog = b.create();
        newFolderDialog.show();
    }
    /**
     * Creates the folder under parentHash as it is when the request is sent, which means the
     * folder being shown.
     */
    private void createFolder(String name) {
        MegaApi.createFolder(name, parentHash, new MegaApi.CreateFolderListener() {

            public void onCreate(MegaDocument newDoc, MegaError error) {
                onFolderCreated(newDoc, error);
            }});
    }

    /**
     * On success it adds the returned document to the local tree when there is one, then
     * broadcasts a refresh. The broadcast flag is true only when no document came back, so the
     * tree could not be patched locally.
     */
    private void onFolderCreated(MegaDocument doc, MegaError error) {
        if (error != null) {
            if(isVisible()){
                Util.getErrorAlertDialog(error, getSherlockActivity()).show();
            }
        } else {
            if (doc != null) {
                fileTree.addDocument(doc);
                fileTree.build();
            }
            if (getSherlockActivity() != null) {
                Util.sendBroadcastIntentRefresh(getSherlockActivity(), doc == null);
            }
        }
    }
    public void showNewFolderDialog() {
       showNewFolderDialog(null);
    }

    /**
     * Goes to the parent of the shown folder, outside search only. It returns false when there is
     * no tree or location, or when the current hash is not found in the tree.
     */
    public boolean upPressed() {

        if (!search && fileTree != null && parentHash != null) {
            MegaDocument parentDoc = fileTree.getDocumentByHash(parentHash);
            
            if (parentDoc != null) {
                String parentHash = parentDoc.getParentHash();
                changeFolder(parentHash, false);
                return true;
            }
        }
        
        return false;
    }

    /**
     * Leaves multiple selection first. Otherwise it steps back through history and returns false
     * when fewer than two entries exist, so the activity can handle back itself.
     */
    public boolean backPressed() {
        if (adapter.isMultiple()) {
            adapter.setMultipleSelect(false);
            return true;
        }
        // Example: history [root, A, B] showing B. pollLast gives [root, A] and last is A.
        // changeFolder(A) appends A again, giving [root, A, A], and the second pollLast restores
        // [root, A].
        if (history.size() >= 2) {
            for (History hist : history) {
                log(hist.query + " " + hist.search);
            }
            history.pollLast();
            History last = history.getLast();
            log(parentHash + " " + last.query);
            // An entry equal to the shown location would be a step back to the same place, so it
            // is discarded and the next one back is tried.
            if (parentHash != null && parentHash.equals(last.query)) {
                return backPressed();
            }
            changeFolder(last.query, last.search);
            history.pollLast();

            return true;
        }
        return false;
    }

    /**
     * Shows a folder by hash, or search results when search is true, on the adapter. It records a
     * history entry on each real change and tells the activity through FileBrowserOnFolderChange.
     * A null hash means show the current location again, falling back to the root.
     */
    public void changeFolder(String newParentHash, boolean search) {

        boolean addToHistory = false;
        // Refreshing in place: reuse the current hash, or the root's if none is set yet. With no
        // tree or root there is nothing to show.
        if (newParentHash == null) {
            if (parentHash == null) {
                if (fileTree == null || fileTree.getRootHash() == null) {
                    return;
                }
                else {
                    parentHash = fileTree.getRootHash();
                }
            }
            newParentHash = parentHash;
        }
        else if (!newParentHash.equals(parentHash)) {
            // Only a different location is recorded, so reshowing the current folder does not grow
            // the history.
            addToHistory = true;
            history.add(new History(newParentHash, search));
        }

        parentHash = newParentHash;
        this.search = search;
        adapter.setSearch(search);

        // parentHash and search are already updated even without a tree, so a later onNewFileTree
        // opens this location. Only the history entry is undone.
        if (fileTree == null) {
            if (addToHistory) {
                history.removeLast();
            }
            return;
        }
        MegaDocument document = fileTree.getDocumentByHash(newParentHash);
        // A folder hash missing from the tree falls back to the root and undoes its history entry.
        // Searches skip this check because their hash is query text.
        if (document == null && !search) {
            String rootHash = fileTree.getRootHash();
            if (addToHistory) {
                history.removeLast();
            }
            
            if (parentHash != null) {
                changeFolder(rootHash, search);
            }
            return;
        }

        if (!search) {
            adapter.setFiles(fileTree.getChildren(parentHash));
        }
        else {
            // In search mode newParentHash is the query, passed to the tree's search.
            adapter.setFiles(fileTree.search(newParentHash));
        }
        
        if (addToHistory) {
            // Scrolls to the top only on a real location change, so refreshing the same folder
            // keeps the scroll position.
            listView.setSelectionAfterHeaderView();
        }
        
        adapter.setFileTree(fileTree);

        Activity activity = getSherlockActivity();
        if (activity instanceof FileBrowserOnFolderChange) {
            FileBrowserOnFolderChange callback = (FileBrowserOnFolderChange)activity;
            MegaDocument parent = fileTree.getDocumentByHash(parentHash);
            // In search mode parent may be null, since parentHash then holds query text and not a
            // folder hash.
            callback.onFolderChange(parent, newParentHash, search, fileTree.isRootHash(parentHash));
        }
    }
    
    public String getParentHash() {
        return parentHash;
    }
    
    public boolean isSearch() {
        return search;
    }

    /**
     * Static cache shared by all instances: the last fetched tree, the account email it belongs
     * to, and when it was stored in milliseconds.
     */
    static public FileTree cachedTree;
    static public String cachedTreeEmail;
    static public long cachedTreeTime;

    /**
     * Only the tree is cleared. getCachedTree checks it first, so the stale email and time are
     * never used.
     */
    static public void clearCachedTree() {
        cachedTree = null;
    }

    static public void setCachedTree(FileTree tree, UserCredentials credentials) {
        cachedTree = tree;
        cachedTreeTime = System.currentTimeMillis();
        cachedTreeEmail = credentials.getEmail();
    }

    /**
     * Returns the cached tree only for the same account email and within six hours. Example:
     * 6*60*60*1000 = 21,600,000 ms, so a tree stored 21,600,001 ms ago is treated as missing and
     * refresh fetches again.
     */
    static public FileTree getCachedTree(UserCredentials credentials) {
        if (credentials == null) {
            return null;
        }
        long time = System.currentTimeMillis();
        if (cachedTree != null && cachedTreeEmail.equals(credentials.getEmail()) &&
                time - cachedTreeTime <= 6*60*60*1000) {
            return cachedTree;
        }
        return null;
    }
    
    /**
     * Starts processing a shared intent in the background. isPreparingFiles stays true until the
     * result is delivered.
     */
    public void prepareFiles(Intent intent) {
        filePrepareTask = new FilePrepareTask();
        filePrepareTask.execute(intent);
    }
    
    public boolean isPreparingFilesDone() {
        return filePrepareTaskDone;
    }
    
    public boolean isPreparingFiles() {
        return filePrepareTask != null;
    }
    
    public List<ShareInfo> getPreparedInfos() {
        return filePreparedInfos;
    }
    
    /**
     * Turns the shared intent into ShareInfo items off the main thread, then hands control back to
     * the activity.
     */
    private class FilePrepareTask extends AsyncTask<Intent, Void, List<ShareInfo>> {

        @Override
        protected List<ShareInfo> doInBackground(Intent... params) {
            // The task may start before the fragment is attached, so it waits one second once for
            // an activity. If there is still none, the result is null.
            Activity activity = getSherlockActivity();
            if (activity == null) {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {}
                activity = getSherlockActivity();
            }
            if (activity != null) {
                return ShareInfo.processIntent(params[0], activity);
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(List<ShareInfo> result) {
            // Clearing the task and setting the done flag before the callback lets the activity
            // read getPreparedInfos from inside onIntentProcessed.
            filePrepareTask = null;
            filePrepareTaskDone = true;
            filePreparedInfos = result;
            if (getSherlockActivity() != null) {
                // The host activity is cast without a check, so any activity that starts
                // preparation must implement FilePrepare.
                FilePrepare callback = (FilePrepare)getSherlockActivity();
                callback.onIntentProcessed(); 
            }
        }
    }
    
    /**
     * Callbacks the host activity implements. FilePrepare is required once files are prepared and
     * DocumentMove once moves are offered; the other two are checked with instanceof before each
     * call.
     */
    public interface FilePrepare {
        public void onIntentProcessed();
    }
    
    public interface FileBrowserOnFolderChange {
        public void onFolderChange(MegaDocument folder, String path, boolean search, boolean root);
    }
    
    public interface DocumentMove {
        public void onMovePress(List<String> nodes);
    }
    public interface FileBrowserOnFileClick {
        public void onFileClick(MegaDocument doc);
        public void onDownloadClick(List<MegaDocument> docs);
        public void onDownloadToClick(List<MegaDocument> docs);
        public void onShareClick(MegaDocument doc);
    }
    
    /**
     * Receives the refresh broadcast while the fragment is attached and reloads the tree. Its
     * optional "force" extra decides whether the cache is bypassed.
     */
    private class FileBrowserBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getSherlockActivity() != null) {
                // Only refreshes while attached to an activity. ThumbnailService is started on
                // every broadcast either way.
                FileBrowserFragment.this.refresh(intent.getBooleanExtra("force", false));
            }
            // generating thumbnails
            context.startService(new Intent(context, ThumbnailService.class));
        }
    };

    /**
     * Prefixes every message from this fragment with its class name.
     */
    private static void log(String log) {
        Util.log("FileBrowserFragment", log);
    }
}
