/*
 * A category picker. Mouse-up or Enter on the text field, or mouse-up on the arrow label, opens a
 * borderless popup shell with a checkbox tree that a new CategoryDialog fills on every opening.
 * Confirming walks the whole tree depth-first and writes the checked items as comma-separated
 * "name:id" pairs into the text field, then calls detComp.handleAddCategory when detComp is set.
 * Confirming means double-clicking or pressing Enter in the tree, closing or deactivating the
 * popup, or triggering the field or label again while the popup shows. editableAuto gates all
 * three triggers, and isSecond makes alternate triggers open the popup while it is hidden.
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

public class AutoTreeContainer extends Composite {
	private IAutoControlHandler controlHandler;

	/*
	 * Feladata, hogy egy textbol-comboboxbol kep csinaljon, amire kattintva
	 * az elemek listajas, melyek checkboxokkal vannak ellattva. Elemek
	 * kivalasztasa utan az erteke a Text komponensbe kerul.
	 */

	private Text textTag;
	private Shell popupShell;
	private Tree tree;
	private Image tagImage;
	private Listener listener;
	private static String[] defaultProposals = { "TAG1", "TAG2", "TAG3" };
	/**
	 * Set from outside; when non-null it is told after a selection has been written to the text
	 * field.
	 */
	public DetailComponent detComp;
	private boolean isSecond = false;
	
	/**
	 * Field initializers run before the constructor body, so the setEditable call in the
	 * constructor always sees true; later changes to text editability need setTextEditable. When
	 * false, the field and label triggers do nothing.
	 */
	public boolean editableAuto = true;

	/**
	 * Changes only whether the text can be typed in; opening the popup is still governed by
	 * editableAuto.
	 */
	public void setTextEditable(boolean editable){
		textTag.setEditable(editable);
	}

	public String getText() {
		return textTag.getText();
	}

	public void resetSelection() {
		// Only top-level items are unchecked here; showPopup rebuilds the tree anyway.
		for (TreeItem ti : tree.getItems()) {
			ti.setChecked(false);
		}
		textTag.setText("");
	}

	/**
	 * Create the composite.
	 */
	public AutoTreeContainer(Composite parent, int style,
			IAutoControlHandler controlHandler) {
		super(parent, style);
		this.controlHandler = controlHandler;
		tagImage = LestImageHelper.getInstance().categoryIcon;
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);
		textTag = new Text(this, SWT.NONE);
		textTag.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if(!editableAuto){
					return;
				}
				// A visible popup is committed (which also hides it); otherwise it opens only on
				// alternate triggers.
				if(popupShell.isVisible()){
					handleTableSelection();
				} else if (!isSecond) {
					showPopup();
				}
				isSecond = !isSecond;
			}
		});
		textTag.setEditable(editableAuto);
		textTag.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textTag.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if(!editableAuto){
					return;
				}
				if (e.keyCode == SWT.CR) {
					if(popupShell.isVisible()){
						handleTableSelection();
					} else if (!isSecond) {
						showPopup();
					}
					isSecond = !isSecond;
				}
			}
		});
		Label lblNewLabel = new Label(this, SWT.NONE);
		lblNewLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if(!editableAuto){
					return;
				}
				if(popupShell.isVisible()){
					handleTableSelection();
				} else if (!isSecond) {
					showPopup();
				}
				isSecond = !isSecond;
			}
		});
		lblNewLabel.setImage(SWTResourceManager.getImage(
				AutoTableContainer.class,
				"/images/icons-arrow-up-icon 16.png"));
		createPopUp();
	}

	// Popup fuggvenyek.
	private void createPopUp() {
		try {
			popupShell = new Shell(this.getShell(), SWT.ON_TOP | SWT.NO_TRIM);
			tree = new Tree(popupShell, SWT.CHECK | SWT.FULL_SELECTION);
			tree.addMouseListener(new MouseListener() {

				@Override
				public void mouseUp(MouseEvent e) {
				}

				@Override
				public void mouseDown(MouseEvent e) {
				}

				@Override
				public void mouseDoubleClick(MouseEvent e) {
					// Resetting the flag makes the next field or label trigger open the popup
					// again.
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
					if (e.keyCode == SWT.CR) {
						isSecond = false;
						handleTableSelection();
					}
				}
			});
			tree.setBounds(0, 0, 100, 100);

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
			StringBuilder sb = new StringBuilder();
			for (TreeItem ti : tree.getItems()) {
				if (ti.getChecked()) {
					// Each item's data must be a LestCategory. Otherwise the cast throws, the
					// catch logs it, and the popup is not hidden.
					LestCategory lc = (LestCategory)ti.getData();
					// Parents come before their children, e.g. checked "Docs" (id 5) and its child
					// "Work" (id 9) give "Docs:5,Work:9,"; the trailing comma is cut off below.
					sb.append(ti.getText() + ":" + lc.getId() + ",");
				}
				if(ti.getItemCount() > 0){
					handleTreeSelectionRekurz(ti, sb);
				}
			}
			String tagString = sb.toString();
			// "A:1," (length 4) is the shortest string that passes; with nothing checked, the text
			// is left unchanged.
			if (tagString != null && tagString.trim().length() > 3) {
				textTag.setText(tagString.substring(0, tagString.length() - 1));
				if(detComp != null){
					detComp.handleAddCategory();
				}

			}
			dropDown(false);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Recurses one level per call, so nesting depth is bounded only by the call stack.
	 */
	private void handleTreeSelectionRekurz(TreeItem tiparent, StringBuilder sb){
		for (TreeItem ti : tiparent.getItems()){
			if (ti.getChecked()) {
				LestCategory lc = (LestCategory)ti.getData();
				sb.append(ti.getText() + ":" + lc.getId() + ",");
			}
			if(ti.getItemCount() > 0){
				handleTreeSelectionRekurz(ti, sb);
			}
		}
	}

	private void showPopup() {
		try {
			for (TreeItem ti : tree.getItems()) {
				ti.dispose();
			}
			
			// Any failure while filling is logged inside fillTree, and the popup is still shown,
			// possibly empty.
			fillTree();

			Display display = getDisplay();
			Rectangle tableRect = tree.getBounds();
			Rectangle parentRect = display.map(getParent(), null, getBounds());
			Point comboSize = getSize();
			Rectangle displayRect = getMonitor().getClientArea();
			int overallWidth = 0;
			int textSize = textTag.getSize().x;
			overallWidth = Math.max(comboSize.x, tableRect.width + 2); // 2
																		// *
																		// border
			int overallHeight = tableRect.height + 1;
			int x = parentRect.x;
			int y = parentRect.y + comboSize.y;
			if (y + overallHeight > displayRect.y + displayRect.height) {
				y = parentRect.y - overallHeight;
			}
			if (x + overallWidth > displayRect.x + displayRect.width) {
				x = displayRect.x + displayRect.width - tableRect.width;
			}
			tree.setSize(textSize + 15, overallHeight - 1);
			popupShell.setBounds(x, y, textSize + 16, overallHeight);
			popupShell.setVisible(true);
			tree.setFocus();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	private void popupEvent(Event event) {
		switch (event.type) {
		case SWT.Paint:
			// Draw a border around the list
			Rectangle tableRect = tree.getBounds();
			event.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
			event.gc.drawRectangle(0, 0, tableRect.width + 1,
					tableRect.height + 1);
			break;
		case SWT.Close:
			// Close is vetoed so the shell can be reused; unlike Deactivate, it hides first and
			// then commits the checks.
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
	 * Builds a throwaway CategoryDialog on the popup shell purely to fill the tree through
	 * setupDialogData.
	 */
	private void fillTree(){
		try {
			CategoryDialog cd = new CategoryDialog(popupShell, SWT.NONE);
			
			cd.setupDialogData(tree);
		} catch (Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}
}
