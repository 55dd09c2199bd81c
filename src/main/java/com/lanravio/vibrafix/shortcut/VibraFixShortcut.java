package com.lanravio.vibrafix.shortcut;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lanravio.vibrafix.R;
import com.lanravio.vibrafix.VibraFixContext;

/**
 * Class used to enable the icon on the
 * shortcut or Launcher
 *
 */
public class VibraFixShortcut extends Activity {

	/**
	 * Managed usual commands sent from the
	 * Intent.ACTION_CREATE_SHORTCUT message.
	 */
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String label = null;
		Intent intent = getIntent();

		// What is the action associated with the user-clicked icon?
		final String action = intent.getAction();

		// We need to know in which mode we was launched so
		// to make a slightly difference between launcher and switch
		// shortcuts
		PackageManager packageManager = getPackageManager();
		try {
		    // The label comes from this activity's own manifest entry, which is the only thing
		    // that tells the subclasses apart.
		    ActivityInfo activityInfo = packageManager.getActivityInfo(getComponentName(), 0);
		    label = activityInfo.loadLabel(packageManager).toString();
		} catch (PackageManager.NameNotFoundException nnfe) {
		    // finish() does not end onCreate. The label stays null, matches neither switch label,
		    // and the toggle broadcast is sent.
		    finish();
		}
		// Request to create shortcut?
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			createShortcut(label);
			//always return to the launcher
			finish();
		} else {//Request to switch Vibrate mode
			// Prefixing "" turns the CharSequence resources into Strings, so equals compares text
			// with the label.
			String labelSwitchOn = "" + getResources().getText(R.string.label_vibrafix_shortcut_switcher_on);
			String labelSwitchOff = "" + getResources().getText(R.string.label_vibrafix_shortcut_switcher_off);
			if (labelSwitchOn.equals(label)) {
				notifyVibraFixToSwitchOn();
			} else {
				if (labelSwitchOff.equals(label)) {
					notifyVibraFixToSwitchOff();
				} else {
					notifyVibraFixToSwitch();
				}
			}
			// Goes back to home so a switch shortcut leaves no screen of its own.
			getBackToHome();
		}

		// We always finish after manage the launch intent
		finish();
	}

	/**
	 * Send intent to return to the home.
	 */
	private void getBackToHome() {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * Notify the VibraFix application to toggle
	 * the vibrate behavior
	 * (to be used by this shortcut)
	 */
	private void notifyVibraFixToSwitch(){
		Intent intent = new Intent(VibraFixContext.ACTION_NOTIFICATION_CLICKED);
		sendBroadcast(intent);
	}

	/**
	 * Notify the VibraFix application to disable
	 * the vibrate behavior
	 * (to be used by the "Switch off" shortcut)
	 */
	private void notifyVibraFixToSwitchOff(){
		Intent intent = new Intent(VibraFixContext.ACTION_SWITCH_OFF);
		sendBroadcast(intent);
	}

	/**
	 * Notify the VibraFix application to enable
	 * the vibrate behavior
	 * (to be used by the "Switch on" shortcut)
	 */
	private void notifyVibraFixToSwitchOn(){
		Intent intent = new Intent(VibraFixContext.ACTION_SWITCH_ON);
		sendBroadcast(intent);
	}

	/**
	 * Creates the Shortcut icon using the icon of the application
	 * and the parameter for the label.<br/>
	 * Used when the user press the widget icon and select the menu
	 * 'Add to home'
	 * @param label the switcher label (that will have to be displayed)
	 */
	private void createShortcut(String label) {

		// This is the actual intent that gets launched when the user
		// clicks on the shortcut icon. It gets attached to the icon
		// which gets put inside the EXTRA field of the return intent.
		Intent launchIntent = new Intent(Intent.ACTION_MAIN);
		// Targets the running subclass so the shortcut relaunches with the same label. ACTION_MAIN
		// sends that launch to the switch branch, not to shortcut creation.
		launchIntent.setClassName(this, this.getClass().getName());
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// This is the intent which is returned to the caller (home activity).
		// This must include the intent, an icon, and a title for the icon. The
		// icon and title will be used to represent the application, or in this
		// case the shortcut.
		Intent returnIntent = new Intent();
		returnIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,launchIntent);

		Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this,R.drawable.icon);
		// The name is null if the label lookup failed.
		returnIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
		returnIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,iconResource);

		// Now return the return intent back to the Launcher or Home Screen.
		setResult(RESULT_OK, returnIntent);
	}
}
