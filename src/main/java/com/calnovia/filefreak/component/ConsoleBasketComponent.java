/*
 * Hosts one basket-role folder view that fills this composite horizontally. The view's own
 * single-column grid layout has every margin and spacing set to zero, so its children sit flush
 * against the edges.
 */
package com.calnovia.filefreak.component;

import com.calnovia.filefreak.control.grid.EGridComponentRole;
import com.calnovia.filefreak.utils.EControlSide;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ConsoleBasketComponent extends Composite
{
	private final FolderUniqueComponent viewComponent;

	public ConsoleBasketComponent(final Composite parent, final int style)
	{
		super(parent, style);
		this.setLayout(new FillLayout(SWT.HORIZONTAL));
		// No parent control is passed here, while the search results view passes its owning panel
		// in the same position.
		viewComponent = new FolderUniqueComponent(this, SWT.NONE, EGridComponentRole.ROLE_BASKET_VIEW, EControlSide.SIDE_NONE, null);

		final GridLayout gl_viewComponent = new GridLayout(1, false);
		gl_viewComponent.verticalSpacing = 0;
		gl_viewComponent.marginWidth = 0;
		gl_viewComponent.marginHeight = 0;
		gl_viewComponent.horizontalSpacing = 0;
		viewComponent.setLayout(gl_viewComponent);
	}

	@Override
	protected void checkSubclass()
	{
		// Disable the check that prevents subclassing of SWT components
	}
}
