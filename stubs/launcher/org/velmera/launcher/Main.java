// Stand-in for the launcher that the loader downloads as launcher.jar and starts in a new JVM.
// The real launcher can't be had here; this one only tells the loader that it started.
package org.velmera.launcher;

public class Main {

	public static void main(String[] args) {
		System.out.println("OK_OK");
	}
}
