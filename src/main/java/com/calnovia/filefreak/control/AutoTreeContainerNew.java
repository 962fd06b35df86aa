/*
 * Provides a text field with a drop-down checkbox tree of categories; the checked entries become a
 * comma-separated "name:id" list in the field. Clicks on the text or the arrow label, and the
 * Space and Down keys, alternate between opening the popup shell and applying the selection, and
 * the isSecond flag records which half of that cycle comes next. showPopup rebuilds the tree
 * through CategoryDialog and places the shell below or above the control. handleTableSelection
 * walks the tree recursively, writes the text, notifies the control handler and hides the shell.
 * Closing or deactivating the popup shell also applies the selection.
 */
package com.calnovia.filefreak.control;

import com.calnovia.filefreak.component.DetailComponent;
import com.calnovia.filefreak.lestlib.CategoryDialog;
import com.calnovia.filefreak.model.LestCategory;
import com.calnovia.filefreak.utils.LestImageHelper;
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
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class AutoTreeContainerNew extends Composite {

	/**
	 * Optional. When non-null, enterPressedHandlerCategory is called after a non-empty selection
	 * has been written to the text.
	 */
	private IAutoControlHandler controlHandler;
	public Text text;
	/**
	 * Borderless on-top child shell, created once in createPopUp and reused. It is hidden rather
	 * than closed, because popupEvent vetoes the Close event.
	 */
	private Shell popupShell;
	private Tree tree;
	
	private Image tagImage;
	private Listener listener;
	private static String[] defaultProposals = new String [] { "TAG1", "TAG2", "TAG3"};
	public DetailComponent detComp;
	/**
	 * Flipped on every accepted click or key in the text and label. When a click finds the popup
	 * already hidden while isSecond is still true (for example, after Deactivate has applied the
	 * selection and hidden it), the click only resets the flag and does not reopen the popup at
	 * once.
	 */
	private boolean isSecond = false;
	/**
	 * Read once at construction to set the text's editability. Afterwards it only controls the
	 * early returns in the click and key handlers.
	 */
	public boolean editableAuto = true;
	
	public String getText() {
		return text.getText();
	}

	/**
	 * Unchecks only the top-level tree items and clears the text. Checked child items keep their
	 * state, and the control handler is not notified.
	 */
	public void resetSelection() {
		for (TreeItem ti : tree.getItems()) {
			ti.setChecked(false);
		}

		text.setText("");
	}

	public AutoTreeContainerNew(Composite parent, int style, IAutoControlHandler controlHandler) {
		super(parent, style);
		
		this.controlHandler = controlHandler;
		
		tagImage = LestImageHelper.getInstance().categoryIcon;
		
		// Two columns with no spacing, so the text fills the first column and the arrow label sits
		// flush against it.
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);

		text = new Text(this, SWT.NONE);
		text.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		text.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if (!editableAuto) return;

				// If the popup is visible, this click confirms the selection. Otherwise it opens
				// the popup, unless isSecond marks this click as the closing half of the cycle.
				if (popupShell.isVisible()) {
					handleTableSelection();
				} else {
					if (!isSecond)
						showPopup();
				}

				isSecond = !isSecond;
				
			}
		});
		text.setEditable(editableAuto);

		GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_text.heightHint = 20;
		text.setLayoutData(gd_text);
		text.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				
				if (!editableAuto) return;
				
				// Space or arrow down behaves like a click.
				if (e.keyCode == SWT.SPACE || e.keyCode == SWT.ARROW_DOWN) {

					if (popupShell.isVisible()) {
						handleTableSelection();
					} else {
						if (!isSecond)
							showPopup();
					}

					isSecond = !isSecond;
				}
				
			}
		});

		// Arrow label beside the text. Clicking it runs the same open/apply cycle as clicking the
		// text.
		Label lblNewLabel = new Label(this, SWT.NONE);
		lblNewLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				
				if (!editableAuto) return;
				
				if (popupShell.isVisible()) {
					handleTableSelection();
				} else {
					if (!isSecond)
						showPopup();
				}

				isSecond = !isSecond;
				
			}
		});
		lblNewLabel.setImage(SWTResourceManager.getImage(AutoTableContainer.class, "/images/icons-arrow-up-icon 16.png"));

		// The popup must exist before any handler runs, because every handler dereferences
		// popupShell.
		createPopUp();
	}

	private void createPopUp() {
		try {
			popupShell = new Shell (getShell(), SWT.ON_TOP | SWT.NO_TRIM);
			
			tree = new Tree(popupShell, SWT.FULL_SELECTION | SWT.CHECK);
			// A double-click applies the checks and resets isSecond, so the next click on the text
			// opens the popup again.
			tree.addMouseListener(new MouseListener() {
				
				@Override
				public void mouseUp(MouseEvent e) {
				}
				
				@Override
				public void mouseDown(MouseEvent e) {
				}
				
				@Override
				public void mouseDoubleClick(MouseEvent e) {
					isSecond = false;
					handleTableSelection();					
				}
			});
			
			tree.addKeyListener(new KeyListener() {
				
				@Override
				public void keyReleased(KeyEvent e) {
				}
				
				@Override
				public void keyPressed(KeyEvent e) {
					// Enter does the same as a double-click.
					if (e.keyCode == SWT.CR) {
						isSecond = false;
						handleTableSelection();
					}
				}
			});
						
			// Initial size only. showPopup later reads these bounds to size and place the shell.
			tree.setBounds(0, 0, 100, 100);
			popupShell.setVisible(false);
			
			
			// This listener is registered only on the popup shell, so its events are routed to
			// popupEvent.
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

			int[] popupEvents = new int[] { SWT.Close, SWT.Paint, SWT.Deactivate, SWT.Help };
			for (int i = 0; i < popupEvents.length; i++)
				popupShell.addListener(popupEvents[i], listener);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}
	
	/**
	 * Appends a "name:id," entry for every checked item at any depth, depth-first in tree order,
	 * reading each item's data as a LestCategory. With "Work" (id 4) and "Tax" (id 9) checked, the
	 * builder holds "Work:4,Tax:9,", and the trailing comma is cut before the text is written. A
	 * result of three characters or fewer leaves the text and the handler untouched, but the popup
	 * is still hidden.
	 */
	private void handleTableSelection() {
		try {
			StringBuilder sb = new StringBuilder();
			for (TreeItem ti : tree.getItems()) {
				if (ti.getChecked()) {
					LestCategory lc = (LestCategory)ti.getData();
					sb.append(ti.getText() + ":" + lc.getId()).append(",");
				}
				
				if (ti.getItemCount() > 0)
					handleTreeSelectionRekurz(ti, sb);
			}
			
			String tagString = sb.toString();
			// A single entry with a one-character name and id, such as "A:1,", already has four
			// characters and passes this test.
			if (tagString != null && tagString.trim().length() > 3) {
				text.setText(tagString.substring(0, tagString.length() - 1));
				
				if (controlHandler != null) {
					controlHandler.enterPressedHandlerCategory();
				}
			}
			
				
			dropDown(false);
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Applies the same per-item rule as handleTableSelection to the children of tiparent,
	 * recursing into any child that has children of its own, and appends to the shared builder.
	 */
	private void handleTreeSelectionRekurz(TreeItem tiparent, StringBuilder sb) {
		
		for (TreeItem ti : tiparent.getItems()) {
			if (ti.getChecked()) {
				LestCategory lc = (LestCategory)ti.getData();
				sb.append(ti.getText() + ":" + lc.getId()).append(",");
			}
			
			if (ti.getItemCount() > 0)
				handleTreeSelectionRekurz(ti, sb);
		}
		
	}

	/**
	 * Disposes the current top-level items (their children go with them) and refills the tree
	 * before each opening.
	 */
	private void showPopup() {
		try {
			for (TreeItem ti : tree.getItems())
				 ti.dispose();
			 
			fillTree();
			
			Display display = getDisplay();
			Rectangle tableRect = tree.getBounds() ;

			// Maps this control's bounds from parent coordinates to display coordinates, so the
			// popup can be placed in screen space.
			Rectangle parentRect = display.map(getParent(), null, getBounds());
			Point comboSize = getSize();
			Rectangle displayRect = getMonitor().getClientArea();
			
			int overallWidth = 0;
			int textSize = text.getSize().x;
			
			overallWidth = Math.max(comboSize.x, tableRect.width + 2);
			int overallHeight = tableRect.height + 2;
			int x = parentRect.x;
			// By default the popup sits directly below the control and flips above it if it would
			// pass the monitor's bottom edge. Example: a control at display y 500 with height 22
			// and a tree 100 high give overallHeight 102 and y 522. On a client area 600 high
			// starting at y 0, 624 exceeds 600, so y becomes 398.
			int y = parentRect.y + comboSize.y;
			if (y + overallHeight > displayRect.y + displayRect.height) {
				y = parentRect.y - overallHeight;
			}

			// On overflow to the right, x is moved so that the tree's width ends at the monitor's
			// right edge.
			if ((x + overallWidth) > (displayRect.x + displayRect.width)) {
				x = displayRect.x + displayRect.width - tableRect.width;
			}
			
			// The tree width follows the text field plus 15 pixels, and the tree keeps its current
			// height.
			tree.setSize(textSize + 15, overallHeight - 2);
			
			// The shell is one pixel wider and two pixels taller than the tree, leaving room for the
			// outline drawn on Paint.
			popupShell.setBounds(x, y, textSize + 16, overallHeight);
			
			popupShell.setVisible(true);
			// Focus moves into the tree so that Enter and the arrow keys act on the list.
			tree.setFocus();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
	}
	
	/**
	 * Paint draws an outline one pixel outside the tree in the list-selection color. Close is
	 * vetoed with doit set to false, so the reused shell survives. Close and Deactivate both hide
	 * the popup and apply the checks.
	 */
	private void popupEvent(Event event) {
		switch (event.type) {
		case SWT.Paint:
			Rectangle tableRect = tree.getBounds();
			event.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
			event.gc.drawRectangle(0, 0, tableRect.width + 1, tableRect.height + 1);
			
			break;
		case SWT.Close:
			event.doit = false;
			dropDown(false);
			handleTableSelection();
			break;
		case SWT.Deactivate:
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
	
	/**
	 * CategoryDialog is created on the popup shell only to populate the given tree. Failures are
	 * logged, and the tree may then stay empty, because showPopup has already cleared it.
	 */
	private void fillTree() {
		try {
			CategoryDialog cd = new CategoryDialog(popupShell, SWT.NONE);
			cd.setupDialogData(tree);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
}
