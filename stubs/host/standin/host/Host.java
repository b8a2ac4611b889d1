/*
 * Host glue for running the app under Robolectric, as the Android system would: it starts the
 * stand-in server, binds the app's service by its action, mounts the SD card, turns Wi-Fi and NFC
 * on or off, taps a simulated card on the phone, plugs in the USB reader, and waits for the app's
 * main thread.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Environment;

import com.acs.smartcard.Reader;
import com.torritro.foundation.nfc.reader.IsoDepSingleton;
import com.torritro.foundation.setting;
import com.torritro.foundation.util.Util;
import com.torritro.service.MyService;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import standin.card.EtcCard;
import standin.server.StandInServer;

public class Host {
	private static final int ISO_DEP = 3;

	/**
	 * A fresh app process: the server up with a fresh state, no card kept from an earlier tap, and
	 * MyService bound to whoever binds its action.
	 */
	public static void install() throws Exception {
		StandInServer.start();
		StandInServer.reset();
		IsoDepSingleton.getInstance().setIsoDep(null);
		ReflectionHelpers.setStaticField(Util.class, "lastClickTime", 0L);
		setting.g_localTN = 0;
		setting.g_orderId = null;
		setting.g_ECardNo = null;
		setting.g_isShared = false;
		setting.g_redbag = 0;
		setting.bShowShare = false;
		Reader.insert(null);
		Reader.slow(0);
		ShadowCardIsoDep.lose(-1, false);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		ShadowReceiverContext.follow(app);
		Intent action = new Intent("com.torritro.service.MyService");
		MyService service = Robolectric.setupService(MyService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(action,
				new ComponentName(app, MyService.class), service.onBind(action));
	}

	/** Wi-Fi connected or not (mobile data off), announced as Android does with CONNECTIVITY_ACTION. */
	public static void network(boolean wifi) {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo info = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state);
		shadowOf(cm).setActiveNetworkInfo(wifi ? info : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static void nfc(boolean enabled) {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(enabled);
	}

	/** Holds card to the phone: the intent NFC's foreground dispatch hands the activity. */
	public static Intent tap(byte[] id, EtcCard card) {
		ShadowCardIsoDep.place(id, card);
		Tag tag = Tag.createMockTag(id, new int[] { ISO_DEP }, new Bundle[] { new Bundle() }, 0);
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
				.putExtra(NfcAdapter.EXTRA_ID, id);
	}

	/** Plugs in the USB reader with card in its slot; the user allows the app to use it. */
	public static UsbDevice plugReader(EtcCard card) {
		Reader.insert(card);
		UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
		ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
		return device;
	}

	/**
	 * Runs the main thread's work until done says so, or fails after timeoutMillis; the main
	 * thread's clock goes on with the real one.
	 */
	public static void waitFor(Callable<Boolean> done, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Runs the main thread's work for millis of real time. */
	public static void idle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > end, millis + 1000);
	}
}
