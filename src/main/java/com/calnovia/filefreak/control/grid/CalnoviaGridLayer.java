/*
 * Builds a NatTable grid of file rows with sorting, a filter row, single-row selection, a
 * row-number header and icon-decorated columns. Data flows from the supplied list into a
 * GlazedLists EventList, then a SortedList ordered by the shared file comparator, then a
 * FilterList. The body data provider, the icon painters and the row-number width all read the
 * FilterList, so every row index they see is a position after sorting and filtering. Clicking a
 * column header re-sorts the SortedList, and typing in the filter row changes the FilterList's
 * matcher. Column rendering is keyed by string labels: addOverrides attaches a label to each
 * configured column, and addColumnHighlight registers the style, painter and converter for those
 * labels on a config registry.
 */
package com.calnovia.filefreak.control.grid;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.matchers.CompositeMatcherEditor;

import com.calnovia.filefreak.FFStyleParams;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.EControlSide;
import com.calnovia.filefreak.utils.LestGridConfig;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.widgets.nattable.config.CellConfigAttributes;
import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.data.IColumnPropertyAccessor;
import org.eclipse.nebula.widgets.nattable.data.IDataProvider;
import org.eclipse.nebula.widgets.nattable.data.IRowIdAccessor;
import org.eclipse.nebula.widgets.nattable.data.ListDataProvider;
import org.eclipse.nebula.widgets.nattable.data.ReflectiveColumnPropertyAccessor;
import org.eclipse.nebula.widgets.nattable.data.convert.DisplayConverter;
import org.eclipse.nebula.widgets.nattable.data.convert.IDisplayConverter;
import org.eclipse.nebula.widgets.nattable.extension.glazedlists.GlazedListsEventLayer;
import org.eclipse.nebula.widgets.nattable.extension.glazedlists.GlazedListsSortModel;
import org.eclipse.nebula.widgets.nattable.extension.glazedlists.filterrow.DefaultGlazedListsFilterStrategy;
import org.eclipse.nebula.widgets.nattable.extension.glazedlists.groupBy.GroupByModel;
import org.eclipse.nebula.widgets.nattable.filterrow.FilterRowHeaderComposite;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import org.eclipse.nebula.widgets.nattable.grid.data.DefaultColumnHeaderDataProvider;
import org.eclipse.nebula.widgets.nattable.grid.data.DefaultCornerDataProvider;
import org.eclipse.nebula.widgets.nattable.grid.data.DefaultRowHeaderDataProvider;
import org.eclipse.nebula.widgets.nattable.grid.layer.ColumnHeaderLayer;
import org.eclipse.nebula.widgets.nattable.grid.layer.CornerLayer;
import org.eclipse.nebula.widgets.nattable.grid.layer.DefaultColumnHeaderDataLayer;
import org.eclipse.nebula.widgets.nattable.grid.layer.DefaultRowHeaderDataLayer;
import org.eclipse.nebula.widgets.nattable.grid.layer.GridLayer;
import org.eclipse.nebula.widgets.nattable.grid.layer.RowHeaderLayer;
import org.eclipse.nebula.widgets.nattable.layer.AbstractLayerTransform;
import org.eclipse.nebula.widgets.nattable.layer.DataLayer;
import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.AggregateConfigLabelAccumulator;
import org.eclipse.nebula.widgets.nattable.layer.cell.ColumnOverrideLabelAccumulator;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.nebula.widgets.nattable.layer.stack.DefaultBodyLayerStack;
import org.eclipse.nebula.widgets.nattable.painter.cell.ImagePainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.TextPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.decorator.CellPainterDecorator;
import org.eclipse.nebula.widgets.nattable.selection.RowSelectionModel;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.sort.SortHeaderLayer;
import org.eclipse.nebula.widgets.nattable.style.CellStyleAttributes;
import org.eclipse.nebula.widgets.nattable.style.DisplayMode;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;
import org.eclipse.nebula.widgets.nattable.style.Style;
import org.eclipse.nebula.widgets.nattable.ui.util.CellEdgeEnum;
import org.eclipse.nebula.widgets.nattable.util.GUIHelper;
import org.eclipse.nebula.widgets.nattable.util.IClientAreaProvider;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * Grid of rows of type Row; the row id accessor, the painters and the per-row label accumulator
 * all cast rows to LestFileAdapter, so in practice rows must be of that type.
 */
