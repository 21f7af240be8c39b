/*
 * Sends a schlagNummer and anbauNummer pair over Bluetooth to a bonded device whose name comes
 * from the application's preferences handler. The public send method sets SENDING, then a
 * background task finds the bonded device by exact name and opens an RFCOMM socket. It frames the
 * numbers between STX and ETX with a two-byte checksum, writes them and closes the socket. The
 * resulting TmsState is stored in status and passed to the listener.
 */
package de.garbenor.farmpilot.app.tmsmobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import de.garbenor.farmpilot.app.MyApplicationContext;

import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Set;
import java.util.UUID;

public class TmsMobileHelper {

	// Serial port profile UUID
	private static final UUID UUID_OTHER_DEVICE = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Last state given to setState; stays READY until the first send.
	 */
	TmsState status = TmsState.READY;
	TmsStateListener stateListener;
	/**
	 * Assigned inside the background task, before the device lookup and connect read it; null
	 * until the first send.
	 */
	private BluetoothAdapter mBluetoothAdapter;

	public TmsMobileHelper(TmsStateListener stateListener) {
		this.stateListener = stateListener;
	}

	/**
	 * Returns the first bonded device whose name equals deviceName exactly, or null if none does;
	 * a null deviceName never matches.
	 */
	private BluetoothDevice getBluetoothDevice(String deviceName) {
		BluetoothDevice device = null;
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
				.getBondedDevices();
		for (BluetoothDevice b : pairedDevices) {
			Log.d(TmsMobileHelper.this.getClass().getName(), String.valueOf(b.getName()));
			if (b.getName() != null && b.getName().equals(deviceName)) {
				return b;
			}
		}
		return device;
	}

	/**
	 * Discovery is cancelled first because an active scan slows RFCOMM connects. A socket whose
	 * connect failed is closed but still returned, so callers must check isConnected and not only
	 * null.
	 */
	private BluetoothSocket connect(BluetoothDevice d) {
		BluetoothSocket tmp = null;

		if (d != null) {
			Log.d(TmsMobileHelper.this.getClass().getName(),
					"Trying to connect to Bluetoothdevice[" + d.getName() + "]");
			// Get a BluetoothSocket for a connection with the
			// given BluetoothDevice
			try {
				tmp = d.createInsecureRfcommSocketToServiceRecord(UUID_OTHER_DEVICE);

				try {
					mBluetoothAdapter.cancelDiscovery();
					// Make a connection to the BluetoothSocket
					tmp.connect();
				} catch (IOException e) {
					Log.e(TmsMobileHelper.this.getClass().getName(),
							"connect failed", e);
					try {
						tmp.close();
					} catch (IOException e1) {
						Log.e(TmsMobileHelper.this.getClass().getName(),
								"unable to close() socket during connection failure",
								e1);
					}
				}
			} catch (Exception e1) {
				Log.e(TmsMobileHelper.this.getClass().getName(),
						e1.getMessage(), e1);
				tmp = null;
			}

		}

		return tmp;
	}

