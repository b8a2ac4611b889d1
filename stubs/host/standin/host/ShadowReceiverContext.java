/*
 * Host rule for broadcasts, as Android has it: a receiver registered by an Activity gets that
 * Activity in onReceive. Robolectric hands it the context that sent the broadcast instead.
 * Host.install() has activities() follow the app's activities.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(BroadcastReceiver.class)
public class ShadowReceiverContext extends ShadowBroadcastReceiver {
	private static final Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
	@RealObject
	private BroadcastReceiver realReceiver;

	static void follow(Application app) {
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) {
				activities.add(activity);
			}

			public void onActivityDestroyed(Activity activity) {
				activities.remove(activity);
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}
		});
	}

	@Override
	public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (w.getBroadcastReceiver() == realReceiver) {
				for (Activity activity : activities) {
					if (activity.getBaseContext() == w.getContext()) {
						context = activity;
					}
				}
			}
		}
		super.onReceive(context, intent, abort);
	}
}
