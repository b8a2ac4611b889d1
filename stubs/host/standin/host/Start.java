/*
 * The start command's host: Robolectric launches the manifest's launcher activity as Android would,
 * with the stand-ins in place (stubs/), lets the home screen load from the stand-in server, and
 * writes what a person would see to target/screen-home.png.
 * Run: mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;

import com.torritro.f.R;
import com.torritro.foundation.view.MyAdGallery;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Host.install();
		Host.nfc(true);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		final Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		Host.waitFor(() -> ((GridView) activity.findViewById(R.id.grid)).getChildCount() > 0, 10000);
		Host.waitFor(() -> adsShown(activity), 20000);
		screenshot(activity, "screen-home.png");
	}

	/** The banner shows every image the server names. */
	private static boolean adsShown(Activity activity) {
		MyAdGallery ad = (MyAdGallery) activity.findViewById(R.id.adgallery);
		for (int i = 0; i < ad.getAdapter().getCount(); i++) {
			if (Shadows.shadowOf((Drawable) ad.getAdapter().getItem(i)).getCreatedFromResId() == R.drawable.util_ad) {
				return false;
			}
		}
		return ad.getAdapter().getCount() == StandInServer.adImages.size();
	}

	static void screenshot(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + file.getAbsolutePath());
	}
}
