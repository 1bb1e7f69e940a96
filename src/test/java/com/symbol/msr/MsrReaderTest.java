/*
 * Tests the MSR calls that talk to an attached reader: open and close, raw commands, applying and
 * reading back settings, the serial number, the encryption check, connection broadcasts and swipe
 * delivery. Before each test the reader folder is created, and after each test the MSR is closed
 * and the folder removed. Settings are checked by sending a read frame through sendCommand and
 * taking the data field out of the reply. The reply must start with ACK, followed by STX, the
 * function ID, a length byte, the data, ETX and an LRC.
 */
package com.symbol.msr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MsrReaderTest {

	/**
	 * First byte of every reply to an accepted command; readSetting fails its assertion on any
	 * other byte.
	 */
	private static final int ACK = 0x06;

	/**
	 * JUnit builds a new test instance per method, so each test gets its own MSR.
	 */
	private final MSR msr = new MSR();

	@Before
	public void attachReader() throws IOException {
		StandInReader.attach();
	}

	@After
	public void closeAndDetachReader() throws IOException {
		// Called even in tests that never opened the reader; its return value is ignored.
		msr.close();
		StandInReader.detach();
	}

	/** STX 'R' fid ETX LRC */
	private static byte[] readFrame(int fid) {
		// The LRC is the XOR of STX, 'R', the function ID and ETX; for fid 0x23 that is 0x02^0x52
		// = 0x50, ^0x23 = 0x73, ^0x03 = 0x70.
		return new byte[] { 0x02, 0x52, (byte) fid, 0x03, (byte) (0x02 ^ 0x52 ^ fid ^ 0x03) };
	}

	/** The data of one setting, out of ACK STX fid len data ETX LRC. */
	private byte[] readSetting(int fid) {
		byte[] resp = new byte[MSR.MSRDATA_RECV_BUF_SIZE];
		msr.sendCommand(readFrame(fid), resp);
		assertEquals(ACK, resp[0]);
		// resp[3] is the data length, so a one-byte setting is copied from resp[4] up to resp[5];
		// no byte past that is returned.
		return Arrays.copyOfRange(resp, 4, 4 + resp[3]);
	}

	@Test
	public void openConfiguresTheHeadAndCloseReleasesIt() {
		assertEquals(MSR.EC_SUCCESS, msr.open());
		// After open, these four function IDs must hold exactly the bytes shown.
		assertArrayEquals(new byte[] { 0x30 }, readSetting(0x23));
		assertArrayEquals(new byte[] { 0x00 }, readSetting(0x21));
		assertArrayEquals(new byte[] { 0x30 }, readSetting(0x13));
		assertArrayEquals(new byte[] { 0x00 }, readSetting(0x17));
		assertEquals(MSR.EC_SUCCESS, msr.close());
		// A second close after a successful one reports the device not ready rather than success.
		assertEquals(MSR.EC_DEV_NOT_READY, msr.close());
	}

	@Test
	public void openWithNoReaderAttachedIsNotReady() throws IOException {
		StandInReader.detach();
		assertEquals(MSR.EC_DEV_NOT_READY, msr.open());
	}

	@Test
	public void driverVersionComesFromTheDriver() {
		assertEquals(100, msr.getDriverVersion());
	}

	@Test
	public void sendCommandCopiesTheResponseUnlessTheBufferIsTooSmall() {
		byte[] resp = new byte[MSR.MSRDATA_RECV_BUF_SIZE];
		int len = msr.sendCommand(readFrame(0x4E), resp);
		assertEquals(6 + "MSR0001234".length(), len);
		assertEquals(ACK, resp[0]);
		assertEquals(0x4E, resp[2]);
		// The reply for 0x4E is 16 bytes (ACK, STX, fid, length, ten data bytes, ETX, LRC), so a
		// 15-byte buffer must give EC_RECV_OVER_LEN instead of a partial copy.
		assertEquals(MSR.EC_RECV_OVER_LEN, msr.sendCommand(readFrame(0x4E), new byte[len - 1]));
	}

	@Test
	public void applySettingStoresWhatTheReaderAcceptsAndThrowsOnARefusal() throws Exception {
		msr.applySetting(MSR.PrePANIDScript, 0x04);
		// The value applied through the script reads back as the single data byte of function ID
		// 0x49.
		assertArrayEquals(new byte[] { 0x04 }, readSetting(0x49));
		// An empty value array must make applySetting throw.
		assertThrows(Exception.class, () -> msr.applySetting(MSR.PostPANIDScript, new int[0]));
	}

	@Test
	public void reviewListsEachSettingHeld() {
		assertEquals(MSR.EC_SUCCESS, msr.open());
		List<String> settings = MSR.reviewMSRSettings(msr);
		// Each entry prints the function ID and data bytes in lowercase hex without leading zeros,
		// each byte followed by a space, while the length is printed in decimal.
		assertTrue(settings.containsAll(Arrays.asList("FuncID=13 Length=1 Data=30 ", "FuncID=17 Length=1 Data=0 ",
				"FuncID=21 Length=1 Data=0 ", "FuncID=23 Length=1 Data=30 ",
				"FuncID=4e Length=10 Data=4d 53 52 30 30 30 31 32 33 34 ")));
		// Fails if any setting appears twice in the review.
		assertEquals(settings.size(), settings.stream().distinct().count());
	}

	@Test
	public void serialNumberIsItsFrameInHexOrNullWithNoReader() throws IOException {
		// The serial number comes back as its whole frame without the ACK: STX, fid 0x4E, length
		// 0x0a, the data, ETX and the LRC 0x3d. That LRC is the XOR of every byte from STX to ETX.
		assertEquals("2 4e a 4d 53 52 30 30 30 31 32 33 34 3 3d ", MSR.MsrSerialNo());
		StandInReader.detach();
		// With the reader folder gone, null is returned instead of a string.
		assertNull(MSR.MsrSerialNo());
	}

	@Test
	public void encryptedOnlyAtSecurityLevelThree() throws Exception {
		int[] securityLevelScript = { MSR.SecurityLevelCheck, 0x01 };
		assertFalse(MSR.isMsrEncrypted());
		try {
			msr.applySetting(securityLevelScript, 0x33);
			assertTrue(MSR.isMsrEncrypted());
		} finally {
			// Puts the level back to 0x31 even when an assertion above fails.
			msr.applySetting(securityLevelScript, 0x31);
		}
	}

	@Test
	public void connectionBroadcastsReachTheCallbackUntilUnregistered() {
		Context context = RuntimeEnvironment.getApplication();
		List<Boolean> changes = new ArrayList<>();
		MSR.MsrRegisterRecv(context);
		MSR.setNotificationCallback(changes::add);

		context.sendBroadcast(new Intent("MSR.SCAN.ACCESSORY.CONNECTION"));
		shadowOf(Looper.getMainLooper()).idle();
		// A connection broadcast calls the callback once with true.
		assertEquals(Arrays.asList(true), changes);
		assertTrue(MSR.isMsrConnected());

		context.sendBroadcast(new Intent("MSR.SCAN.ACCESSORY.DISCONNECTION"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(true, false), changes);
		assertFalse(MSR.isMsrConnected());

		// After unregistering, a further broadcast must leave the list of changes unchanged.
		MSR.MsrUnRegisterRecv();
		context.sendBroadcast(new Intent("MSR.SCAN.ACCESSORY.CONNECTION"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(true, false), changes);
	}

	@Test
	public void aSwipeReachesTheCallbackOnceAndItsTracksParse() throws Exception {
		String track1 = "%B4111111111111111^DOE/JOHN^2512?";
		String track2 = ";4111111111111111=2512?";
		byte[] output = StandInReader.twoTrackSwipe(track1, track2);
		List<byte[]> swipes = new ArrayList<>();
		assertEquals(MSR.EC_SUCCESS, msr.open());
		// Keeps a copy of the first size bytes, which is what the later assertion compares with
		// the swiped output.
		msr.setSwypeCallback((bytes, size) -> swipes.add(Arrays.copyOf(bytes, size)));

		StandInReader.swipe(output);
		Thread.sleep(200); // the main looper comes to the swipe only after further polls
		StandInReader.idleMainLooperUntil(() -> !swipes.isEmpty());
		Thread.sleep(100); // further polls, which must not hand the swipe on again
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly one delivery is expected, even though more polls ran during the second sleep.
		assertEquals(1, swipes.size());
		assertArrayEquals(output, swipes.get(0));
		Bundle tracks = MSR.processSwipeOutput(swipes.get(0), swipes.get(0).length, 0);
		assertEquals(track1, new String(tracks.getByteArray(MSR.TRACK1_TAG)));
		assertEquals(track2, new String(tracks.getByteArray(MSR.TRACK2_TAG)));
	}
}
