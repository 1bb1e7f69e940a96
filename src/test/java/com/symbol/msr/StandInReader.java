package com.symbol.msr;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** The host's side of the stand-in reader (stubs/msr.c): the folder MSR_DEVICE is the reader. */
final class StandInReader {

	private static final Path DEVICE = Paths.get(System.getenv("MSR_DEVICE"));

	private StandInReader() {
	}

	static void attach() throws IOException {
		Files.createDirectories(DEVICE);
	}

	static void detach() throws IOException {
		Files.deleteIfExists(DEVICE.resolve("swipe"));
		Files.deleteIfExists(DEVICE);
	}

	/** Swipes a card: the reader's raw output, written aside and renamed so that it is never read half-written. */
	static void swipe(byte[] output) throws IOException {
		Path part = Files.write(DEVICE.resolve("swipe.part"), output);
		Files.move(part, DEVICE.resolve("swipe"), StandardCopyOption.ATOMIC_MOVE);
	}
}
