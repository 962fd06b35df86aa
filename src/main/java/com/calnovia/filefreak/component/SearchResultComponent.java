/*
 * Hosts a search-results folder view for a given grid role and owning panel. The view sits inside
 * a title-coloured results composite, and all of the nested layouts have zero margins. Unless the
 * component is built as an agent, construction registers the view as the configurer's active
 * search view. Callers push results through updateData, which hands the list to the view and
 * re-lays out both composites. They reach the underlying grid through getGrid.
 */
package com.calnovia.filefreak.component;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.IPanelModeInterface;
import com.calnovia.filefreak.control.grid.EGridComponentRole;
import com.calnovia.filefreak.control.grid.CalnoviaUniqueGrid;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.EControlSide;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wb.swt.SWTResourceManager;

public class SearchResultComponent extends Composite
{
	public FolderUniqueComponent	viewComponent;
	private final Composite			compositeResults;
	private final Composite			thisComposite;

	private final IPanelModeInterface	parentControl;

	private List<LestFileAdapter>	fileList;

	private final EGridComponentRole	gridRole;
	private final boolean				isAgent;	// when set, the view is not registered as the active search view

	public SearchResultComponent(final Composite parent, final int style, final IPanelModeInterface parentControl, final EGridComponentRole gridRole, final boolean isAgent)
	{
		super(parent, style);

		this.gridRole = gridRole;
		this.parentControl = parentControl;
		this.isAgent = isAgent;

		final GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		this.setLayout(gridLayout);

		compositeResults = new Composite(this, SWT.NONE);
		compositeResults.setBackground(SWTResourceManager.getColor(SWT.COLOR_TITLE_BACKGROUND));
		final GridLayout gl_compositeResults = new GridLayout(1, false);
		gl_compositeResults.verticalSpacing = 0;
		gl_compositeResults.marginWidth = 0;
		gl_compositeResults.marginHeight = 0;
		gl_compositeResults.horizontalSpacing = 0;
		compositeResults.setLayout(gl_compositeResults);
		compositeResults.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// The grid role and parent control given to this component go straight to the view, which
		// also receives the zero-margin layout below.
		viewComponent = new FolderUniqueComponent(compositeResults, SWT.NONE, gridRole, EControlSide.SIDE_NONE, parentControl);
		viewComponent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		final GridLayout gl_viewComponent = new GridLayout(1, false);
		gl_viewComponent.verticalSpacing = 0;
		gl_viewComponent.marginWidth = 0;
		gl_viewComponent.marginHeight = 0;
		gl_viewComponent.horizontalSpacing = 0;
		viewComponent.setLayout(gl_viewComponent);

		// This must run after viewComponent is assigned, because it publishes that field globally;
		// called earlier, it would register null.
		this.setActiveView();
		this.thisComposite = this;
	}

	/**
	 * The configurer holds a single shared slot, so each non-agent instance overwrites it and the
	 * most recently built one becomes the active search view.
	 */
	private void setActiveView()
	{
		if (isAgent == false)
		{
			FileFreakConfigurer.getInstance().activeSearchView = viewComponent;
		}
	}

	/**
	 * The view builds its contents from the list. The results composite is then laid out before
	 * this one, so the new contents are sized and positioned inside both levels.
	 */
	public void updateData(final List<LestFileAdapter> lfaList)
	{
		viewComponent.setupFolder(lfaList);

		compositeResults.layout();
		this.layout();
	}

	public void updateStyleView()
	{
	}

	@Override
	protected void checkSubclass()
	{
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Delegates to the view, so the grid returned belongs to the folder view created in the
	 * constructor.
	 */
	public CalnoviaUniqueGrid getGrid()
	{
		return viewComponent.getGrid();
	}
}
