/*
 * Five-star rating widget built from five 16-pixel labels placed by absolute bounds. Hovering a
 * star paints that many full stars, and leaving it repaints the stored rating held in
 * selectedStar; a press stores a new rating. Each repaint that goes through colorStars also
 * reports the painted count to updateProperty, so the listener sees hover values as well as stored
 * ones. colorStars2 only swaps images, and setSelectedStar uses it to show a rating without
 * notifying anyone.
 */
package com.calnovia.filefreak.control;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.wb.swt.SWTResourceManager;

public class StarsContainer extends Composite {
	private Label lblNewLabel1;
	private Label lblNewLabel2;
	private Label lblNewLabel3;
	private Label lblNewLabel4;
	private Label lblNewLabel5;
	/**
	 * Stored rating, 0 for none up to 5; a value outside that range leaves the images unchanged
	 * when painted.
	 */
	private int selectedStar;
	/**
	 * When false, hovers and the first star's click neither repaint nor notify, but a press on any
	 * star still overwrites selectedStar.
	 */
	public boolean editable = true;
	/**
	 * Within this class only a press on the first star sets this flag, and nothing here resets it.
	 */
	public boolean clicked = false;
	private boolean preview = false;
	/**
	 * Optional listener; when it is null, repaints happen without any notification.
	 */
	public IUpdateProperty updateProperty;

	public int getSelectedStar() {
		return selectedStar;
	}

	/**
	 * Paints through colorStars2, so it works even when editable is false and does not call
	 * updateProperty.
	 */
	public void setSelectedStar(int selectedStar) {
		this.selectedStar = selectedStar;
		colorStars2(selectedStar);
	}

