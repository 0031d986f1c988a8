package com.selvotra.nativehelpers;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to fetch and clear deep link data stored in the Intent that launched the activity.
 * 
 * The data is stored as query parameters in a URL.
 * 
 * The getter methods should only be used directly after a call to {@link #isEventPending()}
 * which returns true when a deep link is present.
 * 
 * {@link #clearEvent()} must be called when the event is handled.
 * 
 */
public class DeepLinkReceiver
{
	// Stores details of an event.
	private static class DeepLinkEvent {

		DeepLinkEvent(String urlPath, Map<String, String> urlQueryParams) {
			this.urlPath = urlPath;
			this.urlQueryParams = urlQueryParams;
		}

		final String urlPath;
		final Map<String, String> urlQueryParams;
	}

	private static DeepLinkEvent activeEvent;
	
	private static Map<String, DeepLinkEvent> previousEvents = new HashMap<String, DeepLinkEvent>();
	
	
	/**
	 * Checks for a pending deep link event.
	 * 
	 * This will check the current intent and also check for any existing pending deep link event (i.e. a previously
	 * fetched event that didn't get correctly cleared via {@link #clearEvent()}).
	 * 
	 * @return true->there is an event, call the matching getters to fetch details.
	 */
	public static boolean isEventPending() {

		// Grab the current intent and check for deep link data.
		Intent intent = UnityPlayer.currentActivity.getIntent();
		if (intent.getData() != null) {
			Uri data = intent.getData();

			// We need to get a timestamp to confirm the deep link details are fresh.
			// If we don't have this field, we ignore the deep link.
			String timestamp = data.getQueryParameter("deepLinkTimestamp");
			if (timestamp != null) {
				String path = data.getHost();

				// Get all of the query parameters - so we can have as many bits of data passed in via the url
				// as we like.
				Map<String, String> urlQueryParams = new HashMap<String, String>();
				for (String key : data.getQueryParameterNames()) {
					urlQueryParams.put(key, data.getQueryParameter(key));
				}

				// Only create an event if this is not a duplicate event - i.e. had been created by code but not yet
				// cleared.
				if (!previousEvents.containsKey(timestamp))
					activeEvent = new DeepLinkEvent(path, urlQueryParams);
			}
		}
		

		return activeEvent != null;
	}

	/**
	 * Returns the URL path component of the deep link.
	 * 
	 * E.g. for scheme://abcd then "abcd" is returned.
	 * 
	 * @return null if no path.
	 */
	public static String getEventUrlPath() {
		return activeEvent.urlPath;
	}

	/**
	 * Returns the value of the given URL argument (for query parameters only - i.e. the arguments after the ?.
	 * 
	 * E.g. for scheme://abcd?foo=bar then getEventUrlQuery("foo") returns "bar".
	 * 
	 * @param queryParameterName
	 *            the name of the URL query parameter to fetch.
	 * @return null if argument doesn't exist.
	 */
	public static String getEventUrlQuery(String queryParameterName) {
		return activeEvent.urlQueryParams.get(queryParameterName);
	}

	/**
	 * Clears the active event. 
	 * Call when you have handled the deep link.
	 *
	 */
	public static void clearEvent() {

		// We need to track the timestamp so we don't revert to re-reading the cached intent that started the app and
		// regenerate a deep link.
		previousEvents.put(activeEvent.urlQueryParams.get("deepLinkTimestamp"), activeEvent);

		// Clear local cached event.
		activeEvent = null;
	}

}
