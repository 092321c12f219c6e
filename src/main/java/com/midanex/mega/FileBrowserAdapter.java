/*
 * Backs a list of MegaDocument rows. setFiles swaps in the list and redraws it, and getView reuses
 * or inflates a row, then fills in the name, an icon or thumbnail, a size or child-count
 * description, and a relative date. Flags set by setSimple, disableNodes, setSearch and
 * setMultipleSelect decide which rows are clickable, dimmed or checkable, and which empty message
 * shows. A null list gives no rows, while an empty list gives one message row. A context is needed
 * before getView runs, and setFileTree before any folder or contact row is drawn.
 */
package com.midanex.mega;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FileBrowserAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<MegaDocument> currentFiles;
	private List<String> disabledNodes;
	private FileTree fileTree;
	private boolean simple;
	private boolean search;
	private boolean multipleSelect = false;

	/**
	 * Returns true only when the mode really changes, and then redraws so rows switch between
	 * checkable and plain layouts; setting the current value again does nothing and returns false.
	 */
	public boolean setMultipleSelect(boolean multiselect){
		boolean ret = false;
		
		if(this.multipleSelect != multiselect){
			log("multi set!");
			this.multipleSelect = multiselect;
			ret = true;
			notifyDataSetChanged();
		}
		
		return ret;		
	}
	
	public boolean isMultiple(){
		return multipleSelect;
	}
	
	/**
	 * Leaves mContext null, so setContext must be called before the list is drawn.
	 */
	public FileBrowserAdapter() {

	}
	
	public FileBrowserAdapter(Context context) {
		setContext(context);
	}
	
	/**
	 * Unlike setFiles and setMultipleSelect, this and the setters below do not call
	 * notifyDataSetChanged, so rows already on screen keep their look until the next redraw.
	 */
	public void setSimple(boolean simple){
		log("adapter set simple "+simple);
		this.simple=simple;
	}
	
	/**
	 * Holds hashes matched against MegaDocument.getHash; the caller's list is kept by reference,
	 * not copied.
	 */
	public void disableNodes(List<String> disabledNodes){
		this.disabledNodes = disabledNodes;  
	}
	
	public void setSearch(boolean search){
		this.search=search;
	}
	
	public void setContext(Context context){
		mContext = context;
	}
	
	public void setFileTree(FileTree fileTree){
		this.fileTree = fileTree;
	}
	
	/**
	 * Gives null instead of throwing for an out-of-range position, such as position 0 of an empty
	 * list, which getCount still counts as one row.
	 */
	public MegaDocument getDocumentAt(int position) {
		MegaDocument doc = null;
		try {
			doc = currentFiles.get(position);
		}
		catch (IndexOutOfBoundsException ex) {
			// suffocate
		}
		
		return doc;
	}
	
	public void setFiles(ArrayList<MegaDocument> files) {
		currentFiles = files;
		log("notifyDataSetChanged!");
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		if (null == currentFiles) {
			return 0;
		}
		else {
			// an empty list still shows one row with the empty message
			return currentFiles.size() == 0 ? 1 : currentFiles.size();
		}
	}

	/**
	 * Rows are read through getDocumentAt, so this always gives null and getItemId always gives 0.
	 */
	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public int getItemViewType (int position) {
		// Only non-contact rows in multi-select mode use view type 1, so getViewTypeCount must
		// stay at 2 for convertView to come back matching. The empty-message row is type 0.
		if (multipleSelect && currentFiles.size() != 0) {
			MegaDocument file = currentFiles.get(position);

			if (file.getType() != MegaDocument.DocumentType.CONTACT) {
				return 1;
			}
			else {
				return 0;
			}
		}
		else {
			return 0;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * A disabled hash blocks any row, simple mode lets only folders through, and the empty-message
	 * row is never clickable.
	 */
	@Override
	public boolean isEnabled (int position) {
		if (currentFiles.size() != 0) {
			MegaDocument file = currentFiles.get(position);

			if (disabledNodes != null && disabledNodes.contains(file.getHash())) {
				return false;
			}

			if (!simple) {
				return true;
			} else {
				if (file.getType() == MegaDocument.DocumentType.FOLDER) {
					return true;
				} else {
					return false;
				}
			}
		}
		else {
			return false;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		log("getview "+multipleSelect+" "+convertView);
		
		View v = null;
		
	    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// getCount reports one row for an empty list, so position 0 lands here.
		if (position == 0 && currentFiles.size() == 0) {
			// empty list
			TextView tv = (TextView)inflater.inflate(R.layout.file_list_empty, parent, false);
			
			String text;
			if (search) {
				text = mContext.getString(R.string.search_nothing_found);
			}
			else {
				text = mContext.getString(R.string.manager_folder_is_empty);
			}
			
			tv.setText(text);
			
			v = tv;
		}
		else {		
			MegaDocument item = currentFiles.get(position);
			int imageResource = 0;
			String name = item.getName();
			String description = "";
			
			// A TextView here is a recycled empty-message row, which lacks file_text and the other
			// child views, so a full row layout is inflated instead.
			if(convertView==null || convertView instanceof TextView){
				int resource;
			
				if (getItemViewType(position) == 1) {
					resource = R.layout.file_list_item_file_checkable;
				}
				else {
					resource = R.layout.file_list_item_file;
				}
				
				v = inflater.inflate(resource, parent, false);
			}
			else
				v=convertView;
			
			TextView textView = (TextView)v.findViewById(R.id.file_text);
			ImageView imageView = (ImageView)v.findViewById(R.id.file_image);
			
			
			if (item.getType() == MegaDocument.DocumentType.FILE) {
				imageResource = item.getMimeType().getIconResourceId();
				description = Formatter.formatFileSize(mContext, item.getSize());			
				
				// In simple mode files are always dimmed, matching isEnabled, which enables only
				// folders then.
				if (simple) {
					Util.setViewAlpha(imageView, 0.4f);
					textView.setTextColor(mContext.getResources().getColor(R.color.text_secondary));
				} 
				else if (disabledNodes != null) {
					// a recycled row may still carry a disabled folder's dimmed look
					Util.setViewAlpha(imageView, 1f);
					textView.setTextColor(mContext.getResources().getColor(android.R.color.black));
				}
				
			}
			else if (item.getType() == MegaDocument.DocumentType.FOLDER) {
				
				// Folders are dimmed only when their hash is disabled; otherwise full alpha and
				// black text are set back in case the reused row was dimmed. With neither flag
				// set, styling is left as the layout gives it.
				if (simple || disabledNodes != null) {
					
					if (disabledNodes != null && disabledNodes.contains(item.getHash())) {
						Util.setViewAlpha(imageView, 0.4f);
						textView.setTextColor(mContext.getResources().getColor(R.color.text_secondary));
					}
					else {
						Util.setViewAlpha(imageView, 1f);
						textView.setTextColor(mContext.getResources().getColor(android.R.color.black));
					}
				}
				
				imageResource = R.drawable.mime_folder;
				description = getFolderDescription(item);
			}
			else if (item.getType() == MegaDocument.DocumentType.CONTACT) {
				if (simple) {
					Util.setViewAlpha(imageView, 0.4f);
					textView.setTextColor(mContext.getResources().getColor(R.color.text_secondary));
				} 
				else if (disabledNodes != null) {
					Util.setViewAlpha(imageView, 1f);
					textView.setTextColor(mContext.getResources().getColor(android.R.color.black));
				}
				
				imageResource = R.drawable.mime_user;
				description = getFolderDescription(item);
			}
	

			TextView fileDescription = (TextView)v.findViewById(R.id.file_description);
			TextView dateView = (TextView)v.findViewById(R.id.file_date);
			
			// The timestamp is taken as seconds and scaled to milliseconds, so 1000 becomes
			// 1,000,000. A zero means no date, and the text is cleared so a reused row shows no
			// old date.
			if (item.getTimestamp() != 0)
				dateView.setText(DateUtils.getRelativeTimeSpanString(item.getTimestamp() * 1000L));
			else 
				dateView.setText("");
			
			fileDescription.setText(description);
			
			
			// Only files ask for a thumbnail; folders, contacts and files without one fall back to
			// imageResource.
			Bitmap thumbnail = null;
			if (item.getType() == MegaDocument.DocumentType.FILE) {
				thumbnail = ThumbnailService.getBitmap(item, mContext);
				
			}
			
			if (thumbnail != null) {
				imageView.setImageBitmap(thumbnail);
			}
			else {
				imageView.setImageDrawable(mContext.getResources().getDrawable(imageResource));
			}
			
			textView.setText(name);
		}
		
		return v;
	}

	/**
	 * countAllChildren gives folders at index 0 and files at index 1. For example, {2, 0} gives
	 * only the folder phrase, {2, 3} joins both with a comma, and {0, 0} gives the general_empty
	 * string.
	 */
	private String getFolderDescription(MegaDocument folder) {
		int[] children = fileTree.countAllChildren(folder);
		String description;
		if (children[0] == 0 && children[1] == 0) {
			description = mContext.getString(R.string.general_empty);
		}
		else {
			String dirs = "";
			String fls = "";
			if (children[0] != 0) {
				dirs = children[0] + " " + mContext.getResources().getQuantityString(R.plurals.general_num_folders, children[0]);
			}
			if (children[1] != 0) {
				fls = children[1] + " " + mContext.getResources().getQuantityString(R.plurals.general_num_files, children[1]);
			}
			if (children[0] != 0 && children[1] != 0) {
				description = dirs + ", " + fls;
			}
			else if (children[0] != 0) {
				description = dirs;
			}
			else { // children[1] != 0
				description = fls;
			}
		}
		return description;
	}
	
	private static void log(String log) {
		Util.log("FileBrowserAdapter", log);
	}	
}
