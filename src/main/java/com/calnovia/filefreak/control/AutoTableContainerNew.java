/*
 * A tag picker that pairs a one-line text field and an arrow label with a borderless,
 * always-on-top popup shell holding a checkbox table of tag proposals. getMetaData builds the
 * proposal list once, at construction, from the configured tag list and the tags split out of
 * every stored file entity. showPopup rebuilds the table rows from that list each time it opens. A
 * double-click or Enter in the table, or the popup losing activation, runs handleTableSelection,
 * which writes the checked rows into the text field and notifies the handler. The isSecond flag
 * flips on each arrow trigger, so only alternate triggers open the popup.
 */
package com.calnovia.filefreak.control;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.utils.LestLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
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

public class AutoTableContainerNew extends Composite {
	private IAutoControlHandler controlHandler;

	/*
	 * Feladata, hogy egy textbol-comboboxbol kep csinaljon, amire kattintva
	 * az elemek listajas, melyek checkboxokkal vannak ellattva. Elemek
	 * kivalasztasa utan az erteke a Text komponensbe kerul.
	 */

	private Text textTag;
	private Shell popupShell;
	private Table table;
	private Image tagImage;
	private Listener listener;
	/**
	 * Static, so all instances share it; each constructor's getMetaData replaces it, and every
	 * instance then shows the most recently built list.
	 */
	private static String[] defaultProposals = { "TAG1", "TAG2", "TAG3",
			"TAG1", "TAG2", "TAG3", "TAG1", "TAG2", "TAG3" };
	/**
	 * Flipped on each arrow-down or label click, and the popup is opened only while it is false,
	 * so every other trigger opens it.
	 */
	private boolean isSecond = false;
	/**
	 * Key and value are both the trimmed tag, so the map only removes duplicates among stored
	 * tags; a tag that is both configured and stored appears twice in the proposals.
	 */
	private Map<String, String> tagMap;

	public String getText() {
		return textTag.getText();
	}

	/**
	 * Only unchecks and clears; the handler is not notified.
	 */
	public void resetSelection() {
		for (TableItem ti : table.getItems()) {
			ti.setChecked(false);
		}
		textTag.setText("");
	}

