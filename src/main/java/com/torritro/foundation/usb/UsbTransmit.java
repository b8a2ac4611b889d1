/*
 * Drives an ACS smart-card reader from a FragmentActivity through AsyncTask subclasses. The tasks
 * open the USB device, power a slot, set the protocol, or send a newline-separated script of hex
 * commands. Each script command is sent on the background thread and published as a
 * TransmitProgress. onProgressUpdate then parses recognised responses on the UI thread into usbMap
 * or tacMap. onPostExecute hands the filled map to the activity, which must implement
 * CardInfoCallback because it is cast to that interface. The reader must already be open before
 * power, protocol or transmit tasks use it, and TransmitMAC2 also needs setBundle called first.
 */
package com.torritro.foundation.usb;

import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.acs.smartcard.Reader;
import com.torritro.foundation.base.inter.CardInfoCallback;
import com.torritro.foundation.setting;
import com.torritro.foundation.util.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class UsbTransmit
{
	/**
	 * Input to the transmit tasks: commandString holds one or more hex commands separated by '\n'.
	 * A negative controlCode sends each command as an APDU through transmit, and any other value
	 * sends it through control with that code.
	 */
	public class TransmitParams
	{
		public int slotNum;
		public int controlCode;
		public String commandString;
	}

	/**
	 * Outcome of one command. On success response is the whole 300-byte buffer, of which only
	 * responseLength bytes came from the reader. On failure command and response are null, both
	 * lengths are 0 and e holds the exception.
	 */
	public class TransmitProgress
	{
		public int controlCode;
		public byte[] command;
		public int commandLength;
		public byte[] response;
		public int responseLength;
		public Exception e;
	}

	/**
	 * IC 卡复位，上电参数封装类
	 */
	public class PowerParams
	{
		/**
		 * 阅读器对象
		 */
		public Reader mReader;

		/**
		 * 卡槽号
		 */
		public int slotNum;

		/**
		 * 卡槽控制动作
		 */
		public int action;
	}

	/**
	 * IC 卡复位，上电响应结果
	 */
	public class PowerResult
	{
		/**
		 * IC 读写异常
		 */
		public Exception e;

		/**
		 * IC 读取到的 ATR
		 */
		public byte[] atr;
	}

	/**
	 * 协议设定参数封装类
	 */
	public class SetProtocolParams
	{
		/**
		 * 卡槽号
		 */
		public int slotNum;

		/**
		 * 首选协议
		 */
		public int preferredProtocols;
	}

	/**
	 * 协议设定结果
	 */
	public class SetProtocolResult
	{
		/**
		 * 设定协议时的异常
		 */
		public Exception e;

		/**
		 * 生效的协议
		 */
		public int activeProtocol;
	}

	/**
	 * Opens the reader on the UsbDevice passed as the first parameter, returning any exception as
	 * the task result.
	 */
	public class OpenTask extends AsyncTask<UsbDevice, Void, Exception>
	{
		@Override
		protected Exception doInBackground(UsbDevice... params)
		{
			Exception result = null;

			try
			{
				// A failure is returned as the result instead of being thrown, and onPostExecute
				// tells the user.
				mReader.open(params[0]);
			} catch (Exception e)
			{
				result = e;
			}

			return (result);
		}

		@Override
		public void onPostExecute(Exception result)
		{
			// Only a failure is reported; a successful open shows nothing.
			if (result != null)
				Toast.makeText(mActivity, "读卡器打开失败，请重新插入读卡器", Toast.LENGTH_SHORT).show();
		}
	}

	public class PowerTask extends AsyncTask<PowerParams, Void, PowerResult>
	{
		@Override
		protected PowerResult doInBackground(PowerParams... params)
		{
			PowerResult result = new PowerResult();

			try
			{
				// If power throws, atr stays null and e carries the exception.
				result.atr = mReader.power(params[0].slotNum, params[0].action);
			} catch (Exception e)
			{
				result.e = e;
			}

			return (result);
		}
	}

	public class SetProtocolTask extends
			AsyncTask<SetProtocolParams, Void, SetProtocolResult>
	{
		@Override
		protected SetProtocolResult doInBackground(SetProtocolParams... params)
		{
			SetProtocolResult result = new SetProtocolResult();

			try
			{
				// If setProtocol throws, activeProtocol keeps its default of 0.
				result.activeProtocol = mReader.setProtocol(params[0].slotNum,
						params[0].preferredProtocols);
			} catch (Exception e)
			{
				result.e = e;
			}

			return (result);
		}
	}

	public class TransmitMAC1 extends
			AsyncTask<TransmitParams, TransmitProgress, Map>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// isComplate is static, so this reset is seen by every UsbTransmit instance, not just
			// this one.
			isComplate = false;
		}

		@Override
		protected Map<String, Object> doInBackground(TransmitParams... params)
		{
			int lastIndex = 0;
			int index;

			do
			{
				byte[] command;
				TransmitProgress progress;

				// Splits the script one line per pass. For "A\nB" the first pass finds index 1 and
				// sends "A", then the second finds -1 and sends "B", which ends the loop. A
				// trailing '\n' leaves an empty last segment that is still converted and sent.
				index = params[0].commandString.indexOf('\n', lastIndex);
				if (index >= 0)
					command = Util.toByteArray(params[0].commandString
							.substring(lastIndex, index));
				else
					command = Util.toByteArray(params[0].commandString
							.substring(lastIndex));

				lastIndex = index + 1;

				// A fresh buffer is used for each command, and its full length is passed as the
				// response limit.
				byte[] response = new byte[300];

				int responseLength;
				progress = new TransmitProgress();
				progress.controlCode = params[0].controlCode;

				try
				{
					if (params[0].controlCode < 0)
						responseLength = mReader.transmit(params[0].slotNum,
								command, command.length, response,
								response.length);
					else
						responseLength = mReader.control(params[0].slotNum,
								params[0].controlCode, command, command.length,
								response, response.length);

					progress.command = command;
					progress.commandLength = command.length;
					progress.response = response;
					progress.responseLength = responseLength;
					progress.e = null;
				} catch (Exception e)
				{
					progress.command = null;
					progress.commandLength = 0;
					progress.response = null;
					progress.responseLength = 0;
					progress.e = e;
				}

				// Parsing happens in onProgressUpdate on the UI thread, so the map is filled there
				// rather than in this loop.
				publishProgress(progress);
			} while (index >= 0);
			isComplate = true;
			// Returns the same usbMap instance that onProgressUpdate writes into, so onPostExecute
			// receives the parsed values.
			return usbMap;
		}

		@Override
		protected void onProgressUpdate(TransmitProgress... progress)
		{
			if (progress[0].e == null)
			{
				String usbLog = Util.logBuffer(progress[0].command,
						progress[0].commandLength);

				if (usbLog.contains("00 B0 95"))// 获取用户信息
				{
					// The card number joins the hex of response bytes 4–5 with the hex of bytes
					// 12–19, with spaces removed.
					String idcard = Util.toHexString(
							Arrays.copyOfRange(progress[0].response, 4, 6))
							.replaceAll(" ", "").trim()
							+ Util.toHexString(
									Arrays.copyOfRange(progress[0].response,
											12, 20)).replaceAll(" ", "").trim();

					usbMap.put("ECardNo", idcard);
				}
				if (usbLog.contains("00 C0 00 00 10"))// 获取MAC1
				{
					// mac1 is the hex of the first 16 response bytes, matching the 16-byte length
					// in the GET RESPONSE command.
					usbMap.put("mac1",
							Util.toHexString(Arrays.copyOfRange(
									progress[0].response, 0, 16)));
				}
			}
		}

		@Override
		public void onPostExecute(Map v)
		{
			// The callback fires only when the map holds at least two entries. usbMap comes from
			// the constructor, so entries put there earlier count too.
			if (v != null && v.size() > 1)
			{
				((CardInfoCallback) mActivity).onReceived(v);
			}
		}
	}

	/**
	 * No onPreExecute here, so isComplate is left as it was.
	 */
	public class TransmitMAC2 extends
			AsyncTask<TransmitParams, TransmitProgress, Map>
	{
		@Override
		protected Map<String, Object> doInBackground(TransmitParams... params)
		{
			int lastIndex = 0;
			int index;

			do
			{
				byte[] command;
				TransmitProgress progress;

				index = params[0].commandString.indexOf('\n', lastIndex);
				if (index >= 0)
					command = Util.toByteArray(params[0].commandString
							.substring(lastIndex, index));
				else
					command = Util.toByteArray(params[0].commandString
							.substring(lastIndex));

				lastIndex = index + 1;

				byte[] response = new byte[300];

				int responseLength;
				progress = new TransmitProgress();
				progress.controlCode = params[0].controlCode;

				try
				{
					if (params[0].controlCode < 0)
						responseLength = mReader.transmit(params[0].slotNum,
								command, command.length, response,
								response.length);
					else
						responseLength = mReader.control(params[0].slotNum,
								params[0].controlCode, command, command.length,
								response, response.length);

					progress.command = command;
					progress.commandLength = command.length;
					progress.response = response;
					progress.responseLength = responseLength;
					progress.e = null;
				} catch (Exception e)
				{
					progress.command = null;
					progress.commandLength = 0;
					progress.response = null;
					progress.responseLength = 0;
					progress.e = e;
				}

				publishProgress(progress);
			} while (index >= 0);
			return tacMap;
		}

		@Override
		protected void onProgressUpdate(TransmitProgress... progress)
		{
			if (progress[0].e == null)
			{
				String usbLog = Util.logBuffer(progress[0].command,
						progress[0].commandLength);
				// res is the hex of response bytes 4–5, the two bytes after the four read as the
				// TAC.
				String res = Util.toHexString(Arrays.copyOfRange(
						progress[0].response, 4, 6));

				if (usbLog.contains("00 C0 00 00 04") && res.contains("9000"))
				{
					String tac = Util.toHexString(Arrays.copyOfRange(
							progress[0].response, 0, 4));
					tacMap.put("result", res);
					// bundle is dereferenced here, so setBundle must run before this task.
					tacMap.put("orderId", bundle.getString("orderId"));
					tacMap.put("tac", tac);
				} else
				{
					// Any other response records only result. On a fresh tacMap that is one entry,
					// so onPostExecute does not notify.
					tacMap.put("result", res);
				}
			}
		}

		@Override
		public void onPostExecute(Map v)
		{
			if (v != null && v.size() > 1)
			{
				((CardInfoCallback) mActivity).onAccountReceived(v);
				// The reader is closed only after a result is delivered, so it stays open when the
				// size check fails.
				mReader.close();
			}
		}
	}

	private Reader mReader;
	private FragmentActivity mActivity;
	public Map<String, Object> usbMap;

	public UsbTransmit()
	{
	}

	public UsbTransmit(FragmentActivity mActivity, Reader mReader, Map<String, Object> usbMap)
	{
		this.mReader = mReader;
		this.mActivity = mActivity;
		this.usbMap = usbMap;
	}

	/**
	 * Static, shared by all instances. The TransmitTask and TransmitMAC1 tasks set it false before
	 * their loop and true after it.
	 */
	public static boolean isComplate = false;
	public Bundle bundle;

	public Bundle getBundle()
	{
		return bundle;
	}

	public void setBundle(Bundle bundle)
	{
		this.bundle = bundle;
	}

	/**
	 * MAX_LOG is only the initial capacity of the lists below, not a limit on their size.
	 */
	public final int MAX_LOG = 50;
	/**
	 * These lists belong to the instance and are not cleared in this class, so records accumulate
	 * across runs of TransmitTask.
	 */
	final ArrayList<String> recharge = new ArrayList<String>(MAX_LOG);
	final ArrayList<String> consume = new ArrayList<String>(MAX_LOG);
	final ArrayList<String> tn = new ArrayList<String>(MAX_LOG);
	public Map<String, Object> tacMap = new HashMap<String, Object>();
	public String mac1 = null;
	public String mac2 = null;

	public class TransmitTask extends AsyncTask<TransmitParams, TransmitProgress, Map>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		
			isComplate = false;
		}

		@Override
		protected Map<String, Object> doInBackground(TransmitParams... params)
		{
			int lastIndex = 0;
			int index;

			do
			{
				byte[] command;
				TransmitProgress progress;

				index = params[0].commandString.indexOf('\n', lastIndex);
				if (index >= 0)
					command = Util.toByteArray(params[0].commandString
							.substring(lastIndex, index));
				else
					command = Util.toByteArray(params[0].commandString
							.substring(lastIndex));

				lastIndex = index + 1;

				byte[] response = new byte[300];

				int responseLength;
				progress = new TransmitProgress();
				progress.controlCode = params[0].controlCode;

				try
				{
					if (params[0].controlCode < 0)
						responseLength = mReader.transmit(params[0].slotNum,
								command, command.length, response,
								response.length);
					else
						responseLength = mReader.control(params[0].slotNum,
								params[0].controlCode, command, command.length,
								response, response.length);

					progress.command = command;
					progress.commandLength = command.length;
					progress.response = response;
					progress.responseLength = responseLength;
					progress.e = null;
				} catch (Exception e)
				{
					progress.command = null;
					progress.commandLength = 0;
					progress.response = null;
					progress.responseLength = 0;
					progress.e = e;
				}

				publishProgress(progress);
			} while (index >= 0);

			isComplate = true;
			return usbMap;
		}

		@Override
		protected void onProgressUpdate(TransmitProgress... progress)
		{
			if (progress[0].e == null)
			{
				String usbLog = Util.logBuffer(progress[0].command, progress[0].commandLength);

				if (usbLog.contains("80 5C"))// 获取金额
				{
					// BALANCE takes the first four response bytes as cents: a value of 1000 gives
					// 10.0.
					usbMap.put("BALANCE",Util.toInt(Arrays.copyOfRange(progress[0].response, 0, 4))/ 100.0f);
				}

				if (usbLog.contains("00 B0 96"))// 获取用户名
				{
					// The owner name is response bytes 2–21 decoded as GBK and trimmed.
					byte[] r = Arrays.copyOfRange(progress[0].response, 2, 22);

					String name = Util.HexToGBK(r).trim();

					usbMap.put("OWNER", name);
				}

				if (usbLog.contains("00 B0 95"))// 获取用户信息
				{
					// Bytes 20–27 are printed digit for digit as hex: 20 19 01 01 20 29 12 31
					// gives "2019.01.01 - 2029.12.31".
					byte[] validPeriod = Arrays.copyOfRange(progress[0].response, 20, 28);

					// YYYY.MM.dd - YYYY.MM.dd
					String date = String.format("%02X%02X.%02X.%02X - %02X%02X.%02X.%02X",
							validPeriod[0], validPeriod[1], validPeriod[2],
							validPeriod[3], validPeriod[4], validPeriod[5],
							validPeriod[6], validPeriod[7]);

					usbMap.put("DATE", date);

					byte[] version = Arrays.copyOfRange(progress[0].response, 9, 10);
					// VERSION is byte 9 as a signed decimal, so 0x10 gives "16" and bytes of 0x80
					// or above come out negative.
					usbMap.put("VERSION", String.valueOf(version[0]));
					
					// IDCard
					String idcard = Util.toHexString(
							Arrays.copyOfRange(progress[0].response, 4, 6))
							.replaceAll(" ", "").trim()
							+ Util.toHexString(
									Arrays.copyOfRange(progress[0].response,
											12, 20)).replaceAll(" ", "").trim();

					usbMap.put("ECardNo", idcard);
					// LICENCE is bytes 28–39 decoded as GBK, without trimming.
					byte[] r = Arrays.copyOfRange(progress[0].response, 28, 40);
					String licence = Util.HexToGBK(r);
					
					usbMap.put("LICENCE", licence);
				}
				if (usbLog.contains("00 20 00"))// 校验 PIN，判断是否锁定
				{
					// The first two response bytes are read as the status word. Only 9000 and 6983
					// are mapped to a known state.
					String res = Util.logBuffer(progress[0].response, 2).replace(" ", "");
					if (res.equals("9000"))
					{
						usbMap.put("isLocked", "unlocked");
					} else if (res.equals("6983"))
					{
						usbMap.put("isLocked", "locked");
					} else
					{
						usbMap.put("isLocked", "unknown");
					}
				}
				if (usbLog.contains("00 C0 00 00 10"))// 取响应数据，读取交易序号
				{
					// Stores in the global setting.g_localTN the value Util.toInt reads with
					// arguments 4 and 2 from the first 16 response bytes.
					setting.g_localTN = Util.toInt(Arrays.copyOfRange(progress[0].response, 0, 16),4, 2);
				}
				if (usbLog.contains("00 B2"))// 基础交易记录
				{
					// A record uses bytes 0–22. The amount is at offset 5 (four bytes, cents), the
					// type is at byte 9 and the date and time are in bytes 16–22.
					byte[] reqArray = Arrays.copyOfRange(progress[0].response,0, 23);
					String line = Util.logBuffer(progress[0].response, progress[0].responseLength);
					int balance = Util.toInt(reqArray, 5, 4);
					DecimalFormat df = new DecimalFormat("0.00");
					// Records with an amount of zero or less are skipped and added to no list.
					if (balance > 0)
					{
						// Types 6 and 9 count as spending and are shown with a minus sign. An
						// amount of 250 gives a line such as "2019-01-01 12:00:00&-2.50".
						if (reqArray[9] == 6 || reqArray[9] == 9)
						{
							line = String.format("%02X%02X-%02X-%02X %02X:%02X:%02X&-%s",
									reqArray[16], reqArray[17], reqArray[18],
									reqArray[19], reqArray[20], reqArray[21],
									reqArray[22], df.format((float) balance/ 100.0f));
							
							consume.add(line);
							usbMap.put("CONSUMELOG",consume.toArray(new String[consume.size()]));
						} else
						{
							line = String.format("%02X%02X-%02X-%02X %02X:%02X:%02X&+%s",
									reqArray[16], reqArray[17], reqArray[18],
									reqArray[19], reqArray[20], reqArray[21],
									reqArray[22], df.format((float) balance/ 100.0f));
							// Bytes 10–15 of a recharge record as hex. Only records matching this
							// value are added to tn as "number&date", with the number read from
							// bytes 0–1.
							String atsString = String.format("%02X%02X%02X%02X%02X%02X",reqArray[10],reqArray[11],reqArray[12],reqArray[13],reqArray[14],reqArray[15]);
							if(atsString.equals("1234567890FF"))
								tn.add(String.format("%d&%02X%02X-%02X-%02X %02X:%02X:%02X",
									Util.toInt(reqArray, 0, 2),reqArray[16], reqArray[17], reqArray[18],reqArray[19], reqArray[20], reqArray[21],reqArray[22]));
							
							recharge.add(line);
							// A new array snapshot replaces the map entry after every record, so
							// the map always holds the full list so far.
							usbMap.put("RECHARGELOG",recharge.toArray(new String[recharge.size()]));
							usbMap.put("TN",tn.toArray(new String[tn.size()]));
						}
					}
				}
				
			}
		}

		@Override
		public void onPostExecute(Map v)
		{
			// The result is delivered only if the script read the owner name. Before that it is
			// marked complete, given a fixed ECardId and flagged as not using NFC.
			if (v != null && v.get("OWNER") != null)
			{
				v.put("ReadComplate", "1");
				v.put("ECardId", "999956789");
				v.put("useNFC", false);
				((CardInfoCallback) mActivity).onAccountReceived(v);
				// The reader is closed after delivery and stays open when OWNER is missing.
				mReader.close();
			}
		}
	}

}
