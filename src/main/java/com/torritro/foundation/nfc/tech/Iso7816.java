/*
 * Builds ISO 7816-4 command APDUs and sends them over IsoDep, wrapping each reply in a Response
 * that separates the data from the status word. StdTag holds the tag. Every command method formats
 * its bytes with command and returns the parsed Response, so callers check isOkey before reading
 * getBytes. connect must come before any transceive.
 */
package com.torritro.foundation.nfc.tech;

import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.util.Arrays;

/**
 * ISO 7816-4 与 PBOC 电子钱包的指令，经 IsoDep 发送
 */
public class Iso7816 {

	/**
	 * A card reply: the data, then the two status bytes SW1 SW2.
	 */
	public static class Response {
		public static final short SW_OK = (short) 0x9000;
		public static final short SW_PIN_BLOCKED = (short) 0x6983;
		public static final short SW_PIN_NO_TRY = (short) 0x63C0;

		private final byte[] data;
		private final short sw;

		public Response(byte[] raw) {
			if (raw == null || raw.length < 2) {
				data = new byte[0];
				sw = 0;
			} else {
				data = Arrays.copyOfRange(raw, 0, raw.length - 2);
				// The last two bytes are SW1 and SW2: a raw reply ending 90 00 gives sw 0x9000,
				// and the data is everything before them. A reply shorter than two bytes becomes
				// empty data with sw 0, which isOkey and isLocked both reject.
				sw = (short) (((raw[raw.length - 2] & 0xFF) << 8) | (raw[raw.length - 1] & 0xFF));
			}
		}

		public boolean isOkey() {
			return sw == SW_OK;
		}

		/**
		 * name says which command was answered; only the status decides.
		 */
		public boolean isOkey(String name) {
			return isOkey();
		}

		/**
		 * The PIN is blocked: 6983, or no try left (63C0).
		 */
		public boolean isLocked() {
			return sw == SW_PIN_BLOCKED || sw == SW_PIN_NO_TRY;
		}

		public boolean equalsSw12(short value) {
			return sw == value;
		}

		public byte[] getBytes() {
			return data;
		}

		public byte[] getBytes(int offset, int length) {
			// copyOfRange throws ArrayIndexOutOfBoundsException if offset is past the data, and
			// pads with zeros when offset plus length runs past the end.
			return Arrays.copyOfRange(data, offset, offset + length);
		}

		public int size() {
			return data.length;
		}
	}

	public static class StdTag {
		private final IsoDep tech;

		public StdTag(IsoDep tech) {
			this.tech = tech;
		}

		public void connect() throws IOException {
			// The connection is opened only if it is not already open, so connect can be called
			// before every exchange.
			if (!tech.isConnected()) {
				tech.connect();
			}
		}

		public Response transceive(byte[] command) throws IOException {
			return new Response(tech.transceive(command));
		}

		/** SELECT by file id: 00 A4 00 00 02 id */
		public Response selectByID(byte[] id) throws IOException {
			// le -1 leaves out the Le byte: id {0x3F, 0x00} gives 00 A4 00 00 02 3F 00.
			return transceive(command(0x00, 0xA4, 0x00, 0x00, id, -1));
		}

		/** SELECT by DF name: 00 A4 04 00 Lc name 00 */
		public Response selectByName(byte[] name) throws IOException {
			return transceive(command(0x00, 0xA4, 0x04, 0x00, name, 0));
		}

		/** READ BINARY of a short file id: 00 B0 (80|sfi) 00 00 */
		public Response readBinary(int sfi) throws IOException {
			// sfi goes in the low five bits of P1 with the top bit set: sfi 0x15 gives P1 0x95.
			return transceive(command(0x00, 0xB0, 0x80 | sfi, 0x00, null, 0));
		}

		/** READ RECORD, all records of the file from the first: 00 B2 01 (sfi<<3|5) 00 */
		public Response readRecord(int sfi) throws IOException {
			// P2 puts sfi in the top five bits and 101 in the low three, which reads all records
			// from P1 onward: sfi 0x18 gives P2 0xC5.
			return transceive(command(0x00, 0xB2, 0x01, (sfi << 3) | 0x05, null, 0));
		}

