/*
 * Callback interface that is told which file adapter is now selected.
 */
package com.calnovia.filefreak.component;

import com.calnovia.filefreak.model.LestFileAdapter;

public interface ILestObserver
{
	public void selectionChange(final LestFileAdapter selected);
}
