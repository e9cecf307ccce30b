/*
 * Exercises the loader against one MainLauncher window shared by all tests, whose progress bar the
 * version and download tests read back. Each test writes into its own temporary folder.
 * MainLauncher's static flags are set directly and must be cleared after use. The end-to-end test
 * also needs bash, the stubs folder under the working directory and a second JVM.
 */
package org.velmera.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JProgressBar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static MainLauncher frame;

	@BeforeClass
	public static void openWindow() {
		frame = new MainLauncher();
	}

	@AfterClass
	public static void closeWindow() {
		frame.dispose();
	}

	private JProgressBar bar() {
		// Relies on the bar being the content pane's second component; a layout change breaks
		// every test that reads it.
		return (JProgressBar) frame.getContentPane().getComponent(1);
	}

	private File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	// An old settings file is moved, the versions are read, the up-to-date launcher is started
	// preferring IPv4, with each of its vmargs as an argument of its own
	@Test(timeout = 60000)
	public void startsUpToDateLauncher() throws Exception {
		File dir = tmp.getRoot();
		Process build = new ProcessBuilder("bash", "stubs/launcher.sh", dir.getPath()).inheritIO().start();
		assertEquals(0, build.waitFor());
		write(new File(dir, "launcherversion.php"), "versionmc=1\nversionlauncher=2.0\n");
		VersionHandler.writeVersionFile(new File(dir, "launcherversion.txt"), "2.0");
		File old = write(new File(dir, "mods/craftland/craftland.properties"), "memory=1\nvmargs=-Xss1m -Dloader.test=1\n");

		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		// Runs the loader in its own JVM with this test's classpath and the temporary folder as
		// its working directory, so --portable puts its files there through user.dir.
		Process loader = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				"org.velmera.launcher.MainLauncher", "--portable", "--url", dir.toURI().toString(), "--preferipv4")
				.directory(dir).inheritIO().start();
		// waitFor with a timeout returns false while the process still runs; the forced kill keeps
		// a hung loader from outliving the test.
		if (!loader.waitFor(45, TimeUnit.SECONDS)) {
			loader.destroyForcibly();
			fail("the loader did not start the launcher");
		}
		assertEquals(0, loader.exitValue());
		assertFalse(old.exists());
		assertTrue(new File(dir, "config/launcher.properties").exists());
	}

	// The key=value lines and comments fill the versions and the bar; no versionmc fails
	@Test
	public void readsVersions() throws Exception {
		// Holds a comment line that must be skipped and a quoted URL whose quotes must not reach
		// getURL's result.
		write(new File(tmp.getRoot(), "launcherversion.php"),
				"# comment\nversionmc=3\nversionlauncher=1.5\nurlmodlauncher=\"http://host/launcher.jar\"\n");
		VersionHandler.launcherURL = tmp.getRoot().toURI().toString();
		VersionHandler version = new VersionHandler();
		version.loadVersions(frame);
		assertEquals(3L, version.mcVersion.longValue());
		assertEquals(1.5, version.getVersion("launcher"), 0);
		assertEquals("http://host/launcher.jar", version.getURL("modlauncher"));
		assertEquals(100, bar().getValue());

		write(new File(tmp.getRoot(), "launcherversion.php"), "versionlauncher=1.5\n");
		version = new VersionHandler();
		version.loadVersions(frame);
		assertEquals(-1L, version.mcVersion.longValue());
		assertEquals("0% Failed to load version.txt", bar().getString());
	}

	// The download fills the bar with the file's name; an empty or unknown URL throws
	@Test
	public void downloadsLauncher() throws Exception {
		// Only the last byte is nonzero, so checking it shows that all 100000 bytes, about twelve
		// 8192-byte reads, were copied.
		byte[] data = new byte[100000];
		data[99999] = 7;
		File source = tmp.newFile("source.jar");
		try (FileOutputStream out = new FileOutputStream(source)) {
			out.write(data);
		}
		File target = new File(tmp.getRoot(), "launcher.jar");
		new Download(frame, source.toURI().toString(), target.getPath()).load();
		assertEquals(7, Files.readAllBytes(target.toPath())[99999]);
		// The bar's string joins the rounded percent and the name Download passes, here the
		// target's bare file name.
		assertEquals("100% launcher.jar", bar().getString());

		// An empty string has no protocol, so new URL throws; the missing file fails once it is
		// opened. Any Exception counts.
		for (String url : new String[] { "", new File(tmp.getRoot(), "missing.jar").toURI().toString() }) {
			try {
				new Download(frame, url, new File(tmp.getRoot(), "other.jar").getPath()).load();
				fail("no error for '" + url + "'");
			} catch (Exception expected) {
			}
		}
	}

	// A changed setting is stored over the defaults and lasts to the next load;
	// a launcher that fails without the custom arguments too is not started again
	@Test(timeout = 30000)
	public void settingChangeLasts() throws Exception {
		File file = write(new File(tmp.getRoot(), "launcher.properties"), "memory=2\n");
		SettingsHandler settings = new SettingsHandler("/defaults/craftland.properties", file);
		settings.load();
		// 2 comes from the file, while vmargs falls back to the bundled defaults, which must hold
		// an empty value.
		assertEquals(2, settings.getPropertyInteger("memory"));
		assertEquals("", settings.getPropertyString("vmargs"));
		settings.changeProperty("memory", 0);

		settings = new SettingsHandler("/defaults/craftland.properties", file);
		settings.load();
		assertEquals(0, settings.getPropertyInteger("memory"));
		assertTrue(settings.checkProperty("vmargs"));

		PlatformUtils.setPortable(true);
		// With no saved arguments and skipArgs set, reboot(false) must throw the message below
		// rather than return.
		MainLauncher.args_temp = new String[0];
		MainLauncher.skipArgs = true;
		try {
			MainLauncher.reboot(false);
			fail("no error");
		} catch (Exception expected) {
			assertEquals("Failed to start JVM.", expected.getMessage());
		}
		// Reached only after the expected exception; fail throws an AssertionError that the catch
		// above does not take, which would leave skipArgs true.
		MainLauncher.skipArgs = false;
	}

	// Shift forces the update, Ctrl skips the custom JVM arguments
	@Test
	public void keysSetFlags() {
		frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
		frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
		assertTrue(MainLauncher.forceUpdate);
		assertTrue(MainLauncher.skipArgs);
		// Both flags are static, so they are cleared for the other tests sharing this class.
		MainLauncher.forceUpdate = MainLauncher.skipArgs = false;
	}
}
