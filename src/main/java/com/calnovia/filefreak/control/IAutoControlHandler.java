/*
 * Declares two Enter-key callbacks, one for tags and one for categories.
 */
package com.calnovia.filefreak.control;

public interface IAutoControlHandler {
	void enterPressedHandlerTags();

	void enterPressedHandlerCategory();

}
