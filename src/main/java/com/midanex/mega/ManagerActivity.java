/*
 * Runs the main file browser screen. It connects a browser fragment's callbacks to menu actions,
 * link imports, uploads and downloads, and to a ManagerTask that runs single-file downloads for
 * viewing or sharing. The task is created once and stored on the fragment's foreignObject, so
 * later instances reuse it. It is attached in onResume and onActivityResult and detached in
 * onPause, so it always reaches the current activity. Picker results arrive in onActivityResult,
 * which either queues a dialog for onResume or starts one DownloadService or UploadService request
 * per file. Download progress lives in a tagged DownloadDialog that updateDownloadProgress
 * creates, updates and closes.
 */
package com.midanex.mega;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.internal.ResourcesCompat;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ManagerActivity extends PinFragmentActivity implements MegaBrowserFragment.FileBrowserOnFileClick, MegaBrowserFragment.FileBrowserOnFolderChange, DownloadDialog.EditNameDialogListener, MegaBrowserFragment.FilePrepare, MegaBrowserFragment.DocumentMove {

    /**
     * Request codes passed to startActivityForResult. onActivityResult matches each one to choose
     * its branch: prepare picked content, move documents, download into a local folder, or upload
     * local files.
     */
    public static int REQUEST_CODE_GET = 1000;
	public static int REQUEST_CODE_SELECT_FOLDER = 1001;
    public static int REQUEST_CODE_SELECT_LOCAL_FOLDER = 1002;
    public static int REQUEST_CODE_GET_LOCAL = 1003;
	/**
	 * Extra holding a folder hash. onCreate opens that folder and then removes the extra from the
	 * intent.
	 */
	public static String EXTRA_OPEN_FOLDER = "EXTRA_OPEN_FOLER";
    public static String ACTION_OPEN_MEGA_LINK = "OPEN_MEGA_LINK";
    /**
     * ACTION_DOWNLOAD and ACTION_DOWNLOAD_TO are compared with the task's download action in
     * shareFile. The first registers the file with the system download manager, the second does
     * nothing beyond cancelling the task, and any other action shares the file.
     */
    public static String ACTION_DOWNLOAD = "SAVE_TO_DOWNLOADS";
    public static String ACTION_DOWNLOAD_TO = "SAVE_TO_FS";
	
    private Handler handler;
    private MegaBrowserFragment fragment;
	private MenuItem searchMenuItem;
    /**
     * True when the narrow split action bar is in use. In that case a custom top bar carries the
     * search entry and the menu search item is hidden.
     */
    private boolean isSplit;

    /** Service task that we are running */
    public ManagerTask task;
    /** Dialog for uploading into the current folder */ 
    public UploadHereDialog uploadDialog;
    /**
     * Shown while the fragment prepares files picked for upload, and dismissed by
     * onIntentProcessed.
     */
    private ProgressDialog prepareProgress;
    /**
     * Dialog built in onActivityResult, which runs before onResume. onResume shows it and clears
     * the field, so it appears once the activity is visible and never twice.
     */
    private AlertDialog dialogToShow;
    /**
     * Cancel prompt for a running download. While it is showing, updateDownloadProgress leaves the
     * progress dialog alone. It is dismissed in onPause and shareFile.
     */
    public AlertDialog downloadCancelDialog;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager);

        log("onCreate");

        // Read from a boolean resource, so the choice follows the device configuration rather than
        // being fixed in code.
        isSplit = ResourcesCompat.getResources_getBoolean(this, R.bool.abs__split_action_bar_is_narrow);

        if (isSplit) {
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setCustomView(R.layout.custom_action_bar_top);
            LinearLayout customSearch = (LinearLayout) getSupportActionBar().getCustomView().findViewById(R.id.custom_search);
            customSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // searchMenuItem stays null until onCreateOptionsMenu has run, so a tap on the
                    // custom search area before then does nothing.
                    if (searchMenuItem != null)
                        searchMenuItem.expandActionView();
                }
            });
        }

        // Fragment is already created from the layout
        fragment = (MegaBrowserFragment) getSupportFragmentManager().findFragmentById(R.id.file_broser_fragment);

        handler = new Handler();

        Intent intent = getIntent();
        if (intent != null && MegaApi.credentials != null) { // otherwise we are logging out
            // The extra is removed after use, so this intent does not open the folder a second
            // time.
            if (intent.hasExtra(EXTRA_OPEN_FOLDER)) {
                fragment.changeFolder(intent.getStringExtra(EXTRA_OPEN_FOLDER), false);
                intent.removeExtra(EXTRA_OPEN_FOLDER);
            }
            // A link intent that arrives at startup is handled the same way as one delivered later
            // through onNewIntent.
            if (intent.getAction() != null && intent.getAction().equals(ACTION_OPEN_MEGA_LINK)) {
                handleOpenLinkIntent(intent);
            }
        }

        // Start all required background services after small timeout to give UI time to load
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CleanupService.runIfNecessary(ManagerActivity.this);
                CameraSyncService.runIfNecessary(ManagerActivity.this);
                ThumbnailService.runIfNecessary(ManagerActivity.this);
            }
        }, 3000); // 3 seconds timeout
    }
    
    private void handleOpenLinkIntent(Intent intent) {
        // Only data strings that match the link pattern are handled, and anything else leaves the
        // intent unchanged. The import is not run directly. After a 1 s delay it is registered on
        // the fragment with addHandleRefresh, and it runs only if the task is active at that
        // moment.
        final String url = intent.getDataString();
        if (url != null && url.matches("^https://mega.co.nz/#!.*!.*$")) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fragment.addHandleRefresh(new Runnable() {
                        @Override
                        public void run() {
                            if (task.isActive()) // ignore in case of offline state
                                importLink(url);
                        }
                    });
                }
            }, 1000); // 1s timeout to give Activity time to resume data from last state
            // Clearing the data means the same link is not imported again if this intent is
            // handled a second time.
            intent.setData(null); // Since this event cannot be cancelled, remove the data
        }
    }
    
	@Override
	public void onFinishEditDialog(String inputText) {
		log("onFinishEditDialog");
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Intents without an action are ignored.
		if (intent == null || intent.getAction() == null) {
			return;
		}
		log("onNewIntent");

		// A search intent opens the query as a search listing in the fragment and then collapses
		// the search view, so the title from onFolderChange is visible.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			fragment.changeFolder(query, true);

			if (searchMenuItem != null)
				searchMenuItem.collapseActionView();
			
		}	else if (ACTION_OPEN_MEGA_LINK.equals(intent.getAction())) {
		    handleOpenLinkIntent(intent);
		}
	}
	
	/**
	 * Show alert dialog where user enters the link.
	 */
	private void enterLinkDialog() {
		// The clipboard text prefills the field only when parseDownloadUrl accepts it. Any other
		// clipboard content is left out, and the field starts empty.
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		String clipboardText = null;
		if (clipboard != null && clipboard.getText() != null) {
		  clipboardText = clipboard.getText().toString().trim();
		}
		String text = "";
		if (parseDownloadUrl(clipboardText) != null) {
			text = clipboardText;
		}
		
		final EditText input = new EditText(this);
		input.setSingleLine();
		input.setSelectAllOnFocus(true);
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		input.setImeActionLabel(getString(R.string.context_rename), KeyEvent.KEYCODE_ENTER);
		input.setText(text);
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, boolean hasFocus) {
				if(hasFocus) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.showSoftInput(v,InputMethodManager.SHOW_IMPLICIT);
						}
					},50);
				}
			}
		});
		
		AlertDialog.Builder builder = Util.getCustomAlertBuilder(this, getString(R.string.manager_download_from_link_dialog), null, input);
		builder.setPositiveButton(getString(R.string.general_open),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Input that is blank after trimming closes the dialog and does nothing.
						// Any other text goes to importLink, which shows an error if the text does
						// not parse.
						String value = input.getText().toString().trim();
						if (value.length() == 0) {
							return;
						}
						importLink(value);
					}
				});
		builder.setNegativeButton(getString(android.R.string.cancel), null);
		final AlertDialog dialog = builder.create();
		dialog.show();
		// The IME done key repeats the positive button's work. It must dismiss the dialog itself,
		// because an AlertDialog closes on its own only after a button click. It then imports the
		// trimmed text, and returning true consumes the action.
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                dialog.dismiss();
                String value = v.getText().toString().trim();
                if (value.length() == 0) {
                    return true;
                }
                importLink(value);
                return true;
            }
            return false;
        }
    });
	}
	
	private void importLink(String url) {
		// Builds a document that holds only the link's hash and decoded key, and asks MegaApi for
		// the link's name, size, url and at value. On success it hands all of these to an
		// ImportDialog. A link that does not parse shows an error and sends no request.
		String[] params = parseDownloadUrl(url);
		if (params == null) {
			Util.getErrorAlertDialog(getString(R.string.manager_download_from_link_incorrect), false, this).show();
			return;
		}
		final String hash = params[0];
		final byte[] key = MegaHelper.base64Decode(params[1]);
		final MegaDocument document = MegaDocument.getFile(null, hash, null, 0, 0, key, null);
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.general_loading));
		progress.show();

		MegaApi.downloadLinkInfo(document, new MegaApi.DownloadLinkInfoListener() {

			@Override
			public void onResult(String name, long size, final String url, final String at, MegaError error) {
				// The reply is dropped when the task is no longer active, and the screen is left
				// as it is.
				if (task.isActive() == false) {
					return;
				}

				if (progress.isShowing()) {
					progress.dismiss();
				}
				
				// On error an error dialog is shown and no import dialog opens.
				if (error != null) {
					Util.getErrorAlertDialog(error, ManagerActivity.this).show();
					return;      
				}
				document.setName(name);
				document.setSize(size);
				
				FragmentManager fm = getSupportFragmentManager();
				ImportDialog importDialog = new ImportDialog();
				// The parent hash is read when the reply arrives. The import therefore targets
				// whichever folder is open at that moment, not the one open when the link was
				// entered.
				importDialog.setInfo(document, fragment.getParentHash(), url, key, at);
				importDialog.show(fm, "fragment_import");
				
			}
		});
	}
	
	private String[] parseDownloadUrl(String url) {
		// Returns {hash, key} taken from the first two '!'-separated fields after the prefix, or
		// null for a null or non-matching url. Example: a matching url ending in "#!abc!xyz"
		// splits into the prefix, "abc" and "xyz", giving {"abc", "xyz"}. With "#!abc!xyz!q" the
		// extra "q" is ignored.
		if (url == null || !url.matches("^https://mega.co.nz/#!.*!.*$")) {
			return null;
		}
		String[] params = url.split("!");
		String[] result = new String[2];
		result[0] = params[1];
		result[1] = params[2];
		return result;
	}
	   
    
    /**
     * Refresh Mega Browser Fragment
     * 
     * @param fileTreeChanged whether the refresh is forced
     */
    private void refresh(boolean fileTreeChanged) {
    	fragment.refresh(fileTreeChanged);
    }
	
	/**
	 * Log out of current Mega account
	 * 
	 * @param activity Activity that will be used for started new LoginActvity
	 */
	public static void logout(Activity activity) {
		// Credentials are cleared before LoginActivity starts. The new-task and clear-task flags
		// remove the task's existing activities, so back cannot return to this screen.
		Preferences.clearCredentials(activity);
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

    /**
     * Handles a downloaded file: registers it with the download manager or shares it
     * 
     * @param file File to share
     * @param document Document related to file
     */
	@SuppressLint("NewApi")
	public void shareFile(File file, MegaDocument document, String intentAction) {
		// Nothing happens unless the task is active.
		if (task.isActive() == false) {
			return;
		}

		// The cancel prompt is dismissed first because updateDownloadProgress returns early while
		// the prompt is showing. Only after that can the null call below close the progress
		// dialog.
		if (downloadCancelDialog != null) {
			downloadCancelDialog.dismiss();
		}
		updateDownloadProgress(null);
		
		// ACTION_DOWNLOAD_TO needs no further step here. ACTION_DOWNLOAD adds the finished file to
		// the system download list. Every other action marks the file for deletion at VM exit and
		// offers it to other apps.
		if (!intentAction.equals(ACTION_DOWNLOAD_TO)) {
			if (intentAction.equals(ACTION_DOWNLOAD)) {
				DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
				dm.addCompletedDownload(file.getName(), getString(R.string.app_name), true, document.getMimeType().getType(), file.getAbsolutePath(), file.length(), true);
			} else {
				file.deleteOnExit();

				shareFileIntent(file, document);
			}
		}
		// The task is cancelled on every path that passes the active check, once the file has been
		// handed on.
		task.cancel();
	}
	
    /**
     * Update for downloading dialog
     * 
     * @param document Currently downloaded document
     */
	public void updateDownloadProgress(MegaDocument document) {
		// A null document closes the progress dialog. A document creates the dialog if needed and
		// shows that document with the task's current progress.
		if (task.isActive() == false) {
			return;
		}

		if (downloadCancelDialog != null && downloadCancelDialog.isShowing()) {
			return;
		}

		DownloadDialog downloadDialog;
		FragmentManager fm = getSupportFragmentManager();
		String TAG = "fragment_download";

		try {
			// Pending fragment transactions run first, so a dialog shown by an earlier call is
			// found by its tag instead of a second one being added. A NullPointerException from
			// this call ends the update silently.
			fm.executePendingTransactions();
		} catch (NullPointerException e) {
			return;
		}
		
		downloadDialog = (DownloadDialog)fm.findFragmentByTag(TAG);

		// When no dialog exists, a null document has nothing to close. show can throw
		// IllegalStateException once the activity state has been saved, and in that case the
		// update is skipped.
		if (downloadDialog == null) {
			if (document == null) {
				return;
			}
			downloadDialog = new DownloadDialog();
			try {
				downloadDialog.show(fm, TAG);
			} catch (IllegalStateException e) {
				return;
			}
		}

		if (document == null) {
			downloadDialog.getDialog().dismiss();
		} else {
			downloadDialog.updateProgress(document, task.getDownloadProgress());
		}

	}

	/** 
	 * Shows dialog with download cancelation option. Affects updateDownloadProgress.
	 */
	public void showCancelDownloadDialog() {
		// "No" and a back-cancel both clear the field before calling updateDownloadProgress, which
		// would otherwise still see the prompt. They then restore the progress dialog for the
		// task's current document. "Yes" only cancels the task.
		AlertDialog.Builder builder = Util.getCustomAlertBuilder(this, getString(R.string.download_cancel_downloading), null, null);
		downloadCancelDialog = builder.setNegativeButton(R.string.general_no,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloadCancelDialog = null;
				updateDownloadProgress(task.getDownloadDocument());
			}
		}).setPositiveButton(R.string.general_yes,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				task.cancel();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				downloadCancelDialog = null;
				updateDownloadProgress(task.getDownloadDocument());
			}
		}).create();
		downloadCancelDialog.show();
	}
    
    @Override
    public void onMovePress(List<String> list) {
        // Opens UploadActivity in folder-pick mode with the selected hashes under MOVE_FROM. The
        // chosen target comes back to onActivityResult as MOVE_HASHES and MOVE_TO.
        Intent intent = new Intent(this, UploadActivity.class);
        intent.setAction(UploadActivity.ACTION_PICK_MOVE_FOLDER);
        intent.putStringArrayListExtra("MOVE_FROM", new ArrayList<String>(list));
        startActivityForResult(intent, REQUEST_CODE_SELECT_FOLDER);
    }	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

        // The parent document is looked up only when a file tree is loaded and a folder is open.
        // Otherwise it stays null, which makes the upload item below return false.
        FileTree fileTree = FileTreeCache.getLoaded();
        MegaDocument parent = null;
        String parentHash = fragment.getParentHash();

        if (fileTree != null && parentHash != null) {
            parent = fileTree.getDocumentByHash(parentHash);
        }

		switch (item.getItemId()) {
		case android.R.id.home:
			fragment.upPressed();
			result = true;
			break;

        case R.id.menu_upload:
            // It is safe to upload only when fileTree is already loaded
            if (parentHash == null || fragment.isSearch()) {
                result = false;
                break;
            }
            
            // Additionally we cannot upload on top of contact document
            if (parent == null || fileTree.isContactContent(parent)) {
                result = false;
                break;                
            } 

            FragmentManager fm = getSupportFragmentManager();
            uploadDialog = new UploadHereDialog();
            uploadDialog.show(fm, "fragment_upload");
            result = true;
            break;
		case R.id.menu_refresh:
			refresh(true);
			result = true;
			break;
        case R.id.menu_new_folder:
        	fragment.showNewFolderDialog();
        	result = true;
        	break;
        case R.id.menu_download_from_link:
            enterLinkDialog();
            result = true;
            break;
		case R.id.menu_account:
			Intent intent = new Intent(this, AccountActivity.class);
			startActivity(intent);
			result = true;
			break;
		case R.id.menu_settings:
			Intent settingsIntent = new Intent(this,Preferences.class);
			startActivity(settingsIntent);
			result = true;
			break;
		case R.id.menu_logout:
			logout(this);
			result = true;
			break;
		default:
			// Items not handled here go to the superclass, and its return value is passed on.
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	@Override
	public void onBackPressed() {
		// The fragment gets the first chance to handle back, such as leaving a subfolder. Only
		// when it declines does the activity's default back behaviour run.
		if (fragment.backPressed()) {
			// handled by the fragment
		} else {
			super.onBackPressed();
		}
	}
	
	public static void log(String log) {
		Util.log("ManagerActivity", log);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This runs again after each supportInvalidateOptionsMenu from onFolderChange, so the menu
        // is rebuilt for every folder. Upload and new-folder are hidden here only when the open
        // folder is contact content.
        MenuInflater inflaterMenu = getSupportMenuInflater();
        inflaterMenu.inflate(R.menu.activity_manager, menu);

        SearchManager searchManager = (SearchManager)getSystemService(SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.menu_search);

        FileTree fileTree = FileTreeCache.getLoaded();
        
        if (fragment.getParentHash() != null && fileTree != null) {
	        MegaDocument parent = fileTree.getDocumentByHash(fragment.getParentHash());
	        if (fileTree.isContactContent(parent)) {
	        	menu.findItem(R.id.menu_upload).setVisible(false);
	        	menu.findItem(R.id.menu_new_folder).setVisible(false);
	        }
        }
        
        // In split mode the menu search item is hidden, because the custom bar's search area
        // expands it instead.
        if (isSplit)
            searchMenuItem.setVisible(false);

        // When present, the search view is tied to this activity's searchable configuration, whose
        // ACTION_SEARCH intents are handled in onNewIntent.
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
		if (searchView != null) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setIconifiedByDefault(true);
		}

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onFileClick(MegaDocument document) {
    	// The task downloads a tapped file with ACTION_VIEW. shareFile sends every action other
    	// than its two download actions to the sharing branch.
    	task.download(document, Intent.ACTION_VIEW, null, null);
    }
    
    /**
     * Share to file using custom dialog
     * 
     * @param file File to share
     * @param document Document related to file
     */
    private void shareFileIntent(File file, MegaDocument document) {
        // Collects one package-bound intent per app that handles ACTION_SEND and one per app that
        // handles ACTION_VIEW for the file's MIME type, skipping this app's own package, so an app
        // in both lists gets two entries. Example: two send handlers and one view handler give
        // three intents. The first becomes the chooser's main intent, and the other two go in
        // EXTRA_INITIAL_INTENTS.
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setDataAndType(Uri.fromFile(file), document.getMimeType().getType());
        
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()){
            for (ResolveInfo resolveInfo : resInfo) {
                String packageName = resolveInfo.activityInfo.packageName;
                if (!packageName.equals(Util.PACKAGE_NAME)) {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
                    intent.setDataAndType(Uri.fromFile(file), document.getMimeType().getType());
                    intent.setPackage(packageName);
                    targetedShareIntents.add(intent);
                }
            }
        }
        
        shareIntent = new Intent(android.content.Intent.ACTION_VIEW);
        shareIntent.setType(document.getMimeType().getType());
        shareIntent.setDataAndType(Uri.fromFile(file), document.getMimeType().getType());
        List<ResolveInfo> resInfo2 = getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfo2.isEmpty()){
            for (ResolveInfo resolveInfo : resInfo2) {
                String packageName = resolveInfo.activityInfo.packageName;
                if (!packageName.equals(Util.PACKAGE_NAME)) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
                    intent.setDataAndType(Uri.fromFile(file), document.getMimeType().getType());
                    intent.setPackage(packageName);
                    targetedShareIntents.add(intent);
                }
            }
        }
        // remove(0) below needs at least one entry, so an empty list stops here with a toast.
        if (targetedShareIntents.size() == 0) {
        	Util.showToast(this, R.string.upload_can_not_open);
        	return;
        }
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), null);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));

        startActivity(chooserIntent);
    }

    @Override
    public void onDownloadClick(List<MegaDocument> list) {
        // Each selected document starts its own DownloadService request carrying its hash, name,
        // base64 key and size. No target path is given, unlike the download-to branch in
        // onActivityResult.
        for (MegaDocument document : list) {
            // Using service for multiple downloads
            Intent intent = new Intent(ManagerActivity.this, DownloadService.class);
            intent.putExtra(DownloadService.EXTRA_HASH, document.getHash());
            intent.putExtra(DownloadService.EXTRA_NAME, document.getName());
            intent.putExtra(DownloadService.EXTRA_KEY, document.getKeyBase64());
            intent.putExtra(DownloadService.EXTRA_SIZE, document.getSize());
            startService(intent);
        }
        Util.showToast(this, R.string.download_began);
    }
	
    @Override
    public void onDownloadToClick(List<MegaDocument> list) {
        // Only hashes go to the folder picker. They come back with the chosen path, and
        // onActivityResult looks the documents up again in the loaded file tree.
        ArrayList<String> hashes = new ArrayList<String>();
        for (MegaDocument document : list)
            hashes.add(document.getHash());
        
        Intent intent = new Intent(FilestorageActivity.Mode.PICK_FOLDER.getAction());
        intent.putExtra(FilestorageActivity.EXTRA_BUTTON_PREFIX, getString(R.string.context_download_to));
        intent.setClass(this, FilestorageActivity.class);
        intent.putStringArrayListExtra(FilestorageActivity.EXTRA_DOCUMENT_HASHES, hashes);
        startActivityForResult(intent, REQUEST_CODE_SELECT_LOCAL_FOLDER);
    }
	
    @Override
    public void onFolderChange(MegaDocument parent, String query, boolean isSearch, boolean isRoot) {
    	// Up navigation shows only in a folder that is neither the root nor a search listing.
    	getSupportActionBar().setDisplayHomeAsUpEnabled(isRoot == false && isSearch == false);
    	
    	String actionbarTitle;
    	
    	// The title is the screen name at the root and the folder's name elsewhere. In a search it
    	// is the search label plus the quoted query: the query cat gives the label followed by ":
    	// "cat"". Invalidating the menu makes onCreateOptionsMenu check contact content again for
    	// the new folder.
    	if (isSearch == false) {
    		if (isRoot) {
    			actionbarTitle = getString(R.string.manager_activity);
    		} else {
    			actionbarTitle = parent.getName();
    		}
    	} else {
    		actionbarTitle = getString(R.string.general_search) + ": \"" + query + "\"";
    	}
    	
		getSupportActionBar().setTitle(actionbarTitle);
    	supportInvalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // The cancel prompt is closed while paused. It is not rebuilt on resume; the progress
        // dialog is restored instead.
        if (downloadCancelDialog != null)
            downloadCancelDialog.dismiss();
        
        // We need to detach activity from Task to prevent leaking in case 
        // some tasks are running inside it
        task.detach();
    }
    
	@Override
	protected void onResume() {
		super.onResume();
        
		// The non-forced refresh runs on every resume, before the task is reattached.
		fragment.refresh(false);
		
        // Showing dialog that was prepared in onActivityResult
        if (dialogToShow != null) {
            dialogToShow.show();
            dialogToShow = null;
        }

        if (fragment.foreignObject != null) {
            // if we have other task to attach, that means that we moved from other activity
            task = (ManagerTask) fragment.foreignObject;
            
            // Both follow-ups are posted rather than run here, so they execute after
            // task.attach(this) below has bound the task to this activity.
            if (task.isSharing()) 
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateDownloadProgress(null);
                        shareFile(task.getDownloadFile(), task.getDownloadDocument(), task.getDownloadIntentAction());
                    }
                });
            
            if (task.isDownloading()) 
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateDownloadProgress(task.getDownloadDocument());
                    }
                });
            
            // We need to attach existing activity, so Task now can update all of its state
            // In case if Task has finished - nothing will happen, but it is hard to know when 
            // exectly task will be finished, so let's keep it simple and some UI glitches 
            // will be corrected manually
            task.attach(this);
        
        } else {
            // if we haven't any Task, just create one
            task = new ManagerTask(this);
            // Storing the new task on the fragment lets a later instance of this activity find and
            // reuse it in onResume.
            fragment.foreignObject = task;
        }
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// onActivityResult runs before onResume, so the task is attached here first. Any progress
    	// dialog created in this method is kept in dialogToShow and shown from onResume.
    	if (task != null) {
    		task.attach(this);
    	}

        if (intent == null) {
            return;
        }

        if (requestCode == REQUEST_CODE_GET && resultCode == Activity.RESULT_OK) {
            // The action is set to ACTION_GET_CONTENT before the intent goes to the fragment. The
            // fragment later reports back through onIntentProcessed.
            intent.setAction(Intent.ACTION_GET_CONTENT);
            fragment.prepareFiles(intent);
            
            prepareProgress = Util.createProgress(this, getString(R.string.upload_prepare));
            dialogToShow = prepareProgress;
        } else if (requestCode == REQUEST_CODE_SELECT_FOLDER && resultCode == RESULT_OK) {
            final ArrayList<String> moveHashes = intent.getStringArrayListExtra("MOVE_HASHES");
            final String toHash = intent.getStringExtra("MOVE_TO");
            
            final ProgressDialog progress = Util.createProgress(this, getString(R.string.context_moving));
            
            MegaApi.move(new LinkedList<String>(moveHashes), toHash, 
                    new MegaApi.GenericListener() {
                @Override
                public void onResult(MegaError error) {
                    // dismiss can throw IllegalArgumentException when the dialog is no longer
                    // attached to a window. That case is only logged, and the result is still
                    // handled.
                    try {
                        progress.dismiss();
                    } catch (IllegalArgumentException ex) {
                        log("request_code_select_folder cannot hide dismiss dialog");
                    }

                    // On success each moved document in the loaded tree is re-pointed to the
                    // target. The cache is then rebuilt, a refresh broadcast is sent, and the
                    // browser opens the target folder.
                    if (error == null) {
                        FileTree fileTree = FileTreeCache.getLoaded();
                        for (String hash : moveHashes) {
                            MegaDocument doc = fileTree.getDocumentByHash(hash);
                            doc.setParentHash(toHash);
                        }                       
                        FileTreeCache.build(ManagerActivity.this);
                        Util.sendBroadcastIntentRefresh(ManagerActivity.this, false);
                        fragment.changeFolder(toHash, false);
                    } else {
                        Util.getErrorAlertDialog(error, ManagerActivity.this).show();
                    }
                }
            });
    
            dialogToShow = progress;
        } else if (requestCode == REQUEST_CODE_SELECT_LOCAL_FOLDER && resultCode == RESULT_OK) {
            // Each selected hash becomes a map from file document to target directory. A folder is
            // recreated under the chosen path and walked by getDlList, while a single file maps
            // straight to the path. Entries whose names would resolve outside the chosen path are
            // skipped. One DownloadService request is started per mapped file, with its path.
            String parentPath = intent.getStringExtra(FilestorageActivity.EXTRA_PATH);

            for (String hash : intent.getStringArrayListExtra(FilestorageActivity.EXTRA_DOCUMENT_HASHES)) {
                MegaDocument parent = FileTreeCache.getLoaded().getDocumentByHash(hash);
                Map<MegaDocument, String> dlFiles = new HashMap<MegaDocument, String>();
                File parentFolder = new File(parentPath);
                if (parent.getType() == MegaDocument.DocumentType.FOLDER) {
                    File folder = new File(parentPath, parent.getName());
                    if (!isInsideFolder(parentFolder, folder)) {
                        continue;
                    }
                    getDlList(dlFiles, parent, folder);
                } else {
                    if (!isInsideFolder(parentFolder, new File(parentPath, parent.getName()))) {
                        continue;
                    }
                    dlFiles.put(parent, parentPath);
                }
                
                for (MegaDocument document : dlFiles.keySet()){
                    String path = dlFiles.get(document);
                    // Using service for multiple downloads
                    Intent service = new Intent(ManagerActivity.this, DownloadService.class);
                    service.putExtra(DownloadService.EXTRA_HASH, document.getHash());
                    service.putExtra(DownloadService.EXTRA_NAME, document.getName());
                    service.putExtra(DownloadService.EXTRA_KEY, document.getKeyBase64());
                    service.putExtra(DownloadService.EXTRA_SIZE, document.getSize());
                    service.putExtra(DownloadService.EXTRA_PATH, path);
                    startService(service);
                }       
            }
            Util.showToast(this, R.string.download_began);
        } else if (requestCode == REQUEST_CODE_GET_LOCAL && resultCode == RESULT_OK) {
            // Each returned path becomes one UploadService request into the folder open in the
            // browser, with the picker's path as the folder path. Directories pass their own path
            // and name. Files go through ShareInfo, and any file it cannot describe is skipped.
            Toast.makeText(this, getString(R.string.upload_began), Toast.LENGTH_SHORT).show();
            String path = intent.getStringExtra(FilestorageActivity.EXTRA_PATH);

            for (String hashPath : intent.getStringArrayListExtra(FilestorageActivity.EXTRA_FILES)) {
                Intent service = new Intent(ManagerActivity.this, UploadService.class);
                File file = new File(hashPath);
                
                if (file.isDirectory()) {
                    // For folders we also need to pass folder name 
                    service.putExtra(UploadService.EXTRA_FILEPATH, file.getAbsolutePath());
                    service.putExtra(UploadService.EXTRA_NAME, file.getName());
                } else {           
                    ShareInfo info = ShareInfo.infoFromFile(new File(hashPath));
                    if (info == null) {
                    	continue;
                    }
                    service.putExtra(UploadService.EXTRA_FILEPATH, info.getFileAbsolutePath());
                    service.putExtra(UploadService.EXTRA_NAME, info.getTitle());
                    service.putExtra(UploadService.EXTRA_SIZE, info.getSize());
                    
                }
                service.putExtra(UploadService.EXTRA_FOLDERPATH, path);
                service.putExtra(UploadService.EXTRA_PARENT_HASH, fragment.getParentHash());
                startService(service);
            }
        }
    }
    
    /**
     * Generate list of files inside folder for downloadind
     * 
     * @param dlFiles Map to fill with files
     * @param parent Source parent folder
     * @param folder Currently processed folder
     */
    private void getDlList(Map<MegaDocument, String> dlFiles, MegaDocument parent, File folder) {
        // Creates the local folder, then walks the tree depth first: each file maps to this
        // folder's absolute path, and each subfolder recurses with its own directory. Example:
        // Photos holding a.jpg and a subfolder trip with b.jpg gives a.jpg → .../Photos and b.jpg
        // → .../Photos/trip. Nothing is added when no tree is loaded.
        FileTree fileTree = FileTreeCache.getLoaded();
        if (fileTree != null) {
            folder.mkdir();
            
            for (MegaDocument document : fileTree.getChildren(parent.getHash())) {
                if (document.getType() == MegaDocument.DocumentType.FOLDER){
                    File subfolder = new File(folder, document.getName());
                    // A child whose name resolves outside the current folder is skipped, and for a
                    // folder that includes its whole subtree.
                    if (!isInsideFolder(folder, subfolder)) {
                        continue;
                    }
                    getDlList(dlFiles, document, subfolder);
                } else {
                    if (!isInsideFolder(folder, new File(folder, document.getName()))) {
                        continue;
                    }
                    dlFiles.put(document, folder.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Check whether a file lies below the given folder
     *
     * @param base Folder that must contain the file
     * @param child File to check
     */
    private static boolean isInsideFolder(File base, File child) {
        // Compares canonical paths, so ".." segments and symbolic links are resolved first. The
        // separator is appended so that /d/dl does not count as containing /d/dl2/x. A child of
        // /d/dl named "../x" resolves to /d/x and returns false, as does a child equal to the base
        // itself. An IOException while resolving counts as outside.
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return child.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
    
    @Override
    public void onIntentProcessed() {
        // Called after the fragment has prepared the files from the REQUEST_CODE_GET branch. The
        // prepare progress is closed first. A null list shows an error and starts nothing.
        // Otherwise one UploadService request is started per file into the folder that is open at
        // this moment.
        List<ShareInfo> infos = fragment.getPreparedInfos();
        
        if (prepareProgress != null)
            prepareProgress.dismiss();
        
        if (infos == null) {
            Util.getErrorAlertDialog(getString(R.string.upload_can_not_open), false, this).show();
            return;
        }
        Toast.makeText(ManagerActivity.this, getString(R.string.upload_began), Toast.LENGTH_SHORT).show();
        
        //Start a UploadService for each file
        for (int i=0;i<infos.size();i++){
            ShareInfo info = infos.get(i);
            
            Intent intent = new Intent(ManagerActivity.this, UploadService.class);
            intent.putExtra(UploadService.EXTRA_FILEPATH, info.getFileAbsolutePath());
            intent.putExtra(UploadService.EXTRA_NAME, info.getTitle());
            intent.putExtra(UploadService.EXTRA_PARENT_HASH, fragment.getParentHash());
            intent.putExtra(UploadService.EXTRA_SIZE, info.getSize());
            startService(intent);
       }
    }        
}
