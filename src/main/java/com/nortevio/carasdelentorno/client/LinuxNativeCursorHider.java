/*
 * Hides and re-shows the GLFW window's mouse cursor on Linux by calling XFixes through JNA. The
 * first hide makes a single initialization attempt that reads the X11 display and window handles
 * from GLFW and loads the library. After that, hide and show act only while those handles are set.
 * Any native failure goes through disable, which clears the handles, so both calls become no-ops
 * for the rest of the run.
 */
package com.nortevio.carasdelentorno.client;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.lwjgl.glfw.GLFWNativeX11;

/** Hides the X11 cursor through XFixes on Linux. */
final class LinuxNativeCursorHider {
	private static XFixes xfixes;
	private static Pointer display;
	private static NativeLong window;
	private static boolean initializationAttempted;
	private static boolean hidden;

	private LinuxNativeCursorHider() {}

	static void hide(long glfwWindow) {
		// The hidden flag makes repeated hide calls return at once.
		if (!Platform.isLinux() || hidden) return;
		if (!initializationAttempted) initialize(glfwWindow);
		if (xfixes == null || display == null || window == null) return;
		try {
			xfixes.XFixesHideCursor(display, window);
			hidden = true;
		} catch (Throwable error) {
			disable(error);
		}
	}

	static void show() {
		// show acts only after a successful hide.
		if (!hidden || xfixes == null || display == null || window == null) return;
		try {
			xfixes.XFixesShowCursor(display, window);
			hidden = false;
		} catch (Throwable error) {
			disable(error);
		}
	}

	private static void initialize(long glfwWindow) {
		// This is set before anything can fail, so a missing library or a zero handle is tried
		// only once.
		initializationAttempted = true;
		try {
			long displayHandle = GLFWNativeX11.glfwGetX11Display();
			long windowHandle = GLFWNativeX11.glfwGetX11Window(glfwWindow);
			// A zero handle leaves xfixes unset, so later hide calls keep returning early.
			if (displayHandle == 0L || windowHandle == 0L) return;

			xfixes = loadXFixes();
			display = new Pointer(displayHandle);
			window = new NativeLong(windowHandle);
			System.out.println("[EnvironmentFaces/Mouse] XFixes enabled to hide the cursor on XWayland.");
		} catch (Throwable error) {
			disable(error);
		}
	}

	/**
	 * Tries the library by name, then by its soname, then scans the Nix store for the first
	 * libxfixes package that holds lib/libXfixes.so.3.
	 */
	private static XFixes loadXFixes() {
		try {
			return Native.load("Xfixes", XFixes.class);
		} catch (UnsatisfiedLinkError ignored) {
			try {
				return Native.load("libXfixes.so.3", XFixes.class);
			} catch (UnsatisfiedLinkError standardPathFailure) {
				// Fall back to a libxfixes package directly under the Nix store.
				Path nixStore = Path.of("/nix/store");
				if (!Files.isDirectory(nixStore)) throw standardPathFailure;

				try (Stream<Path> entries = Files.list(nixStore)) {
					Path library = entries
							.filter(Files::isDirectory)
							.filter(path -> path.getFileName().toString().contains("-libxfixes-"))
							.map(path -> path.resolve("lib/libXfixes.so.3"))
							.filter(Files::isRegularFile)
							.findFirst()
							.orElseThrow(() -> standardPathFailure);
					return Native.load(library.toAbsolutePath().toString(), XFixes.class);
				} catch (UnsatisfiedLinkError error) {
					throw error;
				} catch (Throwable lookupFailure) {
					standardPathFailure.addSuppressed(lookupFailure);
					throw standardPathFailure;
				}
			}
		}
	}

	/**
	 * hidden is reset even if the cursor was hidden when the error occurred, so a later show does
	 * nothing.
	 */
	private static void disable(Throwable error) {
		hidden = false;
		xfixes = null;
		display = null;
		window = null;
		System.out.println("[EnvironmentFaces/Mouse] XFixes unavailable; GLFW capture continues: "
				+ error.getClass().getSimpleName());
	}

	/**
	 * JNA binds each method to the native function with the same name.
	 */
	private interface XFixes extends Library {
		void XFixesHideCursor(Pointer display, NativeLong window);
		void XFixesShowCursor(Pointer display, NativeLong window);
	}
}
