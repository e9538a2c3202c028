package org.quarorex.util.network;

import java.io.InputStream;

/**
 * A response body as Network hands it on.
 */
public class SizedStream {

	public final InputStream is;

	public SizedStream(InputStream is) {
		this.is = is;
	}
}
