/*
 * A one-star toggle that shows an empty or full star image and reports the bookmark state to an
 * IUpdateProperty listener. Hovering previews the full star, leaving restores the stored state,
 * and a mouse-down flips selectedStar between 0 and 1. colorStars checks editable and notifies the
 * listener, while colorStars2 only swaps the image.
 */
package com.calnovia.filefreak.control;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.wb.swt.SWTResourceManager;

public class BookmarkContainer extends Composite {
	private Label lblNewLabel1;
	private int selectedStar;
	public boolean clicked = false;
	public boolean editable = true;
	public boolean preview = false;
	public IUpdateProperty updateProperty;
	
	public int getSelectedStar() {
		return selectedStar;
	}

	/**
	 * Updates the state and the image without checking editable and without notifying
	 * updateProperty.
	 */
	public void setSelectedStar(int selectedStar) {
		this.selectedStar = selectedStar;
		colorStars2(selectedStar);
	}

	public BookmarkContainer(Composite parent, int style, boolean preview) {
		super(parent, style);
		
		this.preview = preview;

		lblNewLabel1 = new Label(this, SWT.NONE);
		lblNewLabel1.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				// Hovering shows the full star. Because colorStars notifies, the listener receives
				// true on entry and the stored state again on exit.
				colorStars(1);
			}

			@Override
			public void mouseExit(MouseEvent e) {
				colorStars(selectedStar);
			}
		});
		lblNewLabel1.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// selectedStar and clicked change on every mouse-down, even when editable is
				// false. Only the image change and the notification are gated.
				if (selectedStar == 1)
					selectedStar = 0;
				else
					selectedStar = 1;

				colorStars(selectedStar);
				clicked = true;
			}
		});
		lblNewLabel1.setImage(SWTResourceManager.getImage(StarsContainer.class, "/images/icons-star-empty-icon.png"));
		
		// Preview mode uses a 15-pixel label at the origin on black. Otherwise the label is 16
		// pixels, inset by 3.
		if (preview) {
			lblNewLabel1.setBounds(0, 0, 15, 15);
			lblNewLabel1.setBackground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
		} else
			lblNewLabel1.setBounds(3, 3, 16, 16);

	}

	private void colorStars(int selStars) {

		if (!editable)
			return;

		colorStars2(selStars);

		if (updateProperty != null)
			updateProperty.updateBookmark((selStars == 1));
	}

	private void colorStars2(int selStars) {
		if (selStars == 0)
			lblNewLabel1.setImage(SWTResourceManager.getImage(StarsContainer.class, "/images/icons-star-empty-icon.png"));
		else if (selStars == 1)
			lblNewLabel1.setImage(SWTResourceManager.getImage(StarsContainer.class, "/images/icons-star-full-icon.png"));

	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
