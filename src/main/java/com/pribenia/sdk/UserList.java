/*
 * Wraps a native user list by pointer, reading its size and elements through native calls and
 * freeing the native memory on delete only when owned.
 */
package com.pribenia.sdk;

public class UserList {

	private long cPtr;
	protected boolean swigCMemOwn;

	protected UserList(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		this.cPtr = cPtr;
	}

	protected static long getCPtr(UserList obj) {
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
				megaJNI.delete_UserList(this.cPtr);
			}
			this.cPtr = 0;
		}
	}

	public User get(int i) {
		long cPtr = megaJNI.UserList_get(this.cPtr, this, i);
		// A zero pointer maps to null; other users are returned as non-owning wrappers, whose
		// delete frees nothing.
		return (cPtr == 0) ? null : new User(cPtr, false);
	}

	public int size() {
		return megaJNI.UserList_size(this.cPtr, this);
	}
}
