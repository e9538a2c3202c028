// Stand-in in stubs/: replaces the in-app billing result type, which is not available in this
// build. It holds only success or failure and a message.
package org.quarorex.billing;

public class IabResult {
	private final boolean success;
	private final String message;

	IabResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailure() {
		return !success;
	}

	@Override
	public String toString() {
		return "IabResult: " + message;
	}
}
