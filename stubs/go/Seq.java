// Stand-in for gomobile's go.Seq (the loader of the Go library "gojni" that go.adapi.Adapi binds
// to); the gomobile runtime is not served. Only the member Adapi calls.
package go;

public final class Seq {

	/**
	 * Loads the Go library, as gomobile's loader does.
	 */
	public static void touch() {
		System.loadLibrary("gojni");
	}
}
