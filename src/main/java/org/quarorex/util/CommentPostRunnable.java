package org.quarorex.util;

/**
 * A Runnable run after a comment post, told whether the post succeeded.
 */
public abstract class CommentPostRunnable implements Runnable {

	private boolean successful = false;

	public boolean isSuccessful() {
		return successful;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}
}
