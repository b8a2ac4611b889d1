/*
 * Stand-in for an ETC toll card (a PBOC electronic purse), the device the app reads and loads. It
 * answers the APDUs that StandardPboc sends over NFC and that usbUtils sends through the USB reader
 * stand-in (com.acs.smartcard.Reader, protocol T=0, data fetched with GET RESPONSE).
 *
 * Files: MF 3F00 holds SFI 0x16 (user info, owner in GBK at bytes 2-21); the e-purse 1001 holds
 * SFI 0x15 (card info: issuer at 4-5, card number at 12-19, validity at 20-27, plate in GBK at
 * 28-39), the balance, the PIN and the transaction log SFI 0x18 (23-byte records, newest first).
 * Its MACs need no real keys: each is the first 4 bytes of SHA-256 over what it covers, and the
 * stand-in server computes MAC2 with mac2() as an issuer's host would with the card keys.
 */
package standin.card;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EtcCard {
	public static final byte LOAD = 0x02;
	public static final byte CONSUME = 0x06;
	private static final byte[] MF = { 0x3F, 0x00 };
	private static final byte[] EP = { 0x10, 0x01 };
	private static final Charset GBK = Charset.forName("GBK");

	private final byte[] cardInfo = new byte[43];
	private final byte[] userInfo = new byte[55];
	private final List<byte[]> log = new ArrayList<byte[]>();
	private final Map<Integer, byte[]> proofs = new HashMap<Integer, byte[]>();
	private final SecureRandom random = new SecureRandom();
	private int balance;
	private int tn;
	private byte[] pin = { (byte) 0x88, (byte) 0x88, (byte) 0x88 };
	private int pinTries = 3;
	private boolean purseBlocked;

	private boolean inPurse;
	private boolean pinOk;
	private byte[] pendingLoad;
	private byte[] getResponse;

	/**
	 * issuer is 4 hex digits ("3401"), number 16 hex digits, the dates yyyyMMdd, balance in fen.
	 */
	public EtcCard(String issuer, String number, String plate, String owner, String from, String to, int balance) {
		System.arraycopy(hex(issuer), 0, cardInfo, 4, 2);
		System.arraycopy(hex(number), 0, cardInfo, 12, 8);
		System.arraycopy(hex(from), 0, cardInfo, 20, 4);
		System.arraycopy(hex(to), 0, cardInfo, 24, 4);
		put(cardInfo, 28, 12, plate);
		put(userInfo, 2, 20, owner);
		this.balance = balance;
	}

	/** The sample card of the runs: issued in 3401, two tolls and one earlier load on it. */
	public static EtcCard sample() {
		EtcCard card = new EtcCard("3401", "0001201600001234", "皖A12345", "张三", "20160101", "20360101", 12345);
		card.addLog(LOAD, 10000, "1234567890FF", "20261101093000");
		card.addLog(CONSUME, 3500, "000000000001", "20261105081500");
		card.addLog(CONSUME, 1200, "000000000002", "20261106174500");
		return card;
	}

	/** A wrong PIN as often as the card allows: from now on it answers 6983. */
	public void lockPin() {
		pinTries = 0;
	}

	/** A PIN of the holder's own (hex digits), which the app's 888888 does not match. */
	public void setPin(String hex) {
		pin = hex(hex);
	}

	/** How many wrong PINs the card still takes before it locks. */
	public int getPinTries() {
		return pinTries;
	}

	/** The e-purse blocked by the issuer: it gives no balance and takes no load. */
	public void blockPurse() {
		purseBlocked = true;
	}

	/** Adds a record as the newest; a load also advances the online transaction number. */
	public void addLog(byte type, int amount, String terminal, String dateTime) {
		if (type == LOAD) {
			tn++;
		}
		byte[] r = new byte[23];
		r[0] = (byte) (tn >> 8);
		r[1] = (byte) tn;
		System.arraycopy(int4(amount), 0, r, 5, 4);
		r[9] = type;
		System.arraycopy(hex(terminal), 0, r, 10, 6);
		System.arraycopy(hex(dateTime), 0, r, 16, 7);
		log.add(0, r);
	}

	public int getBalance() {
		return balance;
	}

	public String getCardNo() {
		return toHex(Arrays.copyOfRange(cardInfo, 4, 6)) + toHex(Arrays.copyOfRange(cardInfo, 12, 20));
	}

	/** The ATR of a power-on; the card starts again in the MF with no PIN given. */
	public byte[] reset() {
		inPurse = false;
		pinOk = false;
		pendingLoad = null;
		getResponse = null;
		return hex("3B6900FF3401");
	}

	/** Over T=0: a command with data in and out answers 61xx, and GET RESPONSE brings the data. */
	public byte[] transmitT0(byte[] apdu) {
		if ((apdu[1] & 0xFF) == 0xC0) {
			byte[] r = getResponse == null ? sw(0x6F00) : getResponse;
			getResponse = null;
			return r;
		}
		byte[] r = process(apdu);
		if (apdu.length > 5 && r.length > 2 && isOk(r)) {
			getResponse = r;
			return new byte[] { 0x61, (byte) (r.length - 2) };
		}
		return r;
	}

	/** Over ISO 14443 (NFC): the data comes with the status at once. */
	public byte[] process(byte[] apdu) {
		int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
		byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
		switch (ins) {
		case 0xA4:
			return select(p1, data);
		case 0xB0:
			return readBinary(p1);
		case 0xB2:
			return readRecord(p1, p2);
		case 0x20:
			return verify(data);
		case 0x5C:
			return !inPurse ? sw(0x6985) : purseBlocked ? sw(0x6283) : ok(int4(balance));
		case 0x50:
			return purseBlocked ? sw(0x6283) : initializeForLoad(p2, data);
		case 0x52:
			return creditForLoad(data);
		case 0x5A:
			byte[] proof = proofs.get(((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
			return proof == null ? sw(0x6A88) : ok(proof);
		default:
			return sw(0x6D00);
		}
	}

	private byte[] select(int p1, byte[] id) {
		if (p1 == 0x00 && Arrays.equals(id, MF)) {
			inPurse = false;
			pinOk = false;
		} else if (p1 == 0x00 && Arrays.equals(id, EP)) {
			inPurse = true;
		} else {
			return sw(0x6A82);
		}
		return sw(0x9000);
	}

	private byte[] readBinary(int p1) {
		if (p1 == (0x80 | 0x15) && inPurse) {
			return ok(cardInfo);
		}
		if (p1 == (0x80 | 0x16) && !inPurse) {
			return ok(userInfo);
		}
		return sw(0x6A82);
	}

	/** One record by number, 1 the newest; reading the whole file at once is not supported. */
	private byte[] readRecord(int p1, int p2) {
		if (!inPurse || p2 >> 3 != 0x18) {
			return sw(0x6A82);
		}
		if ((p2 & 0x07) != 0x04) {
			return sw(0x6A86);
		}
		return p1 >= 1 && p1 <= log.size() ? ok(log.get(p1 - 1)) : sw(0x6A83);
	}

	private byte[] verify(byte[] data) {
		if (pinTries == 0) {
			return sw(0x6983);
		}
		if (!Arrays.equals(data, pin)) {
			pinTries--;
			return sw(0x63C0 | pinTries);
		}
		pinTries = 3;
		pinOk = true;
		return sw(0x9000);
	}

	/** data: key index, amount (4), terminal (6). */
	private byte[] initializeForLoad(int p2, byte[] data) {
		if (!inPurse || p2 != 0x02 || data.length != 11) {
			return sw(0x6A86);
		}
		if (!pinOk) {
			return sw(0x6982);
		}
		int amount = toInt(data, 1, 4);
		byte[] rnd = new byte[4];
		random.nextBytes(rnd);
		pendingLoad = Arrays.copyOfRange(data, 1, 11);
		byte[] r = new byte[16];
		System.arraycopy(int4(balance), 0, r, 0, 4);
		r[4] = (byte) (tn >> 8);
		r[5] = (byte) tn;
		r[6] = 0x01;
		r[7] = 0x00;
		System.arraycopy(rnd, 0, r, 8, 4);
		System.arraycopy(mac1(getCardNo(), balance, amount, tn, toHex(rnd)), 0, r, 12, 4);
		return ok(r);
	}

	/** data: date (4), time (3), MAC2 (4). */
	private byte[] creditForLoad(byte[] data) {
		if (pendingLoad == null) {
			return sw(0x6901);
		}
		if (data.length != 11) {
			return sw(0x6700);
		}
		int amount = toInt(pendingLoad, 0, 4);
		String dateTime = toHex(Arrays.copyOfRange(data, 0, 7));
		if (!Arrays.equals(Arrays.copyOfRange(data, 7, 11), mac2(getCardNo(), tn, amount, dateTime))) {
			return sw(0x9302);
		}
		balance += amount;
		addLog(LOAD, amount, toHex(Arrays.copyOfRange(pendingLoad, 4, 10)), dateTime);
		byte[] tac = tac(getCardNo(), tn, amount, balance, dateTime);
		byte[] proof = new byte[8];
		System.arraycopy(data, 7, proof, 0, 4);
		System.arraycopy(tac, 0, proof, 4, 4);
		proofs.put(tn, proof);
		pendingLoad = null;
		return ok(tac);
	}

	/** MAC1 of INITIALIZE FOR LOAD: what the host checks before it gives MAC2. */
	public static byte[] mac1(String cardNo, int balance, int amount, int tn, String random) {
		return mac("MAC1", cardNo, balance, amount, tn, random);
	}

	/** MAC2 of the load numbered tn (before the load), at dateTime (yyyyMMddHHmmss). */
	public static byte[] mac2(String cardNo, int tn, int amount, String dateTime) {
		return mac("MAC2", cardNo, tn, amount, dateTime);
	}

	/** TAC of the load that made transaction tn (after the load) and the new balance. */
	public static byte[] tac(String cardNo, int tn, int amount, int balance, String dateTime) {
		return mac("TAC", cardNo, tn, amount, balance, dateTime);
	}

	private static byte[] mac(Object... parts) {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			return Arrays.copyOf(sha.digest(Arrays.toString(parts).getBytes(GBK)), 4);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean isOk(byte[] r) {
		return r[r.length - 2] == (byte) 0x90 && r[r.length - 1] == 0x00;
	}

	private static byte[] ok(byte[] data) {
		byte[] r = Arrays.copyOf(data, data.length + 2);
		r[data.length] = (byte) 0x90;
		return r;
	}

	private static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	private static void put(byte[] file, int offset, int length, String text) {
		byte[] b = text.getBytes(GBK);
		System.arraycopy(b, 0, file, offset, Math.min(b.length, length));
	}

	private static byte[] int4(int n) {
		return new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n };
	}

	public static int toInt(byte[] b, int offset, int length) {
		int n = 0;
		for (int i = offset; i < offset + length; i++) {
			n = (n << 8) | (b[i] & 0xFF);
		}
		return n;
	}

	public static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	public static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x));
		}
		return sb.toString();
	}
}
