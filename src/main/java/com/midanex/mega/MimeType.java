package com.midanex.mega;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;

/**
 * MIME type and list icon of a document, found from the extension of its name. Known extensions
 * come from the table below, others from the platform's MimeTypeMap, and the rest are
 * application/octet-stream with the generic icon.
 */
public class MimeType {
	
	private static final String TYPE_UNKNOWN = "application/octet-stream";
	
	private static HashMap<String, String> types = new HashMap<String, String>();
	
	static {
		String[][] table = {
			{"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"},
			{"gif", "image/gif"}, {"bmp", "image/bmp"}, {"webp", "image/webp"},
			{"mp3", "audio/mpeg"}, {"wav", "audio/x-wav"}, {"ogg", "audio/ogg"},
			{"m4a", "audio/mp4"}, {"flac", "audio/flac"},
			{"mp4", "video/mp4"}, {"3gp", "video/3gpp"}, {"avi", "video/x-msvideo"},
			{"mkv", "video/x-matroska"}, {"mov", "video/quicktime"}, {"webm", "video/webm"},
			{"txt", "text/plain"}, {"csv", "text/csv"}, {"html", "text/html"}, {"htm", "text/html"},
			{"xml", "text/xml"}, {"pdf", "application/pdf"},
			{"zip", "application/zip"}, {"rar", "application/x-rar-compressed"},
			{"gz", "application/x-gzip"}, {"7z", "application/x-7z-compressed"},
			{"apk", "application/vnd.android.package-archive"},
			{"doc", "application/msword"}, {"xls", "application/vnd.ms-excel"},
			{"ppt", "application/vnd.ms-powerpoint"},
			{"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
			{"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
			{"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
			{"vcf", "text/x-vcard"}
		};
		for (String[] row : table) {
			types.put(row[0], row[1]);
		}
	}
	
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
				extension = name.substring(index + 1).toLowerCase(Locale.US);
			}
		}
		String type = types.get(extension);
		if (type == null && extension.length() > 0) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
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
