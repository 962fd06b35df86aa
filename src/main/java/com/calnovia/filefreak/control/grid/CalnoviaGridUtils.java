/*
 * Builds NatTable helpers for a file grid: number and date display converters, a file comparator,
 * and a registry configuration that binds sort comparators to columns through labels.
 * getCustomComparatorConfiguration gives each column the label named in the grid configuration,
 * then registers one comparator under each label, so a column sorts with the comparator whose
 * label it carries. Every column comparator reads the current direction of one fixed column from
 * the sort header layer on each call. Two comparators also look up directory names or dates in
 * maps held by the grid passed in.
 */
package com.calnovia.filefreak.control.grid;

import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.LestGridConfig;
import com.calnovia.filefreak.utils.LestLogger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import org.eclipse.nebula.widgets.nattable.config.AbstractRegistryConfiguration;
import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.config.IConfiguration;
import org.eclipse.nebula.widgets.nattable.data.convert.DisplayConverter;
import org.eclipse.nebula.widgets.nattable.data.convert.IDisplayConverter;
import org.eclipse.nebula.widgets.nattable.layer.AbstractLayer;
import org.eclipse.nebula.widgets.nattable.layer.cell.ColumnOverrideLabelAccumulator;
import org.eclipse.nebula.widgets.nattable.sort.SortConfigAttributes;
import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;
import org.eclipse.nebula.widgets.nattable.sort.SortHeaderLayer;
import org.eclipse.nebula.widgets.nattable.style.DisplayMode;

public class CalnoviaGridUtils {
	/**
	 * These labels are matched twice: a column's entry in the grid configuration picks one, and
	 * configureRegistry registers a comparator under it, so a new label needs both strings to
	 * match exactly.
	 */
	public final static String CUSTOM_COMPARATOR_LABEL = "customComparatorLabel";
	public final static String CUSTOM_COMPARATOR_NULL = "customComparatorNull";
	public final static String CUSTOM_COMPARATOR_NULL_DATE = "customComparatorNullDate";
	public final static String CUSTOM_COMPARATOR_NULL_SIZE = "customComparatorNullSize";
	public final static String CUSTOM_COMPARATOR_BOOLEAN = "customComparatorBoolean";
	public final static String CUSTOM_COMPARATOR_INT = "customComparatorInt";
	public final static String CUSTOM_COMPARATOR_NULL6 = "customComparatorNull6";
	public final static String CUSTOM_COMPARATOR_NULL7 = "customComparatorNull7";
	public final static String CUSTOM_COMPARATOR_NULL8 = "customComparatorNull8";
	public final static String NO_SORT_LABEL = "noSortLabel";
	/**
	 * A column whose configured entry equals this value gets no override label from the
	 * accumulator.
	 */
	public final static String CUSTOM_COMPARATOR_NONE = "NONE";
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static CalnoviaGridUtils instance;
	
	public static CalnoviaGridUtils getInstance(){
		if(instance==null){
			instance=new CalnoviaGridUtils();
		}
		return instance;
	}

	/**
	 * Each call returns a new converter with its own formatter; canonical values go through
	 * toString and Long.valueOf, so any value whose text is not an integer throws
	 * NumberFormatException.
	 */
	public IDisplayConverter getMillionsDisplayConverter(){
    	return new DisplayConverter() {
    		   // Groups digits by thousands with no fraction digits, e.g. 1234567 shows as
    		   // "1,234,567" in an English locale.
    		   NumberFormat numberFormatter = new DecimalFormat("###,###,###");
    		   
    		  public Object canonicalToDisplayValue(Object canonicalValue) {
    		  	if (canonicalValue == null) {
    		    	return null;
    		  	}
    		  	return numberFormatter.format(Long.valueOf(canonicalValue.toString()));
    		  }

    		  public Object displayToCanonicalValue(Object displayValue) {
    		    // Parsing starts at index 0 and stops at the first character it cannot read, so
    		    // "1,234 KB" gives 1234.
    		    return numberFormatter.parse(displayValue.toString(), new ParsePosition(0)).longValue();
    		  };
    		};
	}
	
