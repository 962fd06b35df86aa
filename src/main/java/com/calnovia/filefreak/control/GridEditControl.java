/*
 * Inline rename editor: a borderless text field sits beside an accept icon in a two-column grid.
 * setSelectedFile loads a file's name and selects it so typing replaces it. Enter, or a press on
 * the icon, hands the file, the typed text and the owning view to
 * FileActionCoordinator.completeRenameAction, then hides the parent composite given to the
 * constructor.
 */
package com.calnovia.filefreak.control;

import com.calnovia.filefreak.filemng.FileActionCoordinator;
import com.calnovia.filefreak.model.LestFileAdapter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class GridEditControl extends Composite {
	private Text text;
	/**
	 * Target of the rename; it must be set through setSelectedFile before Enter or the icon is
	 * used, because the commit passes it on as is.
	 */
	private LestFileAdapter selectedFile;
	private IUpdateInterface curentControl;

	/**
	 * A null file throws here because its name is read at once; selectAll lets the first keystroke
	 * replace the whole name.
	 */
	public void setSelectedFile(LestFileAdapter selectedFile) {
		this.selectedFile = selectedFile;
		this.text.setText(selectedFile.getName());
		this.text.selectAll();
	}

	public GridEditControl(Composite parent, int style, IUpdateInterface curentControl) {
		super(parent, style);
		this.curentControl = curentControl;
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);

		text = new Text(this, SWT.NONE);
		text.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR) {
					// Whitespace-only input skips the rename but still closes the editor;
					// non-blank input is sent untrimmed, so " a " arrives with its spaces.
					if (!text.getText().trim().equals("")) {
						FileActionCoordinator.getInstance().completeRenameAction(selectedFile, text.getText(),
								curentControl);
					}
					parent.setVisible(false);
				}
			}
		});

		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label btnNewButton = new Label(this, SWT.FLAT);
		btnNewButton.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {

			}

			@Override
			public void mouseDown(MouseEvent e) {
				// The accept icon commits the rename like Enter, then hides the parent.
				if (!text.getText().trim().equals("")) {
					FileActionCoordinator.getInstance().completeRenameAction(selectedFile, text.getText(),
							curentControl);
				}
				parent.setVisible(false);
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {

			}
		});
		btnNewButton.setImage(SWTResourceManager.getImage(GridEditControl.class, "/images/icons-accept.png"));
		btnNewButton.setBounds(0, 0, 20, 20);

	}

	/**
	 * Changes only the shown text, not selectedFile, so a later commit still renames the file last
	 * given to setSelectedFile.
	 */
	public void setText(String selText) {
		text.setText(selText);
		text.selectAll();
	}

	public String getText() {
		return text.getText();
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
