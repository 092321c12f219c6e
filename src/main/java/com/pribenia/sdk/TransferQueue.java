/*
 * Wraps a native transfer queue: the public constructor creates and owns a new one, push and
 * push_front pass a transfer's native pointer into it, and pop removes one.
 */
package com.pribenia.sdk;

public class TransferQueue {

	private long cPtr;
	protected boolean swigCMemOwn;

	protected TransferQueue(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		this.cPtr = cPtr;
	}

	protected static long getCPtr(TransferQueue obj) {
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
				megaJNI.delete_TransferQueue(this.cPtr);
			}
			this.cPtr = 0;
		}
	}

	public TransferQueue() {
		this(megaJNI.new_TransferQueue(), true);
	}

	public void push(MegaTransfer t) {
		megaJNI.TransferQueue_push(this.cPtr, this, MegaTransfer.getCPtr(t), t);
	}

	public void push_front(MegaTransfer t) {
		megaJNI.TransferQueue_push_front(this.cPtr, this, MegaTransfer.getCPtr(t), t);
	}

	public MegaTransfer pop() {
		long cPtr = megaJNI.TransferQueue_pop(this.cPtr, this);
		// A zero pointer becomes null; otherwise the returned wrapper does not own the native
		// transfer, so deleting it frees nothing.
		return (cPtr == 0) ? null : new MegaTransfer(cPtr, false);
	}
}