	public IDisplayConverter getDateFormatter(){
		return new DisplayConverter() {
			// Minute precision: seconds are not shown, so a shown value converted back gives a
			// date with zero seconds.
			private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");   

			public Object canonicalToDisplayValue(Object canonicalValue) {
				if (canonicalValue == null) {
					return null;
				}

				return dateFormatter.format((Date) canonicalValue);
			}

			public Object displayToCanonicalValue(Object displayValue) {
				// With a ParsePosition, SimpleDateFormat returns null instead of throwing when the
				// text does not match the pattern.
				return dateFormatter.parse(displayValue.toString(),
						new ParsePosition(0));
			};
		};
	}
	
	/**
	 * Orders files in three tiers: the parent entry, then directories, then other files; within a
	 * tier, names are uppercased before comparing, so "a.txt" and "A.TXT" tie and "b" sorts after
	 * "A".
	 */
	public Comparator getLestFileComparator(){
		return new Comparator(){
			@Override
			public int compare(Object o1, Object o2) {
				LestFileAdapter file1=(LestFileAdapter)o1;
				LestFileAdapter file2=(LestFileAdapter)o2;
				if(file1.isParent() && !file2.isParent()) 
	        		return -1;
				if(!file1.isParent() && file2.isParent()) 
	        		return 1;
				if (file1.isDirectory() && !file2.isDirectory())
					return -1;
				if (!file1.isDirectory() && file2.isDirectory())
					return 1;
				return file1.getName().toUpperCase()
						.compareTo(file2.getName().toUpperCase());
			}
			
		};
	}
	public IConfiguration getCustomComparatorConfiguration(final AbstractLayer columnHeaderDataLayer,
			final LestGridConfig gridConfig, final SortHeaderLayer sortHeaderLayerUp,final CalnoviaUniqueGrid lug) {
		return new AbstractRegistryConfiguration() {
		    public void configureRegistry(IConfigRegistry configRegistry) {
		    	try{
		    		// Column i gets label i only when entry i is not NONE; e.g. entries
		    		// {customComparatorLabel, NONE, customComparatorNullDate} label columns 0 and
		    		// 2 only.
		    		ColumnOverrideLabelAccumulator labelAccumulator = new ColumnOverrideLabelAccumulator(columnHeaderDataLayer);
			    	columnHeaderDataLayer.setConfigLabelAccumulator(labelAccumulator);
		    		for(int i=0;i<gridConfig.getCustomComparators().length;i++){
		    			if(!gridConfig.getCustomComparators()[i].equals(CUSTOM_COMPARATOR_NONE)){
		    				labelAccumulator.registerColumnOverrides(i, 
		    					gridConfig.getCustomComparators()[i]); 
		    			}
		    		}
		    		
		    		// The integer passed to getCustomComparatorNull is the column whose direction
		    		// that comparator reads, so the NULL, NULL6, NULL7 and NULL8 labels follow
		    		// columns 1, 6, 7 and 8.
		    		configRegistry.registerConfigAttribute(
		    			SortConfigAttributes.SORT_COMPARATOR,
		    			getCustomComparator(sortHeaderLayerUp, lug),
		    	    	DisplayMode.NORMAL,
		    	        CUSTOM_COMPARATOR_LABEL);
		    		
		    		configRegistry.registerConfigAttribute(
			    			SortConfigAttributes.SORT_COMPARATOR,
			    			getCustomComparatorNull(sortHeaderLayerUp,1),
			    	    	DisplayMode.NORMAL,
			    	    	CUSTOM_COMPARATOR_NULL);
		    		
		    		configRegistry.registerConfigAttribute(
			    			SortConfigAttributes.SORT_COMPARATOR,
			    			getCustomComparatorNullDate(sortHeaderLayerUp,lug),
			    	    	DisplayMode.NORMAL,
			    	    	CUSTOM_COMPARATOR_NULL_DATE);
		    		configRegistry.registerConfigAttribute(
			    			SortConfigAttributes.SORT_COMPARATOR,
			    			getCustomComparatorNullSize(sortHeaderLayerUp),
			    	    	DisplayMode.NORMAL,
			    	    	CUSTOM_COMPARATOR_NULL_SIZE);
		    		configRegistry.registerConfigAttribute(
			    			SortConfigAttributes.SORT_COMPARATOR,
			    			getCustomComparatorInt(sortHeaderLayerUp),
			    	    	DisplayMode.NORMAL,
			    	    	CUSTOM_COMPARATOR_INT);
		    		configRegistry.registerConfigAttribute(
			    			SortConfigAttributes.SORT_COMPARATOR,
			    			getCustomComparatorBoolean(sortHeaderLayerUp),
			    	    	DisplayMode.NORMAL,
			    	    	CUSTOM_COMPARATOR_BOOLEAN);
		    		configRegistry.registerConfigAttribute(
			    			SortConfigAttributes.SORT_COMPARATOR,
			    			getCustomComparatorNull(sortHeaderLayerUp,6),
			    	    	DisplayMode.NORMAL,
			    	    	CUSTOM_COMPARATOR_NULL6);
		    		configRegistry.registerConfigAttribute(
			    			SortConfigAttributes.SORT_COMPARATOR,
			    			getCustomComparatorNull(sortHeaderLayerUp,7),
			    	    	DisplayMode.NORMAL,
			    	    	CUSTOM_COMPARATOR_NULL7);
		    		configRegistry.registerConfigAttribute(
			    			SortConfigAttributes.SORT_COMPARATOR,
			    			getCustomComparatorNull(sortHeaderLayerUp,8),
			    	    	DisplayMode.NORMAL,
			    	    	CUSTOM_COMPARATOR_NULL8);
		    	}catch(Exception err){
		    		// Any failure, such as a null entry in the comparator array, is logged and
		    		// ends registration at that step, so later labels get no comparator.
		    		LestLogger.getInstance().writeLog(err);
		    	}	
		    }
		};
	}
	/**
	 * Name column comparator keyed on column 0: "[..]" first, then names that are keys of the
	 * grid's dirNameMap, then the rest, each group compared without regard to case. The pinned
	 * cases flip their sign in descending order, so if the sort reverses results for descending
	 * columns, the pinned rows keep their place.
	 */
	public Comparator<?> getCustomComparator(final SortHeaderLayer sortHeaderLayerUp, final CalnoviaUniqueGrid lug) {
		return new Comparator<String>(){
			public int compare(String o1, String o2) {
				// Looked up on every comparison, so a direction change applies on the next sort
				// without rebuilding the comparator.
				boolean sortDesc = sortHeaderLayerUp.getSortModel().getSortDirection(0).equals(SortDirectionEnum.DESC);
				boolean o1dir = lug.dirNameMap.containsKey(o1);
				boolean o2dir = lug.dirNameMap.containsKey(o2);
		    	// Example: compare("[..]", "docs") gives -1 ascending and 1 descending.
		    	if("[..]".equals(o1) && !"[..]".equals(o2)) {
		    		return sortDesc ? 1 : -1;
		    	}else if(!"[..]".equals(o1) && "[..]".equals(o2)) {
		    		return sortDesc ? -1 : 1;
		    	}else if(o1dir && !o2dir) {
		    		return sortDesc ? 1 : -1;
		    	}else if(!o1dir && o2dir) {
		    		return sortDesc ? -1 : 1;
		    	}else if(o1dir && o2dir) {
		    		return  o1.toUpperCase().compareTo(o2.toUpperCase());
		    	}
		    	return o1.toUpperCase().compareToIgnoreCase(o2.toUpperCase());
			}
		};
	}
	private boolean isDir(String o1) {
		return false;
	}
	private boolean isDir(Date o1) {
		return false;
	}
	/**
	 * Generic string comparator; columnIndex names the column whose direction is read. Nulls come
	 * before values in ascending order, two nulls tie, "[dir]" markers come before other strings,
	 * and the rest compare without regard to case.
	 */
	public Comparator<?> getCustomComparatorNull(final SortHeaderLayer sortHeaderLayerUp, final int columnIndex) {
		return new Comparator<String>(){
			public int compare(String o1, String o2) {
				boolean sortDesc = sortHeaderLayerUp.getSortModel().getSortDirection(columnIndex).equals(SortDirectionEnum.DESC);
				
		    	if(o1 == null && o2 != null) {
		    		return sortDesc ? 1 : -1;
		    	}else if(o1 != null && o2 == null) {
		    		return sortDesc ? -1 : 1;
		    	}else if(o1 == null && o2 == null) {
		    		return 0;
		    	}else if(o1 == "[dir]" && o2 != "[dir]") {
		    		return sortDesc ? 1 : -1;
		    	}else if(o1 != "[dir]" && o2 == "[dir]") {
		    		return sortDesc ? -1 : 1;
		    	}
		    	return o1.toUpperCase().compareToIgnoreCase(o2.toUpperCase());
			}
		};
	}
	/**
	 * Date column comparator keyed on column 2. A date counts as a directory date when its
	 * toString form is a key of the grid's dirDateMap; nulls come first, then directory dates,
	 * then other dates, each group in chronological order.
	 */
	public Comparator<?> getCustomComparatorNullDate(final SortHeaderLayer sortHeaderLayerUp, final CalnoviaUniqueGrid lug) {
		return new Comparator<Date>(){
			public int compare(Date o1, Date o2) {
				boolean sortDesc = sortHeaderLayerUp.getSortModel().getSortDirection(2).equals(SortDirectionEnum.DESC);
				boolean o1dir = false;
				boolean o2dir = false;
				if(o1!=null){
					o1dir = lug.dirDateMap.containsKey(o1.toString());
				}
				if(o2!=null){
					o2dir = lug.dirDateMap.containsKey(o2.toString());
				}
		    	if(o1 == null && o2 != null) {
		    		return sortDesc ? 1 : -1;
		    	}else if(o1 != null && o2 == null) {
		    		return sortDesc ? -1 : 1;
		    	}else if(o1 == null && o2 == null) {
		    		return 0;
		    	}else if(o1dir && !o2dir) {
		    		return sortDesc ? 1 : -1;
		    	}else if(!o1dir && o2dir) {
		    		return sortDesc ? -1 : 1;
		    	}else if(o1dir && o2dir) {
		    		return  o1.compareTo(o2);
		    	}
		    	return o1.compareTo(o2);
			}
		};
	}
	/**
	 * Size column keyed on column 3: nulls first when ascending, otherwise numeric order, e.g. 512
	 * before 2048.
	 */
	public Comparator<?> getCustomComparatorNullSize(final SortHeaderLayer sortHeaderLayerUp) {
		return new Comparator<Long>(){
			public int compare(Long o1, Long o2) {
				boolean sortDesc = sortHeaderLayerUp.getSortModel().getSortDirection(3).equals(SortDirectionEnum.DESC);
				
		    	if(o1 == null && o2 != null) {
		    		return sortDesc ? 1 : -1;
		    	}else if(o1 != null && o2 == null) {
		    		return sortDesc ? -1 : 1;
		    	}else if(o1 == null && o2 == null) {
		    		return 0;
		    	}
		    	return o1.compareTo(o2);
			}
		};
	}
	/**
	 * Column 4: nulls first, then Boolean order, where false sorts before true.
	 */
	public Comparator<?> getCustomComparatorBoolean(final SortHeaderLayer sortHeaderLayerUp) {
		return new Comparator<Boolean>(){
			public int compare(Boolean o1, Boolean o2) {
				boolean sortDesc = sortHeaderLayerUp.getSortModel().getSortDirection(4).equals(SortDirectionEnum.DESC);
				
		    	if(o1 == null && o2 != null) {
		    		return sortDesc ? 1 : -1;
		    	}else if(o1 != null && o2 == null) {
		    		return sortDesc ? -1 : 1;
		    	}else if(o1 == null && o2 == null) {
		    		return 0;
		    	}
		    	return o1.compareTo(o2);
			}
		};
	}
	/**
	 * Column 5: nulls first, then numeric order.
	 */
	public Comparator<?> getCustomComparatorInt(final SortHeaderLayer sortHeaderLayerUp) {
		return new Comparator<Integer>(){
			public int compare(Integer o1, Integer o2) {
				boolean sortDesc = sortHeaderLayerUp.getSortModel().getSortDirection(5).equals(SortDirectionEnum.DESC);
				
		    	if(o1 == null && o2 != null) {
		    		return sortDesc ? 1 : -1;
		    	}else if(o1 != null && o2 == null) {
		    		return sortDesc ? -1 : 1;
		    	}else if(o1 == null && o2 == null) {
		    		return 0;
		    	}
		    	return o1.compareTo(o2);
			}
		};
	}
}
