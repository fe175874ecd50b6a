/*
 * Opens a URL on Android by following the App Links protocol. Plain http(s) URLs are handed to a
 * one-shot AsyncTask. On a background thread it fetches the page, following redirects. It then
 * collects the page's "al:PLATFORM:KEY" meta tags into a per-platform map, and picks either an
 * intent for a declared, exported Android activity or a web fallback intent. Back on the main
 * thread it attaches an "al_applink_data" Bundle and starts that intent. Any other URL gets a
 * direct VIEW intent carrying the same Bundle. A static context set through setNativeContext lets
 * openAppLinkURL do the same from string arguments, with extras given as JSON text.
 */
package com.velsavio.applinks;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AppLinksNavigation
{
	private Context context;

    static private Context nativeContext;
    /**
     * Stores the context that openAppLinkURL uses, since it is static and has no instance context;
     * until this is called, openAppLinkURL returns false.
     */
    static public void setNativeContext(Context mContext) {
        nativeContext = mContext;
    }

	public AppLinksNavigation(Context mContext)
	{
        this.context = mContext;
    }

	/**
	 * One instance handles one URL: an AsyncTask can only be executed once, and the fields below
	 * carry state from doInBackground to onPostExecute.
	 */
	class AppLinkBackgroundNavigator extends AsyncTask<String, Void, String>
	{
        Bundle extras;
        String refererURL;
        String refererAppName;

		String htmlContent;
		String originalURL;
		String resolvedURL;
        Intent resolvedIntent;
		/**
		 * Maps a platform name such as "android" or "web" to that platform's key/content pairs;
		 * filled by getMetadataFromHTML and read by getWebURL and resolveURL.
		 */
		HashMap<String, HashMap<String, String>> appLinksEntries = new HashMap<String, HashMap<String, String>>();
		String contentType;

		/**
		 * Pieces of the meta property names: a tag "al:android:package" is split on ':' into
		 * prefix, platform tag and key tag.
		 */
		private final static String META_TAG_PREFIX = "al";
		private final static String IOS_TAG = "ios";
		private final static String WEB_TAG = "web";
		private final static String ANDROID_TAG = "android";

		private final static String URL_TAG = "url";
		private final static String FALLBACK_TAG = "should_fallback";
		private final static String APPNAME_TAG = "app_name";
		private final static String PACKAGE_TAG = "package";
		private final static String CLASS_TAG = "class";
		
		/**
		 * Sent with the "al" prefix so a server that honours it can return the App Links meta tags
		 * in HTML.
		 */
		private final static String PREFER_HEADER = "Prefer-Html-Meta-Tags";
		
		// Reads a connection and returns its contents as a string
		private String readFromConnection(URLConnection connection) throws IOException {
		    InputStream inputStream;
		    // For an HTTP error status getInputStream throws, so the error stream is read instead;
		    // this keeps an error page's body, and the exception is rethrown only when there is no
		    // body either.
		    if (connection instanceof HttpURLConnection) {
		      HttpURLConnection httpConnection = (HttpURLConnection) connection;
		      try {
		        inputStream = connection.getInputStream();
		      } catch (Exception e) {
		        inputStream = httpConnection.getErrorStream();
		        if (inputStream == null) throw e;
		      }
		    } else {
		      inputStream = connection.getInputStream();
		    }
		    try {
		      ByteArrayOutputStream out = new ByteArrayOutputStream();
		      byte[] buffer = new byte[1024];
		      int count;
		      while ((count = inputStream.read(buffer)) != -1) {
		        out.write(buffer, 0, count);
		      }
		      String charset = null;
		      // A Content-Type of "text/html; charset=ISO-8859-1" splits into "text/html" and "
		      // charset=ISO-8859-1"; trimming the second part yields the charset "ISO-8859-1".
		      String[] parts = connection.getContentType() == null ? new String[0] : connection.getContentType().split(";");
		      for (String part : parts) {
		        part = part.trim();
		        if (part.startsWith("charset=")) {
		          charset = part.substring("charset=".length());
		          break;
		        }
		      }
		      if (charset == null) {
		        charset = "UTF-8"; // default
		      }
		      return new String(out.toByteArray(), charset);
		    } finally {
		      inputStream.close();
		    }
		  }
		
		// First part (During the actual browsing): 
		//    Fetch the entire HTML content from the provided URL, handling redirects, and returning the HTML content
		String getHTMLContent(String urlString)
		{
			// Get document from the provided URL (following redirects)
			URL currentURL = null;
			try
			{
				currentURL = new URL(urlString);
			}
			catch (MalformedURLException e)
			{
				System.out.println("ERROR: AppLinkBackgroundNavigator Failed to solve URL: " + urlString);
				e.printStackTrace();
				return null;
			}
			
			URLConnection connection = null;
			try {
				// Each pass opens currentURL; a 3xx response replaces it with the Location target,
				// and any other response sets it to null so that the next pass reads the body of
				// the last connection.
				while(true)
				{
					if (currentURL == null)
					{
						htmlContent = readFromConnection(connection);
						contentType = connection.getContentType();
						break;
					}
					connection = currentURL.openConnection();
					if (connection instanceof HttpURLConnection){
						HttpURLConnection httpConnection = (HttpURLConnection) connection;
						// The built-in redirect following does not cross protocols (e.g. http to
						// https), so those 3xx responses reach the manual Location handling below.
						httpConnection.setInstanceFollowRedirects(true);
					}

					// Always set "Prefer-Html-Meta-Tags: al" when opening each URL connection
					connection.setRequestProperty(PREFER_HEADER, META_TAG_PREFIX);

					connection.connect();
					if (connection instanceof HttpURLConnection)
					{
						HttpURLConnection httpConnection = (HttpURLConnection) connection;
						if ((httpConnection.getResponseCode() >= 300) && (httpConnection.getResponseCode() < 400)) {
							// A missing Location header makes new URL(null) throw a
							// MalformedURLException, an IOException, so the catch below returns
							// the htmlContent left unchanged.
							currentURL = new URL(httpConnection.getHeaderField("Location"));
							httpConnection.disconnect();
						}
						else
						{
							currentURL = null;
						}
					}
					else
					{
						currentURL = null;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {				
				if (connection instanceof HttpURLConnection) {
					HttpURLConnection httpConnection = (HttpURLConnection) connection;
					httpConnection.disconnect();
				}
			}
			// Returns null when the request fails before any body was read; getMetadataFromHTML
			// treats null as "no content".
			return htmlContent;
		}
		
		// Second part (on the actual url):
		//     Reads the AppLinks meta tags, which have the format
		//        <meta property="al:PLATFORM:KEY" content="VALUE" />
		//     for example
		//        <meta property="al:web:should_fallback" content="true" />
		//        <meta property="al:web:url" content="https://developers.facebook.com/blog" />
		//     and stores the values per platform; iOS entries are skipped.
		HashMap<String, HashMap<String, String>> getMetadataFromHTML(String htmlString)
		{
			// Check htmlContent is valid
			if (htmlString == null)
			{
				System.out.println("ERROR: AppLinkBackgroundNavigator failed to get AppLinks HTML content");
				return null;
			}

			// Parse HTML content from File
			Document completeHTML = Jsoup.parse(htmlString);
			
			// Get all meta tags
			Elements metaTags = completeHTML.head().select("meta");
			
			// Parse them and fill the AppLinks entries 
			for (Element tag : metaTags)
			{
				// Tags without a property attribute give "", which splits to [""] and fails the
				// prefix check, so they are skipped.
				String property = tag.attr("property");
				String content = tag.attr("content");
				String nameComponents[] = property.split(":");
				if (nameComponents[0].equals(META_TAG_PREFIX))
				{
					// "al:web" alone has no key and is ignored; parts after the third, as in
					// "al:android:url:x", are dropped, so that tag is stored under "url".
					if (nameComponents.length >= 3)
					{
						String platformType = nameComponents[1];
                        if (!platformType.equals(IOS_TAG)) {
                            HashMap<String, String> platformData;
                            if (appLinksEntries.containsKey(platformType)) {
                                platformData = appLinksEntries.get(platformType);
                            } else {
                                platformData = new HashMap<String, String>();
                                appLinksEntries.put(platformType, platformData);
                            }
                            
                            // A later tag with the same platform and key overwrites the earlier
                            // value.
                            platformData.put(nameComponents[2], content);
                        }
					}
				}
			}
			
			// Returns the task's shared map rather than a copy; callers only need the side effect.
			return this.appLinksEntries;
		}
		
		/**
		 * Picks the web fallback: no "web" entries or no "al:web:url" gives originalURL.
		 * should_fallback equal to exactly "false" (case-sensitive) gives null, meaning no web
		 * fallback.
		 */
		String getWebURL()
		{
			if (! appLinksEntries.containsKey(WEB_TAG))
			{
				return originalURL;
			}

			HashMap<String, String> webData = appLinksEntries.get(WEB_TAG);
			if (webData.containsKey(FALLBACK_TAG) && webData.get(FALLBACK_TAG).equals("false"))
			{
				return null;
			}

			if (! webData.containsKey(URL_TAG))
			{
				return originalURL;
			}
			
			return webData.get(URL_TAG);
		}
		
		/**
		 * Records its result in resolvedIntent, which may be null when web fallback is disabled.
		 */
		Intent createWebIntent()
		{
			String webURL = this.getWebURL();
			Intent webIntent = webURL == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(webURL));
			this.resolvedIntent = webIntent;
			return webIntent;
		}

		// Third part (after getting the metatags stuff from the provided url):
		//   Build an intent to open the url with the native application if one is declared,
		//   otherwise fall back to the web url
		Intent resolveURL()
		{
			if (! appLinksEntries.containsKey(ANDROID_TAG))
			{
				return createWebIntent();
			}

			HashMap<String, String> androidData = appLinksEntries.get(ANDROID_TAG);
			if (! androidData.containsKey(PACKAGE_TAG))
			{
			    return createWebIntent();
			}

			// First we build the intent to open using the proper activity
			Intent applinkIntent = new Intent(Intent.ACTION_VIEW);
			// The intent's data is "al:android:url" if present, otherwise the URL the caller
			// passed in.
			applinkIntent.setData(Uri.parse(androidData.containsKey(URL_TAG) ? androidData.get(URL_TAG) : originalURL));
			applinkIntent.setPackage(androidData.get(PACKAGE_TAG));
			// With a class the intent names an explicit activity; without one, only the package
			// narrows which activity resolves it.
			if (androidData.containsKey(CLASS_TAG))
			{
				applinkIntent.setClassName(androidData.get(PACKAGE_TAG), androidData.get(CLASS_TAG));
			}
			
			ResolveInfo resolveInfo = AppLinksNavigation.this.context.getPackageManager().resolveActivity(applinkIntent, PackageManager.MATCH_DEFAULT_ONLY);
			// A target that does not resolve, or is not exported and so cannot be started from
			// another app, falls back to the web URL.
			if (resolveInfo == null || resolveInfo.activityInfo == null || !resolveInfo.activityInfo.exported)
			{
				if (this.getWebURL() == null)
				{
					this.resolvedIntent = null;
					return null;
				}
				return createWebIntent();
			}
            this.resolvedIntent = applinkIntent;
			return this.resolvedIntent;
		}

		@Override
		protected String doInBackground(String... args)
		{
			System.out.println("Attempting to resolve AppLink URL in the background ....... ");
			// Local variable, separate from the htmlContent field that getHTMLContent fills.
			String htmlContent;
			String inputURL = args[0];
			System.out.println("Original URL: " + inputURL);
			// Set first because getWebURL and resolveURL fall back to originalURL when the tags
			// give no URL.
			this.originalURL = inputURL;

			// First part (During the actual browsing):
            //    Fetch the entire HTML content from the provided URL, handling redirects, and returning the HTML content
            htmlContent = getHTMLContent(inputURL);

			// Second part (on the actual webpage):
			//    Reads all the Applink meta tags
			getMetadataFromHTML(htmlContent);

			// Third part (after getting the metatags):
			//    Using the metadata entries, create the intent for the native app or the web fallback.
			resolveURL();

			// onPostExecute does not use this returned value; it reads the resolvedIntent field
			// instead.
			return resolvedURL;
		}

		@Override
		protected void onPostExecute(String name)
		{
            // Runs on the main thread after doInBackground; a null resolvedIntent covers both a
            // failed fetch with no tags to use and a page whose web fallback is disabled.
            if (this.resolvedIntent == null)
            {
                System.out.println("ERROR: Failed to resolve AppLink and create the navigation intent.");
                return;
            }

            // start the new activity for opening up the resolved intent
            Bundle applinkData = createAppLinkData(originalURL, extras, refererURL, refererAppName);
            this.resolvedIntent.putExtra("al_applink_data", applinkData);
            context.startActivity(this.resolvedIntent);
		}
	}

    protected static Bundle createAppLinkData(String targetURL) {
        return createAppLinkData(targetURL, new Bundle());
    }

    protected static Bundle createAppLinkData(String targetURL, Bundle extras) {
        return createAppLinkData(targetURL, extras, null, null);
    }

    protected static Bundle createAppLinkData(String targetURL, Bundle extras, String refererURL, String refererAppName)
    {
        Bundle applinkData = new Bundle();
        applinkData.putString("target_url", targetURL);

        // The referer entry is added only when both the URL and the app name are non-null.
        if (refererURL != null && refererAppName != null) {
            Bundle refererAppLink = new Bundle();
            refererAppLink.putString("url", refererURL);
            refererAppLink.putString("app_name", refererAppName);
            applinkData.putBundle("referer_app_link", refererAppLink);
        }

        applinkData.putString("version", "1.0");
        applinkData.putString("user_agent", "MCAppLinks Android 1.0");
        // The extras Bundle is stored as passed, under the key "extras".
        applinkData.putBundle("extras", extras);

        return applinkData;
    }

    protected void resolveAppLink(String targetURL, Bundle extras) {
        resolveAppLink(targetURL, extras, null, null);
    }

	protected void resolveAppLink(String targetURL, Bundle extras, String refererURL, String refererAppName)
	{
		// Check if the provided url is AppLink enabled
		boolean isAppLink = targetURL.startsWith("https://") || targetURL.startsWith("http://");
		
		// if applink, then go to the background navigator
		if (isAppLink)
		{
			// A fresh navigator per call, since an AsyncTask instance can run only once; the
			// referer data is set before execute so it is in place when onPostExecute runs.
			AppLinkBackgroundNavigator navigator = new AppLinkBackgroundNavigator();
            navigator.extras = extras;
            navigator.refererURL = refererURL;
            navigator.refererAppName = refererAppName;
			navigator.execute(targetURL);
		}
		// Else, go back to the default Android behaviour, which means fallback to the simple intent creation
		else
		{
			System.out.println("AppLinksNavigation: target url '" + targetURL + "' is not an applink");
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetURL));

            Bundle applinkData = createAppLinkData(targetURL, extras, refererURL, refererAppName);
            intent.putExtra("al_applink_data", applinkData);

			context.startActivity(intent);

		}
	}

	public void openURL(String targetURL)
	{
        openURL(targetURL, new Bundle(), null, null);
	}

	public void openURL(String targetURL, Bundle extras)
	{
        openURL(targetURL, extras, null, null);
    }

	public void openURL(String targetURL, Bundle extras, String refererURL, String refererAppName)
	{
		// With a null context the request is only logged and nothing is opened.
		if (this.context == null)
		{
			System.out.println("AppLinksNavigation NOT INITIALIZED -- cannot openURL");
			
		} else {
			resolveAppLink(targetURL, extras, refererURL, refererAppName);
		}
	}
	
	/**
	 * Declared native, so their bodies are bound through JNI; they take extras as JSON text rather
	 * than a Bundle.
	 */
	public static native boolean testOpenURL0(String targetURL);
    public static native boolean testOpenURL1(String targetURL, String extrasJson);
    public static native boolean testOpenURL2(String targetURL, String extrasJson, String refererURL, String refererAppName);
	
    /**
     * Converts one level of keys per call, recursing into nested objects. Strings and booleans
     * keep their type, and every number becomes a double (3 becomes 3.0). Arrays and JSON null
     * values match no branch and are left out of the Bundle.
     */
    public static Bundle jsonToBundle(JSONObject json)
    {
        System.out.println("json object ---> " + json);
        Bundle output = new Bundle();

        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
            String k = keys.next();
            try {
                Object val = json.get(k);
                if (val instanceof JSONObject)
                    output.putBundle(k, jsonToBundle((JSONObject) val));
                else if (val instanceof String)
                    output.putString(k, (String) val);
                else if (val instanceof Number)
                    output.putDouble(k, ((Number) val).doubleValue());
                else if (val instanceof Boolean)
                    output.putBoolean(k, (Boolean) val);

                System.out.println("Value in extras: " + val);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return output;
    }

	private static boolean openAppLinkURL(String targetURL, String extrasJson, String refererURL, String refererAppName)
    {
	    if (nativeContext == null)
        {
            System.out.println("AppLinksNavigation: Static context not initialized -- cannot open URL");
            return false;
        }

        AppLinksNavigation nav = new AppLinksNavigation(nativeContext);

        JSONObject json = new JSONObject();
        // Null, empty or literal "null" extras text leaves an empty object; malformed JSON is
        // logged and also leaves an empty object.
        if (extrasJson != null && !extrasJson.isEmpty() && !extrasJson.equals("null")) {
            try {
                json = new JSONObject(extrasJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        Bundle extrasBundle = jsonToBundle(json);
        // Empty referer strings become null, so referer_app_link is added only when both strings
        // are non-empty.
        String refURL = refererURL.isEmpty()? null: refererURL;
        String refAppName = refererAppName.isEmpty()? null: refererAppName;
	    nav.openURL(targetURL, extrasBundle, refURL, refAppName);
        // Returns true once openURL has been called; for http(s) URLs the resolution runs
        // asynchronously, so a later failure to resolve is not reflected here.
        return true;
    }
}
