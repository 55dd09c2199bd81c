/*
 * Shortcut activity that toggles vibration unless its label matches a switch-on or switch-off
 * text.
 */
package com.lanravio.vibrafix.shortcut;

public class VibrafixShortcutSwitch extends VibraFixShortcut {
}
