/*
 * Shows a modal SWT dialog that edits tags, categories, description, bookmark and rating for a
 * list of files and stores them through LestEntityDb. open builds the widgets, centres the shell,
 * collects the paths of non-parent entries and preloads the controls when exactly one file is
 * given, then runs the event loop until the shell is disposed. OK runs saveDetailsList and Remove
 * runs removeMetadata. Above 500 files, each is started from a single-thread executor, with the
 * progress dialog and the closing of the shell posted back to the UI thread through asyncExec. The
 * child controls call back into this dialog through IAutoControlHandler and IUpdateProperty and
 * set the clicked flags that decide whether bookmark and rating are written.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.component.DetailComponent;
import com.calnovia.filefreak.control.AutoTableContainerNew;
import com.calnovia.filefreak.control.AutoTreeContainerNew;
import com.calnovia.filefreak.control.BookmarkContainer;
import com.calnovia.filefreak.control.IAutoControlHandler;
import com.calnovia.filefreak.control.IUpdateProperty;
import com.calnovia.filefreak.control.StarsContainer;
import com.calnovia.filefreak.control.TagContainer;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestCategory;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Callers read the value returned by open, which is SWT.OK or SWT.CANCEL, and savedList, which
 * holds the entities written by the last save.
 */
public class MetadataDialog extends Dialog implements IAutoControlHandler, IUpdateProperty {

	/**
	 * Starts as CANCEL, so closing with ESC, the window close box or Remove returns CANCEL; only
	 * the OK handler sets OK.
	 */
	protected Object result = SWT.CANCEL;
	protected Shell shlMetaDatatags;
	private Text text;
	private AutoTableContainerNew compositeAutoTags;
	private TagContainer compositeTagCont;
	private StarsContainer compositeMark;
	private BookmarkContainer compositeBookmark;
	private Button btnBookmark;
	private Combo combo;
	private Label lblNewLabel;
	private Label lblNewLabel0;
	private Label lblNewLabel_1;
	private Label lblNewLabel_2;
	private Label lblNewLabel_3;
	private Label lblNewLabel_4;
	/**
	 * Holds only the paths of entries whose isParent is false, for the file list popup; it stays
	 * null until setupFileArray runs.
	 */
	private String[] fileArray;
	List<LestFileAdapter> fileList;
	/**
	 * Gets one entity per processed file, as returned by updateEntity or insertEntity, in list
	 * order.
	 */
	public List<LestFileAdapterFull> savedList;
	private Label lblNewLabel_5;
	private Label lblCategories;
	private AutoTreeContainerNew categoriesChooser;
	private TagContainer categoriesList;
	private Button btnJustAddFiles;
	/**
	 * These flags are set when the user touches the rating combo or the bookmark checkbox, or when
	 * a star container calls back. While they are false, and the container's own clicked is false,
	 * saving leaves stored rating and bookmark values unchanged, so a multi-file edit does not
	 * reset them.
	 */
	private boolean rankingClicked = false;
	private boolean bookmarkClicked = false;
	private Button btnOk;
	private Button btnCancel;

	/**
	 * These are computed once at class load. DPI_DEFAULT is a float, so the division is done in
	 * floating point: a current DPI of 144 against a default of 96 gives 1.5, turning the 420x630
	 * shell into 630x945.
	 */
	public static final int DPI_CURRENT = Display.getDefault().getDPI().x;
	public static final float DPI_DEFAULT = FileFreakConfigurer.getInstance().getNativeSupport().getDefaultDpi();
	public static final float DPI_SCALE = DPI_CURRENT / DPI_DEFAULT;

	private InfoProgressDialog messageProgress;


	public MetadataDialog(Shell parent, int style, List<LestFileAdapter> fileList) {
		super(parent, style);
		this.fileList = fileList;
		this.savedList = new ArrayList<LestFileAdapterFull>();
		setText("Meta data dialog [tags, description, bookmark, mark]");
	}


