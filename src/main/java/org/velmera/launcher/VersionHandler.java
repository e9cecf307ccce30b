/*
 * Downloads a key=value version list from a base URL and keeps launcher component versions and
 * download URLs in maps for MainLauncher. loadVersions reports progress to the frame as it reads.
 * It also provides helpers that store a single version string in a small binary file and copy
 * files through NIO channels.
 */
package org.velmera.launcher;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.HashMap;

public class VersionHandler {
		
	/**
	 * Base URL for the version list; main replaces it when --url is given.
	 */
	public static String launcherURL = "http://updates.example/mod/1.0/";
	    
    public HashMap<String, Double> versions = new HashMap<String, Double>();
    
    public HashMap<String, String> urls = new HashMap<String, String>();

    /**
     * Stays -1 until a valid versionmc line is read, and callers treat -1 as a failed load.
     */
    public Long mcVersion = -1L;
    
    
    public void loadVersions(MainLauncher listener) throws SocketException, IOException, URISyntaxException {
    	
		BufferedReader in = new BufferedReader(new InputStreamReader(new URL(launcherURL + "launcherversion.php").openStream()));
		String line = null;
		
		try {
			int progress = 0;
			while ((line = in.readLine()) != null) {
							
				// Comment lines and lines without '=' are skipped and do not advance progress.
				if (line.trim().startsWith("#")) continue;
				// Only the text between the first and second '=' is kept as the value.
				String[] setting = line.split("=");
			
				if (setting.length < 2) continue;

				setting[0] = setting[0].trim();
				setting[1] = setting[1].trim();
			
				if (setting[0].equalsIgnoreCase("versionmc")) {
					try {
						mcVersion = Long.valueOf(setting[1]);
					} catch (Exception e) { e.printStackTrace(); mcVersion = -1L; }
				} else if (setting[0].startsWith("version")) {
					try {					
						// The "version" prefix is stripped to form the key, so
						// "versionlauncher=1.5" stores launcher -> 1.5.
						versions.put(setting[0].replaceFirst("version", ""), Double.valueOf(setting[1]));
					} catch (Exception e) { e.printStackTrace(); }
				} else if (setting[0].startsWith("url")) {
					try {					
						// Likewise "urlmodlauncher" stores under "modlauncher", with double quotes
						// removed from the value.
						urls.put(setting[0].replaceFirst("url", ""), setting[1].replaceAll("\"", ""));
					} catch (Exception e) { e.printStackTrace(); }
				}			
				// Each counted line adds 5%, so progress reaches 100 after 20 lines and can exceed
				// it with more.
				progress += 5;
				listener.stateChanged("version.txt", progress);
			}		
		} finally {
			in.close();
		}
		if (mcVersion != -1L) {
			listener.stateChanged("version.txt", 100);
		} else {
			listener.stateChanged("Failed to load version.txt", 0);			
		}
    }
    
    /**
     * Returns 0.0 for an unknown type rather than null.
     */
    public double getVersion(String type) {
    	return (versions.get(type) == null) ? 0.0 : versions.get(type).doubleValue();
    }

    public boolean hasVersion(String type) {
    	return (versions.get(type) == null) ? false : true;
    }
    
    /**
     * Returns an empty string for an unknown type.
     */
    public String getURL(String type) {
    	return (urls.get(type) == null) ? "" : urls.get(type);
    }
    
    
    /**
     * Reads the modified-UTF string written by writeVersionFile, so the file must come from that
     * method.
     */
    public static String readVersionFile(File file) throws Exception {
    	DataInputStream dis = new DataInputStream(new FileInputStream(file));
    	try {
    		return dis.readUTF();
    	} finally {
    		dis.close();
    	}
    }
    
    public static void writeVersionFile(File file, String version) throws Exception {
    	DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
    	dos.writeUTF(version);
    	dos.close();
    }
    
	/**
	 * Creates missing parent directories of the target before opening it, then copies the whole
	 * source in one channel transfer.
	 */
	public static void copyFile(File in, File out) throws IOException 
	{	    
	    FileChannel inChannel = new FileInputStream(in).getChannel();
	    // Parent directories must exist before the output stream is opened
	    File parent = out.getParentFile();
        if (!out.exists() && parent != null) {
            parent.mkdirs();
        }
	    FileChannel outChannel = new FileOutputStream(out).getChannel();
        try
        {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } 
        catch (IOException e) 
        {
            throw e;
        }
        finally 
        {
            if (inChannel != null) inChannel.close();
            if (outChannel != null) outChannel.close();
        }
   }
}