	public StarsContainer(Composite parent, int style, boolean preview) {
		super(parent, style);
		this.preview = preview;
		// Preview mode draws the stars flush with the top edge instead of 3 pixels down, and gives
		// each label a black background.
		int y = 3;
		if (preview)
			y = 0;

		// Every star starts with the empty image until a rating is painted.
		lblNewLabel1 = new Label(this, SWT.NONE);
		lblNewLabel1.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				// A hover previews one star; mouseExit restores whatever selectedStar holds at
				// that moment.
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
				// The first star toggles: a press while the rating is 1 clears it to 0, otherwise
				// it sets 1, and the stars repaint at once.
				if (selectedStar == 1)
					selectedStar = 0;
				else
					selectedStar = 1;
				colorStars(selectedStar);
				clicked = true;
			}
		});
		lblNewLabel1.setImage(
				SWTResourceManager.getImage(StarsContainer.class, "/images/icons-star-empty-icon.png"));
		// Labels sit 17 pixels apart (x = 3, 20, 37, 54, 71), leaving a 1-pixel gap between the
		// 16-pixel icons.
		lblNewLabel1.setBounds(3, y, 16, 16);

		lblNewLabel2 = new Label(this, SWT.NONE);
		lblNewLabel2.setImage(
				SWTResourceManager.getImage(StarsContainer.class, "/images/icons-star-empty-icon.png"));
		lblNewLabel2.setBounds(20, y, 16, 16);
		lblNewLabel2.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				colorStars(2);
			}

			@Override
			public void mouseExit(MouseEvent e) {
				colorStars(selectedStar);
			}
		});
		lblNewLabel2.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Only stores the rating; the images change when the pointer leaves this star and
				// mouseExit repaints with the new value. For example, press star 2 while hovering
				// it, move off, and two full stars remain.
				selectedStar = 2;
			}
		});

		lblNewLabel3 = new Label(this, SWT.NONE);
		lblNewLabel3.setImage(
				SWTResourceManager.getImage(StarsContainer.class, "/images/icons-star-empty-icon.png"));
		lblNewLabel3.setBounds(37, y, 16, 16);
		lblNewLabel3.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				colorStars(3);
			}

			@Override
			public void mouseExit(MouseEvent e) {
				colorStars(selectedStar);
			}
		});
		lblNewLabel3.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				selectedStar = 3;
			}
		});

		lblNewLabel4 = new Label(this, SWT.NONE);
		lblNewLabel4.setImage(
				SWTResourceManager.getImage(StarsContainer.class, "/images/icons-star-empty-icon.png"));
		lblNewLabel4.setBounds(54, y, 16, 16);
		lblNewLabel4.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				colorStars(4);
			}

			@Override
			public void mouseExit(MouseEvent e) {
				colorStars(selectedStar);
			}
		});
		lblNewLabel4.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {

				selectedStar = 4;
			}
		});

		lblNewLabel5 = new Label(this, SWT.NONE);
		lblNewLabel5.setImage(
				SWTResourceManager.getImage(StarsContainer.class, "/images/icons-star-empty-icon.png"));
		lblNewLabel5.setBounds(71, y, 16, 16);
		lblNewLabel5.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				colorStars(5);
			}

			@Override
			public void mouseExit(MouseEvent e) {
				colorStars(selectedStar);
			}
		});
		lblNewLabel5.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				selectedStar = 5;
			}
		});

		if (preview) {
			lblNewLabel1.setBackground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
			lblNewLabel2.setBackground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
			lblNewLabel3.setBackground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
			lblNewLabel4.setBackground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
			lblNewLabel5.setBackground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
		}
	}

	/**
	 * Gate for all interactive repaints: it returns at once when not editable; otherwise it paints
	 * and forwards the same count, hover values included, to updateRating.
	 */
	private void colorStars(int selStars) {
		if (!editable)
			return;

		colorStars2(selStars);

		if (updateProperty != null)
			updateProperty.updateRating(selStars);

	}

	/**
	 * Each branch sets all five images, so the result depends only on selStars and not on what was
	 * shown before; for example, 3 gives full, full, full, empty, empty.
	 */
	private void colorStars2(int selStars) {
		if (selStars == 0) {
			lblNewLabel1.setImage(SWTResourceManager.getImage(StarsContainer.class,
					"/images/icons-star-empty-icon.png"));
			lblNewLabel2.setImage(SWTResourceManager.getImage(StarsContainer.class,
					"/images/icons-star-empty-icon.png"));
			lblNewLabel3.setImage(SWTResourceManager.getImage(StarsContainer.class,
					"/images/icons-star-empty-icon.png"));
			lblNewLabel4.setImage(SWTResourceManager.getImage(StarsContainer.class,
					"/images/icons-star-empty-icon.png"));
			lblNewLabel5.setImage(SWTResourceManager.getImage(StarsContainer.class,
					"/images/icons-star-empty-icon.png"));
		} else if (selStars == 1) {
			lblNewLabel1.setImage(
					SWTResourceManager.getImage(StarsContainer.class, "/images/icons-star-full-icon.png"));
			lblNewLabel2.setImage(SWTResourceManager.getImage(StarsContainer.class,
					"/images/icons-star-empty-icon.png"));
			lblNewLabel3.setImage(SWTResourceManager.getImage(StarsContainer.class,
					"/images/icons-star-empty-icon.png"));
			lblNewLabel4.setImage(SWTResourceManager.getImage(StarsContainer.class,
					"/images/icons-star-empty-icon.png"));
			lblNewLabel5.setImage(SWTResourceManager.getImage(StarsContainer.class,
					"/images/icons-star-empty-icon.png"));
		} else if (selStars == 2) {
			lblNewLabel1.setImage(
					SWTResourceManager.getImage(StarsContainer.class, "/images/icons-star-full-icon.png"));
			lblNewLabel2.setImage(
					SWTResourceManager.getImage(StarsContainer.class, "/images/icons-star-full-icon.png"));
			lblNewLabel3.setImage(SWTResourceManager.getImage(StarsContainer.class,
					"/images/icons-star-empty-icon.png"));
			lblNewLabel4.setImage(SWTResourceManager.getImage(StarsContainer.class,
					"/images/icons-star-empty-icon.png"));
			lblNewLabel5.setImage(SWTResourceManager.getImage(StarsContainer.class,
					"/images/icons-star-empty-icon.png"));
		} else if (selStars == 3) {
			lblNewLabel1.setImage(
					SWTResourceManager.getImage(StarsContainer.class, "/images/icons-star-full-icon.png"));
			lblNewLabel2.setImage(
					SWTResourceManager.getImage(StarsContainer.class, "/images/icons-star-full-icon.png"));
			lblNewLabel3.setImage(
					SWTResourceManager.getImage(StarsContainer.class, "/images/icons-star-full-icon.png"));
			lblNewLabel4.setImage(SWTResourceManager.getImage(StarsContainer.class,
					"/images/icons-star-empty-icon.png"));
			lblNewLabel5.setImage(SWTResourceManager.getImage(StarsContainer.class,
					"/images/icons-star-empty-icon.png"));
		} else if (selStars == 4) {
			lblNewLabel1.setImage(
					SWTResourceManager.getImage(StarsContainer.class, "/images/icons-star-full-icon.png"));
			lblNewLabel2.setImage(
					SWTResourceManager.getImage(StarsContainer.class, "/images/icons-star-full-icon.png"));
			lblNewLabel3.setImage(
					SWTResourceManager.getImage(StarsContainer.class, "/images/icons-star-full-icon.png"));
			lblNewLabel4.setImage(
					SWTResourceManager.getImage(StarsContainer.class, "/images/icons-star-full-icon.png"));
			lblNewLabel5.setImage(SWTResourceManager.getImage(StarsContainer.class,
					"/images/icons-star-empty-icon.png"));
		} else if (selStars == 5) {
			lblNewLabel1.setImage(
					SWTResourceManager.getImage(StarsContainer.class, "/images/icons-star-full-icon.png"));
			lblNewLabel2.setImage(
					SWTResourceManager.getImage(StarsContainer.class, "/images/icons-star-full-icon.png"));
			lblNewLabel3.setImage(
					SWTResourceManager.getImage(StarsContainer.class, "/images/icons-star-full-icon.png"));
			lblNewLabel4.setImage(
					SWTResourceManager.getImage(StarsContainer.class, "/images/icons-star-full-icon.png"));
			lblNewLabel5.setImage(
					SWTResourceManager.getImage(StarsContainer.class, "/images/icons-star-full-icon.png"));
		}
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
