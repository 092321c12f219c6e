/*
 * Adapts a list of MegaDocument entries to list rows, each with an icon, a name, a relative date
 * and a size or folder-content line. setFiles replaces the list and refreshes it.
 * setMultipleSelect switches non-contact rows to a checkable layout. Simple mode and a list of
 * disabled hashes decide which rows are enabled and which are drawn faded. Image files show a
 * cached thumbnail from ThumbnailService at once, or load it in an ImageGetTask that writes into
 * the row's ViewHolder only if the holder still shows the same document.
 */
package com.midanex.mega;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.midanex.mega.MegaDocument.DocumentType;

import java.util.ArrayList;
import java.util.List;

public class MegaBrowserAdapter extends BaseAdapter {

	private ArrayList<MegaDocument> currentFiles;
	
	private Context mContext;
	
	/**
	 * Hashes of documents whose rows are disabled and drawn faded; null means none.
	 */
	private List<String> disabledNodes;
	
	private boolean multipleSelect;
	
	/**
	 * In simple mode only folders are enabled, and files and contacts are drawn faded.
	 */
	private boolean simple;
	
	/**
	 * Returns true only when the mode actually changed, in which case all rows are redrawn.
	 */
	public boolean setMultipleSelect(boolean multi) {
		if(multipleSelect != multi) {
			log("multi set!");
			multipleSelect = multi;
			notifyDataSetChanged();
			return true;
		}
		return false;
	}
	
	public boolean isMultiple() {
		return multipleSelect;
	}
    
    public MegaBrowserAdapter() {
    	
    }

    public MegaBrowserAdapter(Context context) {
        this.setContext(context);
    }

    public void setSimple(boolean simple) {
    	this.simple = simple;
    }
    
    public void disableNodes(List<String> nodes) {
    	disabledNodes = nodes;
    }
    
    public void setContext(Context context) {
    	mContext = context;
    }
    
    /**
     * Gives null for an index outside the list instead of throwing.
     */
    public MegaDocument getDocumentAt(int i) {
    	MegaDocument file = null;
    	try {
    		file = currentFiles.get(i);
    	} catch(IndexOutOfBoundsException e) {
    		return null;
    	}
    	return file;
    }
    
    public void setFiles(ArrayList<MegaDocument> files) {
    	this.currentFiles = files;
    	notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return currentFiles == null ? 0 : currentFiles.size();
    }

    /**
     * Returns null and id 0 for every position; getDocumentAt gives the document for a row.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    
    /**
     * Type 1 marks rows that use the checkable layout, meaning non-contacts while multi-select is
     * on. A recycled view is then reused only for a row with the same layout.
     */
    @Override
    public int getItemViewType(int position) {
    	if(this.multipleSelect) {
    		MegaDocument file = currentFiles.get(position);
        	return (file.getType() == DocumentType.CONTACT) ? 0 : 1;
    	} else {
    		return 0;
    	}
    }
    
    @Override
    public int getViewTypeCount() {
    	return 2;
    }
    
