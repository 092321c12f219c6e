/*
 * Shows one folder, or one search result, of the cached file tree in a multiple-choice list and
 * offers actions on the checked rows: download, rename, move, share link and trash. A
 * "MEGA.REFRESH_FILES" broadcast calls refresh, which loads the tree through FileTreeCache and
 * re-enters changeFolder for the current parentHash. Successful rename, folder creation or trash
 * updates the cached tree, rebuilds it and sends that broadcast again, closing the loop. The
 * instance is retained across activity recreation, and onSaveInstanceState records the contextual
 * mode and new-folder dialog text for onCreateView and onResume to restore. The host activity
 * receives events through the nested interfaces it chooses to implement.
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
import android.content.res.Resources;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MegaBrowserFragment extends SherlockFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	/**
	 * Id given to the EditText of both the rename and new-folder dialogs, so onSaveInstanceState
	 * can find the new-folder field with findViewById.
	 */
	private static int EDIT_TEXT_ID = 1;
	private FileBrowserBroadcastReceiver receiver;
	/**
	 * Non-null only while a FilePrepareTask runs; onPostExecute clears it and fills the two fields
	 * below.
	 */
	private FilePrepareTask filePrepareTask;
	private boolean filePrepareTaskDone;
	private List<ShareInfo> filePreparedInfos;	
	private AlertDialog newFolderDialog;
	/**
	 * Written in onSaveInstanceState and read in onCreateView to reopen the action mode after the
	 * view is rebuilt.
	 */
	private boolean stateIsContextual;
	private ActionMode actionMode;
	private TextView emptyTextView;
	private ImageView emptyImageView;
	private ListView listView;
	private Handler handler;
	private MegaBrowserAdapter adapter;
	private ProgressDialog refreshProgress;
	public Object foreignObject;

	/**
	 * Set with the text below in onSaveInstanceState; onResume reopens the dialog with that text.
	 */
	boolean newFolderDialogVisible = false;

	String newFolderDialogText = "";
	
	/**
	 * Guards refresh against overlapping tree loads; cleared in both result paths of the
	 * GetTreeListener.
	 */
	boolean isRefreshing = false;
	
	/**
	 * Hash of the shown folder, or the search query while search is true, since changeFolder
	 * stores either one here.
	 */
	private String parentHash = null;
	
	private boolean search = false;
	public static long cachedTreeTime;
	public static String cachedTreeEmail;

	/**
	 * Visited (hash, search) pairs in order; changeFolder appends on forward moves and backPressed
	 * pops, with the last entry being the current view.
	 */
	private LinkedList<History> history = new LinkedList<History>();
	
	/**
	 * Applied to the adapter in onResume, so a call to setSimple takes effect on the next resume.
	 */
	private boolean simple = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UserCredentials credentials = Preferences.getCredentials(getSherlockActivity());
		if(credentials == null) {
			ManagerActivity.logout(getSherlockActivity());
		} else {
			MegaApi.credentials = credentials;
			setRetainInstance(true);
			
			adapter = new MegaBrowserAdapter();
		}
	}
	
	@Override  
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, ContextItem.DOWNLOAD.ordinal(), ContextItem.DOWNLOAD.ordinal(), ContextItem.DOWNLOAD.resId);
		menu.add(0, ContextItem.DOWNLOAD_TO.ordinal(), ContextItem.DOWNLOAD_TO.ordinal(), ContextItem.DOWNLOAD_TO.resId);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int id = item.getItemId();
		
		List<MegaDocument> documents = getSelectedDocuments();
		
		if(id == ContextItem.DOWNLOAD.ordinal()) {
			if(this.getSherlockActivity() instanceof FileBrowserOnFileClick) {
				((FileBrowserOnFileClick)this.getSherlockActivity()).onDownloadClick(documents);
				return true;
			}
		} else if(id == ContextItem.DOWNLOAD_TO.ordinal()) {			
			if(this.getSherlockActivity() instanceof FileBrowserOnFileClick) {
				((FileBrowserOnFileClick)this.getSherlockActivity()).onDownloadToClick(documents);
				return true;
			}
		}
		
		return false;
	}

	/**
	 * getCheckedItemPositions can keep unchecked positions with a false value, hence the valueAt
	 * test. Example: {2:true, 5:false, 7:true} yields the documents at positions 2 and 7, in
	 * ascending position order.
	 */
	private List<MegaDocument> getSelectedDocuments() {
		
		ArrayList<MegaDocument> documents = new ArrayList<MegaDocument>();
		
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		
		for(int i=0; i<checked.size(); i++) {	
			if(checked.valueAt(i)) {							
				MegaDocument document = adapter.getDocumentAt(checked.keyAt(i));
				documents.add(document);
			}
		}
		
		return documents;
	}
	
	public void setSimple(boolean simple) {
		this.simple = simple;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(MegaApi.credentials == null) {
			ManagerActivity.logout(getActivity());
		}
		
		if (adapter != null) {
			adapter.setSimple(simple);
		}
		
		if(newFolderDialogVisible) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showNewFolderDialog(newFolderDialogText);
				}
			}, 50);
		}
		
		if(isRefreshing) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(isRefreshing) {
						refreshProgress.show();
					}
				}
			}, 50);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = null;
		
		if(adapter == null) {
			v = new View(this.getSherlockActivity());
		} else {
			adapter.setContext(this.getSherlockActivity());
			
			refreshProgress = new ProgressDialog(this.getSherlockActivity());
			refreshProgress.setMessage(getString(R.string.download_updating_filelist));
			refreshProgress.setCancelable(false);
			refreshProgress.setCanceledOnTouchOutside(false);
			
			v = inflater.inflate(R.layout.filebrowser_fragment, container, false);
			
			emptyImageView = (ImageView)v.findViewById(R.id.empty_image);
			emptyTextView = (TextView)v.findViewById(R.id.empty_text);

			listView = (ListView)v.findViewById(R.id.list_view);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);
			// Multiple choice makes the list keep check state for each row, which
			// getSelectedDocuments reads in both normal and contextual mode.
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listView.setItemsCanFocus(false);
			
			// Long presses are consumed by onItemLongClick, so this context menu opens only
			// through showContextMenu in the download action.
			registerForContextMenu(listView);
		   
			handler = new Handler();
			
			if(stateIsContextual) {	
				showMultipleSelect();
				
				// showMultipleSelect updates the title before startActionMode assigns actionMode,
				// so the posted call sets it once the mode exists.
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateActionModeTitle();
					}
				});
			}
		}
		
		return v;
	}
	
	public void toggleMultipleSelect() {
		if (adapter.isMultiple()) {
			hideMultipleSelect();
		} else {
			showMultipleSelect();
		}
	}
	
	/**
	 * Finishing the mode also reaches onDestroyActionMode, which turns multiple select off again.
	 */
	private void hideMultipleSelect() {
		adapter.setMultipleSelect(false);
		if (actionMode != null) {
			actionMode.finish();
		}
	}
	
	/**
	 * Old checks are cleared first, so each new action mode starts empty; onItemLongClick then
	 * checks the pressed row.
	 */
	private void showMultipleSelect() {
		clearSelections();
		
		adapter.setMultipleSelect(true);
		
		updateActionModeTitle();
		
		actionMode = getSherlockActivity().startActionMode(actionCallback);
	}
	
	private void clearSelections() {
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		for(int i=0; i<checked.size(); i++) {
			if(checked.valueAt(i)) {
				int k = checked.keyAt(i);
				listView.setItemChecked(k, false);
			}
		}
		
		updateActionModeTitle();
	}
	
	public void disableNodes(List<String> hashes) {
		adapter.disableNodes(hashes);
	}
	
	/**
	 * The host must implement DocumentMove; the cast throws ClassCastException otherwise.
	 */
	private void moveTo(List<String> hashes) {
		hideMultipleSelect();
		
		((DocumentMove)getSherlockActivity()).onMovePress(hashes);
	}
	
	/**
	 * Files and folders use different link requests, with the folder request also given the loaded
	 * tree; other types send no request.
	 */
	private void shareLink(MegaDocument document) {
		
		final ProgressDialog dialog = new ProgressDialog(getSherlockActivity());
		dialog.setMessage(getString(R.string.context_creating_link));
		dialog.show();
		
		 MegaApi.GenericObjectListener listener = new MegaApi.GenericObjectListener() {
			
			@Override
			public void onResult(Object object, MegaError error) {
				// The progress dialog goes in any case; dismiss throws IllegalArgumentException when
				// its window has already gone with its activity.
				try {
					dialog.dismiss();
				} catch(IllegalArgumentException e) {}

				// startActivity and the error dialog need an attached, shown fragment, so a result
				// arriving after the user left is dropped.
				if (( getSherlockActivity() == null) || (!isVisible()) || 
						(!getView().isShown())){
					return;
				}
				
				if(error == null) {
					String link = (String) object;
					Intent share = new Intent(android.content.Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(android.content.Intent.EXTRA_TEXT, link);
					startActivity(Intent.createChooser(share, getString(R.string.context_get_link)));
				} else {
					Util.getErrorAlertDialog(error, getSherlockActivity()).show();
				}
			}
			
		};
		
		if(document.getType() == MegaDocument.DocumentType.FILE) {
			MegaApi.getFileLink(document, listener);
		} else if(document.getType() == MegaDocument.DocumentType.FOLDER) {
			MegaApi.getFolderLink(document, FileTreeCache.getLoaded(), listener);
		}
	}
	
	/**
	 * The tree is captured when the call is made; on success each document is removed from it, the
	 * cache is rebuilt and a non-forced refresh broadcast lets refresh redraw the list. The
	 * selection is closed only on success.
	 */
	private void moveToTrash(final List<MegaDocument> documents) {
		final ProgressDialog dialog = new ProgressDialog(getSherlockActivity());
		dialog.setMessage(getString(R.string.context_moving_to_trash));
		dialog.show();
		
		final Context context = getSherlockActivity();
		final FileTree fileTree = FileTreeCache.getLoaded();
		
		MegaApi.moveToTrash(new LinkedList<MegaDocument>(documents), fileTree.getTrashHash(),
		new MegaApi.GenericListener() {
			
			@Override
			public void onResult(MegaError error) {
				try {
					dialog.dismiss();
				} catch(IllegalArgumentException e) {}
				
				if(error == null) {
					hideMultipleSelect();
					
					for(MegaDocument document : documents) {
						fileTree.removeDocument(document);
						FileTreeCache.build(context);
					}
					
					Util.sendBroadcastIntentRefresh(context, false);
				} else {
					if(isVisible()) {
						Util.getErrorAlertDialog(error, getSherlockActivity()).show();
					}
				}
			}
		});
	}
	
	/**
	 * Asks for the soft keyboard 50 ms after focus, and only while the fragment is still visible.
	 */
	private void showKeyboardDelayed(final View view) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(isVisible()) {				
					InputMethodManager imm = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		}, 50);
	}	
	
	/**
	 * Rename can be confirmed by the positive button or by the IME Done action; both trim the text
	 * and ignore an empty result. The Done listener is set after create because it dismisses that
	 * dialog.
	 */
	private void showRenameDialog(final MegaDocument document) {
		final String text = document.getName();
		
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
				if(hasFocus) {
					showKeyboardDelayed(v);
				}
			}
		});
		
		AlertDialog.Builder builder = Util.getCustomAlertBuilder(getSherlockActivity(), 
				getString(R.string.context_rename) + " " + document.getName(), null, input);
		builder.setPositiveButton(getString(R.string.context_rename), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString().trim();
				if (value.length() == 0) {
					return;
				}
				rename(document, value);
			}
		});
		builder.setNegativeButton(getString(android.R.string.cancel), null);
		final AlertDialog dialog = builder.create();
		dialog.show();
		
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					dialog.dismiss();
					
					String value = v.getText().toString().trim();
					if (value.length() == 0) {
						return true;
					}
					
					rename(document, value); 
					
					return true;
				}
				return false;
			}
		});
	}	
	
	/**
	 * An unchanged name sends no request. On success the document is renamed in place, the cache
	 * rebuilt and a non-forced refresh broadcast sent.
	 */
	private void rename(final MegaDocument document, final String newName) {
		if(newName.equals(document.getName())) {
			return;
		}
		
		final ProgressDialog dialog = new ProgressDialog(getSherlockActivity());
		dialog.setMessage(getString(R.string.context_renaming));
		dialog.show();
		
		log("renaming " + document.getName() + " to " + newName);
		final Context context = getSherlockActivity();
		MegaApi.rename(document, newName, new MegaApi.GenericListener() {
			
			@Override
			public void onResult(MegaError error) {
				try {
					dialog.dismiss();
				} catch(IllegalArgumentException e) {}
					
				if(error != null) {
					if(isVisible()) {
						Util.getErrorAlertDialog(error, getSherlockActivity()).show();
					}
				} else {
					document.setName(newName);
					FileTreeCache.build(context);
					
					if(getSherlockActivity() != null) {
						Util.sendBroadcastIntentRefresh(getSherlockActivity(), false);
					}
				}
			}
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		
		stateIsContextual = adapter.isMultiple();

		if (newFolderDialog != null && newFolderDialog.isShowing()) {
			newFolderDialogVisible = true;
			EditText edit = (EditText) newFolderDialog.findViewById(EDIT_TEXT_ID);
			newFolderDialogText = edit.getText().toString();
		} else {
			newFolderDialogVisible = false;
			newFolderDialogText = null;
		}
	}	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		IntentFilter intentFilter = new IntentFilter("MEGA.REFRESH_FILES");
		if (receiver == null) {
			receiver = new FileBrowserBroadcastReceiver();
		}
		activity.registerReceiver(receiver, intentFilter);
	}
	
	@Override
	public void onDetach() {
		this.getSherlockActivity().unregisterReceiver(receiver);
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
		
		List<MegaDocument> documents = getSelectedDocuments();
		int files = 0;
		int folders = 0;
		for (MegaDocument document : documents) {
			if (document.getType() == MegaDocument.DocumentType.FILE) {
				files++;
			} else if (document.getType() == MegaDocument.DocumentType.FOLDER) {
				folders++;
			}
		}
		
		Resources res = getSherlockActivity().getResources();
		String title;
		String string = "%d %s";
		String filesText = String.format(string, files, res.getQuantityString(R.plurals.general_num_files, files));
		String foldersText = String.format(string, folders, res.getQuantityString(R.plurals.general_num_folders, folders));
		if (files == 0 && folders == 0) {
			title = "";
		} else if (files == 0) {
			title = foldersText;
		} else if (folders == 0){
			title = filesText;
		} else {
			title = foldersText + ", " + filesText;
		}
		actionMode.setTitle(title);
		try {
			actionMode.invalidate();
		} catch (NullPointerException e) {
			log("oninvalidate error");
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		MegaDocument document = adapter.getDocumentAt(position);
		
		if(adapter.isMultiple()) {
			if(document.getType() == MegaDocument.DocumentType.FILE ||
			   document.getType() == MegaDocument.DocumentType.FOLDER) {
				// File or folder. Selectable.
			} else {
				// Don't select non selectable items
				listView.setItemChecked(position, false);
			}
						
			if (actionMode != null) {
				updateActionModeTitle();
			}
		} else {
			if(document != null) {
				if(document.getType() == MegaDocument.DocumentType.FOLDER || document.getType() == MegaDocument.DocumentType.CONTACT) {
					changeFolder(document.getHash(), false);
				} else if(document.getType() == MegaDocument.DocumentType.FILE) {				
					Activity activity = getSherlockActivity();
					if(activity instanceof FileBrowserOnFileClick) {
						((FileBrowserOnFileClick)activity).onFileClick(document);
					}
				}
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if(!adapter.isMultiple()) {				
			showMultipleSelect();
		}
		
		listView.setItemChecked(position, true);
		updateActionModeTitle();
		
		return true;
	}
	
	/**
	 * Stays on the current folder or search if the new tree still allows it, otherwise falls back
	 * to the root.
	 */
	private void onNewFileTree(FileTree fileTree) {
		if(search || fileTree.getDocumentByHash(parentHash) != null) {
			
			changeFolder(parentHash, search);
			
		} else {			
			changeFolder(fileTree.getRootHash(), false);
		}
	}
	
	/**
	 * The progress is shown only when visible, but isRefreshing is set either way so onResume can
	 * show it later. A NOENT error logs out instead of showing an alert.
	 */
	public void refresh(final boolean forced) {
		if(adapter == null) {
			return;
		}
		
		if(isRefreshing == true) {
			log("already refreshing");
			return;
		}
		
		if(isVisible()) {
			refreshProgress.show();
		}
		isRefreshing = true;
		
		log("get tree");
		FileTreeCache.getTree(getSherlockActivity(), forced, new FileTreeCache.GetTreeListener() {
			
			@Override
			public void onResult(FileTree fileTree, boolean reloaded) {
				log("on result");
				
				isRefreshing = false;
				if(isVisible()) {
					refreshProgress.dismiss();
				}
				onNewFileTree(fileTree);
				handleRefresh();
			}
			
			@Override
			public void onError(MegaError error) {
				log("on error");
								
				isRefreshing = false;
				if(isVisible()) {
					refreshProgress.dismiss();
					if(error == MegaError.NOENT) {
						ManagerActivity.logout(getSherlockActivity());
					} else {
						Util.getErrorAlertDialog(error, getSherlockActivity()).show();
					}
				}
			}
		});
	}	
	
	/**
	 * Tasks waiting for the first loaded tree; handleRefresh runs them once and replaces the list.
	 */
	List<Runnable> refreshListeners = new ArrayList<Runnable>();
	
	/**
	 * Runs the task now if a tree is already loaded, otherwise after the next successful refresh.
	 */
	public void addHandleRefresh(Runnable runTask) {
		if(FileTreeCache.isLoaded()) {
			log("run instantly");
			runTask.run();
		}
		else {
			refreshListeners.add(runTask);
		}
	}
	
	private void handleRefresh() {
		for(Runnable r : refreshListeners) {
			log("run from handle refresh");
			r.run();
		}
		
		refreshListeners = new ArrayList<Runnable>();
	}
	
	/**
	 * A null or empty name falls back to the default folder-name string. The positive button
	 * closes the dialog by default, while the Done path dismisses it explicitly.
	 */
	private void showNewFolderDialog(String name) {
		final Context context = getSherlockActivity();
		if(context == null) {
			return;
		}

		final String initialText = (name == null || name.equals("")) ? getString(R.string.manager_new_folder_name) : name;
		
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
		input.setText(initialText);
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					showKeyboardDelayed(v);
				}
			}
		});
		
		AlertDialog.Builder builder = Util.getCustomAlertBuilder(this.getSherlockActivity(), getString(R.string.menu_new_folder), null, input);
		builder.setPositiveButton(getString(R.string.general_create), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				String value = input.getText().toString().trim();
				
    			if (value.length() == 0) {
    				return;
				}
    			
				createFolder(value);
			}
		});
		builder.setNegativeButton(getString(android.R.string.cancel), null);
		newFolderDialog = builder.create();
		newFolderDialog.show();						
	}		
	
	/**
	 * The folder is created under parentHash, the currently shown folder.
	 */
	private void createFolder(String name) {
		final Context context = getSherlockActivity();
		
		final ProgressDialog mDialog = new ProgressDialog(getActivity());
		mDialog.setMessage(getString(R.string.general_loading));
		mDialog.show();
		
		MegaApi.createFolder(name, parentHash, 
				new MegaApi.CreateFolderListener() {
					@Override
					public void onCreate(MegaDocument document, MegaError error) {
						if(mDialog.isShowing()) {
							mDialog.dismiss();
						}
						
						onFolderCreated(context, document, error);
					}
		});
	}
	
	/**
	 * With a returned document the tree is patched locally; with none, the broadcast is sent with
	 * force true so the whole tree is reloaded instead.
	 */
	private void onFolderCreated(Context context, MegaDocument document, MegaError error) {
		if(error != null) {
			if(isVisible()) {
				Util.getErrorAlertDialog(error, getSherlockActivity()).show();
			}
		} else {
			if(document != null) {
				FileTree fileTree = FileTreeCache.getLoaded();
				fileTree.addDocument(document);
				FileTreeCache.build(context);
			}
			
			if(getSherlockActivity() != null) {
				Util.sendBroadcastIntentRefresh(getSherlockActivity(), document == null);
			}
		}
	}
	
	public void showNewFolderDialog() {
		showNewFolderDialog(null);
	}
	
	/**
	 * Goes to the parent of the shown folder; disabled during search, and returns false when the
	 * tree or the current document is missing.
	 */
	public boolean upPressed() {
		boolean handled = false;
		
		FileTree fileTree = FileTreeCache.getLoaded();
		if(!search && fileTree != null && parentHash != null) {
			MegaDocument parent = fileTree.getDocumentByHash(parentHash);
			if(parent != null) {
				changeFolder(parent.getParentHash(), false);
				handled = true;
			}
		}
		
		return handled;
	}
	
	/**
	 * Leaves multiple select first if it is on. Otherwise drops the current entry and moves to the
	 * new last one; changeFolder appends that entry again, so the final pollLast removes the copy.
	 * Example: [A,B,C] on C becomes [A,B], shows B, changeFolder makes [A,B,B], then pollLast
	 * leaves [A,B]. An entry equal to the current parentHash is skipped by recursing.
	 */
	public boolean backPressed() {
		boolean handled = false;
		
		if (adapter.isMultiple()) {
			adapter.setMultipleSelect(false);
			handled = true;
		} else {
			if(history.size() >= 2) {
				
				for(History p : history) {
					log(p.query + " " + p.search);
				}
				
				history.pollLast();
				History dest = history.getLast();
				
				log(parentHash + " " + dest.query);

				if(parentHash != null && parentHash.equals(dest.query)) {
					return backPressed();
				}
				
				changeFolder(dest.query, dest.search);
				
				history.pollLast();
				
				handled = true;
			}
		}
		
		return handled;
	}
	
	/**
	 * A null hash reloads the current folder, or the root if none is set, without touching
	 * history; a new hash is pushed as a forward move. With no tree the push is undone; an unknown
	 * hash outside search undoes the push and retries with the root hash.
	 */
	public void changeFolder(String hash, boolean search) {				
		boolean forward = false;
		
		FileTree fileTree = FileTreeCache.getLoaded();		
		
		if(hash == null) {
			if(parentHash == null) {
				if(fileTree == null || fileTree.getRootHash() == null) {
					return;
				} else {				
					parentHash = fileTree.getRootHash();
				}
			}
			
			hash = parentHash;
		} else if(!hash.equals(parentHash)) {
			forward = true;
						
			history.add(new History(hash, search));
		}
		
		this.parentHash = hash;
		this.search = search;
		
		if(fileTree == null) {
			if(forward) {
				history.removeLast();
			}
		} else if(fileTree.getDocumentByHash(hash) == null && !search) {
			// The hash does not exist, change to root folder
			String rootHash = fileTree.getRootHash();

			if(forward) {
				history.removeLast();
			}
			// Try again
			if(parentHash != null) {
				changeFolder(rootHash, search);
			}			
		} else {
			// In search mode the hash is a query passed to fileTree.search; otherwise it names the
			// folder whose children are listed.
			ArrayList<MegaDocument> documents;
			if(!search) {
				documents = fileTree.getChildren(parentHash);
			} else {
				documents = fileTree.search(hash);
			}			
	    	adapter.setFiles(documents);
	    	
	    	// The empty-state image and text depend on the case: search, root folder, or any other
	    	// folder.
	    	if(documents.size() == 0) {
	    		listView.setVisibility(View.GONE);
	    		
	    		if(search) {
	    			emptyImageView.setImageResource(R.drawable.ic_empty_search);
	    			emptyTextView.setText(R.string.manager_empty_search);
	    		} else if(fileTree.isRootHash(hash)) {
	    			emptyImageView.setImageResource(R.drawable.ic_empty_cloud_drive);
					emptyTextView.setText(R.string.manager_empty_cloud_drive);
				} else {
					emptyImageView.setImageResource(R.drawable.ic_empty_folder);
					emptyTextView.setText(R.string.manager_empty_folder);
				}
	    		
	    	}
	    	else {
	    		listView.setVisibility(View.VISIBLE);
	    	}
	    	
	    	// Only forward moves scroll to the top, so reloading the same folder keeps the list
	    	// position.
	    	if(forward) {
	    		// Scroll to top
	    		listView.setSelectionAfterHeaderView();
	    	}
			
			Activity activity = this.getSherlockActivity();
			
			// The host gets the folder document, which may be null in search mode, plus whether
			// parentHash is the root.
			if(activity instanceof FileBrowserOnFolderChange) {
				MegaDocument parent = fileTree.getDocumentByHash(parentHash);
				((FileBrowserOnFolderChange)activity).onFolderChange(parent, hash, search, fileTree.isRootHash(parentHash));
			}
		}
	}

	public String getParentHash() {
		return parentHash;
	} 
	
	public boolean isSearch() {
		return search;
	}
	
	/**
	 * Runs ShareInfo.processIntent off the main thread; isPreparingFiles stays true until
	 * onPostExecute clears the task.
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
	 * One history entry: a folder hash or a search query, with the flag telling which.
	 */
	private static class History {
		public String query;
		public boolean search;
		
		public History(String query, boolean search) {
			this.query = query;
			this.search = search;
		}
	}
	
	/**
	 * The ordinal is used as the context-menu item id and order.
	 */
	private enum ContextItem {
		DOWNLOAD(R.string.context_download),
		DOWNLOAD_TO(R.string.context_download_to_fs);
		
		public int resId;
		
		ContextItem(int resId) {
			this.resId = resId;
		}		
	}
	
	/**
	 * Refreshes with the intent's "force" extra, false by default, only while attached to an
	 * activity; ThumbnailService is started on every broadcast.
	 */
	private class FileBrowserBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(MegaBrowserFragment.this.getSherlockActivity() != null) {
				MegaBrowserFragment.this.refresh(intent.getBooleanExtra("force", false));
			}
			
			Intent serviceIntent = new Intent(context, ThumbnailService.class);
			context.startService(serviceIntent);
		}		
	}
	
	/**
	 * A null activity in doInBackground yields null infos. onPostExecute casts the host to
	 * FilePrepare, so it must implement that interface.
	 */
	private class FilePrepareTask extends AsyncTask<Intent, Void, List<ShareInfo>> {

		@Override
		protected List<ShareInfo> doInBackground(Intent... params) {			
			Activity activity = getSherlockActivity();
			
			List<ShareInfo> info = null;			
			if(activity != null) {
				info = ShareInfo.processIntent(params[0], activity);
			}
			
			return info;
		}
		
		@Override
		protected void onPostExecute(List<ShareInfo> info) {
			filePrepareTask = null;
			filePrepareTaskDone = true;
			filePreparedInfos = info;
			
			if(getSherlockActivity() != null) {
				((FilePrepare)getSherlockActivity()).onIntentProcessed();
			}		
		}		
	}
	
	private static void log(String log) {
		Util.log("MegaBrowserFragment", log);
	}

	public interface FileBrowserOnFileClick {
		public void onFileClick(MegaDocument document);
		public void onDownloadClick(List<MegaDocument> document);
		public void onDownloadToClick(List<MegaDocument> document);
	}
	
	public interface FileBrowserOnFolderChange {
		public void onFolderChange(MegaDocument folder, String hash, boolean search, boolean isRoot);
	}
	
	public interface FilePrepare {
		public void onIntentProcessed();
	}
	
	public interface DocumentMove {
		public void onMovePress(List<String> hashes);
	}
	
	/**
	 * Drives the contextual bar opened by showMultipleSelect; ending the mode turns the adapter's
	 * multiple select off.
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
			adapter.setMultipleSelect(false);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			List<MegaDocument> documents = getSelectedDocuments();
			
			FileTree fileTree = FileTreeCache.getLoaded();
			MegaDocument parent = fileTree.getDocumentByHash(parentHash);
			boolean isContact = fileTree.isContactContent(parent);
			
			boolean download = false;
			boolean rename = false;
			boolean link = false;
			boolean move = false;
			boolean trash = false;

			if (documents.size() > 0) {
				download = true;
			}
			if (documents.size() > 0 && !isContact) {
				trash = true;
			}
			if (documents.size() > 0 && !isContact) {
				move = true;
			}
			if (documents.size() == 1 && !isContact) {
				rename = true;
			}
			if (documents.size() == 1 && !isContact) {
				link = true;
			}
									
			MenuItem downloadItem = menu.findItem(R.id.menu_download);
			downloadItem.setVisible(download);
			
			MenuItem renameItem = menu.findItem(R.id.menu_rename);
			renameItem.setVisible(rename);
			
			MenuItem moveItem = menu.findItem(R.id.menu_move);
			moveItem.setVisible(move);
			
			MenuItem linkItem = menu.findItem(R.id.menu_share_link);
			linkItem.setVisible(link);
			
			MenuItem trashItem = menu.findItem(R.id.menu_trash);
			trashItem.setVisible(trash);
			
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			List<MegaDocument> documents = getSelectedDocuments();
			
			switch(item.getItemId()) {
			case R.id.menu_download:
			    log("menu download");
			    boolean hasFolder = false;
			    for (MegaDocument document : documents){
			    	if (document.getType() == MegaDocument.DocumentType.FOLDER){
			    		hasFolder = true;
			    		break;
			    	}
			    }			    	
			    
			    log("menu download 1");
			    
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && !hasFolder) {
					listView.showContextMenu();
					return true;
				}
				
				log("menu download 2");
				
				if(getSherlockActivity() instanceof FileBrowserOnFileClick) {
					((FileBrowserOnFileClick)getSherlockActivity()).onDownloadToClick(documents);
				}
				break;
				
			case R.id.menu_rename:
				if(documents.size() == 1) {
					showRenameDialog(documents.get(0));
				}
				hideMultipleSelect();
				break;
				
			case R.id.menu_move:
				List<String> hashes = new ArrayList<String>();
				for(MegaDocument document : documents) {
					hashes.add(document.getHash());
				}
				
				if(hashes.size() > 0) {
					moveTo(hashes);	
				}
				break;
			case R.id.menu_share_link:
				if(documents.size() == 1) {
					shareLink(documents.get(0));
				}
				
				hideMultipleSelect();
				break;
				
			case R.id.menu_trash:
				if(documents.size() > 0) {
					moveToTrash(documents);
				}
				break;

			default:
				mode.finish();
				return false;
			}
			
			return true;
		}
	};
}