public class CalnoviaGridLayer<Row> extends GridLayer {

	/**
	 * Label names that entries of the grid config's column override array may name;
	 * addColumnHighlight registers a style, painter or display converter for most of them, and
	 * CENTER, TEXT and NUMBER differ only in horizontal alignment.
	 */
	public static final String COLUMN_LABEL_CENTER = "ColumnLabel_center";
	public static final String COLUMN_LABEL_TEXT = "ColumnLabel_text";
	public static final String COLUMN_LABEL_NUMBER = "ColumnLabel_number";
	public static final String COLUMN_LABEL_NAME = "ColumnLabel_name";
	public static final String COLUMN_LABEL_DATE = "ColumnLabel_date";
	public static final String COLUMN_LABEL_BOOLEAN = "ColumnLabel_boolean";
	public static final String COLUMN_LABEL_INT = "ColumnLabel_int";
	public static final String COLUMN_LABEL_BOOKMARK = "ColumnLabel_bookmark";
	public static final String COLUMN_LABEL_INDEX = "ColumnLabel_index";
	public static final String COLUMN_LABEL_RATING = "ColumnLabel_rating";
	public static final String COLUMN_LABEL_TAG = "ColumnLabel_tag";
	public static final String COLUMN_LABEL_TAG2 = "ColumnLabel_tag2";
	public static final String COLUMN_LABEL_CATEGORIES = "ColumnLabel_categories";
	/**
	 * An override entry equal to this value means the column gets no override label; addOverrides
	 * skips it.
	 */
	public static final String COLUMN_LABEL_NONE = "NONE";

	public static final String BOOKMARK_YELLOW_LABEL = "BookmarkYellowLabel";
	public static final String BOOKMARK_RED_LABEL = "BookmarkRedLabel";
	public static final String BOOKMARK_GREEN_LABEL = "BookmarkGreenLabel";
	/**
	 * SELECTION_LABEL, HIDDEN_LABEL and DROP_FOCUS_LABEL are attached per row by the accumulator
	 * in addOverrides, based on flags on the row object rather than on the selection layer.
	 */
	public static final String SELECTION_LABEL = "SelectionLabel";
	public static final String HIDDEN_LABEL = "HiddenLabel";
	public static final String DROP_FOCUS_LABEL = "DropFocusLabel";

	private ListDataProvider<Row> bodyDataProvider;
	private SelectionLayer selectionLayer;

	private CalnoviaListsColumnHeaderLayerStack columnHeaderLayerStack;
	private GroupByModel groupByModel = new GroupByModel();

	private DefaultRowHeaderDataLayer rowHeaderDataLayer;
	private DataLayer bodyDataLayer;

	/**
	 * Chain of GlazedLists views built in the constructor: eventList wraps the data, sortedList
	 * orders it, and filterList filters the sorted view; the grid body shows filterList, so a
	 * change to eventList flows down to the displayed rows.
	 */
	public EventList eventList;
	public SortedList sortedList;
	public FilterList filterList;

	private LestGridConfig gridConfig;

	/**
	 * Only read in the constructor, where the side-view role turns off the horizontal scrollbar.
	 */
	private EGridComponentRole componentRole;

	public ListDataProvider<Row> getBodyDataProvider() {
		return bodyDataProvider;
	}

	public SelectionLayer getSelectionLayer() {
		return selectionLayer;
	}

	public CalnoviaListsColumnHeaderLayerStack getColumnHeaderLayerStack() {
		return columnHeaderLayerStack;
	}

	public GroupByModel getGroupByModel() {
		return groupByModel;
	}

	public DataLayer getDataLayer() {
		return bodyDataLayer;
	}

