/*
 * Builds a read-only detail panel from SWT and Nebula PGroup sections that shows one file's
 * attributes, description, rating, bookmark, categories, tags and, on demand, its metadata.
 * updateDetails is the entry point: it loads the stored full record for the focused file from
 * LestEntityDb, or builds one from the file, and setupControlsForFile pushes that record into the
 * widgets. The metadata table is filled only while its group is expanded, which the
 * metadataExpanded flag tracks through an expand listener. The save and remove methods read the
 * widget state back into the record held in lfa, or into each record in fileListGlobal, and
 * insert, update or delete it according to its id. updateStyleView re-applies the panel colours
 * from FFStyleParams to every group and can be called again after those colours change.
 */
package com.calnovia.filefreak.component;

import com.calnovia.filefreak.FFStyleParams;
import com.calnovia.filefreak.control.AutoTableContainer;
import com.calnovia.filefreak.control.AutoTreeContainer;
import com.calnovia.filefreak.control.BookmarkContainer;
import com.calnovia.filefreak.control.IAutoControlHandler;
import com.calnovia.filefreak.control.LestPreviewUtils;
import com.calnovia.filefreak.control.StarsContainer;
import com.calnovia.filefreak.control.TagContainer;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestCategory;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.eclipse.nebula.widgets.pgroup.ChevronsToggleRenderer;
import org.eclipse.nebula.widgets.pgroup.PGroup;
import org.eclipse.nebula.widgets.pgroup.RectangleGroupStrategy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ExpandAdapter;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.wb.swt.SWTResourceManager;

public class DetailComponent extends Composite implements IAutoControlHandler {

    private Text textName;
    private Text textPath;
    private Text textExtension;
    private Text textType;
    private Text textCreated;
    private Text textChanged;
    private Text textContains;
    private Text textSize;
    private Text textDescription;
    /**
     * Groups digits in threes with the default locale's separator. For example, 1234567 becomes
     * "1,234,567" in an English locale. It formats both byte sizes and selection counts.
     */
    private final NumberFormat numberFormatter = new DecimalFormat("###,###,###");
    /**
     * Shows year-month-day and 24-hour time to the minute. SimpleDateFormat is not thread-safe, so
     * this shared instance must only be used from one thread.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private final int formHeihgt = 600;

    /**
     * The two TagContainers hold the chips that are shown and saved. Tag chips carry id 0, while
     * category chips carry the category id that saveDetails uses to look the category up again.
     */
    private final TagContainer compositeTagCont;
    private final TagContainer compositeCategoryCont;
    private final AutoTableContainer compositeAutoTags;
    private final AutoTreeContainer compositeAutoCategory;
    private final BookmarkContainer compositeBookmark;
    private final StarsContainer compositeStars;

    private CoolBar coolBar;
    private ToolBar toolBar;

    private Button btnRadioFocusedFile;
    private Button btnRadioAllSelected;

    private final Table table;
    /**
     * The record for the focused file, set by updateDetails. saveDetails and removeDetails act on
     * it, so they need updateDetails to have run first; otherwise the null dereference is caught
     * and only logged.
     */
    private LestFileAdapterFull lfa;
    private final ScrolledComposite scrolledComposite;

    private PGroup groupApply;
    private final PGroup groupFileBasic;
    private final PGroup groupDesc;
    private final PGroup groupCategory;
    private final PGroup groupTags;
    private final PGroup groupMetadata;
    /**
     * Mirrors the expanded state of the metadata group. setupControlsForFile reads it to decide
     * whether to query file metadata at all.
     */
    public boolean metadataExpanded = false;

    /**
     * The selection passed to updateDetails. Only its size is used, for the "Selected:" count.
     */
    private List<LestFileAdapter> originSelectedList = new ArrayList<>();
    private LestFileAdapter originFocusedFile;
    /**
     * updateDetails empties this list. saveDetailsList and removeDetailsList act on each record it
     * holds at the time they run.
     */
    private final List<LestFileAdapterFull> fileListGlobal = new ArrayList<>();


