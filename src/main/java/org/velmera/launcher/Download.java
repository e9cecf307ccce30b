/*
 * Copies a URL's content into the file at path in 8 KB chunks, passing the MainLauncher the file's
 * bare name and the percent done, then a final 100 once both streams are closed.
 */
package org.velmera.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class Download {

	private final MainLauncher listener;

	private final String url;

	private final String path;

	public Download(MainLauncher listener, String url, String path) {
		this.listener = listener;
		this.url = url;
		this.path = path;
	}

	public void load() throws IOException {
		URLConnection connection = new URL(url).openConnection();
		long size = connection.getContentLengthLong();
		String fileName = new File(path).getName();
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
			byte[] buffer = new byte[8192];
			long done = 0;
			for (int read; (read = in.read(buffer)) != -1;) {
				out.write(buffer, 0, read);
				done += read;
				// An unknown length (-1) or zero skips these updates, so only the final 100
				// arrives; 50000 of 100000 bytes reports 50.0, computed in float.
				if (size > 0) {
					listener.stateChanged(fileName, 100f * done / size);
				}
			}
		}
		listener.stateChanged(fileName, 100);
	}
}
