/*
 * Scrollable strip of removable chips for tags or categories. addNewTag creates a TagItem keyed by
 * an int in tagMap and draws it into the inner row-layout composite. Each chip's delete icon calls
 * removeTag with that key, which tears down every chip and redraws the ones that remain. After
 * each change the scrolled area's minimum height is recomputed from the chip count, and the
 * container type decides which icon the chips show.
 */
package com.calnovia.filefreak.control;

import com.calnovia.filefreak.utils.LestLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class TagContainer extends Composite {

	/**
	 * These public, non-final ints are compared with the constructor's type in drawTag; any other
	 * value gives chips no type icon.
	 */
	public static int CONTAINER_TYPE_TAG = 1;
	public static int CONTAINER_TYPE_CATEGORY = 2;
	public boolean editableTag = true;
	private Composite composite;
	/**
	 * Chips by key; HashMap iteration order is the order in which chips are redrawn after a
	 * removal.
	 */
	private HashMap<Integer, TagItem> tagMap = new HashMap<Integer, TagContainer.TagItem>();
	private ScrolledComposite scrolledComposite;
	private int containerType;

	public TagContainer(Composite parent, int style, int type) {
		super(parent, style);
		containerType = type;
		setLayout(new FillLayout(SWT.HORIZONTAL));

		scrolledComposite = new ScrolledComposite(this, SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);

		composite = new Composite(scrolledComposite, SWT.NONE);

		RowLayout rl_composite = new RowLayout(SWT.HORIZONTAL);
		rl_composite.spacing = 3;
		composite.setLayout(rl_composite);

		scrolledComposite.setContent(composite);
	}

	public Composite getComposite() {
		return composite;
	}

	public void addNewTag(String tagName, long id, boolean categoryMode) {
		try {
			if (tagName == null || tagName.trim().equals(""))
				return;
			
			// Category mode keys by the given id; the cast keeps only its low 32 bits.
			int key = (int) id;
			if (!categoryMode) {
				// Tag mode keys by the first unused int from the current chip count up and drops a
				// name already present.
				key = tagMap.values().size();
				// Example: keys 0 and 2 give size 2; 2 is taken, so the new key is 3.
				while (tagMap.containsKey(key))
					key++;
				for (TagItem ti : tagMap.values()) {
					if (ti.tagName.equals(tagName)) {
						return;
					}
				}
			}
			final TagItem tagItem = new TagItem(tagName, key, this);
			tagItem.tagId = id;
			// In tag mode the key is always free at this point; in category mode a repeated id
			// adds nothing, and names are not checked for duplicates.
			if (!tagMap.containsKey(key)) {
				tagMap.put(key, tagItem);
				tagItem.drawTag();
				// Without a layout pass the new chip is not positioned.
				composite.layout();
				// Integer arithmetic runs left to right: 2 chips give 220/300 = 0, so 23 pixels; 3
				// chips give 330/300 = 1, so 46.
				int heigh = 23 + tagMap.values().size() * 110 / 300 * 23;
				scrolledComposite.setMinHeight(heigh);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Disposes every chip and redraws the rest so the row matches the map. A key that is not
	 * present still triggers the full rebuild, and nothing happens while editableTag is false.
	 */
	public void removeTag(int tagIndex) {
		if (!editableTag) {
			return;
		}

		for (TagItem ti : tagMap.values()) {
			ti.dispose();
		}

		tagMap.remove(tagIndex);

		for (TagItem ti : tagMap.values()) {
			ti.drawTag();
		}

		composite.layout();
		int heigh = 23 + tagMap.values().size() * 110 / 300 * 23;
		scrolledComposite.setMinHeight(heigh);

	}

	/**
	 * Unlike removeTag, this ignores editableTag.
	 */
	public void removeAllTag() {

		for (TagItem ti : tagMap.values()) {
			ti.dispose();
		}
		tagMap.clear();
		composite.layout();
		int heigh = 23 + tagMap.values().size() * 110 / 300 * 23;
		scrolledComposite.setMinHeight(heigh);
	}

	/**
	 * Returns a new raw list of TagItem objects, so adding or removing entries in it leaves tagMap
	 * untouched.
	 */
	public List getTags() {
		return new ArrayList<>(tagMap.values());
	}

	public class TagItem {

		public String tagName;
		public long tagId;
		private int tagIndex;
		private TagContainer parent;
		private Composite composite_1;
		private Text txtBajaga;

		public TagItem(String tagName, int tagIndex, TagContainer parent) {
			this.tagName = tagName;
			this.tagIndex = tagIndex;
			this.parent = parent;
		}

		/**
		 * Builds a fresh bordered chip on each call; the caller must dispose the previous one
		 * first, as removeTag does, or it stays on screen.
		 */
		public void drawTag() {
			try {
				composite_1 = new Composite(parent.getComposite(), SWT.BORDER);

				RowLayout rl_composite_1 = new RowLayout(SWT.HORIZONTAL);
				rl_composite_1.marginLeft = 0;
				rl_composite_1.marginRight = 0;
				rl_composite_1.marginTop = 0;
				rl_composite_1.marginBottom = 0;
				rl_composite_1.spacing = 0;
				rl_composite_1.marginWidth = 0;
				composite_1.setLayout(rl_composite_1);
				composite_1.setBackground(SWTResourceManager.getColor(SWT.COLOR_INFO_BACKGROUND));

				Label btnNewButton = new Label(composite_1, SWT.NONE);
				btnNewButton.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseDown(MouseEvent arg0) {
						// tagIndex equals this chip's key in tagMap, so the click removes exactly
						// this entry.
						parent.removeTag(tagIndex);
					}
				});

				btnNewButton.setLayoutData(new RowData(16, 16));
				btnNewButton.setImage(SWTResourceManager.getImage(TagContainer.class, "/images/icons-delete-icon.png"));
				btnNewButton.setBackground(SWTResourceManager.getColor(SWT.COLOR_INFO_BACKGROUND));

				Label btnNewButton_1 = new Label(composite_1, SWT.NONE);
				btnNewButton_1.setLayoutData(new RowData(16, 16));

				if (containerType == CONTAINER_TYPE_TAG)
					btnNewButton_1.setImage(SWTResourceManager.getImage(TagContainer.class, "/images/icons-tag-icon.png"));
				else if (containerType == CONTAINER_TYPE_CATEGORY)
					btnNewButton_1.setImage(SWTResourceManager.getImage(TagContainer.class, "/images/icons-category-icon.png"));

				btnNewButton_1.setBackground(SWTResourceManager.getColor(SWT.COLOR_INFO_BACKGROUND));

				txtBajaga = new Text(composite_1, SWT.READ_ONLY);
				txtBajaga.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseDown(MouseEvent e) {
						// The text is read-only, so a click only selects the whole name.
						txtBajaga.setSelection(0, tagName.length());
					}
				});
				txtBajaga.setText(tagName);
				txtBajaga.setBackground(SWTResourceManager.getColor(SWT.COLOR_INFO_BACKGROUND));
				txtBajaga.setEditable(false);
			}

			catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}

		}

		/**
		 * Requires drawTag to have run, since composite_1 is only created there.
		 */
		public void dispose() {
			composite_1.dispose();
		}

	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

}