    /**
     * Builds the whole widget tree once. Five PGroups are stacked in a one-column composite inside
     * a ScrolledComposite, and every field starts read-only.
     */
    public DetailComponent(Composite parent, int style) {
        super(parent, style);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.verticalSpacing = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.horizontalSpacing = 0;
        setLayout(gridLayout);

        scrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL | SWT.H_SCROLL);
        GridData scrolledCompositeLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        scrolledCompositeLayoutData.heightHint = 750;
        scrolledComposite.setLayoutData(scrolledCompositeLayoutData);
        // Two identical colours with a single 100% stop give each group header a solid fill
        // instead of a gradient.
        final Color[] colors = { FFStyleParams.getInstance().getPanelBackColor(), FFStyleParams.getInstance().getPanelBackColor()};
        final int[] perc = {100};
        Composite composite = new Composite(scrolledComposite, SWT.NONE);
        GridLayout gl_composite = new GridLayout(1, false);
        gl_composite.marginBottom = 2;
        gl_composite.marginTop = 2;
        gl_composite.marginWidth = 2;
        gl_composite.marginRight = 2;
        gl_composite.marginLeft = 2;
        composite.setLayout(gl_composite);
        // This initial size is only a starting point; the ScrolledComposite's min size and expand
        // flags set at the end of the constructor govern the actual size.
        composite.setSize(200, 500);

        groupFileBasic = new PGroup(composite, SWT.NONE);
        groupFileBasic.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        groupFileBasic.setText("File basic");
        // Four columns: each row is a label in one cell followed by a text field spanning the
        // other three.
        GridLayout gl_groupFileBasic = new GridLayout(4, false);
        gl_groupFileBasic.marginTop = 5;
        gl_groupFileBasic.marginLeft = 2;
        gl_groupFileBasic.marginRight = 2;
        groupFileBasic.setLayout(gl_groupFileBasic);

        Label lblName = new Label(groupFileBasic, SWT.NONE);
        lblName.setText("Name:");

        textName = new Text(groupFileBasic, SWT.NONE);
        textName.setEditable(false);
        textName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

        Label lblPath = new Label(groupFileBasic, SWT.NONE);
        lblPath.setText("Path:");

        textPath = new Text(groupFileBasic, SWT.NONE);
        textPath.setEditable(false);
        textPath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

        Label lblExtension = new Label(groupFileBasic, SWT.NONE);
        lblExtension.setText("Extension:");

        textExtension = new Text(groupFileBasic, SWT.NONE);
        // Unlike Name and Path, this field is left-aligned with a fixed width hint, so it does not
        // stretch with the panel.
        GridData gd_textExtension = new GridData(SWT.LEFT, SWT.CENTER, true, false, 3, 1);
        gd_textExtension.widthHint = 372;
        gd_textExtension.minimumWidth = 100;
        textExtension.setLayoutData(gd_textExtension);
        textExtension.setEditable(false);

        Label lblSize = new Label(groupFileBasic, SWT.NONE);
        lblSize.setText("Size:");

        textSize = new Text(groupFileBasic, SWT.NONE);
        textSize.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        textSize.setEditable(false);

        Label lblCreated = new Label(groupFileBasic, SWT.NONE);
        lblCreated.setText("Created:");

        textCreated = new Text(groupFileBasic, SWT.NONE);
        GridData gd_textCreated = new GridData(SWT.LEFT, SWT.CENTER, true, false, 3, 1);
        gd_textCreated.widthHint = 371;
        textCreated.setLayoutData(gd_textCreated);
        textCreated.setEditable(false);

        Label lblChanged = new Label(groupFileBasic, SWT.NONE);
        lblChanged.setText("Changed:");

        textChanged = new Text(groupFileBasic, SWT.NONE);
        GridData gd_textChanged = new GridData(SWT.LEFT, SWT.CENTER, true, false, 3, 1);
        gd_textChanged.widthHint = 366;
        textChanged.setLayoutData(gd_textChanged);
        textChanged.setEditable(false);

        Label lblNewLabel = new Label(groupFileBasic, SWT.NONE);
        lblNewLabel.setText("Type:");

        textType = new Text(groupFileBasic, SWT.NONE);
        textType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        textType.setEditable(false);

        Label lblContains = new Label(groupFileBasic, SWT.NONE);
        lblContains.setText("Selected:");

        textContains = new Text(groupFileBasic, SWT.NONE);
        GridData gd_textContains = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
        gd_textContains.widthHint = 317;
        textContains.setLayoutData(gd_textContains);
        textContains.setEditable(false);

