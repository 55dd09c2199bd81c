/*
 * Holds the app's settings as Boolean values in a lazily built map keyed by integer constants,
 * with typed getters and setters over that map. It turns those settings into vibration control,
 * status labels and a status bar notification. getProperties must run before any getter or setter,
 * because it is the only place that creates the map and fills it with defaults.
 * hasVibrateStatusExtra is the shared test that picks the "vibrate off" label and decides whether
 * the extra detail line appears. The notification click and refreshGUI send the broadcast actions
 * defined here.
 */
package com.lanravio.vibrafix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.lanravio.tools.ContextWithSettingsAbstract;
import com.lanravio.tools.VibrateHelper;

import java.util.HashMap;

/**
 * Application context.
 * Defines application specific parameters.
 *
 */
public class VibraFixContext extends ContextWithSettingsAbstract {

	/**
	 * Action that indicates a settings update
	 */
	public static final String ACTION_SETTINGS_UPDATED = "com.lanravio.vibrafix.action.SETTINGS_UPDATED";

	/**
	 * Message sent when the notification is clicked
	 * to enable/disable the vibrate function
	 */
	public static final String ACTION_NOTIFICATION_CLICKED = "com.lanravio.vibrafix.ACTION_NOTIFICATION_CLICKED";

	/**
	 * Message sent by the "switch on" shortcut
	 */
	public static final String ACTION_SWITCH_ON = "com.lanravio.vibrafix.ACTION_SWITCH_ON";

	/**
	 * Message sent by the "switch off" shortcut
	 */
	public static final String ACTION_SWITCH_OFF = "com.lanravio.vibrafix.ACTION_SWITCH_OFF";

	/**
	 * Message sent when the home activity need to update its GUI
	 */
	public static final String ACTION_REFRESH_GUI = "com.lanravio.vibrafix.ACTION_REFRESH_GUI";

	/**
	 * Application name
	 */
	public static final String APP_NAME = "VibraFix";

	private final static int MAGIC_NUMBER = 23;

	/**
	 * Keys into properties. Each setting needs its own distinct key, because two settings with the
	 * same key would read and overwrite one shared entry.
	 */
	private final static int KEY_VIBRATE_ON_TOUCH = 2131165216;
	private final static int KEY_VIBRATE_ON_CALLS = 2131165224;
	private final static int KEY_VIBRATE_ON_SMS = 2131165225;
	private final static int KEY_VIBRATE_ON_ALARM = 2131165226;
	private final static int KEY_AUTOSTART = 2131165220;
	private final static int KEY_NOTIFICATION = 2131165221;
	private final static int KEY_VIBRATE_ON_POCKET = 2131165222;
	private final static int KEY_ENABLE = 2131165215;
	private final static int KEY_VIBRATE_WHEN_SILENT = 2131165228;
	private final static int KEY_VIBRATE_WHEN_VIBRATE = 2131165229;
	private final static int KEY_VIBRATE_WHEN_NORMAL = 2131165230;

	/**
	 * Notification id
	 */
	public final static int NOTIFICATION_ID = 19790923;

	/**
	 * Vibrate by default when the button have been touched
	 */
	protected final static Boolean OPTION_DEF_VIBRATE_ON_TOUCH = true;

	/**
	 * Vibrate by default when your phone is calling
	 */
	protected final static Boolean OPTION_DEF_VIBRATE_ON_CALLS = true;
	/**
	 * Vibrate by default on sms notifications
	 */
	protected final static Boolean OPTION_DEF_VIBRATE_ON_SMS = true;
	/**
	 * Vibrate by default on alarms
	 */
	protected final static Boolean OPTION_DEF_VIBRATE_ON_ALARM = true;

	/**
	 * Device in pocket (in dark) detection disabled by default
	 */
	protected final static Boolean OPTION_DEF_VIBRATE_ON_POCKET = false;

