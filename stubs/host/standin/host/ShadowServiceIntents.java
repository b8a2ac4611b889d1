/*
 * Host rule for service intents, as Android has it: an implicit intent starts or binds a service
 * when the app targets an SDK below 21 (Android only logs a warning), and is refused from 21 on.
 * Robolectric's own ContextImpl shadow refuses it whatever the target.
 */
package standin.host;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl")
public class ShadowServiceIntents extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
