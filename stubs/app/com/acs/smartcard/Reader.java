/*
 * Stand-in for the ACS USB smart-card reader library (not served by any registry). The reader's
 * one slot holds a simulated card (standin.card.EtcCard), put there with insert(); commands are
 * carried to it by protocol T=0. Like the real reader, it reports the slot's state to the
 * listener once the reader is open: a card present gives one change from absent to present.
 */
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import standin.card.EtcCard;

public class Reader {
	public static final int CARD_ABSENT = 1;
	public static final int CARD_PRESENT = 2;
	public static final int PROTOCOL_T0 = 1;

	private static EtcCard slot;
	private static long delay;

	private final UsbManager manager;
	private UsbDevice device;
	private OnStateChangeListener listener;
	private boolean reported;

	public interface OnStateChangeListener {
		void onStateChange(int slotNum, int prevState, int currState);
	}

	public Reader(UsbManager manager) {
		this.manager = manager;
	}

	/** Puts a card into the slot of the reader, or takes it out with null. */
	public static void insert(EtcCard card) {
		// No listener is told of this. A card put in after open and setOnStateChangeListener is
		// reported only when one of them is called again, unlike the ACS reader, which reports
		// insertion and removal as they happen.
		slot = card;
	}

	/** A slow card: each command takes millis before its answer comes; 0 answers at once. */
	public static void slow(long millis) {
		delay = millis;
	}

	public void open(UsbDevice device) {
		if (!manager.hasPermission(device)) {
			throw new IllegalArgumentException("no permission for " + device.getDeviceName());
		}
		this.device = device;
		reported = false;
		report();
	}

	public boolean isOpened() {
		return device != null;
	}

	public void close() {
		device = null;
	}

	public void setOnStateChangeListener(OnStateChangeListener listener) {
		this.listener = listener;
		reported = false;
		report();
	}

	private synchronized void report() {
		OnStateChangeListener l = listener;
		if (l != null && isOpened() && slot != null && !reported) {
			reported = true;
			l.onStateChange(0, CARD_ABSENT, CARD_PRESENT);
		}
	}

	/** Powers the card in the slot (action 2, a warm reset) and gives its ATR. */
	public byte[] power(int slotNum, int action) {
		// action is never read: any value resets the card and returns its ATR, whereas the ACS
		// library also powers the card down or does a cold reset, depending on action.
		return card(slotNum).reset();
	}

	/** Only T=0 is spoken; the preferred protocols must include it. */
	public int setProtocol(int slotNum, int preferredProtocols) {
		card(slotNum);
		if ((preferredProtocols & PROTOCOL_T0) == 0) {
			throw new IllegalArgumentException("protocol not supported: " + preferredProtocols);
		}
		return PROTOCOL_T0;
	}

	public int transmit(int slotNum, byte[] command, int commandLength, byte[] response, int responseLength) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		byte[] r = card(slotNum).transmitT0(java.util.Arrays.copyOf(command, commandLength));
		if (r.length > responseLength) {
			throw new IllegalArgumentException("response buffer too small");
		}
		System.arraycopy(r, 0, response, 0, r.length);
		return r.length;
	}

	/** The reader has no escape commands of its own. */
	public int control(int slotNum, int controlCode, byte[] command, int commandLength, byte[] response,
			int responseLength) {
		throw new IllegalArgumentException("control code not supported: " + controlCode);
	}

	private EtcCard card(int slotNum) {
		if (!isOpened()) {
			throw new IllegalStateException("reader is not open");
		}
		if (slotNum != 0 || slot == null) {
			throw new IllegalStateException("no card in slot " + slotNum);
		}
		return slot;
	}
}
