/*
 * Schedules local notifications with AlarmManager, builds and posts them when the alarm broadcast
 * arrives, and queues each shown notification's custom data for the game to collect.
 * requestLocalNotification stamps the id and the package into the bundle and arms a broadcast
 * PendingIntent keyed by that id. NotificationAlarmReceiver then hands the extras to
 * displayNotification, which reads the known keys (all as strings) into a NotificationCompat
 * builder, strips them, queues what is left and posts the notification. getAndClearNotifications
 * drains that queue as string key/value arrays. One shared instance holds the queue and the
 * Android 8 channel flag.
 */
package com.selvotra.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NotificationService
{
    public static final String TAG = "SelvoTra-Notification";

	// Intent actions.
	private static final String ACTION_DISPLAY_NOTIFICATION = "com.selvotra.actions.DISPLAY_NOTIFICATION";

    /**
     * The channel id used on Android 8 and later once the channel has been created.
     */
    private static final String ANDROID_8_NOTIFICATION_CHANNEL_ID = "default";
    /**
     * Used for the LED timing only when a LED colour is given without its own on or off time.
     */
    private final static int DEFAULT_LED_ON_MS = 200;
    private final static int DEFAULT_LED_OFF_MS = 200;

	/**
	 * Every key below is read back with Bundle.getString, so callers must store string values such
	 * as "true" or "3". Each key starts with the prefix that displayNotification strips, so a new
	 * key with this prefix never reaches the game.
	 */
	public static final String EXTRA_NOTIFICATION_ID = "com.selvotra.extras.NOTIFICATION_ID";
	public static final String EXTRA_INTENDED_PACKAGE = "com.selvotra.extras.INTENDED_PACKAGE";
	public static final String EXTRA_AUTO_CANCEL = "com.selvotra.extras.EXTRA_AUTO_CANCEL";
    public static final String EXTRA_CONTENT_TITLE = "com.selvotra.extras.CONTENT_TITLE";
    public static final String EXTRA_CONTENT_TEXT = "com.selvotra.extras.CONTENT_TEXT";
    public static final String EXTRA_SUB_TEXT = "com.selvotra.extras.SUB_TEXT";
    public static final String EXTRA_NUMBER = "com.selvotra.extras.NUMBER";
    public static final String EXTRA_GROUP = "com.selvotra.extras.GROUP";
    public static final String EXTRA_GROUP_SUMMARY = "com.selvotra.extras.GROUP_SUMMARY";
    public static final String EXTRA_DEFAULTS = "com.selvotra.extras.EXTRA_DEFAULTS";
    public static final String EXTRA_COLOUR = "com.selvotra.extras.COLOUR";
    public static final String EXTRA_LED_COLOUR = "com.selvotra.extras.LED_COLOUR";
    public static final String EXTRA_LED_ON_MS = "com.selvotra.extras.LED_ON_MS";
    public static final String EXTRA_LED_OFF_MS = "com.selvotra.extras.LED_OFF_MS";
    public static final String EXTRA_SMALL_ICON_PACKAGE = "com.selvotra.extras.EXTRA_SMALL_ICON_PACKAGE";
    public static final String EXTRA_SMALL_ICON_NAME = "com.selvotra.extras.EXTRA_SMALL_ICON_NAME";
    public static final String EXTRA_SOUND_PACKAGE = "com.selvotra.extras.EXTRA_SOUND_PACKAGE";
    public static final String EXTRA_SOUND_NAME = "com.selvotra.extras.EXTRA_SOUND_NAME";
    public static final String EXTRA_VIBRATE = "com.selvotra.extras.EXTRA_VIBRATE";
	
	/**
	 * Created on the first getInstance call and shared by the scheduling code and the alarm
	 * receiver.
	 */
	private static NotificationService instance;

	/**
	 * Guarded by synchronizing on the list itself. It grows by one bundle per displayed
	 * notification until getAndClearNotifications drains it.
	 */
	private final List<Bundle> notifications;
    /**
     * Set only after the channel has actually been created. It stays false below Android 8, so the
     * builder then gets a null channel id.
     */
    private boolean setupAndroid8Channel;


    private NotificationService() {
        Log.d(TAG,"Initialising " + TAG);
        this.notifications = new LinkedList<Bundle>();
    }
	
	public static NotificationService getInstance() {
		if (instance == null) {
			instance = new NotificationService();
		}
		
		return instance;
	}
	
	private void addNotification(Bundle notification) {
		synchronized (notifications) {
			notifications.add(notification);
		}
	}
	
	/**
	 * Entries come out in display order, and the list is cleared in the same lock, so each bundle
	 * is handed out once.
	 */
	public NotificationData[] getAndClearNotifications() {
		synchronized (notifications) {
			NotificationData[] result = new NotificationData[notifications.size()];
			
			int index = 0;
			for (Bundle bundle: notifications) {
				result[index++] = new NotificationData(bundle);
			}
			
			notifications.clear();
			return result;
		}
	}

    /**
     * The notification id is the request code, and Intent equality ignores extras, so any call
     * with the same id yields the same PendingIntent. FLAG_UPDATE_CURRENT replaces its extras with
     * the newest ones.
     */
    private PendingIntent createPendingIntent(int notificationId, Bundle extras) {
        final Intent notificationIntent = new Intent(ACTION_DISPLAY_NOTIFICATION);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            notificationIntent.putExtras(extras);
        }

        return PendingIntent.getBroadcast(UnityPlayer.currentActivity, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

	public void requestLocalNotification(int notificationId, long alarmTime, boolean wakeUp, Bundle data) {
		AlarmManager alarmManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		// The id is stored as a string because displayNotification reads it with getIntFromExtras.
		// These puts modify the caller's bundle.
		data.putString(EXTRA_NOTIFICATION_ID, Integer.toString(notificationId));
        data.putString(EXTRA_INTENDED_PACKAGE, UnityPlayer.currentActivity.getPackageName());

		final PendingIntent broadcast = createPendingIntent(notificationId, data);

        // RTC_WAKEUP wakes the device at the wall-clock time alarmTime (ms since the epoch). RTC
        // waits until the device is next awake.
        int alarmType = wakeUp ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;
		// An alarm already set with an equal PendingIntent, meaning the same id, is replaced by
		// this one.
		alarmManager.set(alarmType, alarmTime, broadcast);

		Log.d(TAG, "Alarm time: " + alarmTime);
		Log.d(TAG, "Notification " + notificationId + " set for " + new Date(alarmTime).toString());
	}	
    
    public void cancelLocalNotification(int notificationId) {
    	AlarmManager alarmManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);

        // Null extras still match the scheduled alarm, because PendingIntent matching ignores
        // extras.
        PendingIntent pendingIntent = createPendingIntent(notificationId, null);
    	alarmManager.cancel(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Also removes the notification if it is already on screen.
		notificationManager.cancel(notificationId);

    	Log.d(TAG, "Notification " + notificationId + " cancelled");
	}

	private boolean getBooleanFromExtras(Bundle extras, String key, boolean defaultValue) {
        // A missing key, or a value that is not a String, yields the default. Any text other than
        // "true" (in any case) parses as false.
        String valueStr = extras.getString(key, String.valueOf(defaultValue));
        return Boolean.parseBoolean(valueStr);
	}

    private int getIntFromExtras(Bundle extras, String key, int defaultValue) {
		String valueStr = extras.getString(key, String.valueOf(defaultValue));
		// Non-numeric text throws NumberFormatException, which displayNotification does not catch.
		return Integer.parseInt(valueStr);
	}

	private long[] getLongArrayFromExtras(Bundle extras, String key) {
		String valueStr = extras.getString(key, "");
		// Expects comma-separated longs: "0,250,100,250" gives {0, 250, 100, 250}. Spaces are not
		// trimmed, so "0, 250" fails to parse.
		String[] asStrArray = valueStr.split(",");

		long[] result = new long[asStrArray.length];
		for (int i = 0; i < asStrArray.length; ++i) {
			result[i] = Long.parseLong(asStrArray[i]);
		}

		return result;
	}
	
	/**
	 * Called by {@link NotificationAlarmReceiver#onReceive} to create and show the notification.
	 * 
	 * @param context the receiver context.
	 * @param extras the notification bundle data.
	 */
	public void displayNotification (Context context, Bundle extras)
	{
		Log.v(TAG, "Got notification: " + extras);

        // The flag is set only after the channel is created, so a null NotificationManager means
        // the next call tries again.
        if (!setupAndroid8Channel && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // In Android 8 we need to use channels for notifications. By default we'll create a single
            // channel.

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(ANDROID_8_NOTIFICATION_CHANNEL_ID, "Default", importance);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);

                // Only create the channel once.
                setupAndroid8Channel = true;
            }
        }

		Class<? extends Activity> gameActivity = UnityPlayerActivity.class;
		Intent activityIntent = new Intent(context, gameActivity);
		// Tapping opens the Unity activity. Request code 0 and flags 0 make every notification
		// share this one PendingIntent.
		PendingIntent appIntent = PendingIntent.getActivity(context, 0, activityIntent, 0);

		// Below Android 8 the flag is false and the channel id passed is null.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, setupAndroid8Channel ? ANDROID_8_NOTIFICATION_CHANNEL_ID : null);
		
		// Populate the essential notification data.
        builder.setAutoCancel(getBooleanFromExtras(extras, EXTRA_AUTO_CANCEL, true))
                .setContentTitle(extras.getString(EXTRA_CONTENT_TITLE))
                .setContentText(extras.getString(EXTRA_CONTENT_TEXT))
                .setSubText(extras.getString(EXTRA_SUB_TEXT))
                .setGroup(extras.getString(EXTRA_GROUP))
                .setGroupSummary(getBooleanFromExtras(extras, EXTRA_GROUP_SUMMARY, false))
                .setDefaults(getIntFromExtras(extras, EXTRA_DEFAULTS, 0))
                .setContentIntent(appIntent)
                // the app's icon, unless the extras name one that is found below
                .setSmallIcon(context.getApplicationInfo().icon);

        // Optional settings are applied only when their key is present, so the builder's own
        // defaults hold otherwise.
        if (extras.containsKey(EXTRA_NUMBER)) {
            builder.setNumber(getIntFromExtras(extras, EXTRA_NUMBER, 0));
        }

        if (extras.containsKey(EXTRA_COLOUR)) {
            builder.setColor(getIntFromExtras(extras, EXTRA_COLOUR, 0));
        }

        if (extras.containsKey(EXTRA_LED_COLOUR)) {
            int colour = getIntFromExtras(extras, EXTRA_LED_COLOUR, 0);
            int onMs = getIntFromExtras(extras, EXTRA_LED_ON_MS, DEFAULT_LED_ON_MS);
            int offMs = getIntFromExtras(extras, EXTRA_LED_OFF_MS, DEFAULT_LED_OFF_MS);
            // With only a colour given, this gives 200 ms on and 200 ms off.
            builder.setLights(colour, onMs, offMs);
        }

        // Resolves the icon by reflection, reading the static int field named smallIconName from
        // the class <package>.R$drawable. Any failure is logged and the app icon set above stays.
        if ((extras.containsKey(EXTRA_SMALL_ICON_PACKAGE) && extras.containsKey(EXTRA_SMALL_ICON_NAME))) {
            String smallIconPackage = extras.getString(EXTRA_SMALL_ICON_PACKAGE);
            String smallIconName = extras.getString(EXTRA_SMALL_ICON_NAME);

            try {
                String drawableClassName = smallIconPackage + ".R$drawable";
                Class<?> drawableClass = Class.forName(drawableClassName);

                Field iconField = drawableClass.getField(smallIconName);
                int smallIcon = iconField.getInt(null);
                builder.setSmallIcon(smallIcon);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "Could not find drawables in " + smallIconPackage);
            } catch (NoSuchFieldException e) {
                Log.e(TAG, "Could not find field " + smallIconName + " in drawables for " + smallIconPackage, e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Could not access field " + smallIconName + " in drawables for " + smallIconPackage, e);
            } catch (RuntimeException e) {
                Log.e(TAG, "Failed to set small icon", e);
            }
        }

        if (extras.containsKey(EXTRA_SOUND_PACKAGE) && extras.containsKey(EXTRA_SOUND_NAME)) {
            String soundPackage = extras.getString(EXTRA_SOUND_PACKAGE);
            String soundName = extras.getString(EXTRA_SOUND_NAME);

            try {
                String rawClassName = soundPackage + ".R$raw";
                Class<?> rawClass = Class.forName(rawClassName);

                Field soundField = rawClass.getField(soundName);
                int soundId = soundField.getInt(null);

                String appPackageName = context.getPackageName();
                String soundPathStr = "android.resource://" + appPackageName + "/" + soundId;

                Uri soundPathUri = Uri.parse(soundPathStr);
                builder.setSound(soundPathUri);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "Could not find raw assets in " + soundPackage);
            } catch (NoSuchFieldException e) {
                Log.e(TAG, "Could not find field " + soundName + " in raw assets for " + soundPackage, e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Could not access field " + soundName + " in raw assets for " + soundPackage, e);
            } catch (RuntimeException e) {
                Log.e(TAG, "Failed to set sound", e);
            }
        }

        if (extras.containsKey(EXTRA_VIBRATE)) {
            long[] vibratePattern = getLongArrayFromExtras(extras, EXTRA_VIBRATE);
            builder.setVibrate(vibratePattern);
        }

        // Read before the stripping below, which removes this key.
        int notificationId = getIntFromExtras(extras, EXTRA_NOTIFICATION_ID, 0);

        // Strip known entries from the bundle - anything left we will assume to be custom
        // arguments.
		Iterator<String> keys = extras.keySet().iterator();
		while(keys.hasNext()){
			String key = keys.next();
			if (key == null || key.startsWith("com.selvotra.extras.")) {
				keys.remove();
			}
		}
		
		Log.v(TAG, "Stripped notification: " + extras);
		
		// Queued before posting, so the data is available even when no NotificationManager is
		// returned.
		addNotification(extras);
		
		Notification notification = builder.build();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
            // Posting with an id that is already shown replaces that notification.
            notificationManager.notify(notificationId, notification);
        }
	}
	
	/**
	 * Flattens a bundle into parallel arrays of its String entries and drops values of other
	 * types. The order follows HashMap iteration, but keys[i] always pairs with values[i].
	 */
	public static class NotificationData {
		private String[] stringKeys;
		private String[] stringValues;
		
		public NotificationData(Bundle bundle) {

			Map<String, String> stringMap = new HashMap<>();
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				// Only interested in string attributes.
				if (value instanceof String) {
					stringMap.put(key, (String) value);
				}
			}
			
			this.stringKeys = new String[stringMap.size()];
			this.stringValues = new String[stringMap.size()];

			int index = 0;
			for (Map.Entry<String, String> entry : stringMap.entrySet()) {
				this.stringKeys[index] = entry.getKey();
				this.stringValues[index] = entry.getValue();
				++index;
			}
		}

		/**
		 * Returns the internal array itself, so changes by a caller show up in later calls.
		 */
		public String[] getKeys() {
			return stringKeys;
		}

		public String[] getValues() {
			return stringValues;
		}
	}
}
