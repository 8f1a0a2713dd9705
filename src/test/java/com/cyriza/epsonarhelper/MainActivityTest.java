/*
 * Robolectric tests drive MainActivity by clicking its buttons and reading the status text in
 * textView1, with Bluetooth replaced by Robolectric shadows. setUp enables the shadow adapter and
 * builds a fresh activity for every test. The found helper broadcasts ACTION_FOUND and idles the
 * main looper so the activity's receiver runs before the caller checks the text. The connect
 * helper chains discovery, the ESD1000 sighting and the Connect click, then waits for the socket.
 * ShadowSocketOffUiThread makes connect fail on the main thread, so the connect tests pass only if
 * the activity connects from another thread.
 */
package com.cyriza.epsonarhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowSocketOffUiThread.class)
public class MainActivityTest {
	/** A socket that refuses to block the UI thread with connect. */
	@Implements(BluetoothSocket.class)
	public static class ShadowSocketOffUiThread extends ShadowBluetoothSocket {
		@Implementation
		@Override
		protected void connect() throws IOException {
			// Robolectric runs the test body on the main looper's thread, so a connect made
			// directly from a click handler lands here and fails.
			if (Looper.getMainLooper().isCurrentThread())
				throw new IOException("connect on the UI thread");
			super.connect();
		}
	}

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private BluetoothAdapter adapter;

	@Before
	public void setUp() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Discovery and connection need an enabled adapter; the connect test later disables it to
		// reach the error path.
		shadowOf(adapter).setEnabled(true);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Returns the status text as it stands right after the click handler has run.
	 */
	private String click(int id) {
		activity.findViewById(id).performClick();
		return text();
	}

	private String text() {
		return ((TextView) activity.findViewById(R.id.textView1)).getText().toString();
	}

	private BluetoothDevice found(String name, String address) {
		// Creates a device carrying only the given address; the name is set on its shadow.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Without idling, the broadcast stays queued and the text would not change yet.
		shadowOf(Looper.getMainLooper()).idle();
		return device;
	}

	private BluetoothSocket connect() throws InterruptedException {
		click(R.id.DiscoverButton);
		found("EPSON ESD1000", "00:11:22:33:44:55");
		// "Connecting..." comes back at once, so the click returns before the connection is made.
		assertEquals("Connecting...", click(R.id.ConnectButton));
		BluetoothSocket socket = activity._socket;
		// Polls up to 500 times at 10 ms, about 5 s. The result is not asserted here; callers
		// check isConnected themselves.
		for (int i = 0; i < 500 && !socket.isConnected(); i++)
			Thread.sleep(10);
		// Runs whatever the connecting thread posted back to the UI.
		shadowOf(Looper.getMainLooper()).idle();
		return socket;
	}

	@Test
	public void screenOpensWithHelloAndTestButtonAnswers() {
		assertEquals("Hello!", text());
		assertEquals("Hello from text Button", click(R.id.TestButton));
	}

	@Test
	public void discoverStartsScanOrReportsMissingAdapter() {
		// With Bluetooth reported unsupported, the test expects the missing-adapter message
		// instead of a scan.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertEquals("Can't get default Adapter", click(R.id.DiscoverButton));

		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		assertEquals("Discovering...", click(R.id.DiscoverButton));
		assertTrue(adapter.isDiscovering());
	}

	@Test
	public void foundDevicesAreListedAndTheEsd1000BecomesThePeer() {
		click(R.id.DiscoverButton);
		found("Phone", "AA:BB:CC:DD:EE:01");
		// Each sighting is shown as "(count)[name]: address", with the count rising per device.
		assertEquals("(1)[Phone]: AA:BB:CC:DD:EE:01", text());
		// A nameless device is printed with the literal "null".
		found(null, "AA:BB:CC:DD:EE:02");
		assertEquals("(2)[null]: AA:BB:CC:DD:EE:02", text());
		assertTrue(adapter.isDiscovering());

		// A device named "EPSON ESD1000" ends the scan, gets a " - Found" suffix and is stored as
		// the peer.
		BluetoothDevice peer = found("EPSON ESD1000", "00:11:22:33:44:55");
		assertEquals("(3)[EPSON ESD1000]: 00:11:22:33:44:55 - Found", text());
		assertFalse(adapter.isDiscovering());
		assertSame(peer, activity._activePeer);
	}

	@Test
	public void connectOpensRfcommSocketOrReportsBluetoothOff() throws Exception {
		// No device has been found yet, so no connection is attempted.
		assertEquals("No ESD1000 found", click(R.id.ConnectButton));
		assertTrue(connect().isConnected());

		shadowOf(adapter).setEnabled(false);
		// Only the prefix is fixed; the exception message that follows it is not checked.
		assertTrue(click(R.id.ConnectButton).startsWith("Exception on creation of connection: "));
	}

	@Test
	public void sendWritesTheMessageToThePeer() throws Exception {
		BluetoothSocket socket = connect();
		assertEquals("Data sent !!!", click(R.id.SendButton));

		// The sink yields every byte the activity wrote; available() sizes the buffer to all of
		// it.
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		byte[] received = new byte[sink.available()];
		sink.read(received);
		assertEquals("Hello from ANDROID =)", new String(received, "US-ASCII"));
	}

	@Test
	public void closeClosesTheConnection() throws Exception {
		BluetoothSocket socket = connect();
		assertEquals("Connection Closed", click(R.id.CloseButton));
		assertFalse(socket.isConnected());
	}

	@Test
	public void menuIsCreatedAndDestroyStopsScanAndReceiver() {
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));

		click(R.id.DiscoverButton);
		controller.destroy();
		assertFalse(adapter.isDiscovering());
		found("ESD1000", "00:11:22:33:44:55");
		// The text stays at "Discovering..." because the receiver no longer handles the later
		// sighting.
		assertEquals("Discovering...", text());
	}
}
