/*
 * Drives a smart-card Reader from com.acs.smartcard over Android USB: it gets the UsbManager and a
 * Reader, asks the user for device permission, and once permission is granted opens the reader and
 * installs a state listener that sends a fixed sequence of hex commands to the card. getUsbManager
 * must run first, because initUsb needs mManager and the other methods use mReader and the
 * UsbTransmit helper out. usbReqPermission stores a flag that mReceiver later reads to choose
 * between the read sequence and the MAC1 write sequence. writeCard4tac then sends the MAC2 step
 * directly and replaces the listener with one that does nothing. Sequences run on one background
 * thread and poll UsbTransmit's isComplate flag between commands.
 */
package com.torritro.foundation.usb;

import static com.torritro.foundation.usb.UsbTransmit.isComplate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.acs.smartcard.Reader;
import com.acs.smartcard.Reader.OnStateChangeListener;
import com.torritro.foundation.usb.UsbTransmit.PowerParams;
import com.torritro.foundation.usb.UsbTransmit.SetProtocolParams;
import com.torritro.foundation.usb.UsbTransmit.TransmitMAC1;
import com.torritro.foundation.usb.UsbTransmit.TransmitMAC2;
import com.torritro.foundation.usb.UsbTransmit.TransmitParams;
import com.torritro.foundation.usb.UsbTransmit.TransmitTask;
import com.torritro.foundation.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("NewApi")
public class usbUtils {
	private static String TAG = "usbUtils";
    /**
     * The same action string goes into the PendingIntent in initUsb and into the receiver's
     * filter, so the permission result broadcast reaches mReceiver.
     */
    private static final String USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private static PendingIntent intent = null;
	static Bundle usbbundle;
	/**
	 * UsbTransmit helper whose inner task classes send every command; getUsbManager rebuilds it,
	 * and while it is null the receiver does nothing on a permission grant.
	 */
	static UsbTransmit out = null;
	private static UsbManager mManager = null;
	private static Map<String, UsbDevice> usbMap = null;
	private static Map<String, Object> usbData = null;
	private static Reader mReader = null;
	/**
	 * Last device named in a permission broadcast; writeCard4tac reopens the reader with it if the
	 * reader is not open.
	 */
	private static UsbDevice device;
	/**
	 * Number of records the read sequence fetches, numbered 1 through MAX_LOG.
	 */
	static int MAX_LOG = 50;
	/**
	 * Set by usbReqPermission and read by mReceiver: 1 or 2 start readCard, 3 starts
	 * writeCard4mac1, and any other value only opens the reader.
	 */
	private static int usbFlag = 0;
	/**
	 * Tracks whether mReceiver is registered, so unReg does not unregister it twice; the receiver
	 * clears it when it unregisters itself.
	 */
	private static boolean registered = false;
	/** Runs the command sequences one after another, off the UI thread. */
	private static final ExecutorService sequences = Executors.newSingleThreadExecutor();

	public static void rebootUSB() {
	}

	public static void unReg(Context ctx) {
		// Android throws IllegalArgumentException when unregistering a receiver that is not
		// registered, hence the check.
		if (registered)
		   ctx.unregisterReceiver(mReceiver);
		registered = false;
	}
	
	public static void closeReader() {
		if (mReader != null)
			mReader.close();
	}
	
	/**
	 * Needs mManager from getUsbManager, otherwise getDeviceList throws NullPointerException.
	 * Registers mReceiver for detach and permission broadcasts and returns the attached devices
	 * keyed by device name.
	 */
	public synchronized static Map<String, UsbDevice> initUsb(Context ctx,
			Bundle bundle) {
		// A null bundle is replaced by an empty one, so putExtras below and later reads of
		// usbbundle get a non-null object.
		if (bundle == null) {
			usbbundle = new Bundle();
		} else
			usbbundle = bundle;
		// setPackage keeps the broadcast inside this app; FLAG_UPDATE_CURRENT lets a repeat call
		// replace the extras of an existing matching PendingIntent with the new bundle.
		intent = PendingIntent.getBroadcast(ctx, 0,
				new Intent(USB_PERMISSION).setPackage(ctx.getPackageName()).putExtras(usbbundle),
				PendingIntent.FLAG_UPDATE_CURRENT);
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(usbUtils.USB_PERMISSION);
		ctx.registerReceiver(mReceiver, filter);
		registered = true;
		usbMap = mManager.getDeviceList();
		return usbMap;
	}

