/*
 * Checks how processSwipeOutput turns a reader's raw swipe output into a Bundle of tagged fields.
 * Unencrypted output is a nine-byte header with the track lengths in bytes 3 to 5, followed by the
 * tracks. Other output is wrapped by encryptedFrame in STX, a two-byte length, LRC, checksum and
 * ETX around card data. That card data starts with a seven-byte header of card type, status, three
 * track lengths, a byte set to 0x03 in the enhanced, other-type and truncated tests, and a mask.
 * The final tests show that a bad LRC or a cut frame gives null, and that a short unencrypted
 * output still yields a Bundle.
 */
package com.symbol.msr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeParsingTest {

	private static final String T1 = "%B4111111111111111^DOE/JOHN^2512?";
	private static final String T2 = ";4111111111111111=2512?";

	private static byte[] bytes(String s) {
		// US-ASCII keeps one byte per character, so the byte counts match the String lengths
		// written into the headers.
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] filled(int length, int value) {
		byte[] b = new byte[length];
		Arrays.fill(b, (byte) value);
		return b;
	}

	/** STX, little-endian length, card data, LRC, checksum, ETX. */
	private static byte[] encryptedFrame(byte[] cardData, int lrcFlip) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The LRC is the XOR and the checksum the byte-wise sum, modulo 256, of the card data
		// only; STX, the length bytes and ETX are not included.
		byte lrc = 0, sum = 0;
		for (byte c : cardData) {
			lrc ^= c;
			sum += c;
		}
		out.write(0x02);
		out.write(cardData.length & 0xFF);
		// For 10 bytes of card data the length goes out as 0x0A then 0x00, and the frame is 3 + 10
		// + 3 = 16 bytes; write keeps only the low eight bits of the shifted value.
		out.write(cardData.length >> 8);
		out.writeBytes(cardData);
		// A nonzero lrcFlip changes the LRC byte alone, leaving the checksum correct.
		out.write(lrc ^ lrcFlip);
		out.write(sum);
		out.write(0x03);
		return out.toByteArray();
	}

	@Test
	public void unencryptedOutputGivesEachTrackAndTheirJoin() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// T1 is 33 and T2 is 23 bytes, so track 1 fills bytes 9 to 41, a '\r' sits at 42 and track
		// 2 starts at 43.
		out.writeBytes(new byte[] { 0, 0, 0, (byte) T1.length(), (byte) T2.length(), 0, 0, 0, 0 });
		out.writeBytes(bytes(T1));
		out.write('\r');
		out.writeBytes(bytes(T2));
		out.write('\r');
		byte[] data = out.toByteArray();

		// With 1 as the third argument, the joined string must leave out both '\r' bytes, and a
		// track of length 0 gets status 0.
		Bundle b = MSR.processSwipeOutput(data, data.length, 1);

		assertEquals(T1 + T2, b.getString(MSR.DATA_STRING_TAG));
		assertArrayEquals(bytes(T1), b.getByteArray(MSR.TRACK1_TAG));
		assertArrayEquals(bytes(T2), b.getByteArray(MSR.TRACK2_TAG));
		assertNull(b.getByteArray(MSR.TRACK3_TAG));
		assertEquals(1, b.getInt(MSR.TRACK1_STATUS_TAG));
		assertEquals(1, b.getInt(MSR.TRACK2_STATUS_TAG));
		assertEquals(0, b.getInt(MSR.TRACK3_STATUS_TAG));
	}

	@Test
	public void enhancedIsoFrameGivesEveryFieldUnderItsTag() {
		byte[] t1 = bytes("%B4111^DOE^25?"); // 14 bytes, encrypted as 16
		byte[] t2 = bytes(";4111=25?");      // 9 bytes, encrypted as 16
		ByteArrayOutputStream card = new ByteArrayOutputStream();
		// card type, track status, lengths, clear tracks 1+2, encrypted 1+2, hashed 2, session ID, KSN
		card.writeBytes(new byte[] { (byte) 0x80, 0x3F, (byte) t1.length, (byte) t2.length, 0, 0x03,
				(byte) (0x01 | 0x02 | 0x10 | 0x40 | 0x80) });
		card.writeBytes(t1);
		card.writeBytes(t2);
		card.writeBytes(filled(16, 0xE1));
		card.writeBytes(filled(16, 0xE2));
		// The 8-byte session ID comes before the 20-byte hash in the data, and the assertions
		// below depend on that order.
		card.writeBytes(filled(8, 0x5D));
		card.writeBytes(filled(20, 0x72));
		card.writeBytes(filled(10, 0x4B));
		byte[] frame = encryptedFrame(card.toByteArray(), 0);

		Bundle b = MSR.processSwipeOutput(frame, frame.length, 0);

		assertArrayEquals(frame, b.getByteArray(MSR.DATA_TAG));
		assertArrayEquals(t1, b.getByteArray(MSR.TRACK1_TAG));
		assertArrayEquals(t2, b.getByteArray(MSR.TRACK2_TAG));
		assertEquals(1, b.getInt(MSR.TRACK1_STATUS_TAG));
		assertArrayEquals(filled(16, 0xE1), b.getByteArray(MSR.TRACK1_ENCRYPTED_TAG));
		assertArrayEquals(filled(16, 0xE2), b.getByteArray(MSR.TRACK2_ENCRYPTED_TAG));
		assertEquals(1, b.getInt(MSR.TRACK2_ENCRYPTED_STATUS_TAG));
		// Only one 20-byte hash is present, and it must be reported as track 2's, leaving track
		// 1's hash null.
		assertNull(b.getByteArray(MSR.TRACK1_HASHED_TAG));
		assertArrayEquals(filled(20, 0x72), b.getByteArray(MSR.TRACK2_HASHED_TAG));
		assertArrayEquals(filled(8, 0x5D), b.getByteArray(MSR.SESSION_ID_TAG));
		assertArrayEquals(filled(10, 0x4B), b.getByteArray(MSR.KSN_NUMBER_TAG));
	}

	@Test
	public void otherCardTypeCutsEachTrackBetweenItsSentinels() {
		// 37 bytes in total, with two bytes before the '%' sentinel and two after the closing '?';
		// track 2 has one byte before ';'.
		byte[] raw1 = bytes("xx" + T1 + "yy");
		byte[] raw2 = bytes("z" + T2);
		ByteArrayOutputStream card = new ByteArrayOutputStream();
		card.writeBytes(new byte[] { 0x00, 0x3F, (byte) raw1.length, (byte) raw2.length, 0, 0x03, 0 });
		card.writeBytes(raw1);
		card.writeBytes(raw2);
		byte[] frame = encryptedFrame(card.toByteArray(), 0);

		Bundle b = MSR.processSwipeOutput(frame, frame.length, 0);

		// The joined string contains only the text from each start sentinel through its '?'.
		assertEquals(T1 + T2, b.getString(MSR.DATA_STRING_TAG));
		assertArrayEquals(bytes(T1), b.getByteArray(MSR.TRACK1_TAG));
		assertArrayEquals(bytes(T2), b.getByteArray(MSR.TRACK2_TAG));
		assertEquals(0, b.getInt(MSR.TRACK3_STATUS_TAG));
	}

	@Test
	public void frameWithWrongLrcGivesNull() {
		byte[] card = { 0x00, 0x3F, 3, 0, 0, 0x01, 0, '%', 'A', '?' };
		// Flipping the lowest bit of the LRC is enough to make the whole frame rejected.
		byte[] frame = encryptedFrame(card, 0x01);

		assertNull(MSR.processSwipeOutput(frame, frame.length, 0));
	}

	@Test
	public void truncatedOutputDoesNotThrow() {
		byte[] card = { 0x00, 0x3F, 3, 0, 0, 0x01, 0, '%', 'A', '?' };
		// The full frame is 16 bytes; cut to 12, it loses the end of the card data, the LRC, the
		// checksum and ETX.
		byte[] cut = Arrays.copyOf(encryptedFrame(card, 0), 12);
		assertNull(MSR.processSwipeOutput(cut, cut.length, 0));

		// The header claims tracks of 33, 23 and 3 bytes, but only two track bytes follow.
		byte[] swipe = new byte[] { 1, 1, 1, (byte) T1.length(), (byte) T2.length(), 3, 0, 0, 0, '%', 'B' };
		Bundle b = MSR.processSwipeOutput(swipe, swipe.length, 1);
		// The data length follows the header's lengths, 33 + 23 + 3 = 59, not the 11 bytes
		// actually supplied.
		assertEquals(T1.length() + T2.length() + 3, b.getByteArray(MSR.DATA_TAG).length);
		assertEquals('%', b.getByteArray(MSR.TRACK1_TAG)[0]);
	}
}
