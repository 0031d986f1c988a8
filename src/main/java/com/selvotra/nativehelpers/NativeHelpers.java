/*
 * Static helpers a Unity player calls into: reading one flag from the player's settings XML
 * (parsed once, then cached), checking whether any activity can view a URL, reading the device's
 * Android ID, reporting the preferred CPU ABI, and opening a share chooser. Every method goes
 * through UnityPlayer.currentActivity, so each needs a live activity.
 */
package com.selvotra.nativehelpers;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class NativeHelpers
{
	/**
	 * Null until the first useObb call fills it through loadSettings; it is reused after that and
	 * never reloaded.
	 */
	private static Bundle settings;

	private static Bundle loadSettings() {
		InputStream inputStream = null;
		try {
			// Looks for the file under the package code path first, and opens the same path from
			// the app's assets only when that file does not exist.
			File file = new File(UnityPlayer.currentActivity.getPackageCodePath(), "assets/bin/Data/settings.xml");
			inputStream = file.exists() ? new FileInputStream(file) : UnityPlayer.currentActivity.getAssets().open("bin/Data/settings.xml");
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
			xmlPullParserFactory.setNamespaceAware(true);
			XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
			xmlPullParser.setInput(inputStream, null);
			String elementType = null;
			String key = null;
			Bundle bundle = new Bundle();
			// A start tag records the element name and its name attribute, and the next text event
			// stores that text under the name with the type the element names. For example, <bool
			// name="useObb">true</bool> gives putBoolean("useObb", true). The key is cleared after
			// one text event, so only the first text of an element is stored.
			for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
				if (eventType == XmlPullParser.START_TAG) {
					elementType = xmlPullParser.getName();
					for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
						if (xmlPullParser.getAttributeName(i).equalsIgnoreCase("name")) {
							key = xmlPullParser.getAttributeValue(i);
						}
					}
					continue;
				}
				if (eventType == XmlPullParser.END_TAG) {
					// Clearing the element type makes the whitespace text between tags get skipped
					// rather than stored under a leftover key.
					elementType = null;
					continue;
				}
				if (eventType == XmlPullParser.TEXT) {
					if (key == null) {
						continue;
					}
					String value = xmlPullParser.getText();
					if (elementType == null) {
						continue;
					}
					if (elementType.equalsIgnoreCase("integer")) {
						// A malformed number throws here, and the catch below turns it into a
						// failure of the whole load.
						bundle.putInt(key, Integer.parseInt(value));
					} else if (elementType.equalsIgnoreCase("string")) {
						bundle.putString(key, value);
					} else if (elementType.equalsIgnoreCase("bool")) {
						bundle.putBoolean(key, Boolean.parseBoolean(value));
					} else if (elementType.equalsIgnoreCase("float")) {
						bundle.putFloat(key, Float.parseFloat(value));
					}
					key = null;
				}
			}
			return bundle;
		} catch (Exception e) {
			// Any failure, including a missing file or a bad value, becomes an unchecked
			// exception, so useObb throws rather than returning a default.
			throw new RuntimeException("Unable to locate player settings. " + e.getLocalizedMessage());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// the stream was only read: a failed close loses nothing
				}
			}
		}
	}
	
	public static boolean useObb() {
		if (settings == null) {
			settings = loadSettings();
		}
		// Bundle.getBoolean returns false when the settings have no useObb entry.
		return settings.getBoolean("useObb");
	}

	public static boolean canOpenURL(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// resolveActivity returns null when no installed activity handles a VIEW intent for this
		// URI.
		return intent.resolveActivity(UnityPlayer.currentActivity.getPackageManager()) != null;
	}

	public static String getAndroidID ()
	{
		return Settings.Secure.getString (UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getAbi()
	{
        // Below Lollipop the single CPU_ABI is used; from Lollipop on, the first entry of
        // SUPPORTED_ABIS is the device's most preferred ABI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return Build.CPU_ABI;
        }
		return Build.SUPPORTED_ABIS[0];
	}

	public static void shareUrl(String title, String message, String url) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message + "\n\n" + url);
		UnityPlayer.currentActivity.startActivity(Intent.createChooser(intent, title));
	}
}
