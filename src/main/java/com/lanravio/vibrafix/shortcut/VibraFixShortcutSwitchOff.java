package com.lanravio.vibrafix.shortcut;

/*
 * Separate activity so that it gets its own label,
 * which is used to tell the shortcuts apart
 */
public class VibraFixShortcutSwitchOff extends VibraFixShortcut {

}
