package net.belvador.hermes.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The Class IoUtil provides static methods for reading resources.
 */
public final class IoUtil {

	private IoUtil() {
		// empty
	}

	/**
	 * Opens the stream of the passed URL (file, http or any other protocol the JDK handles).
	 *
	 * @param url the resource location
	 * @return the input stream
	 * @throws IOException if the stream cannot be opened
	 */
	public static InputStream getResourceInputStream(final URL url) throws IOException {
		if (url == null) {
			throw new IllegalArgumentException("invalid url");
		}
		return url.openStream();
	}
}
