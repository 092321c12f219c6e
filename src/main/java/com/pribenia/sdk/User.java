/*
 * Wraps a native user record by pointer, reading email, visibility, timestamp and text forms
 * through native calls; delete frees the native memory only when this wrapper owns it.
 */
package com.pribenia.sdk;

public class User {

	public final static int VISIBILITY_UNKNOWN = -1;
	public final static int HIDDEN = 0;
	public final static int VISIBLE = 1;
	public final static int ME = 2;

	private long cPtr;
	protected boolean swigCMemOwn;

	protected User(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		this.cPtr = cPtr;
	}

	protected static long getCPtr(User obj) {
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
				megaJNI.delete_User(this.cPtr);
			}
			this.cPtr = 0;
		}
	}

	public String getEmail() {
		return megaJNI.User_getEmail(this.cPtr, this);
	}

	public int getVisibility() {
		return megaJNI.User_getVisibility(this.cPtr, this);
	}

	public long getTimestamp() {
		return megaJNI.User_getTimestamp(this.cPtr, this);
	}

	@Override
	public String toString() {
		// Delegates to native code, so printing or concatenating a User shows the native text
		// form.
		return megaJNI.User_toString(this.cPtr, this);
	}

	public String __str__() {
		return megaJNI.User___str__(this.cPtr, this);
	}
}