	public CalnoviaGridLayer(final IConfigRegistry configRegistry, List data, Class<?> rowClass, LestGridConfig gridConfig,
			EGridComponentRole componentRole) {
		// Passing true makes GridLayer apply NatTable's default grid configuration, on top of
		// which the styles and labels below are registered.
		super(true);

		this.gridConfig = gridConfig;
		this.componentRole = componentRole;
		// The reflective accessor maps column index i to propertyNames[i], so this order defines
		// the column indices; the hard-coded columns 0 and 3 in getDataValue depend on it.
		String[] propertyNames = gridConfig.getColumnNames();

		try {

			Style rowStyle = new Style();
			rowStyle.setAttributeValue(CellStyleAttributes.BACKGROUND_COLOR,
					FFStyleParams.getInstance().getTabsBackColor());
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE, rowStyle, DisplayMode.NORMAL,
					GridRegion.FILTER_ROW);

			// Build the map from property name to label
			Map<String, String> propertyToLabelMap = new LinkedHashMap<String, String>();
			// Assumes the label array is at least as long as the name array; a shorter one throws
			// ArrayIndexOutOfBoundsException, which the catch below rethrows. LinkedHashMap keeps
			// the configured column order.
			for (int i = 0; i < gridConfig.getColumnNames().length; i++) {
				propertyToLabelMap.put(gridConfig.getColumnNames()[i], gridConfig.getColumnLabelNames()[i]);
			}

			eventList = GlazedLists.eventList(data);

			// The shared comparator sets the initial row order before any header click changes the
			// sort.
			sortedList = new SortedList<>(eventList, CalnoviaGridUtils.getInstance().getLestFileComparator());

			// With no matcher yet, the FilterList passes every row; the composite matcher editor
			// is attached further down.
			filterList = new FilterList<>(sortedList);

			IColumnPropertyAccessor<Row> columnPropertyAccessor = new ReflectiveColumnPropertyAccessor<Row>(propertyNames) {
				@Override
				public Object getDataValue(Object rowObject, int columnIndex) {

					if (rowObject instanceof LestFileAdapter) {
						LestFileAdapter lfa = (LestFileAdapter) rowObject;
						// A parent row shows only column 0; for every other column null is
						// returned before the column 3 check, so a parent row with columnIndex 3
						// is blank.
						if (lfa.isParent() && columnIndex != 0)
							return null;
						// Column 3 bypasses reflection: a directory yields null so the cell is
						// empty, and a file yields getSize().
						if (lfa.isDirectory() && columnIndex == 3)
							return null;
						if (!lfa.isDirectory() && columnIndex == 3)
							return lfa.getSize();
					}

					// Every other case, and any row that is not a LestFileAdapter, falls back to
					// the reflective getter for propertyNames[columnIndex].
					return super.getDataValue((Row) rowObject, columnIndex);
				}

			};

			// Because the provider reads filterList, a body row position is an index into the
			// filtered, sorted view, which is what the painters below rely on.
			bodyDataProvider = new ListDataProvider<Row>(filterList, columnPropertyAccessor);
			bodyDataLayer = new DataLayer(bodyDataProvider);
			// Listens to filterList and turns its change events into NatTable refreshes, so data,
			// sort and filter changes repaint the body.
			GlazedListsEventLayer<Row> glazedListsEventLayer = new GlazedListsEventLayer<Row>(bodyDataLayer, filterList);
			DefaultBodyLayerStack bodyLayer = new DefaultBodyLayerStack(glazedListsEventLayer);
			this.selectionLayer = bodyLayer.getSelectionLayer();
			// Selection is keyed by row id, here the file path, so a selected row stays selected
			// when sorting or filtering moves it to another position.
			selectionLayer.setSelectionModel(new RowSelectionModel(selectionLayer, bodyDataProvider,
					new IRowIdAccessor<LestFileAdapter>() {
						@Override
						public Serializable getRowId(LestFileAdapter rowObject) {
							return rowObject.getPath();
						}
					}));
			selectionLayer.getSelectionModel().setMultipleSelectionAllowed(false);

			// addOverrides, called at the end of this constructor, sets a new aggregate
			// accumulator on the same data layer, which takes the place of this one.
			ColumnOverrideLabelAccumulator bodyLabelAccumulator = new ColumnOverrideLabelAccumulator(bodyDataLayer);
			bodyDataLayer.setConfigLabelAccumulator(bodyLabelAccumulator);

			// Header cells show the label mapped from each property name in propertyToLabelMap.
			IDataProvider columnHeaderDataProvider = new DefaultColumnHeaderDataProvider(propertyNames, propertyToLabelMap);

			// The header stack sorts sortedList, which sits above filterList, so filtering always
			// applies to the current sort order.
			columnHeaderLayerStack = new CalnoviaListsColumnHeaderLayerStack(columnHeaderDataProvider, sortedList,
					columnPropertyAccessor, configRegistry, bodyLayer);

			// The composite editor starts with no member matchers and so matches all rows; the
			// filter strategy adds per-column matchers as filter-row values are entered.
			CompositeMatcherEditor<Row> autoFilterMatcherEditor = new CompositeMatcherEditor<Row>();
			filterList.setMatcherEditor(autoFilterMatcherEditor);
			FilterRowHeaderComposite<Row> filterRowHeaderLayer = new FilterRowHeaderComposite(
					new DefaultGlazedListsFilterStrategy(filterList, autoFilterMatcherEditor, columnPropertyAccessor, configRegistry),
					columnHeaderLayerStack, columnHeaderDataProvider, configRegistry);

			// Publishes the filter row composite on the configurer singleton for access from
			// outside the grid; each new grid overwrites the previous value.
			FileFreakConfigurer.getInstance().filterRowHeaderLayer = filterRowHeaderLayer;

			ColumnOverrideLabelAccumulator labelAccumulator = new ColumnOverrideLabelAccumulator(
					columnHeaderLayerStack.getDataLayer());
			columnHeaderLayerStack.getDataLayer().setConfigLabelAccumulator(labelAccumulator);

			// Row header numbers are derived from the body provider, so the row count follows the
			// filtered list.
			DefaultRowHeaderDataProvider rowHeaderDataProvider = new DefaultRowHeaderDataProvider(bodyDataProvider);
			rowHeaderDataLayer = new DefaultRowHeaderDataLayer(rowHeaderDataProvider);

			RowHeaderLayer rowHeaderLayer = new RowHeaderLayer(rowHeaderDataLayer, bodyLayer, bodyLayer.getSelectionLayer());

			DefaultCornerDataProvider cornerDataProvider = new DefaultCornerDataProvider(columnHeaderDataProvider,
					rowHeaderDataProvider);
			DataLayer cornerDataLayer = new DataLayer(cornerDataProvider);
			// The corner spans the row header's width and the height of the column header plus
			// filter row.
			CornerLayer cornerLayer = new CornerLayer(cornerDataLayer, rowHeaderLayer, filterRowHeaderLayer);

			if (componentRole.equals(EGridComponentRole.ROLE_SIDE_VIEW))
				bodyLayer.getViewportLayer().setHorizontalScrollbarEnabled(false);

			// set the top level layer
			setBodyLayer(bodyLayer);
			setColumnHeaderLayer(filterRowHeaderLayer);
			setRowHeaderLayer(rowHeaderLayer);
			setCornerLayer(cornerLayer);

			// Installs the aggregate label accumulator that maps columns to override labels and
			// rows to state labels.
			addOverrides(bodyDataLayer);

			// A width of 0 hides the row-number column. The initial width uses data.size();
			// refreshRowNumberWidth later recomputes it from the visible row count.
			if (FFStyleParams.getInstance().isShowRowNumberColumn()) {
				rowHeaderDataLayer.setColumnWidthByPosition(0, getRowNumberWidth(data.size()));
			} else {
				rowHeaderDataLayer.setColumnWidthByPosition(0, 0);
			}

		} catch (Exception err) {
			// Any construction failure is logged and rethrown wrapped, so no partly built grid is
			// returned.
			LestLogger.getInstance().writeLog(err);
			throw new IllegalStateException(err);
		}

	}

	/**
	 * Picks a row-header width that fits the digit count of the row count: up to 99 rows give 25,
	 * 100 to 999 give 30, 1000 to 9999 give 40, up to 99999 give 50, up to 999999 give 60, and
	 * anything larger gives 70. For example, 1500 rows fails the first three tests, passes size >
	 * 999 and returns 40.
	 */
	private int getRowNumberWidth(int size) {
		int res = 25;

		if (size > 999999)
			return 70;
		if (size > 99999)
			return 60;
		if (size > 9999)
			return 50;
		if (size > 999)
			return 40;
		if (size > 99) {
			return 30;
		}

		return res;
	}

	@Override
	public void setClientAreaProvider(IClientAreaProvider clientAreaProvider) {
		super.setClientAreaProvider(clientAreaProvider);
	}

	/**
	 * Registers font, alignment, painter and display converter per column label, so a column shows
	 * this rendering only if addOverrides gave it the matching label. Exceptions are logged and
	 * swallowed, so a failure part-way leaves earlier registrations in place and later ones
	 * missing.
	 */
	public void addColumnHighlight(IConfigRegistry configRegistry) {

		try {

			Font gridFont;

			// The explorer grid, with side SIDE_NONE, uses the explorer table font; any side grid
			// uses the side font.
			if (gridConfig.getGridSide() == EControlSide.SIDE_NONE)
				gridFont = FFStyleParams.getInstance().getTableFontExplorer();
			else
				gridFont = FFStyleParams.getInstance().getTableFontSide();

			Style styleCenter = new Style();
			styleCenter.setAttributeValue(CellStyleAttributes.FONT, gridFont);
			// Each style is registered for both NORMAL and SELECT so the font and alignment stay
			// the same when a row is selected.
			styleCenter.setAttributeValue(CellStyleAttributes.HORIZONTAL_ALIGNMENT, HorizontalAlignmentEnum.CENTER);
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE, styleCenter, DisplayMode.NORMAL,
					COLUMN_LABEL_CENTER);
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE, styleCenter, DisplayMode.SELECT,
					COLUMN_LABEL_CENTER);

			Style styleText = new Style();
			styleText.setAttributeValue(CellStyleAttributes.FONT, gridFont);
			styleText.setAttributeValue(CellStyleAttributes.HORIZONTAL_ALIGNMENT, HorizontalAlignmentEnum.LEFT);
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE, styleText, DisplayMode.NORMAL,
					COLUMN_LABEL_TEXT);
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE, styleText, DisplayMode.SELECT,
					COLUMN_LABEL_TEXT);

			Style styleNumber = new Style();
			styleNumber.setAttributeValue(CellStyleAttributes.FONT, gridFont);
			styleNumber.setAttributeValue(CellStyleAttributes.HORIZONTAL_ALIGNMENT, HorizontalAlignmentEnum.RIGHT);
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE, styleNumber, DisplayMode.NORMAL,
					COLUMN_LABEL_NUMBER);
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE, styleNumber, DisplayMode.SELECT,
					COLUMN_LABEL_NUMBER);

			// The millions converter is registered only for NORMAL mode on number-labelled cells.
			configRegistry.registerConfigAttribute(CellConfigAttributes.DISPLAY_CONVERTER,
					CalnoviaGridUtils.getInstance().getMillionsDisplayConverter(), DisplayMode.NORMAL, COLUMN_LABEL_NUMBER);

			// Draws the text with an icon on its left edge; the trailing true makes the text start
			// after the icon rather than beneath it.
			CellPainterDecorator painterDecorator = new CellPainterDecorator(new TextPainter(), CellEdgeEnum.LEFT,
					new MyImagePainter(), true);
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER, painterDecorator, DisplayMode.NORMAL,
					COLUMN_LABEL_NAME);

			Style styleName = new Style();
			styleName.setAttributeValue(CellStyleAttributes.FONT, gridFont);
			styleName.setAttributeValue(CellStyleAttributes.HORIZONTAL_ALIGNMENT, HorizontalAlignmentEnum.LEFT);
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE, styleName, DisplayMode.NORMAL,
					COLUMN_LABEL_NAME);
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE, styleName, DisplayMode.SELECT,
					COLUMN_LABEL_NAME);

			CellPainterDecorator painterDecoratorDate = new CellPainterDecorator(new TextPainter(), CellEdgeEnum.LEFT,
					new DatePainter(), true);
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER, painterDecoratorDate, DisplayMode.NORMAL,
					COLUMN_LABEL_DATE);
			// Date cells reuse the name style, left-aligned in the grid font.
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE, styleName, DisplayMode.NORMAL,
					COLUMN_LABEL_DATE);
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE, styleName, DisplayMode.SELECT,
					COLUMN_LABEL_DATE);
			configRegistry.registerConfigAttribute(CellConfigAttributes.DISPLAY_CONVERTER,
					CalnoviaGridUtils.getInstance().getDateFormatter(), DisplayMode.NORMAL, COLUMN_LABEL_DATE);

			/*
			 * Bookmark related painter
			 */
			CellPainterDecorator painterDecoratorBookmark = new CellPainterDecorator(new TextPainter(), CellEdgeEnum.LEFT,
					new BookmarkPainter(), true);
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER, painterDecoratorBookmark, DisplayMode.NORMAL,
					COLUMN_LABEL_BOOKMARK);
			// With showText false the converter turns any non-null value into an empty string, so
			// the bookmark column shows only its icon; the index and rating columns below are set
			// up the same way.
			configRegistry.registerConfigAttribute(CellConfigAttributes.DISPLAY_CONVERTER, getBookmarkFormatter(false),
					DisplayMode.NORMAL, COLUMN_LABEL_BOOKMARK);

			/*
			 * Index related painter
			 */
			CellPainterDecorator painterDecoratorIndexed = new CellPainterDecorator(new TextPainter(), CellEdgeEnum.LEFT,
					new IndexPainter(), true);
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER, painterDecoratorIndexed, DisplayMode.NORMAL,
					COLUMN_LABEL_INDEX);
			configRegistry.registerConfigAttribute(CellConfigAttributes.DISPLAY_CONVERTER, getBookmarkFormatter(false),
					DisplayMode.NORMAL, COLUMN_LABEL_INDEX);

			/*
			 * Rating related painter
			 */
			CellPainterDecorator painterDecoratorRating = new CellPainterDecorator(new TextPainter(), CellEdgeEnum.LEFT,
					new RatingPainter(), true);
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER, painterDecoratorRating, DisplayMode.NORMAL,
					COLUMN_LABEL_RATING);
			configRegistry.registerConfigAttribute(CellConfigAttributes.DISPLAY_CONVERTER, getBookmarkFormatter(false),
					DisplayMode.NORMAL, COLUMN_LABEL_RATING);

			/*
			 * Tag related painter
			 */
			CellPainterDecorator painterDecoratorTag = new CellPainterDecorator(new TextPainter(), CellEdgeEnum.LEFT,
					new TagPainter(), true);
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER, painterDecoratorTag, DisplayMode.NORMAL,
					COLUMN_LABEL_TAG);
			configRegistry.registerConfigAttribute(CellConfigAttributes.DISPLAY_CONVERTER, getBookmarkFormatter(false),
					DisplayMode.NORMAL, COLUMN_LABEL_TAG);

			// TAG2 reuses the tag icon painter but passes showText true, so the tag text is drawn
			// beside the icon.
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER, painterDecoratorTag, DisplayMode.NORMAL,
					COLUMN_LABEL_TAG2);
			configRegistry.registerConfigAttribute(CellConfigAttributes.DISPLAY_CONVERTER, getBookmarkFormatter(true),
					DisplayMode.NORMAL, COLUMN_LABEL_TAG2);

			/*
			 * Categories related painter
			 */
			CellPainterDecorator painterDecoratorCategory = new CellPainterDecorator(new TextPainter(), CellEdgeEnum.LEFT,
					new CategoryPainter(), true);
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER, painterDecoratorCategory, DisplayMode.NORMAL,
					COLUMN_LABEL_CATEGORIES);
			// Categories show their text next to the icon.
			configRegistry.registerConfigAttribute(CellConfigAttributes.DISPLAY_CONVERTER, getBookmarkFormatter(true),
					DisplayMode.NORMAL, COLUMN_LABEL_CATEGORIES);

		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	/**
	 * Converter for icon columns: null stays null, and a non-null value becomes its toString()
	 * when showText is true or an empty string otherwise.
	 */
	public IDisplayConverter getBookmarkFormatter(boolean showText) {
		return new DisplayConverter() {
			@Override
			public Object canonicalToDisplayValue(Object canonicalValue) {
				if (canonicalValue == null)
					return null;

				if (showText)
					return canonicalValue.toString();
				else
					return "";
			}

			@Override
			public Object displayToCanonicalValue(Object displayValue) {
				// Editing back returns the text only when showText is true and the value is
				// non-null; every other case yields an empty string.
				if (displayValue != null && showText)
					return displayValue.toString();
				else
					return "";
			}
		};
	}

	/**
	 * Builds the body's label pipeline in order: column override labels from the grid config, then
	 * a second column accumulator with no overrides registered, then per-row state labels.
	 */
	private void addOverrides(DataLayer bodyDataLayer) {

		try {
			AggregateConfigLabelAccumulator aggregrateConfigLabelAccumulator = new AggregateConfigLabelAccumulator();
			bodyDataLayer.setConfigLabelAccumulator(aggregrateConfigLabelAccumulator);

			ColumnOverrideLabelAccumulator columnLabelAccumulator = new ColumnOverrideLabelAccumulator(bodyDataLayer);
			ColumnOverrideLabelAccumulator bodyLabelAccumulator = new ColumnOverrideLabelAccumulator(bodyDataLayer);

			aggregrateConfigLabelAccumulator.add(columnLabelAccumulator);
			aggregrateConfigLabelAccumulator.add(bodyLabelAccumulator);

			aggregrateConfigLabelAccumulator.add(new IConfigLabelAccumulator() {
				@Override
				public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
					// At the data layer, rowPosition is an index into bodyDataProvider, which
					// reads filterList; the cast assumes LestFileAdapter rows.
					LestFileAdapter lfa = (LestFileAdapter) bodyDataProvider.getRowObject(rowPosition);

					if (lfa != null) {
						if (lfa.isHidden())
							configLabels.addLabel(HIDDEN_LABEL);

						// Drop focus takes precedence over selection; a drag-focused row never
						// also receives SELECTION_LABEL, while HIDDEN_LABEL can combine with
						// either.
						if (lfa.isDragFocused())
							configLabels.addLabel(DROP_FOCUS_LABEL);
						else if (lfa.isSelected())
							configLabels.addLabel(SELECTION_LABEL);
					}
				}
			});

			// Entry i of the override array labels column i; "NONE" entries are skipped, leaving
			// that column without an override label.
			for (int i = 0; i < gridConfig.getColumnOverrides().length; i++) {
				if (!gridConfig.getColumnOverrides()[i].equals(COLUMN_LABEL_NONE))
					columnLabelAccumulator.registerColumnOverrides(i, gridConfig.getColumnOverrides()[i]);
			}

			// Widths are either fixed pixel widths for every column or percentages of the
			// available width; in percentage mode the loop starts at 1, so column 0 gets no
			// explicit percentage here.
			if (!gridConfig.isColumnWidthIsPercentage()) {
				bodyDataLayer.setColumnPercentageSizing(false);
				for (int i = 0; i < gridConfig.getColumnsWidth().length; i++)
					bodyDataLayer.setDefaultColumnWidthByPosition(i, gridConfig.getColumnsWidth()[i]);
			} else {
				bodyDataLayer.setColumnPercentageSizing(true);
				for (int i = 1; i < gridConfig.getColumnsWidth().length; i++)
					bodyDataLayer.setColumnWidthPercentageByPosition(i, gridConfig.getColumnsWidth()[i]);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	/**
	 * Column header stack with sorting: a header data layer, a header layer tied to the body, and
	 * a sort layer on top, which is exposed as this transform's underlying layer.
	 */
	public class CalnoviaListsColumnHeaderLayerStack<T> extends AbstractLayerTransform {

		private IDataProvider dataProvider;
		private DefaultColumnHeaderDataLayer dataLayer;
		private ColumnHeaderLayer columnHeaderLayer;
		private SortHeaderLayer<T> sortHeaderLayer;

		public CalnoviaListsColumnHeaderLayerStack(IDataProvider dataProvider, SortedList<T> sortedList,
				IColumnPropertyAccessor<T> columnPropertyAccessor, IConfigRegistry configRegistry,
				DefaultBodyLayerStack bodyLayerStack) {
			this.dataProvider = dataProvider;

			this.dataLayer = new DefaultColumnHeaderDataLayer(dataProvider);

			Style rowStyle = new Style();
			// Registers a light blue background for cells labelled "COLUMN_GROUP_HEADER".
			rowStyle.setAttributeValue(CellStyleAttributes.BACKGROUND_COLOR, GUIHelper.getColor(197, 212, 231));
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE, rowStyle, DisplayMode.NORMAL,
					"COLUMN_GROUP_HEADER");

			// Tying the header layer to the body stack and its selection layer keeps headers
			// aligned with column reorder and hide operations and lets them highlight for selected
			// columns.
			this.columnHeaderLayer = new ColumnHeaderLayer(dataLayer, bodyLayerStack, bodyLayerStack.getSelectionLayer());

			// The GlazedLists sort model sorts sortedList by the accessor's column values, using
			// the header data layer to resolve per-column config such as comparators.
			this.sortHeaderLayer = new SortHeaderLayer<T>(columnHeaderLayer,
					new GlazedListsSortModel(sortedList, columnPropertyAccessor, configRegistry, dataLayer));
			setUnderlyingLayer(sortHeaderLayer);
		}

		@Override
		public void setClientAreaProvider(IClientAreaProvider clientAreaProvider) {
			super.setClientAreaProvider(clientAreaProvider);
		}

		public DataLayer getDataLayer() {
			return this.dataLayer;
		}

		public IDataProvider getDataProvider() {
			return this.dataProvider;
		}

		public ColumnHeaderLayer getColumnHeaderLayer() {
			return this.columnHeaderLayer;
		}

		public SortHeaderLayer getSortHeaderLayer() {
			return this.sortHeaderLayer;
		}
	}

	/**
	 * Name-column icon: cell.getRowIndex() indexes filterList because the body data layer reads
	 * that list, and the image comes from the helper based on the row's file.
	 */
	class MyImagePainter extends ImagePainter {
		@Override
		protected Image getImage(ILayerCell cell, IConfigRegistry configRegistry) {
			LestFileAdapter lfa = (LestFileAdapter) filterList.get(cell.getRowIndex());
			return LestImageHelper.getInstance().getImage(lfa);
		}
	}

	class BookmarkPainter extends ImagePainter {
		@Override
		protected Image getImage(ILayerCell cell, IConfigRegistry configRegistry) {
			Image image = null;

			LestFileAdapter lfa = (LestFileAdapter) filterList.get(cell.getRowIndex());

			// Bookmarked rows get the bookmark image; otherwise null leaves the cell without an
			// icon.
			if (lfa.getBookmark())
				image = LestImageHelper.getInstance().imageBookmark;

			return image;
		}
	}

	class IndexPainter extends ImagePainter {
		@Override
		protected Image getImage(ILayerCell cell, IConfigRegistry configRegistry) {
			Image image = null;

			LestFileAdapter lfa = (LestFileAdapter) filterList.get(cell.getRowIndex());

			if (lfa.isIndexed())
				image = LestImageHelper.getInstance().imageIndex;

			return image;
		}
	}

	class RatingPainter extends ImagePainter {
		@Override
		protected Image getImage(ILayerCell cell, IConfigRegistry configRegistry) {
			Image image = null;

			LestFileAdapter lfa = (LestFileAdapter) filterList.get(cell.getRowIndex());

			// Marks 1 to 5 map to the five rating images; any other value, for example 0, draws no
			// icon.
			if (lfa.getMark() == 1)
				image = LestImageHelper.getInstance().imageRating1;
			else if (lfa.getMark() == 2)
				image = LestImageHelper.getInstance().imageRating2;
			else if (lfa.getMark() == 3)
				image = LestImageHelper.getInstance().imageRating3;
			else if (lfa.getMark() == 4)
				image = LestImageHelper.getInstance().imageRating4;
			else if (lfa.getMark() == 5)
				image = LestImageHelper.getInstance().imageRating5;

			return image;
		}
	}

	class TagPainter extends ImagePainter {
		@Override
		protected Image getImage(ILayerCell cell, IConfigRegistry configRegistry) {
			Image image = null;

			LestFileAdapter lfa = (LestFileAdapter) filterList.get(cell.getRowIndex());

			// No tag icon when the tag collection is null or empty.
			if (lfa.getTags() != null && !(lfa.getTags().isEmpty()))
				image = LestImageHelper.getInstance().imageTag;

			return image;
		}
	}

	class CategoryPainter extends ImagePainter {
		@Override
		protected Image getImage(ILayerCell cell, IConfigRegistry configRegistry) {
			Image image = null;

			LestFileAdapter lfa = (LestFileAdapter) filterList.get(cell.getRowIndex());

			if (lfa.getCategories() != null && !(lfa.getCategories().isEmpty()))
				image = LestImageHelper.getInstance().imageCategories;

			return image;
		}
	}

	class DatePainter extends ImagePainter {
		@Override
		protected Image getImage(ILayerCell cell, IConfigRegistry configRegistry) {
			Image image = null;

			LestFileAdapter lfa = (LestFileAdapter) filterList.get(cell.getRowIndex());

			// Checked for nulls, and a row named "[..]" gets no calendar icon.
			if (lfa != null && lfa.getName() != null && !lfa.getName().equals("[..]")) {
				image = LestImageHelper.getInstance().imageCalendar;
			}

			return image;
		}
	}

	/**
	 * Recomputes the row-number width from filterList.size(), the visible row count, rather than
	 * the original data size; for example, 120 visible rows give a width of 30.
	 */
	public void refreshRowNumberWidth() {
		if (FFStyleParams.getInstance().isShowRowNumberColumn()) {
			rowHeaderDataLayer.setColumnWidthByPosition(0, getRowNumberWidth(filterList.size()));
		} else {
			rowHeaderDataLayer.setColumnWidthByPosition(0, 0);
		}
	}
}
