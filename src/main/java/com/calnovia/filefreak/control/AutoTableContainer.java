/*
 * Combines a text field and an arrow label that open a borderless popup shell holding a checkable
 * table of tag proposals. createPopUp builds the popup once, and showPopup refills it each time it
 * opens. A commit (double-click, Enter, or the popup losing activation) joins the checked rows
 * into the text field and calls the handler's enterPressedHandlerTags. Enter in the text field
 * calls that handler directly. The shared isSecond flag alternates open requests from both the
 * keyboard and the label, and editableAuto gates both paths. createPopUp, showPopup and
 * handleTableSelection log exceptions instead of throwing them.
 */
package com.calnovia.filefreak.control;

import com.calnovia.filefreak.utils.LestLogger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class AutoTableContainer extends Composite {
	private Text text;

	private IAutoControlHandler controlHandler;

	private Shell popupShell;
	private Table table;

	private Image tagImage;
	private Listener listener;

	/**
	 * showPopup adds one table row per entry in order, so repeated entries appear as separate
	 * rows.
	 */
	private static String[] defaultProposals = new String[] { "TAG1", "TAG2", "TAG3", "TAG1", "TAG2", "TAG3", "TAG1", "TAG2", "TAG3" };;

	/**
	 * This flag is shared by the key and label handlers. Open requests arriving while it is false
	 * show the popup, and a commit by double-click or Enter resets it to false.
	 */
	private boolean isSecond;

	/**
	 * This flag gates the key and mouse handlers. The text field's editability is copied from it
	 * only once in the constructor, so later changes need setTextEditable.
	 */
	public boolean editableAuto = true;

	public void setTextEditable(boolean state) {
		text.setEditable(state);
	}

	public String getText() {
		return text.getText();
	}

	/**
	 * Unchecks every row and clears the text without notifying the handler; showPopup rebuilds the
	 * rows anyway on the next opening.
	 */
	public void resetSelection() {
		for (TableItem ti : table.getItems())
			ti.setChecked(false);

		text.setText("");
	}

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param style
	 */
	public AutoTableContainer(Composite parent, int style, final IAutoControlHandler controlHandler) {
		super(parent, style);

		this.controlHandler = controlHandler;

		tagImage = SWTResourceManager.getImage(AutoTableContainer.class, "/images/icons-tag-icon.png");

		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);

		text = new Text(this, SWT.NONE);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		text.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (!editableAuto)
					return;

				// Enter commits only what is already typed; the table is not read on this path.
				if (e.keyCode == SWT.CR) {
					if (controlHandler != null) {
						controlHandler.enterPressedHandlerTags();
					}
				} else if (e.keyCode == SWT.ARROW_DOWN || e.keyCode == SWT.SPACE) {
					// the popup opens on every second press only
					if (!isSecond) {
						showPopup();
					}

					// Starting from false: the first down-arrow or space opens the popup and sets
					// the flag to true, the second only resets it to false, and the third opens
					// the popup again.
					isSecond = !isSecond;
				}
			}
		});

		text.setEditable(editableAuto);

		Label lblNewLabel = new Label(this, SWT.NONE);
		// The label follows the same alternation through the same flag, so key presses and clicks
		// count toward a single sequence.
		lblNewLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				if (!editableAuto)
					return;

				if (!isSecond) {
					showPopup();
				}

				isSecond = !isSecond;
			}
		});
		lblNewLabel.setImage(SWTResourceManager.getImage(AutoTableContainer.class, "/images/icons-arrow-up-icon 16.png"));

		createPopUp();
	}

	private void createPopUp() {
		try {
			// The popup is an always-on-top, trimless child of this window's shell. It is created
			// hidden and is reused rather than recreated.
			popupShell = new Shell(getShell(), SWT.ON_TOP | SWT.NO_TRIM);
			table = new Table(popupShell, SWT.CHECK | SWT.FULL_SELECTION);
			table.addMouseListener(new MouseListener() {

				public void mouseUp(MouseEvent e) {
				}

				public void mouseDown(MouseEvent e) {
				}

				// A double-click commits the checked rows and resets the alternation, so the next
				// open request shows the popup immediately.
				public void mouseDoubleClick(MouseEvent e) {
					isSecond = false;
					handleTableSelection();
				}
			});

			table.addKeyListener(new KeyListener() {
				public void keyReleased(KeyEvent e) {
				}

				public void keyPressed(KeyEvent e) {
					if (e.keyCode == SWT.CR) {
						isSecond = false;
						handleTableSelection();
					}
				}
			});

			// showPopup takes the popup height from these bounds, so the 100-pixel height set here
			// carries through to every opening.
			table.setBounds(0, 0, 100, 100);
			popupShell.setVisible(false);
			listener = new Listener() {
				public void handleEvent(Event event) {
					if (isDisposed())
						return;
					if (popupShell == event.widget) {
						popupEvent(event);
						return;
					}
					if (getShell() == event.widget) {
						getDisplay().asyncExec(new Runnable() {
							public void run() {
								if (isDisposed())
									return;
							}
						});
						return;
					}
				}
			};

			// popupEvent acts on Close, Paint and Deactivate; Help events reach it but match no
			// case.
			int[] popupEvents = new int[] { SWT.Close, SWT.Paint, SWT.Deactivate, SWT.Help };
			for (int i = 0; i < popupEvents.length; i++)
				popupShell.addListener(popupEvents[i], listener);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	/**
	 * Joins the checked rows as "text, " and drops the last separator. For example, checked TAG1
	 * and TAG3 give "TAG1, TAG3, ", which becomes "TAG1, TAG3".
	 */
	private void handleTableSelection() {
		try {
			StringBuilder sb = new StringBuilder();
			for (TableItem ti : table.getItems())
				if (ti.getChecked())
					sb.append(ti.getText() + ", ");

			String tagString = sb.toString();
			// With nothing checked the string is empty, so the text and the handler are left
			// alone. A single one- or two-character tag trims to at most three characters, so it
			// is also ignored.
			if (tagString != null && tagString.trim().length() > 3) {
				text.setText(tagString.substring(0, tagString.length() - 2));

				if (controlHandler != null) {
					controlHandler.enterPressedHandlerTags();
				}
			}

			// The popup is hidden whether or not anything was applied.
			dropDown(false);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Disposing and re-adding the rows on each opening clears any check marks from earlier
	 * openings.
	 */
	private void showPopup() {
		try {
			for (TableItem ti : table.getItems())
				ti.dispose();

			// add the tags to the table
			for (String it : defaultProposals) {
				TableItem ti = new TableItem(table, SWT.NONE);
				ti.setText(it);
				ti.setImage(tagImage);
			}

			Display display = getDisplay();
			Rectangle tableRect = table.getBounds();
			// Maps this control's bounds from parent coordinates to display coordinates, giving
			// its screen position.
			Rectangle parentRect = display.map(getParent(), null, getBounds());
			Point comboSize = getSize();

			Rectangle displayRect = getMonitor().getClientArea();

			// determine bounds
			int overallWidth = 0;

			int textSize = text.getSize().x;

			overallWidth = Math.max(comboSize.x, tableRect.width + 2);
			int overallHeight = tableRect.height + 2;
			int x = parentRect.x;
			int y = parentRect.y + comboSize.y;
			// The popup drops below the control unless it would pass the monitor's bottom edge.
			// For example, parent y 700, control height 20, popup height 102 and a 768-pixel-tall
			// area give 822 > 768, so y becomes 700 - 102 = 598.
			if (y + overallHeight > displayRect.y + displayRect.height)
				y = parentRect.y - overallHeight;
			// overallWidth is used only in this edge test; the actual width comes from the text
			// field below.
			if (x + overallWidth > displayRect.x + displayRect.width)
				x = displayRect.x + displayRect.width - tableRect.width;

			// The table is one pixel narrower than the shell, and its height is reset to its
			// current value, so the shell stays two pixels taller than the table.
			table.setSize(textSize + 15, overallHeight - 2);
			popupShell.setBounds(x, y, textSize + 16, overallHeight);
			popupShell.setVisible(true);
			// Focusing the table routes Enter to the table's key listener.
			table.setFocus();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	private void popupEvent(Event event) {
		switch (event.type) {

		// Draws a rectangle one pixel larger than the table in each dimension, in the
		// list-selection colour.
		case SWT.Paint:
			Rectangle tableRect = table.getBounds();
			event.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
			event.gc.drawRectangle(0, 0, tableRect.width + 1, tableRect.height + 1);
			break;

		case SWT.Close: {
			// Vetoing the close keeps the shell alive, so it can be hidden now and shown again
			// later.
			event.doit = false;
			dropDown(false);
			break;
		}
		case SWT.Deactivate:
			// Losing activation hides the popup and commits the checked rows. Unlike double-click
			// and Enter, this path leaves isSecond unchanged.
			dropDown(false);
			handleTableSelection();
			break;
		}
	}

	/**
	 * Only changes visibility; the shell and its rows remain in place.
	 */
	private void dropDown(boolean drop) {
		popupShell.setVisible(drop);
	}

	@Override
	protected void checkSubclass() {
	}
}
