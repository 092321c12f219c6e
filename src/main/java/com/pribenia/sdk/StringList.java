/*
 * Wraps a native list of strings held by pointer, reading its size and elements through native
 * calls and freeing the native memory on delete only when this wrapper owns it.
 */
package com.pribenia.sdk;

public class StringList {

	private long cPtr;
	protected boolean swigCMemOwn;

	protected StringList(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		this.cPtr = cPtr;
	}

	protected static long getCPtr(StringList obj) {
		return (obj == null) ? 0 : obj.cPtr;
	}

	@Override
	protected void finalize() {
		this.delete();
	}

	public synchronized void delete() {
		if (this.cPtr != 0)
		{
			if (this.swigCMemOwn)
			{
				this.swigCMemOwn = false;
				megaJNI.delete_StringList(this.cPtr);
			}
			this.cPtr = 0;
		}
	}

	public String get(int i) {
		return megaJNI.StringList_get(this.cPtr, this, i);
	}

	public int size() {
		return megaJNI.StringList_size(this.cPtr, this);
	}
}
