/*
 * Holds one node of the remote tree (file, folder, root, trash bin or contact) and converts it to
 * and from a database row. Static factories set only the fields that kind of node uses.
 * documentFromCursor reads a row laid out as SELECT_COLUMNS, and toContentValues writes the same
 * columns except the id. The MIME type is derived from the name when first asked for and cached
 * until the name changes.
 */
package com.midanex.mega;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MegaDocument {
	private static String COLUMN_ID = 				"_id";
	private static String COLUMN_NAME = 			"name";
	private static String COLUMN_HASH = 			"hash";
	private static String COLUMN_PARENT = 			"parent";
	private static String COLUMN_SIZE = 			"size";
	private static String COLUMN_TYPE = 			"type";
	private static String COLUMN_KEY = 				"key";
	private static String COLUMN_TIMESTAMP = 		"timestamp";
	private static String COLUMN_FILE_ATTRIBUTE = 	"file_attribute";
	
	/**
	 * This order fixes the cursor indexes documentFromCursor reads, so a query must use this
	 * projection in this order.
	 */
	public static String[] SELECT_COLUMNS = new String[]{
		COLUMN_ID,
		COLUMN_NAME,
		COLUMN_HASH,
		COLUMN_PARENT,
		COLUMN_SIZE,
		COLUMN_TYPE,
		COLUMN_KEY,
		COLUMN_TIMESTAMP,
		COLUMN_FILE_ATTRIBUTE
	};
	
	/**
	 * List form of SELECT_COLUMNS, used to find a column's index by name.
	 */
	private static ArrayList<String> SELECT_COLUMNS_LIST = new ArrayList<String>(Arrays.asList(SELECT_COLUMNS));
	
	private String name;
	private String hash;
	private String parent;
	private long size;
	private byte[] key;
	private long timestamp;
	private String fileAttribute;
	private DocumentType type;
	private MimeType mimeType;
	
	/**
	 * Not written to the database; it lives only on this object.
	 */
	private File localFile;
	
	private MegaDocument() { }
	
	public static MegaDocument getFile(String name, String hash, String parentHash, long size, long timestamp, byte[] key, String fileAttribute) {
		MegaDocument file = new MegaDocument();
		file.name = name;
		file.hash = hash;
		file.parent = parentHash;
		file.size = size;
		file.type = DocumentType.FILE;
		file.key = key;
		file.timestamp = timestamp;
		file.fileAttribute = fileAttribute;
		return file;
	}
	
	public static MegaDocument getFolder(String name, String hash, String parentHash, long timestamp, byte[] key) {
		MegaDocument folder = new MegaDocument();
		folder.name = name;
		folder.hash = hash;
		folder.parent = parentHash;
		folder.type = DocumentType.FOLDER;
		folder.key = key;
		folder.timestamp = timestamp;
		return folder;
	}
	
	public static MegaDocument getRoot(String rootHash) {
		MegaDocument folder = new MegaDocument();
		folder.hash = rootHash;
		folder.type = DocumentType.ROOT;
		return folder;
	}
	
	public static MegaDocument getTrashbin(String rootHash) {
		MegaDocument folder = new MegaDocument();
		folder.hash = rootHash;
		folder.type = DocumentType.TRASHBIN;
		return folder;
	}
	
	public static MegaDocument getContact(String name, String hash) {
		MegaDocument folder = new MegaDocument();
		folder.name = name;
		folder.hash = hash;
		folder.type = DocumentType.CONTACT;
		return folder;
	}
	
	/**
	 * Derived from the name on first use and cached; setName clears the cache.
	 */
	public MimeType getMimeType() {
		if(mimeType == null) {
			mimeType = MimeType.typeForName(name);
		}
		return mimeType;
	}
	
	/**
	 * Returns the two captured groups when the whole fileAttribute matches thumbPattern; returns
	 * null when it does not match or there is no attribute.
	 */
	public String[] getThumbInfo() {
		String[] r = null;
		if(this.fileAttribute != null) {
			Matcher m = thumbPattern.matcher(fileAttribute); 
			if(m.matches()) {
				r = new String[] {
					m.group(1),
					m.group(2)
				};
			} 
		}
		
		return r;
	}
	
	public String getName() {
		return name;
	}
	
	public String getHash() {
		return hash;
	}
	
	public String getParentHash() {
		return parent;
	}
	
	public long getSize() {
		return size;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public byte[] getKey() {
		if(key == null) {
			log("key is null of "+name);
		}
		// Returns a copy, so changes by the caller do not alter the stored key; null without a key.
		return key == null ? null : key.clone();
	}
	
	/**
	 * Encodes the stored key itself, not a copy.
	 */
	public String getKeyBase64() {
		return MegaHelper.base64Encode(key);
	}
	
	public DocumentType getType() {
		return type;
	}
	
	public File getLocalFile() {
		return localFile;
	}
	
	public void setName(String name) {
		this.name = name;
		// Clears the cached MIME type so that it is derived again from the new name.
		this.mimeType = null;
	}
	
	public void setSize(long size) {
		this.size = size;
	}
	
	public void setParentHash(String parentHash) {
		this.parent = parentHash;
	}
	
	public void setLocalFile(File file) {
		this.localFile = file;
	}
	
	public void setKey(String base64Key) {
		this.key = MegaHelper.base64Decode(base64Key);
	}
	
	public String getFileAttribute() {
		return fileAttribute;
	}
	
	public enum DocumentType {
		/**
		 * Each number is the id stored in the type column; CONTACT uses -1.
		 */
		FILE(0), FOLDER(1), ROOT(2), TRASHBIN(4), CONTACT(-1);
		
		private int megaId;
		
		private DocumentType(int megaId) {
			this.megaId = megaId;
		}
		
		public int getId() {
			return megaId;
		}
		
		
		/**
		 * Linear search over all constants; an id with no constant, such as 3, gives null.
		 */
		public static DocumentType typeForId(int megaId) {
			for(DocumentType type : DocumentType.values()) {
				if(type.megaId == megaId) {
					return type;
				}
			}
			return null;
		}
	}
	
	private static void log(String message) {
		Util.log("MegaDocument", message);
	}

	/**
	 * Matches digits (possibly none), then :0*, then one or more letters, digits, hyphens or
	 * underscores; group 1 is the digits and group 2 the last part.
	 */
	private static Pattern thumbPattern = Pattern.compile("(\\d*):0\\*([a-zA-Z0-9-_]+)");

	/**
	 * Reads each column by its index in SELECT_COLUMNS, and the _id column at index 0 is not read.
	 */
	public static MegaDocument documentFromCursor(Cursor cursor) {
		MegaDocument file = new MegaDocument();
        file.name = cursor.getString(SELECT_COLUMNS_LIST.indexOf(COLUMN_NAME));
        file.hash = cursor.getString(SELECT_COLUMNS_LIST.indexOf(COLUMN_HASH));
        file.parent = cursor.getString(SELECT_COLUMNS_LIST.indexOf(COLUMN_PARENT));
        file.size = cursor.getLong(SELECT_COLUMNS_LIST.indexOf(COLUMN_SIZE));
        file.type = DocumentType.typeForId(cursor.getInt(SELECT_COLUMNS_LIST.indexOf(COLUMN_TYPE)));

        file.key = cursor.getBlob(SELECT_COLUMNS_LIST.indexOf(COLUMN_KEY));
        file.timestamp = cursor.getLong(SELECT_COLUMNS_LIST.indexOf(COLUMN_TIMESTAMP));
        file.fileAttribute = cursor.getString(SELECT_COLUMNS_LIST.indexOf(COLUMN_FILE_ATTRIBUTE));
		return file;
	}
	
	/**
	 * Writes every column except _id; the type goes in as its numeric id and the key as a byte
	 * array.
	 */
	public ContentValues toContentValues() {
		ContentValues values 		= new ContentValues();
		values.put(COLUMN_NAME,				name);
		values.put(COLUMN_HASH,				hash);
		values.put(COLUMN_PARENT,			parent);
		values.put(COLUMN_SIZE,				size);
		values.put(COLUMN_TYPE,				type.getId());
		values.put(COLUMN_KEY,				key);
		values.put(COLUMN_TIMESTAMP,		timestamp);
		values.put(COLUMN_FILE_ATTRIBUTE,	fileAttribute);
		return values; 
	}
}
