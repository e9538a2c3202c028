package org.quarorex.util;

/**
 * A Runnable that carries a value from the code that runs it to its run method.
 */
public abstract class ObjectRunnable<T> implements Runnable {

	private T data;

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
