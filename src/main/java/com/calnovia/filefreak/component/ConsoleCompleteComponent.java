/*
 * Builds a bordered single-tab folder whose only tab, "Basket", shows a basket component filling
 * this composite. The tab is selected as soon as it is created, so its content is visible without
 * any user action.
 */
package com.calnovia.filefreak.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class ConsoleCompleteComponent extends Composite
{
	private ConsoleBasketComponent consoleBasket;

	public ConsoleCompleteComponent(final Composite parent, final int style)
	{
		super(parent, style);

		this.setLayout(new FillLayout(SWT.HORIZONTAL));

		final CTabFolder tabFolder = new CTabFolder(this, SWT.BORDER);
		// Single mode shows only the selected tab in the tab row.
		tabFolder.setSingle(true);
		// Display.getCurrent() returns null off the UI thread, so this constructor must run on the
		// SWT UI thread.
		tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));

		final CTabItem tbtmBasket = new CTabItem(tabFolder, SWT.NONE);
		tbtmBasket.setText("Basket");

		final ConsoleBasketComponent consoleBasket = new ConsoleBasketComponent(tabFolder, SWT.NONE);
		tbtmBasket.setControl(consoleBasket);

		// Index 0 is the Basket tab; selecting it makes the folder show its control.
		tabFolder.setSelection(0);
	}

	@Override
	protected void checkSubclass()
	{
		// Disable the check that prevents subclassing of SWT components
	}
}