	/**
	 * Vibrate when silent mode is activated
	 */
	protected final static Boolean OPTION_DEF_VIBRATE_WHEN_SILENT = true;
	/**
	 * Vibrate when vibrate mode is activated
	 */
	protected final static Boolean OPTION_DEF_VIBRATE_WHEN_VIBRATE = true;
	/**
	 * Vibrate when normal mode is activated
	 */
	protected final static Boolean OPTION_DEF_VIBRATE_WHEN_NORMAL = true;

	/**
	 * If Enabled then inhibate vibrate on touch
	 */
	protected final static Boolean OPTION_DEF_ENABLE = true;

	/**
	 * Start application on device boot
	 */
	protected final static Boolean OPTION_DEF_AUTOSTART = true;

	/**
	 * Display a notification on the status bar
	 */
	protected final static Boolean OPTION_DEF_NOTIFICATION = false;


	/**
	 * Stays null until getProperties is first called. Every getter and setter below reads it
	 * directly, so calling any of them earlier throws NullPointerException.
	 */
	private HashMap<Integer,Object> properties;

	/**
	 * Only wraps the base context. The settings map is not created here.
	 */
	public VibraFixContext(Context base) {
    	super(base);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getAppName() {
		return APP_NAME;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Intent getIntentToSendWhenUpdated(){
		// Returns a new Intent on every call, so a caller that changes it does not affect later
		// calls.
		return new Intent(ACTION_SETTINGS_UPDATED);
	}

	@Override
	public final HashMap<Integer,Object> getProperties(){
    	// Fills the map with the OPTION_DEF_ defaults on the first call only. Later calls return
    	// the same instance, so changes made through the returned map show up in the getters.
    	if (properties ==null) {
	    	properties = new HashMap<Integer,Object>();
    		properties.put(KEY_VIBRATE_ON_TOUCH, OPTION_DEF_VIBRATE_ON_TOUCH);
    		properties.put(KEY_VIBRATE_ON_CALLS, OPTION_DEF_VIBRATE_ON_CALLS);
    		properties.put(KEY_VIBRATE_ON_SMS,   OPTION_DEF_VIBRATE_ON_SMS);
    		properties.put(KEY_VIBRATE_ON_ALARM, OPTION_DEF_VIBRATE_ON_ALARM);
    		properties.put(KEY_VIBRATE_WHEN_SILENT, OPTION_DEF_VIBRATE_WHEN_SILENT);
    		properties.put(KEY_VIBRATE_WHEN_VIBRATE, OPTION_DEF_VIBRATE_WHEN_VIBRATE);
    		properties.put(KEY_VIBRATE_WHEN_NORMAL, OPTION_DEF_VIBRATE_WHEN_NORMAL);
    		properties.put(KEY_AUTOSTART, OPTION_DEF_AUTOSTART);
    		properties.put(KEY_NOTIFICATION, OPTION_DEF_NOTIFICATION);
    		properties.put(KEY_VIBRATE_ON_POCKET, OPTION_DEF_VIBRATE_ON_POCKET);
    		properties.put(KEY_ENABLE, OPTION_DEF_ENABLE);
    	}
    	return properties;
    }

	public final void switchVibrate(){
		// For example, with enable=true and vibrate-on-touch=false, vibration is disabled. Turning
		// either setting the other way re-enables vibration.
		if (!isEnable() || isVibrateOnTouch()) {
			//enable vibrate
			VibrateHelper.enableVibrate();
		} else{
			//disable vibrate
			VibrateHelper.disableVibrate();
		}
	}

	/*
	 * Setters
	 */

	public final void setIsVibrateOnTouch(Boolean value) {
		// Each setter only changes the in-memory map. It does not refresh the notification or
		// broadcast anything, and it needs getProperties to have run first.
		properties.put(KEY_VIBRATE_ON_TOUCH, value);
	}

	public final void setIsVibrateOnCalls(Boolean value) {
		properties.put(KEY_VIBRATE_ON_CALLS, value);
	}

	public final void setIsVibrateOnSMS(Boolean value) {
		properties.put(KEY_VIBRATE_ON_SMS, value);
	}

	public final void setIsVibrateOnAlarm(Boolean value) {
		properties.put(KEY_VIBRATE_ON_ALARM, value);
	}

	public final void setIsAutoStart(Boolean value) {
		properties.put(KEY_AUTOSTART, value);
	}

	public final void setIsVibrateWhenSilent(Boolean value) {
		properties.put(KEY_VIBRATE_WHEN_SILENT, value);
	}

	public final void setIsVibrateWhenVibrate(Boolean value) {
		properties.put(KEY_VIBRATE_WHEN_VIBRATE, value);
	}

	public final void setIsVibrateWhenNormal(Boolean value) {
		properties.put(KEY_VIBRATE_WHEN_NORMAL, value);
	}

	public final void setIsVibrateOnPocket(Boolean value) {
		properties.put(KEY_VIBRATE_ON_POCKET, value);
	}

	public final void setIsNotification(Boolean value) {
		properties.put(KEY_NOTIFICATION, value);
	}

	public final void setIsEnable(Boolean value) {
		properties.put(KEY_ENABLE, value);
	}

	/*
	 * Getters
	 */

	public final Boolean isVibrateOnTouch() {
		// The cast assumes each entry is a Boolean. A null stored through a setter throws
		// NullPointerException wherever the result is used directly as a condition, as in
		// switchVibrate.
		return (Boolean) properties.get(KEY_VIBRATE_ON_TOUCH);
	}

	public final Boolean isVibrateOnCalls() {
		return (Boolean) properties.get(KEY_VIBRATE_ON_CALLS);
	}

	public final Boolean isVibrateOnSMS() {
		return (Boolean) properties.get(KEY_VIBRATE_ON_SMS);
	}

	public final Boolean isVibrateOnAlarm() {
		return (Boolean) properties.get(KEY_VIBRATE_ON_ALARM);
	}

	public final Boolean isAutoStart() {
		return (Boolean) properties.get(KEY_AUTOSTART);
	}

	public final Boolean isNotification() {
		return (Boolean) properties.get(KEY_NOTIFICATION);
	}

	public final Boolean isEnable() {
		return (Boolean) properties.get(KEY_ENABLE);
	}

	public final Boolean isVibrateOnPocket() {
		return (Boolean)properties.get(KEY_VIBRATE_ON_POCKET);
	}

	public final Boolean isVibrateWhenSilent() {
		return (Boolean)properties.get(KEY_VIBRATE_WHEN_SILENT);
	}

	public final Boolean isVibrateWhenVibrate() {
		return (Boolean)properties.get(KEY_VIBRATE_WHEN_VIBRATE);
	}

	public final Boolean isVibrateWhenNormal() {
		return (Boolean)properties.get(KEY_VIBRATE_WHEN_NORMAL);
	}

	/*
	 * Transient value :
	 * - If true then deviceDetectedInPocket (your device is in your pocket so in dark)
	 */
	private boolean isDeviceDetectedInPocket = false;

	/**
	 * A runtime flag kept outside properties, so it is neither part of the defaults nor returned
	 * by getProperties.
	 */
	public boolean isDeviceDetectedInPocket() {
		return isDeviceDetectedInPocket;
	}

	public void setDeviceDetectedInPocket(boolean deviceDetectedInPocket) {
		isDeviceDetectedInPocket = deviceDetectedInPocket;
	}

	/**
	 * Return the global application status
	 * @return the enabled or disabled label
	 */
	public final CharSequence getAppStatus(){
		return (isEnable())?getResources().getText(R.string.label_vibrafix_enabled):
							getResources().getText(R.string.label_vibrafix_disabled);
	}

	/**
	 * The advice names the opposite of the current state: when enabled it shows the "disable"
	 * hint, and when disabled the "enable" hint.
	 */
	public final CharSequence getNotificationAdvice(){
		return (isEnable())?getResources().getText(R.string.label_notification_advice_disable):
							getResources().getText(R.string.label_notification_advice_enable);
	}

	public final CharSequence getVibrateStatus(){
		// Shows the "vibrate off" label only under the same condition that shows the extra line.
		return (hasVibrateStatusExtra())?getResources().getText(R.string.label_notification_vibrate_off):
						     			 getResources().getText(R.string.label_notification_vibrate_on);
	}

	public final boolean hasVibrateStatusExtra(){
		// True only when the app is enabled, touch vibration is off and the device is not flagged
		// as in a pocket. Pocket mode therefore counts as vibration on.
		return (isEnable() && !isVibrateOnTouch() && !isDeviceDetectedInPocket() );
	}

	public final CharSequence getVibrateStatusExtra(){
		// Stays empty when there is no extra condition and no pocket flag.
		CharSequence result = "";
		if (hasVibrateStatusExtra()){
			// Lists the exceptions to "vibrate off". For example, with calls and alarm set, the
			// result is the except label plus "<calls>,<alarm>". Removing the last character drops
			// the trailing comma, which is safe because at least one item was appended.
			if (isVibrateOnCalls() || isVibrateOnSMS() || isVibrateOnAlarm()){
				result = getResources().getText(R.string.label_notification_except);
				if (isVibrateOnCalls()){
					// The "" + forces String concatenation of the CharSequence resources, so
					// result becomes a String.
					result=result + "" + getResources().getText(R.string.label_option_vibrateoncalls) + ",";
				}
				if (isVibrateOnSMS()){
					result=result + "" + getResources().getText(R.string.label_option_vibrateonsms) + ",";
				}
				if (isVibrateOnAlarm()){
					result=result + "" + getResources().getText(R.string.label_option_vibrateonalarm) + ",";
				}
				//remove the extra ','
				result = result.subSequence(0, result.length()-1);
			} else {
				result = getResources().getText(R.string.label_notification_nothing);
			}
			// Both branches end up wrapped in parentheses, either the exception list or the
			// "nothing" label.
			result="(" + result + ")";
		} else {
			// Reached when the app is disabled, touch vibration is on, or the pocket flag is set.
			// Only the pocket case gets a label; the others return "".
			if (isDeviceDetectedInPocket()){
				result = getResources().getText(R.string.label_vibrafix_pocketmode);
			}
		}
		return result;
	}

	public final void refreshStatusBarNotification() {
		NotificationManager notifManager =
			(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Cancelling first means that turning the notification setting off removes any
		// notification already shown. It also means an existing one is fully replaced.
		notifManager.cancel(VibraFixContext.NOTIFICATION_ID);

		if (isNotification()) {
			// The ticker text is the enabled or disabled status.
			Notification not = new Notification(R.drawable.icon, getAppStatus(), System.currentTimeMillis());
			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification_layout);


			contentView.setTextViewText(R.id.notification_vibrate_status, getVibrateStatus());
			// The extra view is hidden with GONE rather than left blank, so it takes no space when
			// there is nothing to add.
			if (hasVibrateStatusExtra()){
				contentView.setTextViewText(R.id.notification_vibrate_status_extra, getVibrateStatusExtra());
				contentView.setViewVisibility(R.id.notification_vibrate_status_extra,View.VISIBLE);
			} else {
				contentView.setViewVisibility(R.id.notification_vibrate_status_extra,View.GONE);
			}
			contentView.setTextViewText(R.id.notification_advice, getNotificationAdvice());
			not.contentView = contentView;

	        //Niveau de notification
	        not.flags |= Notification.FLAG_NO_CLEAR;

			Intent notificationIntent = new Intent(VibraFixContext.ACTION_NOTIFICATION_CLICKED);

			// Action to perform when the
			// Notification is clicked
			PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0,notificationIntent, 0);
			// A click broadcasts ACTION_NOTIFICATION_CLICKED. Request code 0 and flags 0 give the
			// same PendingIntent on every refresh.
			not.contentIntent = contentIntent;
			// Reusing NOTIFICATION_ID ties this post to the cancel call above.
			notifManager.notify(VibraFixContext.NOTIFICATION_ID,not);
		}
	}

	public final void refreshGUI(){
		// Broadcast only. The screen update happens wherever ACTION_REFRESH_GUI is received.
		sendBroadcast(new Intent(ACTION_REFRESH_GUI));
	}
}
