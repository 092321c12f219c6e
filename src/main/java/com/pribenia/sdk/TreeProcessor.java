/*
 * Wraps a native node processor that can call back into Java: the public constructor creates an
 * owning native object and connects this instance, so native code can dispatch processNode to
 * subclass overrides.
 */
package com.pribenia.sdk;

public class TreeProcessor {

	private long cPtr;
	protected boolean swigCMemOwn;

	protected TreeProcessor(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		this.cPtr = cPtr;
	}

	protected static long getCPtr(TreeProcessor obj) {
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
				megaJNI.delete_TreeProcessor(this.cPtr);
			}
			this.cPtr = 0;
		}
	}

	protected void swigDirectorDisconnect() {
		// Dropping ownership first means delete only zeroes the pointer and frees no native
		// memory.
		this.swigCMemOwn = false;
		this.delete();
	}

	public void swigReleaseOwnership() {
		this.swigCMemOwn = false;
		megaJNI.TreeProcessor_change_ownership(this, this.cPtr, false);
	}

	public void swigTakeOwnership() {
		this.swigCMemOwn = true;
		megaJNI.TreeProcessor_change_ownership(this, this.cPtr, true);
	}

	public int processNode(Node n) {
		// Chooses the native entry point by exact runtime class: TreeProcessor itself uses the
		// plain call, and any subclass uses the explicit variant.
		return (getClass() == TreeProcessor.class) ? megaJNI.TreeProcessor_processNode(this.cPtr, this, Node.getCPtr(n), n) : megaJNI.TreeProcessor_processNodeSwigExplicitTreeProcessor(this.cPtr, this, Node.getCPtr(n), n);
	}

	public TreeProcessor() {
		this(megaJNI.new_TreeProcessor(), true);
		megaJNI.TreeProcessor_director_connect(this, this.cPtr, this.swigCMemOwn, true);
	}
}
