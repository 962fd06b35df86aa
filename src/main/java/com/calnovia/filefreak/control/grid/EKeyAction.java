/*
 * Enumerates key actions: function keys, shifted F8, tab, ctrl-tab and multi-rename.
 */
package com.calnovia.filefreak.control.grid;

public enum EKeyAction {
	F1,
	F2,
	F3,
	F4,
	F5,
	F6,
	F7,
	F8,
	F9,
	F10,
	F8_SHIFT,
	TAB,
	TAB_CTRL,
	MULTI_RENAME,
	F12
}
