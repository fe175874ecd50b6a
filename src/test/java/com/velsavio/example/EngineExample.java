/*
 * Runs the App Links entry and the Amazon provider once under Robolectric and prints what comes
 * back; it asserts nothing. System properties choose what is installed (app), opened (url, extras,
 * refererURL, refererAppName) and bought (skus), with defaults for each. Both halves wait the same
 * way: they push work through the serial AsyncTask executor or poll, idle the main looper, then
 * read the results. Finally it prints the provider's log lines and the item data kept for each
 * SKU.
 */
package com.velsavio.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.velsavio.applinks.AppLinksNavigation;
import com.velsavio.framework.VelsavioAndroidActivity;
import com.velsavio.inapppurchases.MCInAppPurchases;
import com.velsavio.inapppurchases.providers.AmazonWrapper;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// Plays the part of the engine's native code, which is not here: it opens an App Link through
// the JNI entry and drives the Amazon provider, printing what comes back. See README.md.
@RunWith(RobolectricTestRunner.class)
public class EngineExample
{
	/**
	 * Renders a Bundle as {key=value, ...} and recurses into nested Bundles; text.length() > 1
	 * means an entry already follows the "{", so a separator is needed, e.g. {version=1.0,
	 * extras={promo=winter}}.
	 */
	private static String describe(Bundle bundle)
	{
		StringBuilder text = new StringBuilder("{");
		for (String key : bundle.keySet())
		{
			Object value = bundle.get(key);
			text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(value instanceof Bundle ? describe((Bundle) value) : value);
		}
		return text.append('}').toString();
	}

	@Test
	public void run() throws Exception
	{
		VelsavioAndroidActivity activity = Robolectric.buildActivity(VelsavioAndroidActivity.class).setup().get();
		final AtomicInteger signals = new AtomicInteger();
		// One proxy handler serves every Listener method: it prints the thread name, the method
		// name and the arguments, and counts the signal.
		MCInAppPurchases.setListener((MCInAppPurchases.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { MCInAppPurchases.Listener.class }, (proxy, signal, args) -> {
					System.out.println("[" + Thread.currentThread().getName() + "] " + signal.getName() + " " + Arrays.deepToString(args));
					signals.incrementAndGet();
					return null;
				}));

		// Expects "package/ClassName"; a value without "/" makes split("/")[1] throw.
		String app = System.getProperty("app", "");
		if (!app.isEmpty())
		{
			ActivityInfo activityInfo = new ActivityInfo();
			activityInfo.packageName = app.split("/")[0];
			activityInfo.name = app.split("/")[1];
			activityInfo.exported = true;
			activityInfo.applicationInfo = new ApplicationInfo();
			activityInfo.applicationInfo.packageName = activityInfo.packageName;
			PackageInfo packageInfo = new PackageInfo();
			packageInfo.packageName = activityInfo.packageName;
			packageInfo.applicationInfo = activityInfo.applicationInfo;
			packageInfo.activities = new ActivityInfo[] { activityInfo };
			shadowOf(activity.getPackageManager()).installPackage(packageInfo);
			System.out.println("Installed " + app);
		}

		// App Links, as the engine calls it through JNI
		Method openAppLinkURL = AppLinksNavigation.class.getDeclaredMethod("openAppLinkURL", String.class, String.class, String.class, String.class);
		openAppLinkURL.setAccessible(true);
		Object opened = openAppLinkURL.invoke(null, System.getProperty("url", "myapp://level/1"), System.getProperty("extras", "{}"),
				System.getProperty("refererURL", ""), System.getProperty("refererAppName", ""));
		System.out.println("openAppLinkURL returned " + opened);
		CountDownLatch resolved = new CountDownLatch(1);
		// The await result is ignored, so after 30 s the run goes on and may report no started
		// intent.
		AsyncTask.SERIAL_EXECUTOR.execute(resolved::countDown);
		resolved.await(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started == null)
			System.out.println("Started intent: none");
		else
			System.out.println("Started intent: action=" + started.getAction() + " data=" + started.getDataString() + " package=" + started.getPackage()
					+ " component=" + started.getComponent() + " al_applink_data=" + describe(started.getBundleExtra("al_applink_data")));

		// In-app purchases through the Amazon Appstore
		List<String> skus = Arrays.asList(System.getProperty("skus", "gold_100").split(","));
		AmazonWrapper wrapper = new AmazonWrapper(activity);
		wrapper.register(skus);
		wrapper.requestPurchase(skus.get(0), true);
		wrapper.restorePurchases();
		// Idles the main looper every 100 ms until three signals have arrived or 60 s have passed,
		// then goes on either way.
		for (long end = System.currentTimeMillis() + 60000; signals.get() < 3 && System.currentTimeMillis() < end; Thread.sleep(100))
			shadowOf(Looper.getMainLooper()).idle();
		wrapper.finishPurchase(skus.get(0));
		// Only log lines whose tag starts with "Amazon" are printed.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.tag.startsWith("Amazon"))
				System.out.println("log " + item.tag + ": " + item.msg);
		for (String sku : skus)
		{
			// Null means no setter has run for the "Amazon" provider and this SKU.
			MCInAppPurchases.Item item = MCInAppPurchases.getItem("Amazon", sku);
			System.out.println("Item " + sku + ": " + (item == null ? "no data" : "price=" + item.price + " owned=" + item.owned));
		}
	}
}