	/**
	 * createContents must run first, because the later steps use the shell and its widgets. The
	 * call blocks in the loop below until the shell is disposed.
	 */
	public Object open() {
		createContents();
		setupPosition();
		setupFileArray();
		setupControlsForFile();

		shlMetaDatatags.open();
		shlMetaDatatags.layout();
		Display display = getParent().getDisplay();
		while (!shlMetaDatatags.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}


	/**
	 * Counting first and then filling gives an array of exact size. With three entries, one of
	 * them a parent, the array has length 2 and index ends at 2.
	 */
	private void setupFileArray() {
		fileArray = new String[getRealFileNumber(fileList)];
		int index = 0;
		for (int i = 0; i<fileList.size(); i++) {
			if (!fileList.get(i).isParent())
				fileArray[index++] = fileList.get(i).getPath();
		}
	}


	private int getRealFileNumber(List<LestFileAdapter> fileList) {
		int res = 0;
		for (LestFileAdapter lfa : fileList) {
			if (!lfa.isParent())
				res++;
		}
		return res;
	}


	/**
	 * Centres the shell on the active shell. For a 1000-wide parent at x=100 and a 600-wide
	 * dialog, x = 100 + (1000 - 600) / 2 = 300. With no active shell, getActiveShell returns null;
	 * the exception is logged and the shell keeps its default location.
	 */
	private void setupPosition() {
		try {
			Shell primary = Display.getDefault().getActiveShell();
			Rectangle bounds = primary.getBounds();
			Rectangle rect = shlMetaDatatags.getBounds();
			int x = bounds.x + (bounds.width - rect.width) / 2;
			int y = bounds.y + (bounds.height - rect.height) / 2;
			shlMetaDatatags.setLocation(x, y);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}


	/**
	 * The grid has six columns, and the spans of every row add up to 6, with empty labels filling
	 * the gaps. For example, the bookmark row has the checkbox (3), the container (2) and one
	 * filler. Changing a span means adjusting the filler labels, or the later rows shift.
	 */
	private void createContents() {
		shlMetaDatatags = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		int w = (int)(420 * DPI_SCALE);
		int h = (int)(630 * DPI_SCALE);
		shlMetaDatatags.setSize(w, h);
		shlMetaDatatags.setText("Meta data dialog [Use TAB to move through the fields]");

		GridLayout gl_shlMetaDatatags = new GridLayout(6, false);
		gl_shlMetaDatatags.horizontalSpacing = 10;
		gl_shlMetaDatatags.verticalSpacing = 10;
		shlMetaDatatags.setLayout(gl_shlMetaDatatags);

		lblNewLabel0 = new Label(shlMetaDatatags, SWT.NONE);

		lblNewLabel = new Label(shlMetaDatatags, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));
		// This count includes parent entries. setupControlsForFile replaces the text right after
		// creation.
		lblNewLabel.setText("Number of files:  " + fileList.size());

		lblNewLabel_4 = new Label(shlMetaDatatags, SWT.NONE);
		lblNewLabel_4.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				showFileList();
			}
		});
		lblNewLabel_4.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/toolicon_multi_rename.png"));
		lblNewLabel_4.setToolTipText("Click to see list of selected files");

		lblNewLabel_1 = new Label(shlMetaDatatags, SWT.NONE);
		lblNewLabel_1.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images/icons-tag-icon.png"));

		Label lblTags = new Label(shlMetaDatatags, SWT.NONE);
		lblTags.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));
		lblTags.setText("Tags [type tag and press SPACE or comma for adding]");
		new Label(shlMetaDatatags, SWT.NONE);

		compositeAutoTags = new AutoTableContainerNew(shlMetaDatatags, SWT.NONE, this);
		compositeAutoTags.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 6, 1));

		compositeTagCont = new TagContainer(shlMetaDatatags, SWT.NONE, TagContainer.CONTAINER_TYPE_TAG);
		GridData gd_compositeTagCont = new GridData(SWT.FILL, SWT.FILL, true, false, 6, 1);
		gd_compositeTagCont.heightHint = (int)(80 * DPI_SCALE);
		compositeTagCont.setLayoutData(gd_compositeTagCont);
		RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
		compositeTagCont.getComposite().setLayout(rowLayout);

		lblNewLabel_5 = new Label(shlMetaDatatags, SWT.NONE);
		lblNewLabel_5.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/toolicon_categories.png"));

		lblCategories = new Label(shlMetaDatatags, SWT.NONE);
		lblCategories.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));
		lblCategories.setText("Categories [use arrow down to browse categories]");
		new Label(shlMetaDatatags, SWT.NONE);

		categoriesChooser = new AutoTreeContainerNew(shlMetaDatatags, SWT.NONE, this);
		categoriesChooser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 6, 1));

		categoriesList = new TagContainer(shlMetaDatatags, SWT.NONE, TagContainer.CONTAINER_TYPE_CATEGORY);
		GridData gd_categoriesList = new GridData(SWT.FILL, SWT.FILL, true, false, 6, 1);
		gd_categoriesList.heightHint = (int)(80 * DPI_SCALE);
		categoriesList.setLayoutData(gd_categoriesList);

		lblNewLabel_2 = new Label(shlMetaDatatags, SWT.NONE);
		lblNewLabel_2.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/toolicon_view_grid.png"));

		Label lblComment = new Label(shlMetaDatatags, SWT.NONE);
		lblComment.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblComment.setText("Description");
		new Label(shlMetaDatatags, SWT.NONE);
		new Label(shlMetaDatatags, SWT.NONE);
		new Label(shlMetaDatatags, SWT.NONE);

		text = new Text(shlMetaDatatags, SWT.WRAP | SWT.MULTI |  SWT.V_SCROLL);
		GridData gd_text = new GridData(SWT.FILL, SWT.FILL, true, false, 6, 1);
		gd_text.heightHint = (int)(80 * DPI_SCALE);
		text.setLayoutData(gd_text);
		// Setting doit for tab traversal lets Tab and Shift+Tab move focus out of the multi-line
		// text instead of being typed into it.
		text.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				if (e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
					e.doit = true;
				}
			}
		});

		btnBookmark = new Button(shlMetaDatatags, SWT.CHECK  | SWT.FLAT);
		btnBookmark.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		btnBookmark.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The checkbox state is mirrored into the bookmark container as star 1 or 0, which
				// is the value saveDetailsList reads.
				if (btnBookmark.getSelection())
					compositeBookmark.setSelectedStar(1);
				else
					compositeBookmark.setSelectedStar(0);
				bookmarkClicked = true;
			}
		});
		btnBookmark.setText("Bookmark");

		compositeBookmark = new BookmarkContainer(shlMetaDatatags, SWT.NONE, false);
		compositeBookmark.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		// Gives the container a way to call updateBookmark back, which keeps the checkbox in step
		// with clicks on the container.
		compositeBookmark.updateProperty = this;

		new Label(shlMetaDatatags, SWT.NONE);

		combo = new Combo(shlMetaDatatags, SWT.READ_ONLY);
		combo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The items are "0" to "5", so the selection index equals the star count, for
				// example index 3 gives 3 stars.
				compositeMark.setSelectedStar(combo.getSelectionIndex());
				rankingClicked = true;
			}
		});
		combo.setItems(new String[] {"0", "1", "2", "3", "4", "5"});

		Label lblMark = new Label(shlMetaDatatags, SWT.NONE);
		lblMark.setText("Rating");

		compositeMark = new StarsContainer(shlMetaDatatags, SWT.NONE, false);
		compositeMark.updateProperty = this;

		new Label(shlMetaDatatags, SWT.NONE);
		new Label(shlMetaDatatags, SWT.NONE);

		btnJustAddFiles = new Button(shlMetaDatatags, SWT.CHECK);
		btnJustAddFiles.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 6, 1));
		btnJustAddFiles.setSelection(true);
		btnJustAddFiles.setText("Submit the files to the index so they are visible for search");

		lblNewLabel_3 = new Label(shlMetaDatatags, SWT.NONE);
		lblNewLabel_3.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 6, 1));
		lblNewLabel_3.setText("Press ENTER or click OK for commit. Press ESC or click Cancel for exit.");

		Button btnRemove = new Button(shlMetaDatatags, SWT.NONE);
		btnRemove.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		btnRemove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MessageBox messageBox = new MessageBox(shlMetaDatatags, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
				// The number shown is fileList.size(), which includes parent entries.
				messageBox.setMessage("Remove metadata (tags, categories, description, ranking, bookmarks) from selected files ? no [" + fileList.size() + "]");
				messageBox.setText("Confirmation dialog");
				int response = messageBox.open();
				if (response == SWT.YES) {
					// Above 500 entries, a new single-thread executor runs the work.
					// openInfoDialog and closeInfoDialogClose only post tasks to the UI thread,
					// while removeMetadata itself runs on the worker thread between them. At 500
					// or fewer, everything runs inline and the shell closes at once.
					if (fileList.size() > 500) {
						Executors.newSingleThreadExecutor().execute(() -> {
							openInfoDialog("Please wait until the action is finished !");
							removeMetadata();
							closeInfoDialogClose();
						});
					} else {
						removeMetadata();
						shlMetaDatatags.close();
					}
				}
			}
		});
		btnRemove.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_BLUE));
		btnRemove.setText("Remove metadata");

		Button btnCancel = new Button(shlMetaDatatags, SWT.NONE);
		GridData gd_btnCancel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnCancel.widthHint = 120;
		btnCancel.setLayoutData(gd_btnCancel);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				result = SWT.CANCEL;
				shlMetaDatatags.close();
			}
		});
		btnCancel.setText("Cancel");

		btnOk = new Button(shlMetaDatatags, SWT.NONE);
		GridData gd_btnOk = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd_btnOk.widthHint = 120;
		btnOk.setLayoutData(gd_btnOk);
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// saveDetailsList logs its own exceptions instead of throwing, so the result stays
				// OK even when saving stops part way.
				result = SWT.OK;
				// On the large path, the shell is closed by saveDetailsListThread after saving,
				// not here.
				if (fileList.size() > 500)
					Executors.newSingleThreadExecutor().execute(() -> saveDetailsListThread());
				else {
					saveDetailsList(fileList);
					shlMetaDatatags.close();
				}
			}
		});
		btnOk.setSelection(true);
		btnOk.setText("OK");
		// Makes Enter in the shell trigger OK, matching the hint text shown above the buttons.
		shlMetaDatatags.setDefaultButton(btnOk);
	}


	/**
	 * Called through IAutoControlHandler; the tag input receives this dialog as its handler in
	 * createContents.
	 */
	@Override
	public void enterPressedHandlerTags() {
		handleAddTags();
	}


	@Override
	public void enterPressedHandlerCategory() {
		handleAddCategory();
	}


	/**
	 * Splits the input on commas, so "red,blue" adds two tags with id 0. Text without a comma
	 * becomes one tag. Any exception is ignored, and the input is then not reset.
	 */
	private void handleAddTags() {
		try {
			String tagtext = compositeAutoTags.getText();
			String[] tags = tagtext.split(",");
			for (String tag : tags) {
				compositeTagCont.addNewTag(tag, 0L, false);
			}
			compositeAutoTags.resetSelection();
		} catch (Exception e) {}
	}


	public void handleAddCategory() {
		try {
			String tagtext = categoriesChooser.getText();
			String[] tags = tagtext.split(",");
			for (String tag : tags) {
				// Category entries have the form name:id. For example, "Photos:12" adds Photos
				// with id 12. Entries without a colon are skipped. An entry with a non-numeric id
				// is logged and skipped, and the loop goes on.
				String[] cats = tag.split(":");
				if (cats.length >= 2) {
					try {
						// The id is parsed from the second field only, so "Photos:12:x" still adds
						// Photos with id 12.
						long id = new Long(cats[1]);
						categoriesList.addNewTag(cats[0], id, true);
					} catch (NumberFormatException nfe) {
						LestLogger.getInstance().writeLog(nfe);
					}
				}
			}
			// The chooser is reset only after every entry has been tried. A failure outside the
			// parse is logged by the outer catch.
			categoriesChooser.resetSelection();
		} catch (Exception e) {
			LestLogger.getInstance().writeLog(e);
		}
	}


	/**
	 * Does nothing before setupFileArray has run. Exceptions from the popup are ignored.
	 */
	private void showFileList() {
		try {
			if (fileArray != null) {
				FileListDialog fld = new FileListDialog(shlMetaDatatags, SWT.TITLE | SWT.CLOSE | SWT.PRIMARY_MODAL, null, fileArray);
				fld.open();
			}
		} catch (Exception e) {}
	}


	/**
	 * Runs on the executor thread. Both tasks go to the UI queue through asyncExec, the progress
	 * dialog first, so the save, the closing of the progress dialog and the closing of the shell
	 * follow it on the UI thread, which the widget reads in saveDetailsList require.
	 */
	private void saveDetailsListThread() {
		openInfoDialog("Please wait for action to be finished !");
		List<LestFileAdapter> fileList2 = this.fileList;
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					saveDetailsList(fileList2);
					closeInfoDialog();
					shlMetaDatatags.close();
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}
			}
		});
	}


	/**
	 * For each file, this loads the stored entity by path or wraps the adapter in a new one,
	 * applies each field from the controls, writes the entity and copies the result back onto the
	 * adapter. An exception stops the loop, and files already written stay written.
	 */
	private void saveDetailsList(List<LestFileAdapter> fileList2) {
		try {
			System.out.println("start:" + Calendar.getInstance().getTimeInMillis());

			for ( LestFileAdapter lfa : fileList2) {
				LestFileAdapterFull lfaf = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(lfa.getPath(), LestFileAdapterFull.class);
				if (lfaf == null)
					lfaf = new LestFileAdapterFull(lfa);

				if (text.getText() != null) {
					// With several files, an existing "holiday" and a typed "beach" become
					// "holiday beach".
					if (fileList2.size() == 1) // a single file gets the description replaced, several files get it appended
						lfaf.setDescription(text.getText());
					else
						lfaf.setDescription(lfaf.getDescription() != null ? lfaf.getDescription() + " " + text.getText() : text.getText());
				}

				// Only star values 0 and 1 are mapped. The bookmark is written only if the
				// checkbox or the container was touched.
				if ((compositeBookmark.clicked || bookmarkClicked)) {
					if (compositeBookmark.getSelectedStar() == 0)
						lfaf.setBookmark(false);
					else if (compositeBookmark.getSelectedStar() == 1)
						lfaf.setBookmark(true);
				}

				// The rating is written only when touched. Otherwise the stored mark, or 0 on a
				// new entity, is kept.
				int stars = compositeMark.getSelectedStar();
				if (compositeMark.clicked || rankingClicked)
					lfaf.setMark(stars);

				List<TagContainer.TagItem> tags = compositeTagCont.getTags();
				// With several files, the chosen tags are added to each file's existing tags.
				if (fileList2.size() == 1) // a single file gets its tags replaced
					lfaf.getTagList().clear();
				for (TagContainer.TagItem ti : tags) {
					lfaf.addTag(ti.tagName);
				}
				// also add any text still left in the tag input box
				String tagText = compositeAutoTags.getText(); // get possible tags from the input box for text
				// The whole remaining input is added as one tag; it is not split on commas here.
				if (tagText != null && !tagText.isEmpty())
					lfaf.addTag(tagText);

				List<TagContainer.TagItem> cats= categoriesList.getTags();
				if (fileList2.size() == 1) // a single file gets its categories replaced
					lfaf.getCategoryList().clear();
				for (TagContainer.TagItem ti : cats) {
					long catId = ti.tagId;
					// Each category is reloaded by its id so the entity holds the stored
					// LestCategory object.
					LestCategory lc = (LestCategory) LestEntityDb.getInstance().getEntity(catId, LestCategory.class);
					lfaf.addCategory(lc);
				}

				// An id above zero is treated as an existing row and updated; any other value is
				// inserted.
				if (lfaf.getId() > 0)
					savedList.add((LestFileAdapterFull) LestEntityDb.getInstance().updateEntity(lfaf));
				else
					savedList.add((LestFileAdapterFull) LestEntityDb.getInstance().insertEntity(lfaf));

				// The saved values are copied back onto the caller's adapter, and it is marked
				// indexed, so the list the caller passed in shows the new metadata.
				lfa.setBookmark(lfaf.getBookmark());
				lfa.setMark(lfaf.getMark());
				lfa.setDescription(lfaf.getDescription());
				lfa.setTagList(lfaf.getTagList());
				lfa.setCategoryList(lfaf.getCategoryList());
				lfa.setIndexed(true);
			}
			System.out.println("finish:" + Calendar.getInstance().getTimeInMillis());
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}


	/**
	 * The stored entity is deleted only when found with a positive id, but every adapter is reset.
	 * An exception stops the loop, and files already processed stay cleared.
	 */
	private void removeMetadata() {
		List<LestFileAdapter> fileList2 = this.fileList;
		try {
			for (LestFileAdapter lfa : fileList2) {
				LestFileAdapterFull lfaf = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(lfa.getPath(), LestFileAdapterFull.class);
				if (lfaf != null && lfaf.getId() > 0)
					LestEntityDb.getInstance().deleteEntity(lfaf);
				resetLfa(lfa);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}


	/**
	 * Replaces the tag and category lists with new empty lists instead of clearing them, so list
	 * objects held elsewhere are not modified here.
	 */
	private void resetLfa(LestFileAdapter lfa) {
		lfa.setBookmark(false);
		lfa.setMark(0);
		lfa.setTagList(new ArrayList<String>());
		lfa.setIndexed(false);
		lfa.setDescription(null);
		lfa.setCategoryList(new ArrayList<LestCategory>());
	}


	/*
	 * For a single file, show its image and load its stored metadata into the controls;
	 * for several files, show a folder image and the number of files
	 */
	private void setupControlsForFile(){
		// The entity is looked up by getCode. If none is stored, calling getDescription on null
		// throws, the catch logs it, and the controls stay empty.
		try {
			if (fileList.size() == 1) {
				lblNewLabel0.setImage(LestImageHelper.getInstance().getImage(fileList.get(0)));
				// A 40-character name shows its first 30 characters followed by "...".
				if (fileList.get(0).getName().length() > 30)
					lblNewLabel.setText(fileList.get(0).getName().substring(0,30) + "...    Number of files: 1");
				else
					lblNewLabel.setText(fileList.get(0).getName() + "    Number of files: 1");
				LestFileAdapterFull lfa = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(fileList.get(0).getCode(), LestFileAdapterFull.class);
				text.setText("");
				if (lfa.getDescription() != null)
					text.setText(lfa.getDescription());
				compositeTagCont.removeAllTag();
				for (String tag : lfa.getTagList()) {
					compositeTagCont.addNewTag(tag, 0L, false);
				}

				compositeBookmark.setSelectedStar(0);
				if (lfa.getBookmark()) {
					compositeBookmark.setSelectedStar(1);
					btnBookmark.setSelection(true);
				}

				compositeMark.setSelectedStar(0);
				if (lfa.getMark() > 0) {
					compositeMark.setSelectedStar(lfa.getMark());
					// The mark doubles as the combo index, which covers 0 to 5.
					combo.select(lfa.getMark());
				}

				categoriesList.removeAllTag();
				for (LestCategory lc : lfa.getCategoryList()) {
					categoriesList.addNewTag(lc.getName(), lc.getId(), true);
				}
			} else {
				lblNewLabel0.setImage(LestImageHelper.getInstance().getFolderImage());
				lblNewLabel.setText("Multiple files selected.     Number of files: " + fileList.size());
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}


	/**
	 * Can be called from a worker thread because the dialog is created inside the posted UI task,
	 * and that task also assigns messageProgress.
	 */
	private void openInfoDialog(String text) {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					messageProgress = new InfoProgressDialog(shlMetaDatatags, SWT.MULTI, text, false, null, false);
					messageProgress.open();
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}
			}
		});
	}


	/**
	 * Closes the progress dialog and then the main shell in one UI task. If messageProgress was
	 * never set, the exception is logged and the shell stays open.
	 */
	private void closeInfoDialogClose() {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					messageProgress.closeInfoDialog();
					shlMetaDatatags.close();
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}
			}
		});
	}


	/**
	 * Runs on the calling thread. Here it is reached from the UI task posted in
	 * saveDetailsListThread, and a null progress dialog is skipped.
	 */
	private void closeInfoDialog() {
		try {
			if (messageProgress != null)
				messageProgress.closeInfoDialog();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}


	/**
	 * Called through IUpdateProperty by the star container, which holds this dialog as
	 * updateProperty. It syncs the combo and marks the rating as touched so that saving writes it.
	 */
	@Override
	public void updateRating(int rating) {
		combo.select(rating);
		rankingClicked = true;

	}


	/**
	 * Called by the bookmark container. It syncs the checkbox and marks the bookmark as touched so
	 * that saving writes it.
	 */
	@Override
	public void updateBookmark(boolean bookmark) {
		btnBookmark.setSelection(bookmark);
		bookmarkClicked = true;
	}
}
