/*
 * Shows a modal SWT dialog for adding, renaming and deleting categories stored in LestEntityDb,
 * displayed as a tree built from each category's parentId, where 0 marks a root. open() builds the
 * widgets, loads the tree, centres the shell and runs the event loop until the shell is disposed.
 * Two radio buttons switch addMode, and tree selection goes through handleTreeSelectionChange,
 * which records selectedLc and fills the parent and name fields. The Add/Update and Remove buttons
 * change the database and then call updateTree, which disposes every item and rebuilds the tree
 * from a freshly loaded category list.
 */
package com.calnovia.filefreak.lestlib;

import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestCategory;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class CategoryDialog extends Dialog {

	protected Object result;
	protected Shell shlCategoriesDialog;
	private Text textParent;
	private Text textName;

	private Tree tree;
	private Button btnAddMode;
	private Button btnEditMode;
	private Button btnAdd;
	private Button btnRemove;

	/**
	 * Snapshot of all categories, reloaded on each tree rebuild; getCategoriesForParent and
	 * getParent search only this list, so database changes appear only after updateTree.
	 */
	private List categories;// dialog categories database
	private LestCategory category; // dialog category sample
	/**
	 * Set by the radio buttons; decides whether the Add/Update button inserts a child or renames,
	 * and whether Remove acts at all.
	 */
	private boolean addMode = true;
	/**
	 * Category of the selected tree item: the parent of new children in add mode, the target of
	 * rename and delete in edit mode; cleared after an edit-mode rebuild.
	 */
	private LestCategory selectedLc;
	private Image catImg;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public CategoryDialog(Shell parent, int style) {
		super(parent, style);
		setText("Categories");

		// Fetched once and shared by every tree item.
		catImg = LestImageHelper.getInstance().categoryIcon;
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		// Widgets must exist before setupDialogData fills the tree, and the shell needs its set
		// size before centring. The loop blocks until the shell is disposed, and result stays null
		// unless Close was pressed.
		createContents();
		setupDialogData(tree);
		setupPosition();
		shlCategoriesDialog.open();
		shlCategoriesDialog.layout();
		Display display = getParent().getDisplay();
		while (!shlCategoriesDialog.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void setupPosition() {
		try {
			// Centres over the active shell; e.g. x 100 and width 1000 with the 562-wide dialog
			// gives 100 + (1000 - 562) / 2 = 319. With no active shell, getActiveShell returns
			// null, the exception is logged and default placement is kept.
			Shell primary = Display.getDefault().getActiveShell();
			Rectangle bounds = primary.getBounds();
			Rectangle rect = shlCategoriesDialog.getBounds();

			int x = bounds.x + (bounds.width - rect.width) / 2;
			int y = bounds.y + (bounds.height - rect.height) / 2;

			shlCategoriesDialog.setLocation(x, y);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shlCategoriesDialog = new Shell(getParent(), SWT.CLOSE | SWT.TITLE
				| SWT.MAX | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shlCategoriesDialog.setSize(562, 524);
		shlCategoriesDialog.setText("Categories Dialog");
		shlCategoriesDialog.setLayout(new GridLayout(2, false));
		shlCategoriesDialog.setImage(SWTResourceManager.getImage(
				FileFreakApplication.class,
				"/images_toolbar/toolicon_categories.png"));

		Label lblCategories = new Label(shlCategoriesDialog, SWT.NONE);
		lblCategories.setText("Categories:");

		// Empty labels fill grid cells in the two-column layout, so the tree and form start the
		// next row.
		new Label(shlCategoriesDialog, SWT.NONE);

		tree = new Tree(shlCategoriesDialog, SWT.BORDER);
		GridData gd_tree = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_tree.widthHint = 196;
		tree.setLayoutData(gd_tree);
		tree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleTreeSelectionChange();
			}
		});
		Composite composite_1 = new Composite(shlCategoriesDialog, SWT.NONE);
		GridData gd_composite_1 = new GridData(SWT.LEFT, SWT.TOP, false, false,
				1, 1);
		gd_composite_1.widthHint = 242;
		gd_composite_1.heightHint = 254;
		composite_1.setLayoutData(gd_composite_1);

		btnAddMode = new Button(composite_1, SWT.RADIO);
		btnAddMode.setBounds(10, 10, 102, 16);
		btnAddMode.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				btnAdd.setText("Add");
				btnRemove.setEnabled(false);
				addMode = true;
				// Re-running the selection handler refills the fields for the currently selected
				// item under the new mode.
				handleTreeSelectionChange();
			}
		});
		btnAddMode.setSelection(true);
		btnAddMode.setText("Add mode");

		btnEditMode = new Button(composite_1, SWT.RADIO);
		btnEditMode.setBounds(128, 10, 102, 16);
		btnEditMode.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				btnAdd.setText("Update");
				btnRemove.setEnabled(true);
				// handleTreeSelectionChange then resets both buttons for the selected item,
				// disabling them for a root.
				addMode = false;
				handleTreeSelectionChange();
			}
		});
		btnEditMode.setText("Edit mode");

		Label lblParentCategory = new Label(composite_1, SWT.NONE);
		lblParentCategory.setBounds(10, 55, 149, 27);
		lblParentCategory.setText("Parent Category:");

		textParent = new Text(composite_1, SWT.BORDER);
		textParent.setBounds(10, 84, 220, 30);
		textParent.setEditable(false);

		Label lblCategoryName = new Label(composite_1, SWT.NONE);
		lblCategoryName.setBounds(10, 130, 149, 27);
		lblCategoryName.setText("Category Name:");

		textName = new Text(composite_1, SWT.BORDER);
		textName.setBounds(10, 162, 220, 30);

		btnAdd = new Button(composite_1, SWT.NONE);
		btnAdd.setBounds(10, 209, 80, 27);
		btnAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleAddAction();
			}
		});
		btnAdd.setText("Add");

		btnRemove = new Button(composite_1, SWT.NONE);
		btnRemove.setEnabled(false);
		btnRemove.setBounds(101, 209, 80, 27);
		btnRemove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleRemoveAction();
			}
		});
		btnRemove.setText("Remove");
		// Three empty labels fill the cells up to the right column of the fourth row, where Close
		// lands.
		new Label(shlCategoriesDialog, SWT.NONE);
		new Label(shlCategoriesDialog, SWT.NONE);
		new Label(shlCategoriesDialog, SWT.NONE);

		Button btnOk = new Button(shlCategoriesDialog, SWT.NONE);
		GridData gd_btnOk = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1,
				1);
		gd_btnOk.widthHint = 103;
		btnOk.setLayoutData(gd_btnOk);
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				result = SWT.OK;
				shlCategoriesDialog.close();
			}
		});
		btnOk.setText("Close");

	}

	/**
	 * Reloads every category, adds each root (parentId 0) and recurses into its children,
	 * expanding each item. On error the failure is logged and the tree is left partly filled.
	 */
	public void setupDialogData(Tree tree) {
		try {
			// init with categories from db
			categories = LestEntityDb.getInstance().getAllEntities(
					LestCategory.class);
			// set root category
			List roots = getCategoriesForParent(0L);
			for (Object lcObj : roots) {
				LestCategory lc = (LestCategory) lcObj;
				TreeItem trtRootCat = new TreeItem(tree, SWT.NONE);
				trtRootCat.setText(lc.getName());
				trtRootCat.setData(lc);
				trtRootCat.setImage(catImg);
				addChildCategories(lc, trtRootCat);
				trtRootCat.setExpanded(true);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Recursion depth follows category nesting; a category is shown only when its chain of parents
	 * reaches a root.
	 */
	private void addChildCategories(LestCategory lc, TreeItem ti) {
		try {
			List children = getCategoriesForParent(lc.getId());
			for (Object lcObj : children) {
				LestCategory lcCat = (LestCategory) lcObj;
				TreeItem trtChildCat = new TreeItem(ti, SWT.NONE);
				trtChildCat.setText(lcCat.getName());
				trtChildCat.setData(lcCat);
				trtChildCat.setImage(catImg);
				addChildCategories(lcCat, trtChildCat);
				trtChildCat.setExpanded(true);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	/**
	 * Linear scan of the snapshot, keeping the order from getAllEntities; returns an empty list
	 * when nothing matches or on error.
	 */
	private List getCategoriesForParent(long parentId) {
		List childCategries = new ArrayList();
		try {
			// find categories for parent Id
			for (Object lcObj : categories) {
				LestCategory lc = (LestCategory) lcObj;
				if (lc.getParentId() == parentId)
					childCategries.add(lc);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

		return childCategries;
	}

	/**
	 * Warns and returns false when the name is empty; unlike handleAddAction it does not trim, so
	 * a name of only spaces passes.
	 */
	protected boolean checkInputs() {

		boolean res = true;
		try {
			if (textName.getText() == null || textName.getText().equals("")) {
				MessageBox message = new MessageBox(shlCategoriesDialog,
						SWT.ICON_WARNING | SWT.YES);
				message.setMessage("Name is mandatory field!");
				message.open();

				res = false;
			}

		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		return res;
	}

	/**
	 * Names that are blank after trimming are rejected in both modes. With no selection selectedLc
	 * is null, so the resulting exception is logged and nothing is saved.
	 */
	private void handleAddAction() {
		try {
			String catName = textName.getText();
			if (addMode) {
				if (catName==null || catName.trim().equals("")) {
					MessageBox message = new MessageBox(shlCategoriesDialog,
							SWT.ICON_WARNING | SWT.YES);
					message.setMessage("Name is mandatory field !");
					message.open();
				} else {
					LestCategory lcNew = new LestCategory();
					// The new category hangs under the selected item and appears there after the
					// rebuild.
					lcNew.setParentId(selectedLc.getId());
					lcNew.setName(catName);
					LestEntityDb.getInstance().insertEntity(lcNew);
					updateTree();
				}
			} else {
				// update action
				if (catName==null || catName.trim().equals("")) {
					MessageBox message = new MessageBox(shlCategoriesDialog,
							SWT.ICON_WARNING | SWT.YES);
					message.setMessage("Name is mandatory field !");
					message.open();
				} else {
					selectedLc.setName(catName);
					LestEntityDb.getInstance().updateEntity(selectedLc);
					updateTree();
				}
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	private void handleRemoveAction() {
		try {
			// Remove acts only in edit mode and deletes all descendants before the category
			// itself.
			if (!addMode) {
				deleteChildCategories(selectedLc);
				LestEntityDb.getInstance().deleteEntity(selectedLc);
				updateTree();
			}

		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	/**
	 * Post-order: grandchildren are deleted before their parent, working from the snapshot that
	 * matches the tree on screen.
	 */
	private void deleteChildCategories(LestCategory lc) throws Exception {
		for (Object lcObj : getCategoriesForParent(lc.getId())) {
			LestCategory child = (LestCategory) lcObj;
			deleteChildCategories(child);
			LestEntityDb.getInstance().deleteEntity(child);
		}
	}

	private void handleTreeSelectionChange() {
		try {
			// setup parent name
			TreeItem[] items = tree.getSelection();
			if (items.length > 0) {
				// Only the first selected item is used.
				TreeItem ti = items[0];
				LestCategory lc = (LestCategory) ti.getData();
				selectedLc = lc;
				if (addMode) {
					textParent.setText(lc.getName());
					textName.setText("");
					btnAdd.setEnabled(true);
				} else {
					textName.setText(lc.getName());
					// Root categories can be neither renamed nor removed, because both buttons are
					// disabled for them.
					if (lc.getParentId() == 0) {
						textParent.setText("Root");
						btnRemove.setEnabled(false);
						btnAdd.setEnabled(false);
					} else {
						// Looks up the parent in the snapshot to show its name; a missing parent
						// gives null, and the resulting exception is logged.
						LestCategory lcParent = getParent(lc.getParentId());
						textParent.setText(lcParent.getName());
						btnRemove.setEnabled(true);
						btnAdd.setEnabled(true);
					}
				}
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	private LestCategory getParent(long id) {
		LestCategory resLc = null;
		try {
			for (Object lcObj : categories) {
				LestCategory lc = (LestCategory) lcObj;
				if (lc.getId() == id) {
					resLc = lc;
					break;
				}
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

		return resLc;
	}

	/**
	 * The old items are discarded before the rebuild. In edit mode the edited item is gone, so the
	 * selection and both buttons are cleared; in add mode selectedLc is kept, so further adds go
	 * under the same parent.
	 */
	private void updateTree() {
		try {
			// remove old sub-tree
			TreeItem[] items = tree.getItems();
			// traverse and dispose all tree items
			for (TreeItem ti : items) {
				disposeTreeItemSubs(ti.getItems());
				ti.dispose();
			}
			setupDialogData(tree);
			if (!addMode) {
				selectedLc = null;
				btnRemove.setEnabled(false);
				btnAdd.setEnabled(false);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Disposes depth-first, so children are gone before their item is disposed.
	 */
	private void disposeTreeItemSubs(TreeItem[] items) {
		try {
			for (TreeItem ti : items) {
				if (ti.getItemCount() > 0) {
					TreeItem[] subItems = ti.getItems();
					disposeTreeItemSubs(subItems);
				}// end if
				ti.dispose();
			}// end for
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

}