    /**
     * A row is enabled unless its hash is in disabledNodes or, in simple mode, it is not a folder.
     */
    @Override
    public boolean isEnabled(int position) {
    	if(currentFiles.size() ==  0) {
    		return false;
    	}
    		
    	MegaDocument nodeAt = currentFiles.get(position);
    	if(disabledNodes != null && disabledNodes.contains(nodeAt.getHash())) {
    		return false;
    	}
    	
    	if(simple) {
    		if(nodeAt.getType() == DocumentType.FOLDER) {
        		return true;
        	} else {
        		return false;
        	}
    	} else {
    		return true;
    	}
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
    	MegaDocument file = currentFiles.get(position);
    	
        ViewHolder holder;
        // The layout is chosen only when a row view is inflated; a recycled view keeps its layout
        // and its holder.
        if (convertView == null) {
        	boolean checkable = multipleSelect && (file.getType() != DocumentType.CONTACT);
            convertView = inflater.inflate(checkable ? R.layout.file_list_item_file_checkable : R.layout.file_list_item_file, parent, false);
            if(checkable) {
            	// Both check boxes are made unclickable, so they only show state and do not handle
            	// taps themselves.
            	CheckBox placeholder = (CheckBox) convertView.findViewById(R.id.checkbox_placeholder);
            	placeholder.setClickable(false);
            	CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
            	checkbox.setClickable(false);
            }
            holder = new ViewHolder();
            convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }
        TextView textView = (TextView) convertView.findViewById(R.id.file_text);
        ImageView iv = (ImageView) convertView.findViewById(R.id.file_image);
        
        // The holder is rebound on every call; ImageGetTask compares against holder.document to
        // discard a bitmap meant for an earlier document.
        holder.document = file;
        holder.imageView = iv;
        
        String text = file.getName();
        int res = 0;
        String size = "";
        
        if(file.getType() == DocumentType.FILE) {
        	res = file.getMimeType().getIconResourceId();
            size = Formatter.formatFileSize(mContext, file.getSize());
            if(simple) {
        		Util.setViewAlpha(iv, 0.4f);
        		textView.setTextColor(mContext.getResources().getColor(R.color.text_secondary));
            }
        } else if(file.getType() == DocumentType.FOLDER) {
        	// Folders are restyled only when simple mode or a disabled list is set: a disabled
        	// folder is faded, and any other is reset to full opacity with black text.
        	if(simple || disabledNodes != null) {
    			if(disabledNodes != null && disabledNodes.contains(file.getHash())) {
    				Util.setViewAlpha(iv, 0.4f);
    				textView.setTextColor(mContext.getResources().getColor(R.color.text_secondary));
    			} else {
    				Util.setViewAlpha(iv, 1);
    				textView.setTextColor(mContext.getResources().getColor(android.R.color.black));
    			}
    		}
        	res = R.drawable.mime_folder;
        	size = getFolderDescription(file);
        } else if(file.getType() == DocumentType.CONTACT) {
        	if(simple) {
        		Util.setViewAlpha(iv, 0.4f);
        		textView.setTextColor(mContext.getResources().getColor(R.color.text_secondary));
            }
        	res = R.drawable.mime_vcard;
        	size = getFolderDescription(file);
        }
        TextView detailsView = (TextView) convertView.findViewById(R.id.file_description);
        TextView date = (TextView) convertView.findViewById(R.id.file_date);
        
        // Timestamps are in seconds and are multiplied by 1000 to get milliseconds; 0 leaves the
        // date blank.
        if(file.getTimestamp() != 0) {
        	date.setText(DateUtils.getRelativeTimeSpanString(file.getTimestamp()*1000));
        } else {
        	date.setText("");
        }
        detailsView.setText(size);
        
        // A cached thumbnail is shown at once; otherwise the type icon is shown now, and the
        // background task may replace it later.
        Bitmap thumb = null;
        if (file.getMimeType().isImage()) {
			if(ThumbnailService.isBitmapCached(file)){
				thumb = ThumbnailService.getBitmap(file, mContext);
			} else {
				new ImageGetTask(file).execute(holder);
			}
        }
        
        if(thumb != null) {
        	iv.setImageBitmap(thumb);
        } else {
        	iv.setImageDrawable(mContext.getResources().getDrawable(res));
        }
        
        textView.setText(text);

        return convertView;
    }
    
    /**
     * counts[0] is the number of subfolders and counts[1] the number of files. Zero of both gives
     * the empty label, and 3 folders with 0 files give only the folder part. 1 folder with 2 files
     * gives both parts, joined by a comma.
     */
    private String getFolderDescription(MegaDocument folder) {
    	String info = "";
    	int[] counts = FileTreeCache.getLoaded().countAllChildrenCount(folder);
    	if(counts[0] == 0 && counts[1] == 0) {
    		info = mContext.getString(R.string.general_empty);
    	} else {
    		String folders = "" + counts[0] + " " + mContext.getResources().getQuantityString(R.plurals.general_num_folders, counts[0]);
    		String files = "" + counts[1] + " " + mContext.getResources().getQuantityString(R.plurals.general_num_files, counts[1]);
    		if(counts[0] == 0 || counts[1] == 0) {
    			info = counts[0] != 0 ? folders : files;
    		} else {
    			info = folders + ", " + files;
    		}
    	}
    	return info;
    }

    /**
     * Row tag linking a recycled view to the document it currently shows and to its image view.
     */
    private static class ViewHolder {
    	private MegaDocument document;
    	private ImageView imageView;
    }
    
    /**
     * Loads one document's thumbnail off the main thread and sets it on the row when done.
     */
    private class ImageGetTask extends AsyncTask<ViewHolder, Void, Bitmap> {
		private MegaDocument document;
		private ViewHolder holder;

		// The document is taken on the main thread, while the holder is still bound to it.
		ImageGetTask(MegaDocument document) {
			this.document = document;
		}

		@Override
		protected Bitmap doInBackground(ViewHolder... params) {
			// Kept so onPostExecute can check and update the same holder.
			ViewHolder holder = params[0];
			this.holder = holder;
			return ThumbnailService.getBitmap(document, mContext);
		}
    	
		@Override
		public void onPostExecute(Bitmap result) {
			// The holder may have been rebound to another document while the bitmap was loading.
			// The result is applied only if the hash still matches the one captured when the task
			// was made.
			if(result != null && document.getHash().equals(holder.document.getHash())) {
				holder.imageView.setImageBitmap(result);
			}
		}
	}
    
    private static void log(String message) {
    	Util.log("MegaBrowserAdapter", message);
    }
}
