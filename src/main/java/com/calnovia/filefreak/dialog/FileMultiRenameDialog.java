/*
 * Builds new names for a list of files from a mask of tokens ([N] name, [D] date, [T] time, [C]
 * counter) mixed with literal text, and previews them beside the current names. Every edit to the
 * mask or to the digit count re-parses the mask with getTokens and reruns showChange. showChange
 * rewrites the table's second column and refills newNameList so that index i matches fileList
 * index i. Rename or Enter calls setOk, which requires a complete list and asks for confirmation
 * if names repeat; it then sets result to SWT.OK and closes. The caller reads getNewNameList after
 * open returns.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.LestLogger;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class FileMultiRenameDialog extends Dialog {

	protected Object result;
	protected Shell shlMultirenameTool;
	private Text txtMask;
	
	private Table table;
	private List<LestFileAdapter> fileList;
	/**
	 * "hh" is the 12-hour clock hour (01–12) with no AM/PM marker.
	 */
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat ("yyyy-MM-dd");
	private final SimpleDateFormat timeFormatter = new SimpleDateFormat ("hh-mm-ss");
	/**
	 * Rebuilt in place on every preview. getNewNameList hands out this same list object.
	 */
	private List<String> newNameList = new ArrayList<String>();
	private Text textDigits;

	/**
	 * Create the dialog.
	 */
	public FileMultiRenameDialog(Shell parent, int style, List<LestFileAdapter> fileList) {
		super(parent, style);
		this.fileList = fileList;
		setText("SWT Dialog");
	}

	private void setupPosition() {
		Shell primary;
		try {
			primary = Display.getDefault().getActiveShell();
			Rectangle bounds = primary.getBounds();
			Rectangle rect = shlMultirenameTool.getBounds();
	
			int x = bounds.x + (bounds.width - rect.width) / 2;
			int y = bounds.y + (bounds.height - rect.height) / 2;
	
			shlMultirenameTool.setLocation(x, y);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}		
	}
	
	/**
	 * Meaningful after open() has returned SWT.OK. When result is null, the user cancelled or
	 * closed the window.
	 */
	public List<String> getNewNameList() {
		return newNameList;
	}
	
	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		createContents();
		
		setupPosition();
		
		shlMultirenameTool.open();
		shlMultirenameTool.layout();
		Display display = getParent().getDisplay();
		while (!shlMultirenameTool.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shlMultirenameTool = new Shell(getParent(),  SWT.TITLE | SWT.CLOSE | SWT.MAX | SWT.RESIZE | SWT.PRIMARY_MODAL);
		shlMultirenameTool.setSize(554, 581);
		shlMultirenameTool.setText("Multi-Rename Tool");
		shlMultirenameTool.setLayout(new GridLayout(1, false));
		
		shlMultirenameTool.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_multi_rename.png"));
		
		Label lblNewLabel = new Label(shlMultirenameTool, SWT.NONE);
		lblNewLabel.setText("Rename mask [File name]");
		
		txtMask = new Text(shlMultirenameTool, SWT.BORDER);
		txtMask.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Enter confirms the same way as the Rename button.
				if (e.keyCode == SWT.CR) {
					// carriage return
					setOk();
				}
			}
		});
		txtMask.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				List<TokenPair> tokens = getTokens();
				showChange(tokens);
			}
		});
		// The starting mask [N] keeps every name unchanged until it is edited.
		txtMask.setText("[N]");
		txtMask.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Composite composite = new Composite(shlMultirenameTool, SWT.NONE);
		composite.setLayout(new RowLayout(SWT.HORIZONTAL));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Button btnName = new Button(composite, SWT.NONE);
		btnName.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String txt = txtMask.getText();
				// Appending through setText fires the modify listener, so the preview refreshes at
				// once.
				txtMask.setText(txt + "[N]");
			}
		});
		btnName.setLayoutData(new RowData(100, SWT.DEFAULT));
		btnName.setText("[N] Name");
		
		Button btnDate = new Button(composite, SWT.NONE);
		btnDate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String txt = txtMask.getText();
				txtMask.setText(txt + "[D]");
			}
		});
		btnDate.setLayoutData(new RowData(100, SWT.DEFAULT));
		btnDate.setText("[D] Date");
		
		Button btnTime = new Button(composite, SWT.NONE);
		btnTime.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String txt = txtMask.getText();
				txtMask.setText(txt + "[T]");
			}
		});
		btnTime.setLayoutData(new RowData(100, SWT.DEFAULT));
		btnTime.setText("[T] Time");
		
		Button btnCounter = new Button(composite, SWT.NONE);
		btnCounter.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String txt = txtMask.getText();
				txtMask.setText(txt + "[C]");
			}
		});
		btnCounter.setLayoutData(new RowData(100, SWT.DEFAULT));
		btnCounter.setText("[C] Counter");
		
				Composite composite_2 = new Composite(shlMultirenameTool, SWT.NONE);
				composite_2.setLayout(new GridLayout(3, false));
				composite_2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
				
				Button btnAddLeadingZeroes = new Button(composite_2, SWT.CHECK);
				GridData gd_btnAddLeadingZeroes = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
				gd_btnAddLeadingZeroes.widthHint = 198;
				btnAddLeadingZeroes.setLayoutData(gd_btnAddLeadingZeroes);
				btnAddLeadingZeroes.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						Button button = (Button)e.getSource();
						if (button.getSelection()) {
							textDigits.setEditable(true);
							// fill it with minimal number of digits
							int length = String.valueOf(fileList.size()).length();
							textDigits.setText(length+"");
						} else {
							// addLeadingZeroes reads editability as the on/off flag for padding.
							// Clearing the text fires a preview refresh.
							textDigits.setEditable(false);
							textDigits.setText("");
						}
					}
				});
				btnAddLeadingZeroes.setBounds(0, 0, 111, 20);
				btnAddLeadingZeroes.setText("Add Leading Zeroes");
				
				Label lblNewLabel_1 = new Label(composite_2, SWT.NONE);
				lblNewLabel_1.setBounds(0, 0, 70, 20);
				lblNewLabel_1.setText("Number of digits:");
				
				textDigits = new Text(composite_2, SWT.BORDER);
				textDigits.setEditable(false);
				textDigits.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						showChange(getTokens());
					}
				});
				textDigits.setBounds(0, 0, 78, 26);
		
		table = new Table(shlMultirenameTool,  SWT.BORDER | SWT.FULL_SELECTION);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		Composite composite_1 = new Composite(shlMultirenameTool, SWT.NONE);
		composite_1.setLayout(new GridLayout(2, false));
		GridData gd_composite_1 = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		gd_composite_1.widthHint = 211;
		composite_1.setLayoutData(gd_composite_1);
		
		Button btnRename = new Button(composite_1, SWT.NONE);
		GridData gd_btnRename = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_btnRename.minimumWidth = 100;
		btnRename.setLayoutData(gd_btnRename);
		btnRename.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setOk();				
			}
		});
		btnRename.setText("Rename");
		
		Button btnCancel = new Button(composite_1, SWT.NONE);
		GridData gd_btnCancel = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_btnCancel.minimumWidth = 100;
		btnCancel.setLayoutData(gd_btnCancel);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlMultirenameTool.close();	
			}
		});
		btnCancel.setText("Cancel");
		
		setupTable();
		// This first preview runs only after the table has its rows, since showChange walks the
		// table items.
		showChange(getTokens());
		
		txtMask.setFocus();
		
		shlMultirenameTool.setDefaultButton(btnRename);
	}



	private void setOk() {
		try {
			// A preview that failed partway leaves the list shorter than fileList. Rename then
			// does nothing until a valid preview exists.
			if (newNameList.size() != fileList.size()) {
				return;
			}
			if (isThereDuplicated()) {
				MessageBox message = new MessageBox(shlMultirenameTool, 
						SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
				message.setMessage("There are duplicated names! Do you want to continue?");
				int button = message.open();
				
				// Cancel in the question box leaves the dialog open so the mask can be changed.
				if (button == SWT.OK) {
					result = SWT.OK;
					shlMultirenameTool.close();
				}
			} else {
				// ok
				result = SWT.OK;
				shlMultirenameTool.close();
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}		
	}
	private void setupTable() {
		try {
	
			TableColumn tc1 = new TableColumn(table, SWT.LEFT);
			TableColumn tc2 = new TableColumn(table, SWT.LEFT);
			
			tc1.setText("Current Name");
			tc2.setText("New Name");
	
			tc1.setWidth(250);
			tc2.setWidth(250);
					
			table.setHeaderVisible(true);
			
			
			for (LestFileAdapter lfa: fileList) {
				TableItem item1 = new TableItem(table, SWT.NONE);
				// Both columns start with the current name. Column 0 is the source that showChange
				// splits into name and extension.
				item1.setText(new String[] { lfa.getName(), lfa.getName() });
			}
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	private void showChange(List<TokenPair> tokens) {
		try {
	
			// Cleared first so the list only ever holds the current preview.
			newNameList.clear();
			
			int counter = 1;
			TableItem[] items = table.getItems();
			
			Date d = new Date();
			for (TableItem ti: items) {
				// counter-1 indexes fileList, which relies on table rows being in fileList order
				// as setupTable adds them.
				boolean isDir = fileList.get(counter-1).isDirectory();
				String name = ti.getText(0);
				String extension = "";
				// Directories keep any dots inside [N]; a directory "v1.2" stays "v1.2".
				if (!isDir) {
					name = getNameWithoutExtension(ti.getText(0));
					extension = getNameExtension(ti.getText(0));
				}
				// For example, "report.txt" in row 2 with mask "img_[C]" and 3 digits gives "img_"
				// + "002", which becomes "img_002.txt" below.
				String newName = "";
				for(TokenPair tp: tokens) {
					if (tp.type.equals("[N]")) {
						newName += name;
					} else if (tp.type.equals("[D]")) {
						newName += dateFormatter.format(d);
					} else if (tp.type.equals("[T]")) {
						newName += timeFormatter.format(d);
					} else if (tp.type.equals("[C]")) {
						newName += addLeadingZeroes(counter);
					} else if (tp.type.equals("COMMON")) {
						newName += tp.value;
					}
				}
				counter++;
				
				// A file with no dot gets no extension and no trailing dot, so "README" with mask
				// "[N]_x" becomes "README_x".
				if (!isDir && ti.getText(0).lastIndexOf(".") != -1) {
					// add extension
					ti.setText(1, newName + "." + extension);
					newNameList.add(newName + "." + extension);
				} else {
					ti.setText(1, newName);
					newNameList.add(newName);
				}
			}			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	private String addLeadingZeroes(int counter) {
		if(textDigits.getEditable()) {
			// parseInt throws on empty or non-numeric text. showChange catches that, leaves
			// newNameList short, and setOk then refuses.
			int zeroes = Integer.parseInt(textDigits.getText());
			
			StringBuilder sb = new StringBuilder (); 
			String digits = new Integer(counter).toString();
			
			sb.append(digits);
			
			// Pads only, never truncates. Counter 12 with 4 digits gives "0012", and counter 1234
			// with 2 digits stays "1234".
			if (zeroes > digits.length()) {
				for (int n=0; n < (zeroes-digits.length()); n++) {
					sb.insert(0, "0");
				}
			}
			return sb.toString();			

		} else {
			return counter + "";
		}
	}
	/**
	 * Get Tokens of current format
	 */
	private List<TokenPair> getTokens() {
		// Each '[' consumes it and the next two characters as one token type. Any other characters
		// gather into a single COMMON run, so "ab[N]c" gives COMMON "ab", [N], COMMON "c". Unknown
		// types such as "[X]" are kept here and ignored by showChange.
		String format = txtMask.getText();
		List<TokenPair> tokens = new ArrayList<TokenPair>();
		
		char[] src = new char[3];
		StringReader buffer = new StringReader(format);
		
		boolean done = false;
		TokenPair tpCommon = null;
		try {
			while(!done) {
				int ch = buffer.read(src,0,1);
				if (ch == -1) {
					break;
				}
				if (src[0] == '[') {
					// token start, a token is three characters like [N]
					if (tpCommon != null) {
						tokens.add(tpCommon);
						tpCommon = null;
					}
					
					TokenPair tp = new TokenPair();
					// If the mask ends right after '[', the reads below return -1 and leave these
					// zero characters. The type then matches no known token and adds nothing.
					src[1] = 0;
					src[2] = 0;
					ch = buffer.read(src,1,1);
					ch = buffer.read(src,2,1);
					tp.type = String.valueOf(src);
					tokens.add(tp);
				} else {
					// plain text
					if (tpCommon == null) {
						tpCommon = new TokenPair();
						tpCommon.type = "COMMON";
						tpCommon.value = "";
					}
					tpCommon.value = tpCommon.value + (String.valueOf(src[0]));
				}			
			}
			// Text after the last token is still pending here and must be added.
			if (tpCommon != null) {
				tokens.add(tpCommon);
			}
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);			
		}
		return tokens;
	}
	/**
	 * Splits at the last dot, so "a.tar.gz" gives "a.tar" and ".bashrc" gives "".
	 */
	private String getNameWithoutExtension(String name) {
		int li = name.lastIndexOf(".");
		if (li != -1) {
			return name.substring(0, li);
		} else {
			return name;
		}
	}
	
	/**
	 * type is a three-character token such as "[N]" or the marker "COMMON". value is filled and
	 * read only for COMMON.
	 */
	public class TokenPair {
		public String value;
		public String type;
	}
	
	/**
	 * Comparison is exact and case-sensitive, so "A.txt" and "a.txt" do not count as duplicates.
	 */
	private boolean isThereDuplicated() {
		boolean result = false;
		
		try {
			HashMap<String, String> dupMap = new HashMap<String, String>(); 
		
			for(String name: newNameList) {
				if (dupMap.containsKey(name)) {
					result = true;
					break;
				} else {
					dupMap.put(name, name);
				}
			}
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
		return result;
	}
	/**
	 * Takes the text after the last dot, so "a.tar.gz" gives "gz".
	 */
	private String getNameExtension(String name) {
		int li = name.lastIndexOf(".");
		if (li != -1) {
			return name.substring(li+1);
		} else {
			return "";
		}
	}
}