	/**
	 * Records the flag for mReceiver, then asks for permission on every device in the map; each
	 * answer comes back as a USB_PERMISSION broadcast through the intent built in initUsb, so
	 * initUsb must run first.
	 */
	public synchronized static void usbReqPermission(
			Map<String, UsbDevice> mdeviceMap, int flag) {
		usbFlag = flag;
		if (mManager != null) {
			for (UsbDevice mdevice : mdeviceMap.values()) {
				mManager.requestPermission(mdevice, intent);
			}
		}
	}

	/**
	 * Closes any previous reader and builds a fresh Reader, data map and UsbTransmit, so a repeat
	 * call drops the old state; ctx must be a FragmentActivity because of the cast below.
	 */
	public static UsbManager getUsbManager(Context ctx) {
		mManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		if (mReader != null)
			mReader.close();
		mReader = null;
		mReader = new Reader(mManager);
		usbData = new HashMap<String, Object>();
		out = null;
		out = new UsbTransmit((FragmentActivity) ctx, mReader, usbData);// 传入一个读写器 读取类对象
		return mManager;
	}

	/**
	 * Installs a listener that reruns the whole command sequence, off the UI thread, each time the
	 * reader reports a state change in any slot.
	 */
	public static void readCard(final Context ctx) {
		// Each state change queues a full new run on the single-thread executor, so runs never
		// overlap, but repeated changes queue repeated runs.
		mReader.setOnStateChangeListener(new OnStateChangeListener() {// 读取SAM卡

					@Override
					public void onStateChange(int slotNum, int prevState,
							int currState) {

						sequences.execute(new Runnable() {
							// Copies the slot that changed, so every command of this run targets
							// it.
							int sn = slotNum;

							@Override
							public void run() {
								PowerParams in=out.new PowerParams();
								in.slotNum = sn;
                                in.action=2;
								out.new PowerTask().execute(in);// 给SAM卡上电，并开始执行指令

								SetProtocolParams setparams = out.new SetProtocolParams();
								setparams.slotNum = sn;
								setparams.preferredProtocols = Reader.PROTOCOL_T0;
								out.new SetProtocolTask().execute(setparams);// 给SAM卡发送指令

								
								//第一条
								TransmitTask cdate1 = out.new TransmitTask();
								TransmitParams cparams1 = out.new TransmitParams();
								cparams1.slotNum = sn;
								cparams1.commandString = "00 A4 00 00 02 10 01 ";
								cparams1.controlCode = -1;
								cdate1.execute(cparams1);// 给SAM卡发送指令
								
								// Wait, off the UI thread, until UsbTransmit's static isComplate
								// flag reports the previous command finished, so the card gets
								// commands one at a time in this order.
								while (isComplate != true) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								
								//第二条
								TransmitTask cdate2 = out.new TransmitTask();
								TransmitParams cparams2 = out.new TransmitParams();
								cparams2.slotNum = sn;
								cparams2.commandString = "00 B0 95 00 2B ";
								cparams2.controlCode = -1;
								cdate2.execute(cparams2);// 给SAM卡发送指令
								
								while (isComplate != true) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								
								//第三条 
								TransmitTask tk2 = out.new TransmitTask();
								TransmitParams tparams2 = out.new TransmitParams();
								tparams2.slotNum = sn;
								tparams2.commandString = "80 5C 00 02 04 ";
								tparams2.controlCode = -1;
								tk2.execute(tparams2);// 给SAM卡发送指令
								
								while (isComplate != true) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								
								TransmitTask tkt2 = out.new TransmitTask();
								TransmitParams tktparamn2 = out.new TransmitParams();
								tktparamn2.slotNum = sn;
								tktparamn2.commandString = "00 20 00 00 03 88 88 88 ";
								tktparamn2.controlCode = -1;
								tkt2.execute(tktparamn2);// 给SAM卡发送指令

								while (isComplate != true) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								
								TransmitTask tknc1 = out.new TransmitTask();
								TransmitParams cparamn1 = out.new TransmitParams();
								cparamn1.slotNum = sn;
								// appendSpace turns "00000001" into "00 00 00 01 ", the spaced
								// form the command strings use.
								String blance = appendSpace("00000001");
								String miyaobiaoshi = "01";
								cparamn1.commandString = "80 50 00 02 0B "+miyaobiaoshi+blance+" 12 34 56 78 90 FF";
								cparamn1.controlCode = -1;
								tknc1.execute(cparamn1);// 给SAM卡发送指令
								
								while (isComplate != true) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								
								TransmitTask tknc2 = out.new TransmitTask();
								TransmitParams cparamn2 = out.new TransmitParams();
								cparamn2.slotNum = sn;
								cparamn2.commandString = "00 C0 00 00 10 ";
								cparamn2.controlCode = -1;
								tknc2.execute(cparamn2);// 给SAM卡发送指令
								
								while (isComplate != true) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								
								// read records 1..MAX_LOG one by one
								for(int i=1;i<MAX_LOG+1;i++){
									TransmitParams tktparamn3 = out.new TransmitParams();
									tktparamn3.slotNum = sn;
									// Util formats i into the hex field placed after 00 B2; with
									// MAX_LOG at 50 this sends 50 reads, each one waiting for the
									// previous one.
									String index = Util.toHexString(Util.int2byteArray(i),3,1);
									index = "00 B2 "+index+" C4 17";
									tktparamn3.commandString = index;
									tktparamn3.controlCode = -1;
									out.new TransmitTask().execute(tktparamn3);// 给SAM卡发送指令
									
									while (isComplate != true) {
										try {
											Thread.sleep(1);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}
								
								
								// After the records, the run selects 3F 00 and reads with 00 B0 96
								// 00 37; no isComplate poll follows this last command.
								TransmitTask tkn1 = out.new TransmitTask();
								TransmitParams tparamn1 = out.new TransmitParams();
								tparamn1.slotNum = sn;
								tparamn1.commandString = "00 A4 00 00 02 3F 00 ";
								tparamn1.controlCode = -1;
								tkn1.execute(tparamn1);// 给SAM卡发送指令
								
								while (isComplate != true) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								
								TransmitTask tkn2 = out.new TransmitTask();
								TransmitParams tparamn2 = out.new TransmitParams();
								tparamn2.slotNum = sn;
								tparamn2.commandString = "00 B0 96 00 37 ";
								tparamn2.controlCode = -1;
								tkn2.execute(tparamn2);// 给SAM卡发送指令
							}
						});

					}
				});

	}
	public static void writeCard4mac1(final Context ctx) {
		// Without a bundle from initUsb there is no AMOUNT to read, so no listener is installed.
		if(usbbundle!=null){
			mReader.setOnStateChangeListener(new OnStateChangeListener() {
			
				@Override
				public void onStateChange(int slotNum, int prevState,
						int currState) {
			
					sequences.execute(new Runnable() {
						int sn = slotNum;
			
						@Override
						public void run() {
							// Any exception inside the sequence, such as a missing or non-numeric
							// AMOUNT, lands in the empty catch and stops the remaining commands
							// without a report.
							try{
								PowerParams in=out.new PowerParams();
								in.slotNum = sn;
	                            in.action=2;
								out.new PowerTask().execute(in);// 给SAM卡上电，并开始执行指令
								
								SetProtocolParams setparams = out.new SetProtocolParams();
								setparams.slotNum = sn;
								setparams.preferredProtocols = Reader.PROTOCOL_T0;
								out.new SetProtocolTask().execute(setparams);// 给SAM卡发送指令
			
								//第一条
								TransmitMAC1 tknp1 = out.new TransmitMAC1();
								// These steps use TransmitMAC1 tasks instead of TransmitTask, with
								// the same isComplate poll between them.
								TransmitParams pparamn1 = out.new TransmitParams();
								pparamn1.slotNum = sn;
								pparamn1.commandString = "00 A4 00 00 02 10 01 ";
								pparamn1.controlCode = -1;
								tknp1.execute(pparamn1);// 给SAM卡发送指令
								
								while (isComplate != true) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								
								TransmitMAC1 tknp0 = out.new TransmitMAC1();
								TransmitParams pparamn0 = out.new TransmitParams();
								pparamn0.slotNum = sn;
								pparamn0.commandString = "00 B0 95 00 2B ";
								pparamn0.controlCode = -1;
								tknp0.execute(pparamn0);// 给SAM卡发送指令
								
								while (isComplate != true) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
									
								TransmitMAC1 tknp2 = out.new TransmitMAC1();
								TransmitParams pparamn2 = out.new TransmitParams();
								pparamn2.slotNum = sn;
								pparamn2.commandString = "00 20 00 00 03 88 88 88 ";
								pparamn2.controlCode = -1;
								tknp2.execute(pparamn2);// 给SAM卡发送指令
								
								while (isComplate != true) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								
								TransmitMAC1 tknc1 = out.new TransmitMAC1();
								TransmitParams cparamn1 = out.new TransmitParams();
								cparamn1.slotNum = sn;
								// AMOUNT is multiplied by 100 before conversion: for example,
								// AMOUNT "5" gives 500, which Util turns into hex and appendSpace
								// then splits into spaced pairs.
								String blance = Util.toHexString(Util.int2byteArray(Integer.parseInt(usbbundle.get("AMOUNT").toString())*100)); 
								blance = appendSpace(blance);
								String miyaobiaoshi = "01";
								cparamn1.commandString = "80 50 00 02 0B "+miyaobiaoshi+blance+" 12 34 56 78 90 FF";
								cparamn1.controlCode = -1;
								tknc1.execute(cparamn1);// 给SAM卡发送指令
								
								while (isComplate != true) {
									try {
										Thread.sleep(1);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								
								TransmitMAC1 tknc2 = out.new TransmitMAC1();
								TransmitParams cparamn2 = out.new TransmitParams();
								cparamn2.slotNum = sn;
								cparamn2.commandString = "00 C0 00 00 10 ";
								cparamn2.controlCode = -1;
								tknc2.execute(cparamn2);// 给SAM卡发送指令
							}catch(Exception e){
							}
						}
					});
			
				}
			});
		}
	}
	
	/**
	 * Sends the MAC2 step: applyTime and mac2 from b are spaced and appended to 80 52 00 00 0B,
	 * then 00 C0 00 00 04 follows, both on slot 0. ctx must be an Activity because of the cast
	 * below.
	 */
	public static void writeCard4tac(Context ctx,final Map<String, String> b) {// 开始写卡
		// Passes the bundle from initUsb to the helper before any task runs.
		out.setBundle(usbbundle);
		// Reopens the reader on the permitted device if it is not open, for example after
		// closeReader.
		if (device != null) {
			if (!mReader.isOpened()) {
				mReader.open(device);
			}
		}
		((Activity) ctx).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Both commands start on the UI thread with no isComplate poll between them; any
				// exception, such as a missing applyTime or mac2, is dropped by the empty catch.
				try{
					String time = appendSpace(b.get("applyTime").toString());
					String mac2 = appendSpace(b.get("mac2").toString());
					String result = time+mac2;
					
					result = "80 52 00 00 0B "+result;
					TransmitMAC2 tmac2=out.new TransmitMAC2();
					TransmitParams params = out.new TransmitParams();
					params.slotNum=0;
					params.controlCode = -1;
					params.commandString = result;
					tmac2.execute(params);// 给SAM卡发送指令
					
					
					TransmitMAC2 tknc2 = usbUtils.out.new TransmitMAC2();
					TransmitParams cparamn2 = usbUtils.out.new TransmitParams();
					cparamn2.slotNum = 0;
					cparamn2.commandString = "00 C0 00 00 04 ";
					cparamn2.controlCode = -1;
					tknc2.execute(cparamn2);// 给SAM卡发送指令
				}catch(Exception e){
				}
			}
		});
		// Replacing the listener with a no-op stops later state changes from rerunning the read or
		// MAC1 sequence.
		mReader.setOnStateChangeListener(new OnStateChangeListener() {
			@Override
			public void onStateChange(int slotNum, int prevState,
					int currState) {}});
	}
	
	/**
	 * Inserts a space after every second character: "1A2B3" becomes "1A 2B 3", an even-length
	 * input ends with a trailing space, and an empty input gives an empty string.
	 */
	public static String appendSpace(String a){
		StringBuffer sb = new StringBuffer("");
		for(int i=0;i<a.length();i++){
			if(i%2!=0){
				sb.append(a.charAt(i)).append(" ");
			}else{
				sb.append(a.charAt(i));
			}
		}
		return sb.toString();
	}

	/**
	 * Handles the permission answer: on a grant for a device the manager confirms, it opens the
	 * reader with OpenTask and then installs the sequence chosen by usbFlag.
	 */
	public static BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if (USB_PERMISSION.equals(action)) {
				synchronized (this) {
					device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// A denied request, or a broadcast without the extra, leaves the reader closed
					// and installs no listener.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null && mManager != null && mManager.hasPermission(device)) {
							if(out!=null){
								out.new OpenTask().execute(device);
								
								if(usbFlag==1){
						        	readCard(context);
						        }else if(usbFlag==2){ 
						        	readCard(context);
						        }else if(usbFlag==3){ 
						        	writeCard4mac1(context);
						        }
							}
						}
					}
				}
			}else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
			}
			((Activity) context).unregisterReceiver(this);
			// The receiver unregisters itself after the first broadcast of either kind, so a later
			// permission request needs initUsb to register it again; clearing the flag keeps unReg
			// from unregistering twice.
			registered = false;
		}
	};
}
