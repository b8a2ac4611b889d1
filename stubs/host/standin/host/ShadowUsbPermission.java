/*
 * Host stand-in for Android's USB permission dialog: a request is answered at once with the
 * ACTION the app gave, granted when the device was added with permission
 * (ShadowUsbManager.addOrUpdateUsbDevice(device, true)), refused otherwise.
 */
package standin.host;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowUsbPermission extends ShadowUsbManager {

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pi) {
		Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, hasPermission(device));
		try {
			pi.send(RuntimeEnvironment.getApplication(), 0, answer);
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
	}
}
