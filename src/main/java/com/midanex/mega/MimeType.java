/*
 * Each call builds a new MimeType holding the type found and the lower-cased extension. isImage
 * and getIconResourceId test the type, and the icon also falls back to the extension for office
 * documents.
 */
package com.midanex.mega;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * MIME type and list icon of a document, found from the extension of its name by the platform's
 * MimeTypeMap; unknown extensions are application/octet-stream with the generic icon.
 */
public class MimeType {
	
	private static final String TYPE_UNKNOWN = "application/octet-stream";
	
	private String type;
	private String extension;
	
	private MimeType(String type, String extension) {
		this.type = type;
		this.extension = extension;
	}
	
	/**
	 * A null name, or one without an extension, gives the unknown type.
	 */
	public static MimeType typeForName(String name) {
		String extension = "";
		if (name != null) {
			int index = name.lastIndexOf('.');
			if (index != -1) {
				// Takes everything after the last dot, so "a.tar.GZ" gives "gz" and ".nomedia"
				// gives "nomedia".
				extension = name.substring(index + 1).toLowerCase(Locale.US);
			}
		}
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (type == null) {
			type = TYPE_UNKNOWN;
		}
		return new MimeType(type, extension);
	}
	
	public String getType() {
		return type;
	}
	
	public boolean isImage() {
		return type.startsWith("image/");
	}
	
	/**
	 * The tests run in order and the first match wins: "report.docx" is not a text/ type, but its
	 * extension starts with "doc", so it gets the text icon, and application/zip gets the archive
	 * icon.
	 */
	public int getIconResourceId() {
		if (isImage()) {
			return R.drawable.mime_image;
		} else if (type.startsWith("audio/")) {
			return R.drawable.mime_audio;
		} else if (type.startsWith("video/")) {
			return R.drawable.mime_video;
		} else if (type.equals("application/pdf")) {
			return R.drawable.mime_pdf;
		} else if (type.equals("text/x-vcard")) {
			return R.drawable.mime_vcard;
		} else if (type.startsWith("text/") || extension.startsWith("doc") || extension.startsWith("xls") || extension.startsWith("ppt")) {
			return R.drawable.mime_text;
		} else if (type.contains("zip") || type.contains("rar") || type.contains("7z") || type.contains("archive")) {
			return R.drawable.mime_archive;
		}
		return R.drawable.mime_generic;
	}
}