	/**
	 * Writes the message once and waits one second before the finally block closes the stream and
	 * socket, whether or not the write failed, so the socket is used up. Returns false without
	 * writing if the socket is not connected.
	 */
	private boolean sendInformationToTMSMobile(BluetoothSocket socket,
			byte[] message) {
		Log.d(TmsMobileHelper.this.getClass().getName(),
				"sendInformationToTMSMobile -- > socket.isConnected(): "
						+ socket.isConnected());
		if (socket.isConnected()) {
			DataOutputStream out = null;
			try {
				out = new DataOutputStream(socket.getOutputStream());
				out.write(message);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				Log.e(TmsMobileHelper.this.getClass().getName(), e.getMessage(),
						e);
				return false;
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						Log.e(TmsMobileHelper.this.getClass().getName(),
								e.getMessage(), e);
					}
				}
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
						Log.e(TmsMobileHelper.this.getClass().getName(),
								e.getMessage(), e);
					}
				}
			}
			return true;
		} else {
			return false;
		}

	}

	private String getDeviceName() {
		return MyApplicationContext.getInstance().getSharedPreferencesHandler()
				.getTMSMobileDeviceName();
	}

	public boolean isBluetoothDeviceSelected() {
		return getDeviceName() != null;
	}

	/**
	 * Outcomes: no bonded device with the stored name gives NOT_BONDED, a socket that did not
	 * connect or a failed write gives SEND_FAILED, otherwise SEND_SUCCESS. onPostExecute delivers
	 * the result on the main thread.
	 */
	public void sendInformationToTMSMobile(final String schlagNummer,
			final String anbauNummer) {
		setState(TmsState.SENDING);
		new AsyncTask<Void, Void, TmsState>() {

			@Override
			protected TmsState doInBackground(Void... params) {
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				BluetoothDevice b = getBluetoothDevice(getDeviceName());
				if (b != null) {
					BluetoothSocket socket = connect(b);
					if (socket != null && socket.isConnected()) {
						byte[] message = getMessage(schlagNummer, anbauNummer);
						boolean success = sendInformationToTMSMobile(socket,
								message);
						if (success) {
							return TmsState.SEND_SUCCESS;
						} else {
							return TmsState.SEND_FAILED;
						}
					} else {
						return TmsState.SEND_FAILED;
					}
				} else {
					return TmsState.NOT_BONDED;
				}

			}

			@Override
			protected void onPostExecute(TmsState result) {
				setState(result);
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Builds the data part STX "1F111,11111", whose checksum is worked through in getCheckSum.
	 */
	public void sendTestInformationToTMSMobile() {
		sendInformationToTMSMobile("11111", "111");
	}

	/*
	 * Message layout: <STX> "1F" <anbauNummer> "," <schlagNummer> <checksum>
	 * <ETX>, where STX is ASCII 2 and ETX is ASCII 3.
	 */
	private byte[] getMessage(String schlagNummer, String anbauNummer) {

		// anbauNummer precedes schlagNummer; the checksum covers STX through schlagNummer but not
		// ETX.
		String data = "" + (char) 2 + "1F" + anbauNummer + "," + schlagNummer;

		byte[] checksum = getCheckSum(data);

		byte[] msg = appendByteArrays(data.getBytes(), checksum);
		msg = appendByteArrays(msg, ("" + (char) 3).getBytes());

		Log.d(TmsMobileHelper.this.getClass().getName(),
				"HEX: " + toHexString(msg));
		return msg;
	}

	/**
	 * Each byte becomes two uppercase hex digits and a space; %x treats a Byte as unsigned, so -1
	 * gives "FF" and 2 is padded to "02".
	 */
	public static String toHexString(byte[] array) {

		String hex;
		StringBuilder stringBuilder = new StringBuilder();
		for (int counter = 0; counter < array.length; counter++) {
			hex = String.format("%x", array[counter]).toUpperCase();
			if (hex.length() == 1) {
				stringBuilder.append("0" + hex + " ");
			} else {
				stringBuilder.append(hex + " ");
			}
		}
		return stringBuilder.toString();
	}

	/*
	 * Checksum: sum of all characters modulo 256, sent as two characters.
	 */
	private byte[] getCheckSum(String data) {
		int summe = 0;
		byte[] checksum = null;
		char[] datainCharArray = data.toCharArray();

		for (char c : datainCharArray) {
			summe += c;
		}
		// For the test message the chars sum to 2+49+70+3*49+44+5*49 = 557, and 557 % 256 = 45
		// (0x2D), giving bytes 0x32 and 0x3D. Each XORed nibble lies in 0x30..0x3F, so toByteArray
		// yields one byte and the checksum is always two bytes.
		summe = summe % 256;

		/*
		 * Each nibble of the sum (high nibble first) is XORed with 0x30 and
		 * sent as one byte.
		 */
		checksum = appendByteArrays(
				BigInteger.valueOf((summe >>> 4) ^ 0x30).toByteArray(),
				BigInteger.valueOf((summe & 0xf) ^ 0x30).toByteArray());

		return checksum;
	}

	/**
	 * Returns a new array of arrayA followed by arrayB; both inputs are left unchanged.
	 */
	private byte[] appendByteArrays(byte[] arrayA, byte[] arrayB) {
		int counter = 0;
		byte[] res = new byte[arrayA.length + arrayB.length];
		for (byte b : arrayA) {
			res[counter] = b;
			counter++;
		}
		for (byte b : arrayB) {
			res[counter] = b;
			counter++;
		}
		return res;
	}

	/**
	 * Runs on the calling thread for SENDING and on the main thread for the result; the listener
	 * is called after status is updated.
	 */
	private void setState(TmsState state) {
		Log.d(TmsMobileHelper.this.getClass().getName(), "New TmsState [" + state + "]: " + state.getText());
		this.status = state;
		stateListener.onStateChanged(state);
	}
}
