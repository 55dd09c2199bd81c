/*
 * Shortcut activity that broadcasts ACTION_SWITCH_ON when its label matches the switch-on text.
 */
package com.lanravio.vibrafix.shortcut;

public class VibraFixShortcutSwitchOn extends VibraFixShortcut {

}
