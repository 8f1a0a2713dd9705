/*
 * Android screen that finds a nearby Bluetooth device, opens a serial (RFCOMM) link to it, sends a
 * fixed greeting and closes the link. Five buttons and a discovery receiver share state: the scan
 * button sets _adapter, the receiver picks _activePeer from found devices, the connect button
 * replaces _socket, and the send and close buttons act on whatever _socket holds. The intended
 * order is scan, wait for a match, connect, send, close. onDestroy unregisters the receiver, stops
 * discovery and closes the socket.
 */
package com.cyriza.epsonarhelper;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MainActivity extends Activity {

	protected TextView _textView;
	protected BluetoothAdapter _adapter;
	/**
	 * Every found device is appended, repeats included, and the list is never cleared, so the
	 * count shown in the status text keeps rising across scans.
	 */
	protected List<BluetoothDevice> _peers = new ArrayList<BluetoothDevice>();
	/**
	 * Set only by the receiver when a device name matches; connect refuses to run while it is
	 * null.
	 */
	protected BluetoothDevice _activePeer;
	protected BluetoothSocket _socket;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Only device-found broadcasts reach the receiver; it is unregistered in onDestroy.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(_broadcastReceiver, filter);

		_textView = findViewById(R.id.textView1);
		_textView.setText("Hello!");

		Button button = findViewById(R.id.TestButton);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				_textView.setText("Hello from text Button");
			}
		});

		Button scanButton = findViewById(R.id.DiscoverButton);
		scanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The adapter is fetched on every scan click; until then _adapter is null, and the
				// receiver cannot cancel discovery.
				_adapter = BluetoothAdapter.getDefaultAdapter();
				if (_adapter == null) {
					_textView.setText("Can't get default Adapter");
				}
				else {
					// A running scan is cancelled first, so each click starts a fresh discovery.
					if (_adapter.isDiscovering())
						_adapter.cancelDiscovery();

					_adapter.startDiscovery();
					_textView.setText("Discovering...");
				}
			}
		});

		Button connectButton = findViewById(R.id.ConnectButton);
		connectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (_activePeer == null) {
					_textView.setText("No ESD1000 found");
					return;
				}
				_textView.setText("Connecting...");

				// Serial Port Profile (SPP) UUID
				UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

				// Any earlier socket is closed before the field is replaced, and a failure to
				// close is ignored.
				if (_socket != null) {
					try {
						_socket.close();
					}
					catch (IOException e) {
					}
				}

				try {
					_socket = _activePeer.createInsecureRfcommSocketToServiceRecord(SERIAL_UUID);
				}
				catch (IOException e) {
					_textView.setText("Exception on creation of connection: " + e.getMessage());
					return;
				}

				// A final local copy lets the background thread and its callback compare against
				// the socket from this click; if a later click has already replaced _socket, the
				// check below fails and the stale error message is dropped.
				final BluetoothSocket socket = _socket;
				// connect blocks until the peer answers, so it runs off the UI thread.
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							socket.connect();
						}
						catch (final IOException e) {
							// The error text is posted back to the UI thread because views may
							// only be changed there.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (socket == _socket)
										_textView.setText("Exception on connecting: " + e.getMessage());
								}
							});
							try {
								// The field still refers to this closed socket afterwards.
								socket.close();
							}
							catch (IOException ioe) {
							}
						}
					}
				}).start();
			}
		});

		Button sendButton = findViewById(R.id.SendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (_socket == null) {
					_textView.setText("No connection");
					return;
				}
				OutputStream os = null;
				try {
					os = _socket.getOutputStream();
				}
				catch (IOException e) {
					_textView.setText("Exception on getOutputStream");
					return;
				}
				// Fixed 21-byte ASCII payload, written in a single call with no terminator or
				// framing.
				byte[] buffer = new byte[] { 'H', 'e', 'l', 'l', 'o', ' ', 'f', 'r', 'o', 'm', ' ', 'A', 'N', 'D', 'R', 'O', 'I', 'D', ' ', '=', ')' };
				try {
					os.write(buffer);
				}
				catch (IOException e) {
					_textView.setText("Exception on writing");
					return;
				}

				_textView.setText("Data sent !!!");
			}
		});

		Button closeButton = findViewById(R.id.CloseButton);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (_socket == null) {
					_textView.setText("No connection");
					return;
				}
				try {
					_socket.close();
					_textView.setText("Connection Closed");
				}
				catch (IOException e) {
					_textView.setText("Exception on closing Connection");
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// All three teardown steps share one try block; any exception is logged and
		// super.onDestroy still runs.
		try {
			if (_broadcastReceiver != null) {
				this.unregisterReceiver(_broadcastReceiver);
				Log.d("MainActivity", "unregisterReceiver( _broadcastReceiver) done");
			}
			if (null != _adapter) {
				if (_adapter.isDiscovering())
				{
					_adapter.cancelDiscovery();
				}
			}
			if (null != _socket) {
				_socket.close();
			}
		}
		catch (Exception ex) {
			Log.d("MainActivity", "Exception on onDestroy" + ex.getMessage());
		}
		super.onDestroy();
	}

	/**
	 * Runs once per device-found broadcast while discovery is active.
	 */
	private final BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				_peers.add(device);
				
				// For example, a third device named X shows "(3)[X]: " followed by its address; an
				// unnamed device shows "null" as its name.
				_textView.setText("(" +_peers.size() + ")[" + device.getName() + "]: " + device.getAddress());
				
				// Stop discovery once the target device is found
				if (device.getName() != null && device.getName().contains("ESD1000")) {
					_activePeer = device;
					// _adapter is null unless discovery was started from the scan button, so
					// cancelling is skipped in that case.
					if (_adapter != null)
						_adapter.cancelDiscovery();

					_textView.append(" - Found");

				}

			}
		}
	};
}
