package com.symbol.msr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/** The host's side of the stand-in reader (stubs/msr.c): the folder MSR_DEVICE is the reader. */
final class StandInReader {

	/**
	 * Read once when the class loads; with MSR_DEVICE unset, Paths.get throws and every test using
	 * this class fails.
	 */
	private static final Path DEVICE = Paths.get(System.getenv("MSR_DEVICE"));

	private StandInReader() {
	}

	static void attach() throws IOException {
		Files.createDirectories(DEVICE);
	}

	static void detach() throws IOException {
		// The swipe file goes first, since a folder that still holds it cannot be deleted.
		Files.deleteIfExists(DEVICE.resolve("swipe"));
		Files.deleteIfExists(DEVICE);
	}

	/** Swipes a card: the reader's raw output, written aside and renamed so that it is never read half-written. */
	static void swipe(byte[] output) throws IOException {
		Path part = Files.write(DEVICE.resolve("swipe.part"), output);
		// Both paths are in the same folder, so the move is a rename and a reader polling for
		// "swipe" sees either nothing or the whole file.
		Files.move(part, DEVICE.resolve("swipe"), StandardCopyOption.ATOMIC_MOVE);
	}

	/** The reader's unencrypted output for a card with tracks 1 and 2: statuses, lengths, then the tracks from byte 9. */
	static byte[] twoTrackSwipe(String track1, String track2) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Lengths sit at bytes 3 and 4; the example's tracks give 33 and 23.
		out.writeBytes(new byte[] { 0, 0, 0, (byte) track1.length(), (byte) track2.length(), 0, 0, 0, 0 });
		out.writeBytes(track1.getBytes());
		out.writeBytes(track2.getBytes());
		return out.toByteArray();
	}

	/** Runs the main looper, as the host's would, until done or five seconds have passed. */
	static void idleMainLooperUntil(BooleanSupplier done) throws InterruptedException {
		// Checks done before each pass, so it returns at once if already true; otherwise it idles
		// every 10 ms.
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
