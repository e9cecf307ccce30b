/*
 * Shows a small progress window, keeps the downloaded launcher jar current and then hands off to
 * it in a new JVM. main parses flags, loads settings and builds the frame, then onLoad runs the
 * update check on a background thread. That thread fills VersionHandler from the remote version
 * list and compares the remote launcher version with the one stored in launcherversion.txt. It
 * then either downloads a new jar or calls reboot. The static flags forceUpdate, skipArgs and
 * preferIPV4, set from arguments, key presses or earlier failures, shape the child command line
 * that reboot builds.
 */
package org.velmera.launcher;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class MainLauncher extends JFrame implements ActionListener, KeyListener {

	private static final long serialVersionUID = -1538787934752760335L;
	/**
	 * Original command-line arguments, kept so reboot can forward them unchanged to the child
	 * launcher.
	 */
	static String[] args_temp;
	
	public static SettingsHandler settings;
	
	private static MainLauncher mainFrame;
	
	private VersionHandler version = new VersionHandler();
		
	/**
	 * Driven by stateChanged, which VersionHandler and the download code call with 0–100 progress
	 * values.
	 */
	private final JProgressBar bar;	
	
	/**
	 * Describes one java executable found on disk; version fields are only meaningful after
	 * check() returns true.
	 */
	public static class JREVersion {
		
		public double version;
		
		public String versionString;
		
		public boolean is64Bit;
		
		protected String path;
		
		public JREVersion(String line) {
			path = line;
		}
		
		/**
		 * Runs the executable with -version and parses its output; returns false if the process
		 * cannot start or the number does not parse.
		 */
		public boolean check() {
			 
			try {
				List<String> cmdarray = new ArrayList<String>();
				cmdarray.add(path);
				cmdarray.add("-version");

				ProcessBuilder pb = new ProcessBuilder(cmdarray);
				Process process = pb.start();
				
				// The version banner is read from the error stream, because java -version writes
				// it there rather than to stdout.
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				
				String line = null;
				String output = "";
				
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("java version")) {
						versionString = line.replaceAll("(java version)|\"", "");
					}
					output += " " + line;
				}
				
				reader.close();
				
				if (output.contains("64-Bit")) is64Bit = true;
				
				// Joins every group after the first dot into the fraction so the result parses as
				// a double, e.g. "1.8.0_201" becomes "1.80_201" here and "1.80201" after the
				// filter below.
				String[] split = versionString.split("\\.");
				
				if (split.length > 1) {
					versionString = split[0] + ".";
					for (int i = 1; i < split.length; ++i) {
						versionString += split[i];
					}
				}
				
				versionString = versionString.replaceAll("[^0-9.]","");
								
				version = Double.parseDouble(versionString);
				
				return true;
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return false;
		}
	}
	
	private JPanel cp = new JPanel();
	public JLabel status = new JLabel();
	
	/**
	 * Volatile because the key listener sets them on the event thread while the update thread
	 * reads them.
	 */
	public static volatile boolean forceUpdate = false;
	public static volatile boolean skipArgs = false;
	/**
	 * Heap size in megabytes as text, or null when no memory setting is active; reboot uses null
	 * to pick its failure message.
	 */
	private static String memMB;
	
	public static boolean preferIPV4 = false;
	
    /**
     * Builds a fixed-size 350x90 window centred on screen, e.g. at x=785, y=495 on a 1920x1080
     * display.
     */
    public MainLauncher() {
        // generate gui
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

        int width = 350;
        int height = 90;
        
        bar = new JProgressBar();
        bar.setStringPainted(true);

        setIconImage(Toolkit.getDefaultToolkit().getImage(MainLauncher.class.getResource("/org/velmera/launcher/favicon.png")));
        
        setResizable(false);
		 
        setTitle("Craftland LauncherLoader");
        
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        cp.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(cp);
        // A null layout means every component needs the explicit setBounds calls below.
        cp.setLayout(null);
        
        
        status.setText("Checking for new launcher version");
        cp.add(status);
        cp.add(bar);
        
        setBounds((dim.width - width) / 2, (dim.height - height) / 2, width, height);
        bar.setBounds(15, height - 55, width - 30, 24);
        status.setBounds(15,  8, width - 30, 20);
        
        // The frame listens for keys itself so Shift or Control pressed while it is shown can
        // change the later flow.
        addKeyListener(this);
        this.setVisible(true);
    }

	/**
	 * Any Throwable during startup is shown in an error dialog instead of a console trace.
	 */
	public static void main(String[] args) {
		try {
			for (int i = 0; i < args.length; ++i) {
				// Only --portable is matched case-insensitively; --url needs a following value and
				// strips any quotes from it.
				if (args[i].equalsIgnoreCase("--portable")) {
					PlatformUtils.setPortable(true);
				} else if(args[i].equals("--url") & (i + 1 < args.length)) {
					VersionHandler.launcherURL = args[++i].replaceAll("'|\"", "");
					System.out.println("Using custom launcher url '" + VersionHandler.launcherURL + "'");
				} else if(args[i].equals("--preferipv4")) {
					preferIPV4 = true;
				}
			}
				// Saved after parsing so reboot forwards all arguments, including --url and its
				// value.
				args_temp = args;

				initSettings();	
				
				try {
					UIManager.setLookAndFeel(
							UIManager.getSystemLookAndFeelClassName());
				} catch (Exception e) {
					e.printStackTrace();
				}

				mainFrame = new MainLauncher();
				mainFrame.setVisible(true);
				mainFrame.onLoad();
		} catch (Throwable e) {
			JOptionPane.showMessageDialog(null, e.getMessage(), e.getClass().getSimpleName(),
					JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Moves an old properties file into config/launcher.properties before SettingsHandler loads
	 * it, so earlier settings carry over.
	 */
	private static void initSettings() {
		// Init Settings
		(new File(PlatformUtils.getWorkingDirectory(), "config")).mkdirs();
		
		File configFile = new File(PlatformUtils.getWorkingDirectory(), "mods" + File.separator + "craftland" + File.separator + "craftland.properties");
		File newFile = new File(PlatformUtils.getWorkingDirectory(), "config" + File.separator + "launcher.properties");

		if (configFile.exists()) {
			configFile.renameTo(newFile);
		}

		settings = new SettingsHandler("/defaults/craftland.properties", newFile);
		settings.load();
		
		memMB = null;
		
		if (settings.checkProperty("memory") && settings.getPropertyInteger("memory") != 0) {
			// Shift binds looser than +, so this is 1 << (8 + memory); a memory value of 2 gives 1
			// << 10 = 1024 MB.
			int mem = 1 << 8 + settings.getPropertyInteger("memory");
			memMB = String.valueOf(mem);
		}
	}
	
	static String command = "java";
	/**
	 * All network and file work runs on a daemon thread so the window keeps repainting; the thread
	 * ends by rebooting, exiting or leaving an error on screen.
	 */
	private void onLoad() {
		Thread updateThread = new Thread(new Runnable() {
			public void run() {
				// A missing launcher jar always requires an update.
				boolean update = !getJarPath().exists();	
				double local = 0;
				File versionFile = new File(PlatformUtils.getWorkingDirectory(), "launcherversion.txt");

				try {
					// forceUpdate is read only after this pause, so a Shift press during it still
					// takes effect.
					Thread.sleep(600);
					
					// Force check for an update
					if (forceUpdate || update) {
						if (getJarPath().exists()) {
							JOptionPane.showMessageDialog(MainLauncher.this, "Forcing update!", "Loader", JOptionPane.INFORMATION_MESSAGE);
						}
						// Deleting the stored version makes the comparison below treat the jar as
						// outdated.
						if (versionFile.exists()) {
							versionFile.delete();
						}
					}
					
					version.loadVersions(MainLauncher.this);
				} catch (SocketException e) {
					// An "invalid argument" socket error offers a restart with the IPv4
					// preference; if the user declines or the restart fails, the error dialog
					// still follows.
					if(e.getMessage().toLowerCase().contains("invalid argument")) {
						int result = JOptionPane.showConfirmDialog(null, "Can't load versions.txt\nRestart with ipv6 fix?", "Can't load versions.txt", JOptionPane.YES_NO_OPTION);
						if(result == JOptionPane.YES_OPTION) {                                                                              
							preferIPV4 = true;
							try {
								reboot(true);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
                    }
					setAlwaysOnTop(false);
					JOptionPane.showMessageDialog(MainLauncher.this, e.getMessage(), "Can't load versions.txt", JOptionPane.ERROR_MESSAGE);
					return;
				} catch (Exception e) {
					setAlwaysOnTop(false);
					JOptionPane.showMessageDialog(MainLauncher.this, e.getMessage(), "Can't load versions.txt", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				// mcVersion stays -1 when the remote list lacked a valid versionmc entry, which is
				// treated as a failed connection.
				if (version.mcVersion == -1) {
					status.setForeground(Color.red);
					bar.setForeground(Color.red);
					status.setText("Cannot connect to updates.example");
					return;
				}
	            // Update is decided by exact equality of the stored and remote launcher numbers,
	            // so a stored value that is lower or higher both trigger a download.
	            if (versionFile.exists()) {
					try {
						local = Double.parseDouble(VersionHandler.readVersionFile(versionFile));
						if (local == version.getVersion("launcher")) {
							update = false;
						} else {
							update = true;
						}
					} catch (Exception e) {
						setAlwaysOnTop(false);
						JOptionPane.showMessageDialog(MainLauncher.this, e.getMessage(), "Can't read " + versionFile.getPath(), JOptionPane.ERROR_MESSAGE);
						update = true;
					}
	            } else {
	            	update = true;
	            }
	            // Found new launcher version
	            if (update) {
	            	status.setText("New launcher version found: " + version.getVersion("launcher"));
	            	
					String url = version.getURL("modlauncher");
					try {
						// The old jar is removed first, so its presence afterwards shows the
						// download produced a file.
						File launcher = getJarPath();
						if (launcher.exists()) {
							launcher.delete();
						}
						
						Download launcherDownload = new Download(MainLauncher.this, url, launcher.getPath());
						launcherDownload.load();
						
						if (launcher.exists()) {
							// The version is recorded only after a jar exists, so a failed
							// download leaves the next start to retry.
							VersionHandler.writeVersionFile(versionFile, String.valueOf(version.getVersion("launcher")));
							reboot(true);
						} else {
							status.setForeground(Color.RED);
							status.setText("Update failed!");
						}
					} catch (Exception e) {
						status.setForeground(Color.RED);
						status.setText("Update failed!");
						setAlwaysOnTop(false);
						JOptionPane.showMessageDialog(MainLauncher.this, e.getMessage() + " while loading " + url, "Update failed", JOptionPane.ERROR_MESSAGE);
					}
	            } else {
	            	// memMB prints as "null" here when no memory setting is active.
	            	status.setText("Starting launcher with " + memMB + "Mb memory");
					try {
						reboot(false);
					} catch (Throwable e) {
						JOptionPane.showMessageDialog(null, e.getMessage(), e.getClass().getSimpleName(),
								JOptionPane.ERROR_MESSAGE);
					}
	            }
			}
		});
		// As a daemon the thread does not keep the JVM alive after the window closes.
		updateThread.setDaemon(true);
		updateThread.start();
	}

	/**
	 * Lists every java.exe below the Windows ProgramFiles folder by running a recursive dir
	 * through cmd, and keeps those whose check() succeeds.
	 */
	private static List<JREVersion> searchJRE() {
		List<JREVersion> found = new ArrayList<JREVersion>();
		try {
			List<String> cmdarray = new ArrayList<String>();

			String cmd = "cmd /C dir java.exe /B /S";
			for(String p : cmd.split(" ")) {
				cmdarray.add(p);
			}
			ProcessBuilder pb = new ProcessBuilder(cmdarray);
			pb.directory(new File(System.getenv("ProgramFiles")));
			Process process = pb.start();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			
			String line = null;  
			while ((line = reader.readLine()) != null) {
				JREVersion version = new JREVersion(line);
				if (version.check()) {
					found.add(version);
				}
			}

			reader.close();
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(null, e.getMessage(), e.getClass().getSimpleName(),
			JOptionPane.ERROR_MESSAGE);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, e.getMessage(), e.getClass().getSimpleName(),
			JOptionPane.ERROR_MESSAGE);
		}
		return found;	
	}	
	
	private static String getStoredJVMPath() {
		return settings.getPropertyString("jvmPath");
	}
	
	/**
	 * True only when a jvmPath setting exists and points at an existing regular file.
	 */
	private static boolean hasStoredJVMPath() {
		if (settings.checkProperty("jvmPath")) {
			File path = new File(settings.getPropertyString("jvmPath"));
			if (path.isFile()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Uses put for a new key and changeProperty for an existing one.
	 */
	private static void setStoredJVMPath(String path) {
		if (!settings.checkProperty("jvmPath"))
			settings.put("jvmPath", path);
		else
			settings.changeProperty("jvmPath", path);
	}
	
	/**
	 * Appends -Xmx from the memory setting (same 1 << (8 + n) rule as initSettings) and splits
	 * vmargs on whitespace into separate arguments.
	 */
	private static void addJVMArgs(ArrayList<String> params) {
		if (settings.checkProperty("memory")) {
			if (settings.getPropertyInteger("memory") != 0) {
				int mem = 1 << 8 + settings.getPropertyInteger("memory");
				params.add("-Xmx" + mem + "m");
			}
		}
		if (settings.checkProperty("vmargs")) {
			if (settings.getPropertyString("vmargs").length() > 0) {
				for (String arg : settings.getPropertyString("vmargs").trim().split("\\s+")) {
					params.add(arg);
				}
			}
		}
	}
	
	/**
	 * Location the update downloads to and the child JVM's classpath.
	 */
	public static File getJarPath() {
		return new File(PlatformUtils.getWorkingDirectory(), "launcher.jar");
	}
	
	/**
	 * Throws rather than guessing when the os.name property is absent.
	 */
	private static boolean isWindows()
	{
		String os = System.getProperty("os.name");
		if (os == null)
		{
			throw new IllegalStateException("os.name");
		}
		os = os.toLowerCase();
		return os.startsWith("windows");
	}
	
	/**
	 * Starts org.velmera.launcher.Main from the downloaded jar in a new JVM and exits this one
	 * once the child prints OK_OK. With nag true the user must confirm; declining returns without
	 * exiting.
	 */
	public static void reboot(boolean nag) throws Exception {
		
		int result = JOptionPane.YES_OPTION; 
		
		if (nag) {
			result = JOptionPane.showConfirmDialog(null, "The launcher needs to be restarted to apply changes.\nRestart now?", "Launcher updated",
				JOptionPane.YES_NO_OPTION);
		}
		
			if (result != JOptionPane.YES_OPTION) {
				return;
			}
			
			ArrayList<String> params = new ArrayList<String>();
			params.add(command);
			
			// Both flags suppress memory and vmargs; skipArgs is also set after a failed start so
			// the retry runs with defaults.
			if (!forceUpdate && !skipArgs) {
				addJVMArgs(params);
			}
			
			if (preferIPV4) {
				// Prefer IPv4 over IPv6 addresses
				params.add("-Djava.net.preferIPv4Stack=true");
				params.add("-Djava.net.preferIPv6Addresses=false");
			}

			params.add("-classpath");
			params.add(getJarPath().getPath());
			params.add("org.velmera.launcher.Main");
			for (String arg : args_temp) {
				params.add(arg);
			}
			// Repeated as a program argument so the child can pass the IPv4 choice on to later
			// restarts.
			if(preferIPV4) {
				params.add("--preferipv4");
			}
			params.add("-loaderpath");
			// Passes the file system location of this loader's own code to the child.
			params.add(MainLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());

			
			ProcessBuilder pb = new ProcessBuilder(params);
			Process process = pb.start();

			Thread.sleep(400);
			
			if (process == null) {
				throw new Exception("!");
			}
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			
			String line = null;
			boolean goodstart = false;
			
			// Blocks until the child prints OK_OK or closes its stdout; reaching end of stream
			// without that line counts as a failed start.
			while ((line = reader.readLine()) != null) {
				if (line.equalsIgnoreCase("OK_OK")) {
					goodstart = true;
					break;
				}
			}
			reader.close();
			
			// A start that already skipped custom arguments has no fallback left, so the failure
			// is thrown to the caller.
			if (!goodstart && skipArgs) {
				throw new Exception("Failed to start JVM.");
			}
			// Otherwise vmargs and memory are cleared and one retry is made with skipArgs set; a
			// second failure is thrown by the check above.
			if (!goodstart) {
				if (memMB != null) {				
					JOptionPane.showMessageDialog(null, "Failed to start JVM with "+memMB+"Mb of memory!\nTry to install Java 64 Bit\n\nWill start with default arguments and memory.", "Failed to start", JOptionPane.WARNING_MESSAGE);
					if (settings.checkProperty("vmargs"))
						settings.changeProperty("vmargs", "");
					if (settings.checkProperty("memory"))
						settings.changeProperty("memory", 0);
					skipArgs = true;
					reboot(false);
				} else {
					JOptionPane.showMessageDialog(null, "Failed to start JVM.\nWill start with default arguments and memory.", "Failed to start", JOptionPane.WARNING_MESSAGE);
					if (settings.checkProperty("vmargs"))
						settings.changeProperty("vmargs", "");
					if (settings.checkProperty("memory"))
						settings.changeProperty("memory", 0);
					skipArgs = true;
					reboot(false);
				}
			}
			
		// Reached after a good start, or after a retry that returned, and ends this loader.
		System.exit(0);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
	}
	
	/**
	 * Progress is rounded to a whole percent and shown next to the file name.
	 */
	public void stateChanged(String fileName, float progress) {
		int intProgress = Math.round(progress);
		bar.setValue(intProgress);
		bar.setString(intProgress + "% " + fileName);
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
			// Force update on shift key
			forceUpdate = true;
		}
		if (e.getKeyCode() == KeyEvent.VK_CONTROL) {
			// Skip custom JVM arguments on control key
			skipArgs = true;
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {

	}
}
