/*
 * Walks through one session with the library from start to end. It creates the reader folder,
 * registers the connection receiver and feeds it a connection broadcast, then opens an MSR with a
 * swipe callback. It swipes one two-track card, and the callback prints both tracks before the
 * reader is closed and the receiver unregistered. Callbacks run only when the main looper is
 * idled, so each step that waits on a callback idles it.
 */
package com.symbol.msr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library in use, against the stand-in reader (stubs/msr.c), with Robolectric as the host:
 * mvn -q test -Dtest=MsrExample
 */
@RunWith(RobolectricTestRunner.class)
public class MsrExample {

	@Test
	public void swipeOneCard() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		StandInReader.attach();
		try {
			MSR.MsrRegisterRecv(context);
			MSR.setNotificationCallback(connected -> System.out.println("MSR connected: " + connected));
			// what the handheld's system broadcasts when the reader is attached
			context.sendBroadcast(new Intent("MSR.SCAN.ACCESSORY.CONNECTION"));
			// The broadcast reaches the notification callback only once queued main-looper work is
			// run.
			shadowOf(Looper.getMainLooper()).idle();

			MSR msr = new MSR();
			AtomicBoolean swiped = new AtomicBoolean();
			System.out.println("open: " + msr.open());
			msr.setSwypeCallback((bytes, size) -> {
				Bundle tracks = MSR.processSwipeOutput(bytes, size, 0);
				System.out.println("track 1: " + new String(tracks.getByteArray(MSR.TRACK1_TAG)));
				System.out.println("track 2: " + new String(tracks.getByteArray(MSR.TRACK2_TAG)));
				swiped.set(true);
			});

			StandInReader.swipe(StandInReader.twoTrackSwipe("%B4111111111111111^DOE/JOHN^2512?", ";4111111111111111=2512?"));
			// Returns as soon as the callback sets the flag, or after five seconds, so a missed
			// swipe ends the wait instead of hanging.
			StandInReader.idleMainLooperUntil(swiped::get);
			System.out.println("close: " + msr.close());
			MSR.MsrUnRegisterRecv();
		} finally {
			// Runs even when a step throws, so the reader folder is removed on every path.
			StandInReader.detach();
		}
	}
}