	/**
	 * Create the composite.
	 */
	public AutoTableContainerNew(Composite parent, int style,
			IAutoControlHandler controlHandler) {
		super(parent, style);
		this.controlHandler = controlHandler;
		tagImage = SWTResourceManager.getImage(AutoTableContainer.class,
				"/images/icons-tag-icon.png");
		// Two columns: the text field, which takes the spare width, and the arrow label beside it.
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);
		textTag = new Text(this, SWT.NONE);
		GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_text.heightHint = 20;
		textTag.setLayoutData(gd_text);
		textTag.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Space and comma (key code 44) are kept out of the text by the verify listener
				// below, so here they only act as separators that notify the handler.
				if (e.keyCode == SWT.SPACE || e.keyCode == 44) {
					if (controlHandler != null) {
						controlHandler.enterPressedHandlerTags();
					}
				} else if (e.keyCode == SWT.ARROW_DOWN) {
					// If the popup was hidden some other way, isSecond may still be true;
					// resetting it makes this arrow-down open the popup instead of being
					// swallowed.
					if (!popupShell.isVisible()) {
						isSecond = false;
					}
					if (!isSecond) {
						showPopup();
					}
					isSecond = !isSecond;
				}
			}
		});
		textTag.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				// Only input that is exactly "," or " " is rejected, so pasting "a,b" still
				// inserts the comma.
				if (e.text.equals(",") || e.text.equals(" ")) {
					e.doit = false;
				}
			}
		});
		Label lblNewLabel = new Label(this, SWT.NONE);
		lblNewLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				if (!isSecond) {
					showPopup();
				}
				isSecond = !isSecond;
			}
		});
		lblNewLabel.setImage(SWTResourceManager.getImage(
				AutoTableContainer.class,
				"/images/icons-arrow-up-icon 16.png"));
		// Must run before any listener can call showPopup, because those listeners use popupShell
		// and table.
		createPopUp();
		// Reads every LestFileAdapterFull entity from the database each time a container is built.
		getMetaData();
	}

	private void getMetaData() {
		List<LestFileAdapterFull> metaFiles = LestEntityDb.getInstance()
				.getAllEntities(LestFileAdapterFull.class);
		tagMap = new HashMap<String, String>();
		for (LestFileAdapterFull lfaf : metaFiles) {
			// For example, " x, y,," splits and trims to "x" and "y"; the blank pieces are skipped
			// by the check below.
			String[] tagStrings = lfaf.getTags().split(",");
			lfaf.getType();
			for (String tag : tagStrings) {
				if (!tagMap.containsKey(tag.trim()) && !tag.trim().equals("")) {
					tagMap.put(tag.trim(), tag.trim());
				}
			}
		}
		List<String> tagls = new ArrayList<String>();
		tagls.addAll(FileFreakConfigurer.getInstance().tagList);
		tagls.addAll(tagMap.values());
		// Natural String order is case-sensitive, so "B" sorts before "a".
		Collections.sort(tagls);
		defaultProposals = tagls.toArray(new String[0]);
	}

	// Popup fuggvenyek.
	private void createPopUp() {
		try {
			popupShell = new Shell(this.getShell(), SWT.ON_TOP | SWT.NO_TRIM);
			table = new Table(popupShell, SWT.CHECK | SWT.FULL_SELECTION);
			table.addMouseListener(new MouseListener() {

				@Override
				public void mouseUp(MouseEvent e) {
				}

				@Override
				public void mouseDown(MouseEvent e) {
				}

				@Override
				public void mouseDoubleClick(MouseEvent e) {
					handleTableSelection();
				}
			});
			table.addKeyListener(new KeyListener() {

				@Override
				public void keyReleased(KeyEvent e) {
				}

				@Override
				public void keyPressed(KeyEvent e) {
					if (e.keyCode == SWT.CR) {
						handleTableSelection();
					}
				}
			});
			// showPopup sizes the popup from these bounds and later resets the table to height
			// overallHeight - 1, so the table stays 100 px tall and the shell 101 px.
			table.setBounds(0, 0, 100, 100);

			popupShell.setVisible(false);

			listener = new Listener() {
				public void handleEvent(Event event) {
					if (isDisposed()) {
						return;
					}

					if (popupShell == event.widget) {
						popupEvent(event);
						return;
					}
					if (getShell() == event.widget) {
						getDisplay().asyncExec(new Runnable() {
							public void run() {
								if (isDisposed()) {
									return;
								}
							}
						});
					}
				}
			};

			// Help is registered, but popupEvent ignores it.
			for (int event : new int[] { SWT.Close, SWT.Paint,
					SWT.Deactivate, SWT.Help }) {
				popupShell.addListener(event, listener);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	private void handleTableSelection() {
		try {
			// Checked rows are joined with ", ", e.g. "abc, de, ". The last two characters are
			// then cut off, giving "abc, de".
			StringBuilder sb = new StringBuilder();
			for (TableItem ti : table.getItems()) {
				if (ti.getChecked()) {
					sb.append(ti.getText() + ", ");
				}
			}
			String tagString = sb.toString();
			// The trimmed string must be longer than 3 characters: "abc," (4) passes, but a lone
			// two-letter tag, "ab," (3), is ignored. With nothing checked, the text is left
			// unchanged.
			if (tagString != null && tagString.trim().length() > 3) {
				textTag.setText(tagString.substring(0, tagString.length() - 2));
				if (controlHandler != null) {
					controlHandler.enterPressedHandlerTags();
				}
			}
			// The popup is hidden whether or not the text changed.
			dropDown(false);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	private void showPopup() {
		try {
			// Old rows are disposed and recreated, so checks from an earlier opening are not kept.
			for (TableItem ti : table.getItems()) {
				ti.dispose();
			}

			for (String it : defaultProposals) {
				TableItem ti = new TableItem(table, SWT.None);
				ti.setText(it);
				ti.setImage(tagImage);
			}

			Display display = getDisplay();
			Rectangle tableRect = table.getBounds();
			// Converts this composite's bounds from parent coordinates to display coordinates, so
			// the popup shell can be placed on screen.
			Rectangle parentRect = display.map(getParent(), null, getBounds());
			Point comboSize = getSize();
			Rectangle displayRect = getMonitor().getClientArea();
			int overallWidth = 0;
			int textSize = textTag.getSize().x;
			// overallWidth is used only in the right-edge overflow test; the shell's real width is
			// textSize + 16.
			overallWidth = Math.max(comboSize.x, tableRect.width + 2); // 2
																		// *
																		// border
			int overallHeight = tableRect.height + 1;
			int x = parentRect.x;
			int y = parentRect.y + comboSize.y;
			// Flips the popup above the field when it would run off the bottom. Example: client
			// area 0–1080, y = 1000 and height 101 give 1101 > 1080, so y becomes parentRect.y -
			// 101.
			if (y + overallHeight > displayRect.y + displayRect.height) {
				y = parentRect.y - overallHeight;
			}
			if (x + overallWidth > displayRect.x + displayRect.width) {
				x = displayRect.x + displayRect.width - tableRect.width;
			}
			// The table is 1 px narrower and shorter than the shell, which leaves room for the
			// border drawn on Paint.
			table.setSize(textSize + 15, overallHeight - 1);
			popupShell.setBounds(x, y, textSize + 16, overallHeight);
			popupShell.setVisible(true);
			table.setFocus();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	private void popupEvent(Event event) {
		switch (event.type) {
		case SWT.Paint:
			// Draw a border around the list
			Rectangle tableRect = table.getBounds();
			event.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
			event.gc.drawRectangle(0, 0, tableRect.width + 1,
					tableRect.height + 1);
			break;
		case SWT.Close:
			// Vetoing Close keeps the shell alive for reuse; it is only hidden.
			event.doit = false;
			dropDown(false);
			break;
		case SWT.Deactivate:
			// Hiding first, then applying, means a click elsewhere still commits the checked tags.
			dropDown(false);
			handleTableSelection();
			break;
		default:
			break;
		}
	}

	private void dropDown(boolean drop) {
		popupShell.setVisible(drop);
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