		/** READ RECORD number index: 00 B2 index (sfi<<3|4) 00 */
		public Response readRecord(int sfi, int index) throws IOException {
			// The low bits 100 select only the record numbered P1: sfi 0x18 with index 3 gives 00
			// B2 03 C4 00.
			return transceive(command(0x00, 0xB2, index, (sfi << 3) | 0x04, null, 0));
		}

		/** GET BALANCE of the e-purse (isEP) or the e-deposit: 80 5C 00 02|01 04 */
		public Response getBalance(boolean isEP) throws IOException {
			// Le 4 asks for a four-byte balance; the two P2 values choose which purse is read.
			return transceive(command(0x80, 0x5C, 0x00, isEP ? 0x02 : 0x01, null, 4));
		}

		/**
		 * VERIFY PIN: 00 20 00 00 Lc pin. This and GetTransactionProof declare the reflective
		 * exceptions that StandardPboc passes on to its callers.
		 */
		public Response VerifyPIN(byte[] pin) throws IOException, InstantiationException, IllegalAccessException {
			return transceive(command(0x00, 0x20, 0x00, 0x00, pin, -1));
		}

		/**
		 * INITIALIZE FOR LOAD into the e-purse: 80 50 00 02 0B key amount(4) terminal(6) 10.
		 * The reply is the old balance, online TN, key version, algorithm, random and MAC1.
		 */
		public Response InitializeForLoad(byte keyIndex, byte[] amount) throws IOException {
			// The eleven bytes are the key index at 0, the amount at 1 to 4 and TERMINAL at 5 to
			// 10. amount must hold at least four bytes, and only its first four are used.
			byte[] data = new byte[11];
			data[0] = keyIndex;
			System.arraycopy(amount, 0, data, 1, 4);
			System.arraycopy(TERMINAL, 0, data, 5, 6);
			// Le 0x10 asks for a sixteen-byte reply.
			return transceive(command(0x80, 0x50, 0x00, 0x02, data, 0x10));
		}

		/** CREDIT FOR LOAD: 80 52 00 00 0B date(4) time(3) MAC2(4) 04; the reply is the TAC. */
		public Response CreditForLoad(byte[] data) throws IOException {
			// data is sent as given, and its length becomes Lc.
			return transceive(command(0x80, 0x52, 0x00, 0x00, data, 4));
		}

		/** GET TRANSACTION PROOF of a load by its online TN: 80 5A 00 02 02 tn 08 */
		public Response GetTransactionProof(byte[] tn) throws IOException, InstantiationException,
				IllegalAccessException {
			return transceive(command(0x80, 0x5A, 0x00, 0x02, tn, 8));
		}
	}

	/** The terminal number the loads are made with. */
	public static final byte[] TERMINAL = { 0x12, 0x34, 0x56, 0x78, (byte) 0x90, (byte) 0xFF };

	/**
	 * CLA INS P1 P2, then Lc and the data when there is data, then Le when le is not negative.
	 */
	static byte[] command(int cla, int ins, int p1, int p2, byte[] data, int le) {
		// Lc is written only when there is data, so null or an empty array sends no Lc byte.
		int lc = data == null ? 0 : data.length;
		// The length is 4, plus 1+lc when there is data, plus 1 for Le: selectByName with an
		// 8-byte name gives 4+9+1 = 14 bytes.
		byte[] cmd = new byte[4 + (lc > 0 ? 1 + lc : 0) + (le >= 0 ? 1 : 0)];
		cmd[0] = (byte) cla;
		cmd[1] = (byte) ins;
		cmd[2] = (byte) p1;
		cmd[3] = (byte) p2;
		if (lc > 0) {
			// Lc is a single byte, so data must be at most 255 bytes long.
			cmd[4] = (byte) lc;
			System.arraycopy(data, 0, cmd, 5, lc);
		}
		if (le >= 0) {
			// Le takes the last byte; under short APDUs, le 0 asks for up to 256 reply bytes.
			cmd[cmd.length - 1] = (byte) le;
		}
		return cmd;
	}
}
