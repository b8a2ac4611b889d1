/*
 * Talks to a contactless card over IsoDep through Iso7816.StdTag and turns its responses into
 * string-keyed maps. readCard, readLog, checkTN, GetLastTac and init_write each connect, select
 * the master file (or the named directory as a fallback) and then the main application, send
 * commands and hand the responses to the parse methods. A load runs in two steps: init_write
 * returns MAC1 from initialize-for-load, then writeCard sends the date plus MAC2 to
 * credit-for-load and returns the TAC. isReadLogComplate is written by readLog24 and addLog24 and
 * read by parseLog24. setting.g_ECardNo and setting.g_localTN are static and are written here.
 */
package com.torritro.foundation.nfc.pboc;

import android.annotation.SuppressLint;
import android.nfc.tech.IsoDep;

import com.torritro.foundation.nfc.tech.Iso7816;
import com.torritro.foundation.setting;
import com.torritro.foundation.util.Util;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class StandardPboc 
{
	/**
	 * Set by the IsoDep constructor; the no-argument constructor leaves it null, so it must be
	 * assigned before any card method runs.
	 */
	public Iso7816.StdTag tag;
	
	protected static final byte[] PIN = {(byte)0x88,(byte)0x88,(byte)0x88};
	
	protected static final byte[] DFI_MF = { (byte) 0x3F, (byte) 0x00 };
	protected static final byte[] DFI_EP = { (byte) 0x10, (byte) 0x01 };
	protected static final byte[] DFN_PSE = { 
			(byte) 0x31, (byte) 0x50, (byte) 0x41, (byte) 0x59, 
			(byte) 0x2E, (byte) 0x53, (byte) 0x59, (byte) 0x53, 
			(byte) 0x2E, (byte) 0x44, (byte) 0x44, (byte) 0x46, 
			(byte) 0x30, (byte) 0x31 };
	protected static final byte[] DFN_PXX = { (byte) 0x50 };
	
	protected static final byte DLK1 = (byte) 0x01;
	protected static final byte DLK2 = (byte) 0x02;

	protected static final int SFI_CARDINFO = 21;
	protected static final int SFI_USERINFO = 22;

	protected static final byte TRANS_CSU = (byte) 0x06;
	protected static final byte TRANS_CSU_CPX = (byte) 0x09;
	/**
	 * These are not final, so changing them affects every instance; MAX_LOG also caps how many
	 * records readLog24 fetches.
	 */
	protected static int SFI_LOG = 24;
	protected static int MAX_LOG = 50;
	
	/**
	 * Cleared at the start of readLog24, set by addLog24 when the card reports the end of the log,
	 * and read later by parseLog24.
	 */
	protected boolean isReadLogComplate ;
	
	/**
	 * Returns false only when both selecting by ID and selecting by name fail.
	 */
	protected boolean resetTag(Iso7816.StdTag tag) throws IOException
	{
		Iso7816.Response TEMP;

		TEMP = tag.selectByID(DFI_MF);
		if (!TEMP.isOkey())
		{
			TEMP = tag.selectByName(DFN_PSE);
			if (!TEMP.isOkey())
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Subclasses may override this; an ID that is not two bytes long makes selectMainApplication
	 * select by name.
	 */
	protected byte[] getMainApplicationId(){		
		return DFI_EP;
	} 
	
	protected boolean selectMainApplication(Iso7816.StdTag tag) throws IOException
	{

		byte[] aid = getMainApplicationId();
		
		// The select by ID is always sent first; for a longer ID its response is replaced by the
		// select-by-name result.
		Iso7816.Response TEMP = tag.selectByID(aid);
		if(aid.length != 2){
			TEMP = tag.selectByName(aid);
		}
		if (!TEMP.isOkey())
		{
			return false;
		}
		return true;
	}

	public StandardPboc(){
		
	}
	
	public StandardPboc(IsoDep tech) 
	{
		this.tag = new Iso7816.StdTag(tech);
	}

	/**
	 * Returns an empty map when reset fails and null when the main application cannot be selected.
	 */
	public Map<String, Object> readCard() throws InstantiationException, IllegalAccessException, IOException 
	{
		Iso7816.Response USERINFO, CARDINFO, BALANCE;
		Map<String, Object> map = new HashMap<String, Object>();

		tag.connect();
		try {
			if (resetTag(tag))
			{
				// SFI 22 is read before selectMainApplication changes the current directory, so
				// moving this read later would address a different file.
				USERINFO = tag.readBinary(SFI_USERINFO);
				if (!selectMainApplication(tag))
				{
					map = null;
				}else 
				{
					CARDINFO = tag.readBinary(SFI_CARDINFO);
					BALANCE = tag.getBalance(true);
					// The PIN check runs only when bytes 4–5 of the card info read as "3401"; for
					// other cards isLocked is never set.
					if (Util.toHexString(CARDINFO.getBytes(), 4, 2).equals("3401")){
						
						Iso7816.Response temp = tag.VerifyPIN(PIN);
						if(temp.isOkey("VerifyPIN")){
							map.put("isLocked", "unlocked");
						}
						else if(temp.isLocked())
						{
							map.put("isLocked", "locked");
						}
						else {
							map.put("isLocked", "unknown");
						}
					}
					// Set whenever the application was selected, whatever the PIN outcome.
					map.put("ReadComplate", "1");//读卡成功
					parseBalance(map, BALANCE);
					parseInfo22(map, USERINFO);
					parseInfo21(map, CARDINFO);
				}
			}
		} catch (InstantiationException e) {
			throw e;
		} catch (IllegalAccessException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
		}
		return map;
	}
	
	/**
	 * Unlike readCard, log records are read only after the PIN verifies; in that case ReadComplate
	 * comes from parseLog24 through isReadLogComplate instead of being set directly.
	 */
	public Map<String, Object> readLog() throws InstantiationException, IllegalAccessException, IOException
	{
		Iso7816.Response USERINFO, CARDINFO, BALANCE;
		Map<String, Object> map = new HashMap<String, Object>();
		ArrayList<byte[]> LOG = null;
		
		tag.connect();
		try
		{
			if (resetTag(tag))
			{
				USERINFO = tag.readBinary(SFI_USERINFO);
				if (!selectMainApplication(tag))
				{
					map = null;
				}else 
				{
					
					CARDINFO = tag.readBinary(SFI_CARDINFO);
					BALANCE = tag.getBalance(true);
					if (Util.toHexString(CARDINFO.getBytes(), 4, 2).equals("3401")){
						
						Iso7816.Response temp = tag.VerifyPIN(PIN);
						if(temp.isOkey("VerifyPIN")){
							// With nMin 20, a 6F00 status counts as a complete log only from
							// record index 20 upward.
							LOG = readLog24(tag, SFI_LOG, 20);
							map.put("isLocked", "unlocked");
						}
						else if(temp.isLocked()){
							map.put("isLocked", "locked");
							map.put("ReadComplate", "1");
						}
						else {
							map.put("isLocked", "unknown");
							map.put("ReadComplate", "1");
						}
					}
					parseBalance(map, BALANCE);
					parseInfo22(map, USERINFO);
					parseInfo21(map, CARDINFO);
					parseLog24(map, LOG);
					
				}
			}
		} catch (InstantiationException e) {
			throw e;
		} catch (IllegalAccessException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			
		}
		return map;
	} 
	
	/**
	 * Returns -1 when selection or PIN verification fails, 1 when a matching load record is found,
	 * otherwise 0.
	 */
	public int checkTN(int nTN, String date) throws InstantiationException, IllegalAccessException, IOException{
		
		int temp = -1;
		tag.connect();
		try
		{
			if(resetTag(tag) && selectMainApplication(tag))
			{	
					Iso7816.Response	temp1 = tag.VerifyPIN(PIN);
					if(temp1.isOkey("VerifyPIN"))//密码验证正确
					{
						// Initialize-for-load is sent here only so that GetTn can store the card
						// counter; parseTN needs that value and so must run after it.
						Iso7816.Response	LOADINFO = tag.InitializeForLoad((byte) 0x01, new byte[] { 0x00,0x00,0x00,0x01});
						GetTn(LOADINFO);
						ArrayList<byte[]> LOG = readLog24(tag, SFI_LOG, 50);
						temp = parseTN(nTN,date,LOG) ? 1:0;
					}	
			}
		} catch (InstantiationException e) {
			throw e;
		} catch (IllegalAccessException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			
		}
		return temp;
	}
	
	/**
	 * Returns "" when reset fails and null when selection fails; a non-numeric str throws before
	 * the card is touched.
	 */
	public String GetLastTac(String str) throws InstantiationException, IllegalAccessException, IOException{
		
		String strtemp = "";
		// The next counter is requested, for example "41" becomes 42 before it is packed into
		// bytes.
		int n = Integer.parseInt(str) +1;
		byte[] bytes = Util.int2byteArray2(n);
		tag.connect();
		try
		{
			if(resetTag(tag)){
				if(!selectMainApplication(tag))
				{	
					strtemp = null;
				}
				else 
				{
					Iso7816.Response Temp = tag.GetTransactionProof(bytes);
					strtemp = Util.toHexString(Temp.getBytes(), 4, 4);
				}
			}
		} catch (InstantiationException e) {
			throw e;
		} catch (IllegalAccessException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			
		}
		return strtemp;
	}

	public Map<String, Object> init_write(String amount) throws InstantiationException, IllegalAccessException, IOException{
	
		Iso7816.Response CARDINFO;
		Iso7816.Response	LOADINFO = null;
		Map<String, Object> map = new HashMap<String, Object>();
		// Whole units become cents, for example "25" gives 2500; values above 21474836 exceed the
		// int range when multiplied.
		int n = Integer.parseInt(amount)*100;
		byte[] bytes = Util.int2byteArray(n);
		tag.connect();
		try
		{
			if (resetTag(tag))
			{
				if (!selectMainApplication(tag))
				{
					map = null;
				}else 
				{
					
					CARDINFO = tag.readBinary(SFI_CARDINFO);
					if (Util.toHexString(CARDINFO.getBytes(), 4, 2).equals("3401"))
					{
						//密码验证
						LOADINFO = tag.VerifyPIN(PIN);
						if(LOADINFO.isOkey("VerifyPIN"))//密码验证正确
						{
							LOADINFO = tag.InitializeForLoad((byte) 0x01, bytes);	
						}
					}
					parseInfo21(map, CARDINFO);
					// Another issuer's card gets no load step, so the map holds no MAC1.
					if (LOADINFO != null)
						parseLoadInfo(map, LOADINFO);
				}
			}
		} catch (InstantiationException e) {
			throw e;
		} catch (IllegalAccessException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			
		}
		return map;
		
	}
	
	/**
	 * Sends credit-for-load without connecting or selecting, so it has to follow init_write on the
	 * same connected tag; the result holds TAC only when the card accepts.
	 */
	public Map<String, Object> writeCard(String date,String mac2,String amount) throws InstantiationException, IllegalAccessException, IOException{
		
		Iso7816.Response TAC;
		Map<String, Object> map = new HashMap<String, Object>();
		
		// Both strings are hex text that is concatenated before conversion, so date must end on a
		// whole byte for mac2 to line up.
		String string = date + mac2;
		byte[] bytes = Util.toByteArray(string);
		TAC = tag.CreditForLoad(bytes);
		
		parseTAC(map, TAC);
		return map;
	}
	
	protected void parseInfo22(Map<String, Object> map, Iso7816.Response data) {
		if (data.isOkey("ReadBinary")) {
			if (data.size() >= 55) {
				// The owner name is the 20 bytes from offset 2, decoded as GBK.
				map.put("OWNER", Util.HexToGBK(data.getBytes(2, 20)));
			}
		}
	}

	protected void parseInfo21(Map<String, Object> map, Iso7816.Response data) {
		if (data.isOkey("ReadBinary")) {
			if (data.size() >= 30) {
				byte[] d = data.getBytes();
				map.put("LICENCE", Util.HexToGBK(data.getBytes(28, 12)));		
				 // The card number is the hex of bytes 4–5 followed by bytes 12–19, twenty hex
				 // digits in all.
				 String strEcardNo=Util.toHexString(d, 4, 2) + Util.toHexString(d, 12, 8);
				 map.put("ECardNo", strEcardNo);
				 setting.g_ECardNo = strEcardNo;

				// Each byte prints as two hex digits, so bytes AB CD EF 12 appear as "ABCD.EF.12"
				// on each side of the dash.
				map.put("DATE", String.format("%02X%02X.%02X.%02X - %02X%02X.%02X.%02X", d[20], d[21], d[22], d[23], d[24], d[25], d[26], d[27]));
			}
		}
	}

	protected void parseLoadInfo(Map<String, Object> map, Iso7816.Response info)
	{
		if (info.isOkey("InitializeForLoad"))
		{
			if (info.size() >= 16)
			{
				// The first 16 response bytes become 32 hex characters.
				map.put("MAC1", Util.toHexString(info.getBytes(), 0, 16));
				
			}
		}
		
	}
	protected void parseTAC(Map<String, Object> map, Iso7816.Response tac){
		
		if (tac.isOkey("CreditForLoad")){
			if (tac.size() >= 4){
				map.put("TAC", Util.toHexString(tac.getBytes(), 0, 4));
			}
		}
		
	}
	
	/**
	 * The last accepted response supplies the value; any rejected or short response forces
	 * -999999, shown as "-9999.99". 12345 cents gives "123.45", and no responses give "0.00".
	 */
	protected void parseBalance(Map<String, Object> map, Iso7816.Response... data) {
		int amount = 0;
		for (Iso7816.Response rsp : data) {
			if (rsp.isOkey("getBalance")) {
				if (rsp.size() >= 4) {
					amount = Util.toInt(rsp.getBytes(), 0, 4);
				} else {
					amount = -999999;
					break;
				}
			} else {
				amount = -999999;
				break;
			}
		}
		DecimalFormat df2 = new DecimalFormat("0.00");
		map.put("BALANCE", df2.format(amount / 100.f));
	}
	
	@SuppressLint("DefaultLocale")
	protected void GetTn(Iso7816.Response... data) 
	{
		for (Iso7816.Response rsp : data) 
		{
			if (rsp.isOkey("InitializeForLoad")) 
			{
				if (rsp.size() >= 4) 
				{
					// A rejected response leaves the previous global value unchanged.
					setting.g_localTN = Util.toInt(rsp.getBytes(), 4, 2);
				}
			}
		}

	}
	
	/**
	 * In each 23-byte record, bytes 0–1 hold a counter, bytes 5–8 the amount in cents, byte 9 the
	 * type and bytes 16–22 the time. Records with an amount of zero or less are skipped.
	 */
	protected void parseLog24(Map<String, Object> map, ArrayList<byte[]>... logs) {

		int money;
		ArrayList<String> recharge = new ArrayList<String>(MAX_LOG), consume = new ArrayList<String>(MAX_LOG), tn = new ArrayList<String>(MAX_LOG);
		// 遍历每一条记录，并将其加入字符串列表
		for (ArrayList<byte[]> log : logs)
		{
			// A null list, such as the log that readLog leaves unread, is skipped.
			if (log == null) continue;
			for (byte[] v : log) 
			{
				String slog;
				// 以fen为单位的金额
				money = Util.toInt(v, 5, 4);
				DecimalFormat df2 = new DecimalFormat("0.00");
				if (money > 0)// 交易金额 money
				{
					if (v[9] == TRANS_CSU || v[9] == TRANS_CSU_CPX)//交易类型分类memo
					{
						// A type 06 or 09 record becomes a consume entry such as "…&-12.50" for
						// 1250 cents; every other type becomes a recharge entry with "+".
						slog = String.format("%02X%02X-%02X-%02X %02X:%02X:%02X&-%s", v[16], v[17], v[18], v[19], v[20], v[21], v[22], df2.format(money / 100.f));
						consume.add(slog);
					} else 
					{
						slog = String.format("%02X%02X-%02X-%02X %02X:%02X:%02X&+%s", v[16], v[17], v[18], v[19], v[20], v[21], v[22], df2.format(money / 100.f));
						String slog1 = String.format("%02X%02X%02X%02X%02X%02X", v[10], v[11], v[12], v[13], v[14], v[15]);
						if(slog1.equals("1234567890FF")){
							// A TN entry is the decimal counter, then "&", then the record time.
							tn.add(String.format("%d&%02X%02X-%02X-%02X %02X:%02X:%02X", Util.toInt(v, 0, 2),v[16], v[17], v[18], v[19], v[20], v[21], v[22]));
						}
						recharge.add(slog);
					}
				}
			}
		}

		// 将非空列表加入map
		if (!recharge.isEmpty()) {
			map.put("RECHARGELOG", recharge.toArray(new String[recharge.size()]));
		}
		if (!consume.isEmpty()) {
			map.put("CONSUMELOG", consume.toArray(new String[consume.size()]));
		}
		if(!tn.isEmpty())
		{
			map.put("TN", tn.toArray(new String[tn.size()]));
		}
		
		if(isReadLogComplate)
		{
			map.put("ReadComplate", "1");//读卡成功
		}
	}

	/**
	 * A null list or null record ends the scan of that loop instead of being skipped.
	 */
	protected boolean parseTN(int nTN, String date, ArrayList<byte[]>... logs)
	{
		boolean result = false;
		
		for (ArrayList<byte[]> log : logs) 
		{
			if(log == null)break;
			for (byte[] v : log) 
			{
				String temp;
				if(v == null)break;
				if (v[9] != TRANS_CSU && v[9] != TRANS_CSU_CPX)//交易类型分类memo
				{
					String temp1 = String.format("%02X%02X%02X%02X%02X%02X", v[10], v[11], v[12], v[13], v[14], v[15]);
					if(temp1.equals("1234567890FF"))
					{
						temp = String.format("%02X%02X-%02X-%02X %02X:%02X:%02X", v[16], v[17], v[18], v[19], v[20], v[21], v[22]);
						int n = Util.toInt(v, 0, 2);
						// date must match the uppercase hex time format exactly, and the counter
						// stored by GetTn must be at least nTN.
						if(nTN == n && temp.equals(date) && setting.g_localTN >= nTN)
						{
							result = true;
							break;
						}
					}
				}
			}
		}	
		return result;
	}
	
		// 读24记录
		protected ArrayList<byte[]> readLog24(Iso7816.StdTag tag, int sfi, int nMin)throws IOException
		{
			isReadLogComplate = false;
			ArrayList<byte[]> ret = new ArrayList<byte[]>(MAX_LOG);
			// If a read without a record number succeeds, the whole response is split at once;
			// otherwise records 1 to MAX_LOG are read one by one until addLog24 returns false.
			Iso7816.Response rsp = tag.readRecord(sfi);
			if (rsp.isOkey()) {
				addLog24(rsp, ret, 0, nMin);
			} else {
				for (int i = 1; i <= MAX_LOG; i++)
				{
					if (!addLog24(tag.readRecord(sfi, i), ret, i, nMin))
					{
						break;
					}
				}
			}
			return ret;
		}

		// 将一个READ RECORD接口返回的24流水记录加入到array list
		protected boolean addLog24(Iso7816.Response r, ArrayList<byte[]> l, int i, int nMin) {
			boolean ok = false;
			// The log counts as complete on 6A83, when record MAX_LOG itself succeeds, or on 6F00
			// at an index of at least nMin.
			if (r.equalsSw12((short) 0x6A83) || i == MAX_LOG && r.isOkey() || r.equalsSw12((short) 0x6F00) && i >= nMin) {// 记录读完或达到上限时标记完成
				isReadLogComplate = true;
			}
			if (r.isOkey())
			{
				byte[] raw = r.getBytes();
				// The data is cut into 23-byte records: 46 bytes give two, 50 bytes give two and
				// drop 4, and fewer than 23 give none and return false, which stops the loop.
				int N = raw.length - 23;
				if (N >= 0) {
					for (int s = 0, e; s <= N; s = e) {
						e = s + 23;
						l.add(Arrays.copyOfRange(raw, s, e));
					}
					ok = true;
				}
			}
			return ok;
		}

}