        groupDesc = new PGroup(composite, SWT.NONE);
        groupDesc.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/toolicon_view_grid.png"));
        groupDesc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        groupDesc.setText("Description and mark");
        GridLayout gl_groupDesc = new GridLayout(4, false);
        gl_groupDesc.marginRight = 2;
        gl_groupDesc.marginLeft = 2;
        groupDesc.setLayout(gl_groupDesc);

        Label lblDescription = new Label(groupDesc, SWT.NONE);
        lblDescription.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
        lblDescription.setText("Description:");
        // The description label spans two of the four columns, so these two empty labels fill out
        // the row and the text field starts on a fresh row.
        new Label(groupDesc, SWT.NONE);
        new Label(groupDesc, SWT.NONE);

        // Multi-line and read-only. saveDetails still writes its current text back, so whatever
        // was loaded is stored again unchanged.
        textDescription = new Text(groupDesc, SWT.MULTI);
        GridData gd_textDescription = new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1);
        gd_textDescription.heightHint = 51;
        textDescription.setLayoutData(gd_textDescription);
        textDescription.setEditable(false);
        textDescription.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_BLUE));

        Label lblMark = new Label(groupDesc, SWT.NONE);
        lblMark.setText("Rating:");

        // The rating and bookmark widgets are display-only here. The bookmark uses star index 0
        // for off and 1 for on.
        this.compositeStars = new StarsContainer(groupDesc, SWT.NONE, false);
        compositeStars.editable = false;
        GridData gd_compositeStars = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_compositeStars.widthHint = 101;
        gd_compositeStars.heightHint = 21;
        compositeStars.setLayoutData(gd_compositeStars);

        Label lblBookmark = new Label(groupDesc, SWT.NONE);
        lblBookmark.setText("Bookmark:");

        this.compositeBookmark = new BookmarkContainer(groupDesc, SWT.NONE, false);
        compositeBookmark.editable = false;
        GridData gd_compositeBookmark = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_compositeBookmark.heightHint = 22;
        compositeBookmark.setLayoutData(gd_compositeBookmark);


        groupCategory = new PGroup(composite, SWT.NONE);
        groupCategory.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/toolicon_categories.png"));
        groupCategory.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        groupCategory.setText("Category");

        // Three columns: the auto-complete field spans two, the add icon takes one, and the chip
        // container below spans all three.
        GridLayout gl_groupCategory = new GridLayout(3, false);
        gl_groupCategory.horizontalSpacing = 2;
        gl_groupCategory.marginHeight = 2;
        gl_groupCategory.verticalSpacing = 2;
        gl_groupCategory.marginWidth = 2;
        gl_groupCategory.marginRight = 2;
        gl_groupCategory.marginLeft = 2;
        groupCategory.setLayout(gl_groupCategory);

        // Passing this as the IAutoControlHandler makes Enter in the field call
        // enterPressedHandlerCategory.
        this.compositeAutoCategory = new AutoTreeContainer(groupCategory, SWT.NONE, this);
        this.compositeAutoCategory.editableAuto = false;
        this.compositeAutoCategory.setTextEditable(false);
        GridData gd_compositeAutoCategory = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        gd_compositeAutoCategory.heightHint = 18;
        this.compositeAutoCategory.setLayoutData(gd_compositeAutoCategory);
        this.compositeAutoCategory.detComp = this;

        Label lblNewLabel_1 = new Label(groupCategory, SWT.NONE);
        // The icon label acts as an add button; a click takes the same path as pressing Enter in
        // the field.
        lblNewLabel_1.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                handleAddCategory();
            }
        });
        lblNewLabel_1.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/toolicon_newtab.png"));

        this.compositeCategoryCont = new TagContainer(groupCategory, SWT.NONE, TagContainer.CONTAINER_TYPE_CATEGORY);
        compositeCategoryCont.editableTag = false;
        GridData gd_compositeCategoryCont = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
        gd_compositeCategoryCont.heightHint = 50;
        compositeCategoryCont.setLayoutData(gd_compositeCategoryCont);

        groupTags = new PGroup(composite, SWT.NONE);
        groupTags.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images/icons-tag-icon.png"));
        groupTags.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        groupTags.setText("Tags");
        GridLayout gl_groupTags = new GridLayout(3, false);
        gl_groupTags.verticalSpacing = 2;
        gl_groupTags.marginWidth = 2;
        gl_groupTags.marginHeight = 2;
        gl_groupTags.horizontalSpacing = 2;
        gl_groupTags.marginRight = 2;
        gl_groupTags.marginLeft = 2;
        groupTags.setLayout(gl_groupTags);

        // Same wiring as the category row: Enter in this field reaches enterPressedHandlerTags.
        this.compositeAutoTags = new AutoTableContainer(groupTags, SWT.NONE, this);
        this.compositeAutoTags.editableAuto = false;
        this.compositeAutoTags.setTextEditable(false);
        GridData gd_compositeAutoText = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        gd_compositeAutoText.heightHint = 18;
        this.compositeAutoTags.setLayoutData(gd_compositeAutoText);

        Label lblNewLabel_2 = new Label(groupTags, SWT.NONE);
        lblNewLabel_2.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                handleAddTags();
            }
        });
        lblNewLabel_2.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/toolicon_newtab.png"));

        this.compositeTagCont = new TagContainer(groupTags, SWT.NONE, TagContainer.CONTAINER_TYPE_TAG);
        compositeTagCont.editableTag = false;
        // The cast assumes TagContainer's inner composite uses a RowLayout. Any other layout
        // throws ClassCastException and aborts construction.
        RowLayout rowLayout = (RowLayout) compositeTagCont.getComposite().getLayout();
        rowLayout.marginTop = 1;
        rowLayout.marginRight = 1;
        rowLayout.marginLeft = 1;
        rowLayout.marginBottom = 1;
        GridData gd_compositeTagCont = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
        gd_compositeTagCont.heightHint = 50;
        compositeTagCont.setLayoutData(gd_compositeTagCont);

        groupMetadata = new PGroup(composite, SWT.NONE);
        // The minimum height grows from 700 to 1200 while the group is open, so the scrollbars
        // reach the group's 500-pixel height hint.
        groupMetadata.addExpandListener(new ExpandAdapter() {
            @Override
            public void itemExpanded(ExpandEvent e) {
                scrolledComposite.setMinSize(300, 1200);
            }
            @Override
            public void itemCollapsed(ExpandEvent e) {
                scrolledComposite.setMinSize(300, 700);
            }
        });
        RectangleGroupStrategy rgs6 = new RectangleGroupStrategy();
        groupMetadata.setStrategy(rgs6);
        rgs6.setBackground(colors, perc, true);
        groupMetadata.setToggleRenderer(new ChevronsToggleRenderer());
        GridData gd_groupMetadata = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_groupMetadata.heightHint = 500;
        groupMetadata.setLayoutData(gd_groupMetadata);
        groupMetadata.setText("Metadata");
        groupMetadata.setLayout(new FillLayout(SWT.HORIZONTAL));
        Composite composite_2 = new Composite(groupMetadata, SWT.NONE);
        composite_2.setLayout(new GridLayout(1, false));
        // Three columns (directory, tag name, tag value) that setupMetadataTable fills from string
        // triples.
        table = new Table(composite_2, SWT.FULL_SELECTION);
        GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
        gd_table.heightHint = 450;
        table.setLayoutData(gd_table);
        table.setBounds(0, 0, 89, 500);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        final TableColumn tc1 = new TableColumn(table, SWT.LEFT);
        final TableColumn tc2 = new TableColumn(table, SWT.LEFT);
        final TableColumn tc3 = new TableColumn(table, SWT.LEFT);
        tc1.setText("Directory");
        tc2.setText("Tag name");
        tc3.setText("Tag value");
        tc1.setWidth(100);
        tc2.setWidth(100);
        tc3.setWidth(100);
        table.setHeaderVisible(true);

        // Starting collapsed matches the initial metadataExpanded value of false, so no metadata
        // is read until the user opens the group.
        groupMetadata.setExpanded(false);

        // With both expand flags on, the content stretches to the viewport, and scrollbars appear
        // only below 300 by 700 pixels, or 1200 while metadata is open.
        scrolledComposite.setContent(composite);
        scrolledComposite.setExpandVertical(true);
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setMinSize(300, 700);

        // This replaces the strategy of every group, including the one just set on groupMetadata,
        // with the current style colours.
        this.updateStyleView();

        // Only updates the flag. Expanding does not reload the table, so metadata appears on the
        // next updateDetails call.
        groupMetadata.addExpandListener(new ExpandListener() {
            @Override
            public void itemCollapsed(ExpandEvent expandEvent) {
                metadataExpanded = false;
            }

            @Override
            public void itemExpanded(ExpandEvent expandEvent) {
                metadataExpanded = true;
            }
        });
    }

    /**
     * Entry point when the selection changes. It records the selection and focus, resets the list
     * state, then shows the focused file. A null focusedFile fails at getCode; the error is logged
     * and the widgets keep their previous contents.
     */
    public void updateDetails(List<LestFileAdapter> fileListTemp, LestFileAdapter focusedFile) {
        try {
            this.originSelectedList = fileListTemp;
            this.originFocusedFile = focusedFile;
            this.fileListGlobal.clear();
            // The stored record is looked up by the file's code. A hit is merged with focusedFile;
            // a miss builds a new record from it. saveDetails later chooses insert or update by
            // that record's id.
            this.lfa = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(focusedFile.getCode(), LestFileAdapterFull.class);
            if (lfa != null) {
                lfa.mergeFileAdapter(focusedFile);
            } else {
                lfa = new LestFileAdapterFull(focusedFile);
            }
            this.setupControlsForFile(lfa);
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Fills every section from one record. If any step throws, for example SWT's setText rejecting
     * a null name, the later sections keep the previous file's values and the error is only
     * logged.
     */
    private void setupControlsForFile(LestFileAdapterFull lfa) {
        try {
            Image image = LestImageHelper.getInstance().getImage(lfa);
            groupFileBasic.setImage(image);
            groupFileBasic.redraw();
            groupFileBasic.layout(true);
            this.layout();

            textName.setText(lfa.getName());
            textPath.setText(lfa.getPath());
            textExtension.setText(lfa.getExtension());
            textType.setText(lfa.getType());
            // Missing dates show as empty text rather than failing the format call.
            textCreated.setText(lfa.getCreated() == null ? "" : dateFormatter.format(lfa.getCreated()));
            textChanged.setText(lfa.getChanged() == null ? "" : dateFormatter.format(lfa.getChanged()));
            textSize.setText(numberFormatter.format(lfa.getSize()));
            // Shows the size of the whole selection, not of this file. For example, with 3 files
            // selected and one focused, it shows "3".
            textContains.setText(numberFormatter.format(this.originSelectedList.size()));

            // Cleared first so that a record with a null description does not leave the previous
            // file's text visible.
            textDescription.setText("");
            if (lfa.getDescription() != null) {
                textDescription.setText(lfa.getDescription());
            }
            // Chips are rebuilt from scratch each time. Tags get id 0 and the third argument
            // false; categories below pass their real id and true.
            this.compositeTagCont.removeAllTag();
            for (String tag : lfa.getTagList()) {
                this.compositeTagCont.addNewTag(tag, 0, false);
            }
            // Reset to 0 before applying the record, so a false bookmark or a mark of 0 or below
            // shows as unset instead of keeping the old value.
            compositeBookmark.setSelectedStar(0);
            if (lfa.getBookmark()) {
                compositeBookmark.setSelectedStar(1);
            }
            compositeStars.setSelectedStar(0);
            if (lfa.getMark() > 0) {
                compositeStars.setSelectedStar(lfa.getMark());
            }
            compositeCategoryCont.removeAllTag();
            for (LestCategory lc : lfa.getCategoryList()) {
                this.compositeCategoryCont.addNewTag(lc.getName(), lc.getId(), true);
            }
            List<String[]> mtdata;
            // Both conditions must hold. A "Music" file with the group collapsed, or a "Text" file
            // with it open, goes to the else branch, which clears the table.
            if (hasMetadata(lfa) && metadataExpanded) {
                long sta = System.currentTimeMillis();
                mtdata = LestPreviewUtils.getInstance().getFileMetadata(lfa.getPath());
                // Prints the metadata read time in milliseconds to standard output.
                System.out.println("MTDT:" + (System.currentTimeMillis() - sta));
                setupMetadataTable(mtdata);
            } else {
                mtdata = new ArrayList<>();
                setupMetadataTable(mtdata);
            }
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Exact, case-sensitive match on five type names. "music" or a null type returns false,
     * because equals is called on the literal.
     */
    private boolean hasMetadata(LestFileAdapter lfa) {
        return "Music".equals(lfa.getType()) || "Video".equals(lfa.getType()) || "Image".equals(lfa.getType()) || "Archive".equals(lfa.getType()) || "Documents".equals(lfa.getType());
    }

    /**
     * clearAll only blanks the rows, so each row is also disposed to remove it. Every entry needs
     * at least three elements; a shorter one throws, which is logged, and the rows added before it
     * remain.
     */
    private void setupMetadataTable(List<String[]> mtdata) {
        try {
            table.clearAll();
            for (TableItem ti : table.getItems()) {
                ti.dispose();
            }
            for (String[] mtd : mtdata) {
                TableItem item1 = new TableItem(table, SWT.NONE);
                item1.setText(new String[] {mtd[0], mtd[1], mtd[2]});
            }

        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Aggregate view for several files. Per-file fields are blanked, and size and count are
     * totals. For example, sizes 100 and 250 show "350" and a count of "2"; an empty list shows 0
     * for both.
     */
    private void setupControlsForList(List<LestFileAdapterFull> fileList) {
        try {
            long size = 0L;
            for (LestFileAdapterFull lfaf : fileList) {
                size += lfaf.getSize();
            }
            textName.setText("");
            textPath.setText("");
            textExtension.setText("");
            textType.setText("");
            textCreated.setText("");
            textChanged.setText("");
            textSize.setText(numberFormatter.format(size));
            textContains.setText(numberFormatter.format(fileList.size()));

            textDescription.setText("");
            this.compositeTagCont.removeAllTag();
            compositeBookmark.setSelectedStar(0);
            compositeStars.setSelectedStar(0);
            compositeCategoryCont.removeAllTag();
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Copies the widget state into lfa, then persists it. An exception partway, such as a failed
     * category lookup, leaves lfa partly changed but not written, and only logs the error.
     */
    private void saveDetails() {
        try {
            this.lfa.setDescription(textDescription.getText());
            // Only star index 0 or 1 changes the bookmark; any other value leaves the record's
            // bookmark as it was.
            if (this.compositeBookmark.getSelectedStar() == 0) {
                this.lfa.setBookmark(false);
            } else if (this.compositeBookmark.getSelectedStar() == 1) {
                this.lfa.setBookmark(true);
            }
            int stars = compositeStars.getSelectedStar();
            this.lfa.setMark(stars);

            List<TagContainer.TagItem> tags = this.compositeTagCont.getTags();
            // The record's tags are replaced, not merged: it ends up with exactly the chips shown.
            this.lfa.getTagList().clear();
            for (TagContainer.TagItem ti : tags) {
                this.lfa.addTag(ti.tagName);
            }

            List<TagContainer.TagItem> cats = this.compositeCategoryCont.getTags();
            this.lfa.getCategoryList().clear();
            for (TagContainer.TagItem ti : cats) {
                long catId = ti.tagId;
                // Each category is fetched again by the id its chip holds, and the lookup result
                // is added as returned.
                LestCategory lc = (LestCategory) LestEntityDb.getInstance().getEntity(catId, LestCategory.class);
                this.lfa.addCategory(lc);
            }

            // A positive id means the record was stored before, so it is updated; otherwise it is
            // inserted.
            if (this.lfa.getId() > 0) {
                LestEntityDb.getInstance().updateEntity(this.lfa);
            } else {
                LestEntityDb.getInstance().insertEntity(this.lfa);
            }
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Applies the one set of widget values to every record in fileListGlobal and persists each one
     * separately. A failure stops the loop; records already written stay written, and the error is
     * only logged.
     */
    private void saveDetailsList() {
        try {
            // The start and finish timestamps on standard output bracket the whole batch.
            System.out.println("start:" + Calendar.getInstance().getTimeInMillis());
            for (LestFileAdapterFull lfaf : this.fileListGlobal) {
                lfaf.setDescription(textDescription.getText());
                if (this.compositeBookmark.getSelectedStar() == 0) {
                    lfaf.setBookmark(false);
                } else if (this.compositeBookmark.getSelectedStar() == 1) {
                    lfaf.setBookmark(true);
                }
                int stars = compositeStars.getSelectedStar();
                lfaf.setMark(stars);

                List<TagContainer.TagItem> tags = this.compositeTagCont.getTags();
                lfaf.getTagList().clear();
                for (TagContainer.TagItem ti : tags) {
                    lfaf.addTag(ti.tagName);
                }

                List<TagContainer.TagItem> cats = this.compositeCategoryCont.getTags();
                lfaf.getCategoryList().clear();
                for (TagContainer.TagItem ti : cats) {
                    long catId = ti.tagId;
                    LestCategory lc = (LestCategory) LestEntityDb.getInstance().getEntity(catId, LestCategory.class);
                    lfaf.addCategory(lc);
                }

                if (lfaf.getId() > 0) {
                    LestEntityDb.getInstance().updateEntity(lfaf);
                } else {
                    LestEntityDb.getInstance().insertEntity(lfaf);
                }
            }
            System.out.println("finish:" + Calendar.getInstance().getTimeInMillis());
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Deletes only a record that was stored before, which is shown by a positive id. A record that
     * was never saved needs no delete.
     */
    private void removeDetails() {
        try {
            if (this.lfa.getId() > 0) {
                LestEntityDb.getInstance().deleteEntity(this.lfa);
            }
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Same id check per record. The first failure ends the loop, leaving later records undeleted.
     */
    private void removeDetailsList() {
        try {
            for (LestFileAdapterFull lfaf : fileListGlobal) {
                if (lfaf.getId() > 0) {
                    LestEntityDb.getInstance().deleteEntity(lfaf);
                }
            }
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * The empty override turns off SWT's subclassing check for this Composite subclass.
     */
    @Override
    protected void checkSubclass() {
    }

    /**
     * IAutoControlHandler callback for Enter in the tag field; it takes the same path as clicking
     * the add icon.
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
     * Splits the field on commas and adds each piece as a tag with id 0. For example, "red,blue"
     * adds two chips. Pieces are not trimmed, so "red, blue" adds " blue". Any exception is
     * dropped without logging, and resetSelection is then skipped.
     */
    private void handleAddTags() {
        try {
            String tagtext = this.compositeAutoTags.getText();
            String[] tags = tagtext.split(",");
            for (String tag : tags) {
                this.compositeTagCont.addNewTag(tag, 0, false);
            }
            this.compositeAutoTags.resetSelection();
        } catch (Exception err) {
        }
    }

    /**
     * Each entry is name:id, e.g. "Music:12" adds "Music" with id 12; "a:1:x" uses only "a" and 1.
     * Entries without a colon are skipped. An entry with a non-numeric id such as " 12" is logged
     * and skipped, and the remaining entries are still added.
     */
    public void handleAddCategory() {
        try {
            String tagtext = this.compositeAutoCategory.getText();
            String[] tags = tagtext.split(",");  // entries look like name:id
            for (String tag : tags) {
                String[] cats = tag.split(":");
                if (cats.length >= 2) {
                    try {
                        // Parses the second piece as a decimal long. Text after a second colon is
                        // ignored.
                        long id = new Long(cats[1]);
                        this.compositeCategoryCont.addNewTag(cats[0], id, true);
                    } catch (NumberFormatException nfe) {
                        LestLogger.getInstance().writeLog(nfe);
                    }
                }
            }
            // Clears the input once all entries are processed, including when some were skipped.
            this.compositeAutoCategory.resetSelection();
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Gives each group a new RectangleGroupStrategy with a solid panel-colour header and the table
     * foreground colour, both read from FFStyleParams at call time.
     */
    public void updateStyleView() {
        final Color[] colors = { FFStyleParams.getInstance().getPanelBackColor(), FFStyleParams.getInstance().getPanelBackColor()};
        final int[] perc = {100};
        RectangleGroupStrategy rgs2 = new RectangleGroupStrategy();
        groupFileBasic.setStrategy(rgs2);
        rgs2.setBackground(colors, perc, true);
        groupFileBasic.setForeground(FFStyleParams.getInstance().getTableForegroundColor());

        RectangleGroupStrategy rgs3 = new RectangleGroupStrategy();
        groupDesc.setStrategy(rgs3);
        rgs3.setBackground(colors, perc, true);
        groupDesc.setForeground(FFStyleParams.getInstance().getTableForegroundColor());

        RectangleGroupStrategy rgs4 = new RectangleGroupStrategy();
        groupCategory.setStrategy(rgs4);
        rgs4.setBackground(colors, perc, true);
        groupCategory.setForeground(FFStyleParams.getInstance().getTableForegroundColor());

        RectangleGroupStrategy rgs5 = new RectangleGroupStrategy();
        groupTags.setStrategy(rgs5);
        rgs5.setBackground(colors, perc, true);
        groupTags.setForeground(FFStyleParams.getInstance().getTableForegroundColor());

        RectangleGroupStrategy rgs6 = new RectangleGroupStrategy();
        groupMetadata.setStrategy(rgs6);
        rgs6.setBackground(colors, perc, true);
        groupMetadata.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
    }
}
