package go.adapi;

import go.Seq;

public abstract class Adapi  {
	private Adapi() {} // uninstantiable
	
	// touch is used to initialize this class from another package.
	//
	// A normal Java package has a one-to-many relationship with its classes.
	// It is possible to load a Java package without using any of its classes
	// or objects, but it takes a touch of the package to do it with gobind.
	public static void touch() {}
	
	/**
	 * Registers the native methods. It must run after Seq.touch() has loaded the Go library, and
	 * it runs once when the class loads.
	 */
	private static native void _init();
	static {
		// Look up the native methods, so they can be used by other classes
		// in this package that are loaded.
		Seq.touch(); // for loading the Go library
		_init();
	}
	
			/**
 Extracts the manifest from the given path
 */
	public static native String extractManifest(String path);
}
