/*
 * Keeps settings in two Properties layers: defaults from a classpath resource and, above them,
 * values read from a file. load must run before any lookup. Each change writes the file layer back
 * at once, so defaults reach the file only for keys that were set.
 */
package org.velmera.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class SettingsHandler {

	private final String defaultsResource;

	private final File file;

	private final Properties defaults = new Properties();

	// The file's values over the defaults; only these are stored back
	private final Properties properties = new Properties(defaults);

	public SettingsHandler(String defaultsResource, File file) {
		this.defaultsResource = defaultsResource;
		this.file = file;
	}

	public void load() {
		// A missing resource gives a null stream, and Properties.load then throws
		// NullPointerException rather than the wrapped IOException.
		try (InputStream in = SettingsHandler.class.getResourceAsStream(defaultsResource)) {
			defaults.load(in);
			if (file.exists()) {
				try (InputStream fileIn = new FileInputStream(file)) {
					properties.load(fileIn);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public boolean checkProperty(String key) {
		return properties.getProperty(key) != null;
	}

	public String getPropertyString(String key) {
		return properties.getProperty(key);
	}

	/**
	 * A key missing from both layers gives null, and parseInt then throws NumberFormatException.
	 */
	public int getPropertyInteger(String key) {
		return Integer.parseInt(getPropertyString(key));
	}

	public void put(String key, String value) {
		changeProperty(key, value);
	}

	/**
	 * String.valueOf turns 0 into "0"; the whole file layer is rewritten on every call, not just
	 * this key.
	 */
	public void changeProperty(String key, Object value) {
		properties.setProperty(key, String.valueOf(value));
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
