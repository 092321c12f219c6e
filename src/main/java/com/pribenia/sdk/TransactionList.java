/*
 * Wraps a native transaction list by pointer, reading its size and elements through native calls
 * and freeing the native memory on delete only when owned.
 */
package com.pribenia.sdk;

public class TransactionList {

	private long cPtr;
	protected boolean swigCMemOwn;

	protected TransactionList(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		this.cPtr = cPtr;
	}

	protected static long getCPtr(TransactionList obj) {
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
				megaJNI.delete_TransactionList(this.cPtr);
			}
			this.cPtr = 0;
		}
	}

	public AccountTransaction get(int i) {
		// Each element comes back as a new AccountTransaction marked as owning, so that wrapper
		// frees its own native object.
		return new AccountTransaction(megaJNI.TransactionList_get(this.cPtr, this, i), true);
	}

	public int size() {
		return megaJNI.TransactionList_size(this.cPtr, this);
	}
}
