/*
 * Tests App Links navigation under Robolectric against a local HTTP server that serves HTML from
 * the pages map and records each request's Prefer-Html-Meta-Tags header. The server answers /moved
 * with a 302 to /shop and /gone with 404, and serves /untyped without a Content-Type. Tests that
 * fetch over the network wait on the serial AsyncTask executor and then idle the main looper
 * before reading the started intent. Other tests build a background navigator on hand-made HTML
 * and call its methods directly.
 */
package com.velsavio.applinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.velsavio.framework.VelsavioAndroidActivity;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLinksNavigationTest
{
	/**
	 * Request path to page body; any other path missing from the map makes pages.get return null
	 * and the handler throw.
	 */
	private final HashMap<String, String> pages = new HashMap<String, String>();
	/**
	 * Last header value seen per path; it stays null for a request that sent no such header.
	 */
	private final HashMap<String, String> preferHeaders = new HashMap<String, String>();
	private HttpServer server;
	private VelsavioAndroidActivity activity;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system pick a free port, which url() reads back so no test hard-codes
		// it.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			preferHeaders.put(path, exchange.getRequestHeaders().getFirst("Prefer-Html-Meta-Tags"));
			if (path.equals("/moved"))
			{
				// The Location is absolute and built by url(), so following it lands on /shop on
				// this same server.
				exchange.getResponseHeaders().add("Location", url("/shop"));
				// A length of -1 sends the headers with no body.
				exchange.sendResponseHeaders(302, -1);
			}
			else if (path.equals("/gone"))
				exchange.sendResponseHeaders(404, -1);
			else
			{
				byte[] body = pages.get(path).getBytes(StandardCharsets.UTF_8);
				// /untyped skips the header so a fetch without a Content-Type is also covered.
				if (!path.equals("/untyped"))
					exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			// Closing ends the exchange; without it the client would keep waiting for the response
			// to finish.
			exchange.close();
		});
		server.start();
		// setup() runs onCreate, which starts the GL thread and sets the native context that the
		// openAppLinkURL tests depend on; each test gets a fresh activity, so a test that clears
		// the context affects no other.
		activity = Robolectric.buildActivity(VelsavioAndroidActivity.class).setup().get();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Takes alternating property and content strings, e.g. page("al:web:url", "x") emits one meta
	 * tag with property al:web:url and content x; an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String page(String... properties)
	{
		StringBuilder html = new StringBuilder("<html><head><title>Item</title>");
		for (int i = 0; i < properties.length; i += 2)
			html.append("<meta property=\"").append(properties[i]).append("\" content=\"").append(properties[i + 1]).append("\" />");
		return html.append("</head><body>Item</body></html>").toString();
	}

	/**
	 * Registers a package with one exported activity in the shadow package manager, so an intent
	 * naming that class can resolve.
	 */
	private void installApp(String packageName, String className)
	{
		ActivityInfo activityInfo = new ActivityInfo();
		activityInfo.packageName = packageName;
		activityInfo.name = className;
		activityInfo.exported = true;
		activityInfo.applicationInfo = new ApplicationInfo();
		activityInfo.applicationInfo.packageName = packageName;
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = packageName;
		packageInfo.applicationInfo = activityInfo.applicationInfo;
		packageInfo.activities = new ActivityInfo[] { activityInfo };
		shadowOf(activity.getPackageManager()).installPackage(packageInfo);
	}

	// Waits for the background navigator, then runs its result on the UI thread
	private Intent startedAfterBackground() throws InterruptedException
	{
		// SERIAL_EXECUTOR runs tasks one at a time in submission order, so this countdown runs
		// only after the navigator's earlier background task; idling the main looper then runs
		// what that task posted.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// The 20 s bound makes a stuck fetch fail the test instead of hanging it.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	private AppLinksNavigation.AppLinkBackgroundNavigator navigatorFor(String html)
	{
		// The inner class needs an outer AppLinksNavigation instance; originalURL is set by hand
		// because no fetch happens, and resolveURL can fall back to it.
		AppLinksNavigation.AppLinkBackgroundNavigator navigator = new AppLinksNavigation(activity).new AppLinkBackgroundNavigator();
		navigator.originalURL = "https://velsavio.example/item";
		navigator.getMetadataFromHTML(html);
		return navigator;
	}

	private static boolean openAppLinkURL(String url, String extrasJson, String refererURL, String refererAppName) throws Exception
	{
		// The entry is not public, so it is looked up with getDeclaredMethod and made accessible;
		// it is static, so invoke gets a null receiver and returns a boxed Boolean.
		Method entry = AppLinksNavigation.class.getDeclaredMethod("openAppLinkURL", String.class, String.class, String.class, String.class);
		entry.setAccessible(true);
		return (Boolean) entry.invoke(null, url, extrasJson, refererURL, refererAppName);
	}

	@Test
	public void openURLStartsTheDeclaredAppWithTheAppLinkData() throws Exception
	{
		// The page lists iOS and Android targets; the test expects the Android class and URL to
		// win, with al_applink_data carrying the fetched URL as target_url, the version, user
		// agent, extras and referer.
		pages.put("/shop", page("al:ios:url", "shop-ios://item/7", "al:android:package", "com.example.shop",
				"al:android:class", "com.example.shop.ItemActivity", "al:android:url", "shop://item/7"));
		installApp("com.example.shop", "com.example.shop.ItemActivity");
		Bundle extras = new Bundle();
		extras.putString("promo", "winter");

		new AppLinksNavigation(activity).openURL(url("/shop"), extras, "velsavio://home", "Velsavio");

		Intent started = startedAfterBackground();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("shop://item/7", started.getDataString());
		assertEquals(new ComponentName("com.example.shop", "com.example.shop.ItemActivity"), started.getComponent());
		Bundle appLinkData = started.getBundleExtra("al_applink_data");
		assertEquals(url("/shop"), appLinkData.getString("target_url"));
		assertEquals("1.0", appLinkData.getString("version"));
		assertEquals("MCAppLinks Android 1.0", appLinkData.getString("user_agent"));
		assertEquals("winter", appLinkData.getBundle("extras").getString("promo"));
		assertEquals("velsavio://home", appLinkData.getBundle("referer_app_link").getString("url"));
		assertEquals("Velsavio", appLinkData.getBundle("referer_app_link").getString("app_name"));
	}

	@Test
	public void openURLStartsANonWebURLAtOnce()
	{
		// A non-web scheme is started without a fetch, so the intent is there at once; with no
		// referer given, no referer bundle is added.
		new AppLinksNavigation(activity).openURL("myapp://level/3");

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("myapp://level/3", started.getDataString());
		Bundle appLinkData = started.getBundleExtra("al_applink_data");
		assertEquals("myapp://level/3", appLinkData.getString("target_url"));
		assertNull(appLinkData.getBundle("referer_app_link"));
	}

	@Test
	public void openAppLinkURLOpensTheLinkWithTheEnginesExtras() throws Exception
	{
		pages.put("/shop", page("al:web:url", "https://velsavio.example/shop"));

		// Expected conversion of the JSON extras: strings stay strings, the number 3 comes back as
		// the double 3.0, and the nested object as a nested Bundle; empty referer strings give no
		// referer bundle.
		assertTrue(openAppLinkURL(url("/shop"), "{\"level\":\"castle\",\"coins\":3,\"reward\":{\"item\":\"sword\"}}", "", ""));

		Intent started = startedAfterBackground();
		assertEquals("https://velsavio.example/shop", started.getDataString());
		Bundle appLinkData = started.getBundleExtra("al_applink_data");
		Bundle extras = appLinkData.getBundle("extras");
		assertEquals("castle", extras.getString("level"));
		assertEquals(3.0, extras.getDouble("coins"), 0);
		assertEquals("sword", extras.getBundle("reward").getString("item"));
		assertNull(appLinkData.getBundle("referer_app_link"));
	}

	@Test
	public void openAppLinkURLWithBadJsonOrWithoutContext() throws Exception
	{
		// Malformed JSON still opens the link, with an empty extras bundle and the referer kept.
		assertTrue(openAppLinkURL("myapp://level/3", "{not json", "velsavio://home", "Velsavio"));
		Bundle appLinkData = shadowOf(activity).getNextStartedActivity().getBundleExtra("al_applink_data");
		assertTrue(appLinkData.getBundle("extras").isEmpty());
		assertEquals("Velsavio", appLinkData.getBundle("referer_app_link").getString("app_name"));

		// With no native context the entry returns false and starts nothing.
		AppLinksNavigation.setNativeContext(null);
		assertFalse(openAppLinkURL("myapp://level/3", "{}", "", ""));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void resolveFallsBackToTheWebUnlessTheWebIsRefused()
	{
		String app = "al:android:package";
		// Cases in order: an absent app with a web URL falls back to that URL; an iOS-only page
		// keeps no "ios" entry; an absent app with no web URL falls back to originalURL; and
		// al:web:should_fallback set to false yields null in each of the last three.
		assertEquals("https://velsavio.example/web", navigatorFor(page("al:ios:url", "ios://x", app, "com.example.missing",
				"al:web:url", "https://velsavio.example/web")).resolveURL().getDataString());
		assertFalse(navigatorFor(page("al:ios:url", "ios://x")).appLinksEntries.containsKey("ios"));
		assertEquals("https://velsavio.example/item", navigatorFor(page(app, "com.example.missing")).resolveURL().getDataString());
		assertNull(navigatorFor(page(app, "com.example.missing", "al:web:should_fallback", "false")).resolveURL());
		assertNull(navigatorFor(page("al:web:should_fallback", "false")).resolveURL());
		assertNull(navigatorFor(page("al:android:url", "shop://item/7", "al:web:should_fallback", "false")).resolveURL());
	}

	@Test
	public void fetchFollowsRedirectsAndAsksForTheMetaTags()
	{
		pages.put("/shop", page("al:web:url", "https://velsavio.example/shop"));
		pages.put("/untyped", page("al:web:url", "https://velsavio.example/untyped"));
		// One navigator is reused for several fetches.
		AppLinksNavigation.AppLinkBackgroundNavigator navigator = new AppLinksNavigation(activity).new AppLinkBackgroundNavigator();

		// Fetching /moved follows the redirect, and both requests are expected to carry the header
		// value "al".
		String html = navigator.getHTMLContent(url("/moved"));

		assertTrue(html.contains("https://velsavio.example/shop"));
		assertEquals("al", preferHeaders.get("/moved"));
		assertEquals("al", preferHeaders.get("/shop"));
		assertTrue(navigator.getHTMLContent(url("/untyped")).contains("https://velsavio.example/untyped"));
		// A URL with a non-numeric port, and below a 404 response, both yield null rather than an
		// exception.
		assertNull(navigator.getHTMLContent("http://127.0.0.1:port/shop"));
		assertNull(new AppLinksNavigation(activity).new AppLinkBackgroundNavigator().getHTMLContent(url("/gone")));
	}
}
