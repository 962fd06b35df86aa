/*
 * Connects over a socket to a device, lists its disks in a tree and the entries of the chosen
 * folder in a sortable table, and passes copy, paste, delete and drag-and-drop requests to the
 * shared file-action coordinator. Connecting starts the client, sends an IDENTITY message and then
 * a password-bearing GETDISKS request; connected becomes true only on a GETDISKS_RESPONSE, and
 * that flag gates the table's keys, its menu and drag and drop. Tree selection, the up button,
 * double-clicks on folder rows and refreshData all go through getFilesForFolder, which sends
 * GETFILELIST, rebuilds lfaList and redraws the table with showData. Device files are named by a
 * MOB:-prefixed path string built from the name, address and folder fields, and the same format
 * feeds the clipboard and the coordinator. Mouse entry or focus registers the dialog as the
 * configurer's active mobile dialog.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.EFileAction;
import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.control.grid.CalnoviaGridUtils;
import com.calnovia.filefreak.filemng.FileActionCoordinator;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.GenericSocketClient;
import com.calnovia.filefreak.utils.LestClipboardSupport;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;
import com.calnovia.filefreak.utils.LestSocketData;
import com.calnovia.filefreak.utils.MobileUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * This dialog is for establishing the connection (via socket)
 * to a android device and displaying the file list.
 */
public class MobileConnectDialog extends Dialog
{
	/** The this instance. */
	private MobileConnectDialog thisInstance;
	
	/** The result. */
	protected Object result;
	
	/** The shl file list. */
	protected Shell shlFileList;
	
	/** The table. */
	private Table table;
	
	/** The tree. */
	private Tree tree;
	
	/** The copy list. */
	private String[] copyList;
	
	/** The text. */
	private Text text;
	
	/** The txt localhost. */
	private Text txtLocalhost;
	
	/** The text_2. */
	private Text text_2;
	/**
	 * Its text goes with every GETDISKS and GETFILELIST request and is stored by saveMobileUser
	 * once the disk list arrives.
	 */
	private Text textPassword;
	/**
	 * Parsed as an int only when a new socket client is created; it starts out as 12345.
	 */
	private Text textPort;
	
	/**
	 * Disabled whenever the folder the device reports equals one of the disk roots in the tree, so
	 * the user cannot go up past a root.
	 */
	private Button btnUp;
	
	/** The btn connect. */
	private Button btnConnect;
	
	/** The address. */
	public String address;
	
	/** The name. */
	public String name;
	
	/** The connected. */
	private boolean connected = false;
	
	/** The lfa list. */
	private List<LestFileAdapter> lfaList;
	
	/** The sort mode. */
	private int sortMode = SORT_MODE_NAME;
	
	/** The Constant SORT_MODE_NAME. */
	public static final int SORT_MODE_NAME = 1;
	
	/** The Constant SORT_MODE_EXT. */
	public static final int SORT_MODE_EXT = 2;
	
	/** The Constant SORT_MODE_DATE. */
	public static final int SORT_MODE_DATE = 3;
	
	/** The Constant SORT_MODE_SIZE. */
	public static final int SORT_MODE_SIZE = 4;
	
	/** The sdf source. */
	SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/** The soc client. */
	private GenericSocketClient socClient;
	
	/**
	 * Instantiates a new mobile connect dialog.
	 *
	 * @param parent the parent
	 * @param style the style
	 */
	public MobileConnectDialog(Shell parent, int style) 
	{
		super(parent, style);
		copyList = copyList;
		// This sets the Dialog's own title; the shell built in createContents gets its own title
		// text.
		setText("SWT Dialog");
	}

	/**
	 * Open.
	 *
	 * @return the object
	 */
	public Object open() 
	{
		// The shell must exist and have its size set before setupPosition reads its bounds.
		createContents();
		setupPosition();
		
		shlFileList.open();
		shlFileList.layout();
		Display display = getParent().getDisplay();
		// The standard SWT modal loop: open blocks the caller and keeps dispatching events until
		// the shell is disposed.
		while (!shlFileList.isDisposed()) 
		{
			if (!display.readAndDispatch()) 
			{
				display.sleep();
			}
		}
		
		return result;
	}
	
	/**
	 * Setup position.
	 */
	private void setupPosition()
	{
		try
		{
			// getActiveShell returns null when no shell has focus; the NullPointerException that
			// follows is caught and logged, and the shell keeps its default location.
			Shell primary = Display.getDefault().getActiveShell();
			Rectangle bounds = primary.getBounds();
			Rectangle rect = shlFileList.getBounds();
			
			// Centers on the active shell. For example, with bounds.x 100 and width 1200 and a
			// dialog 870 wide, x = 100 + (1200 - 870) / 2 = 265; a larger dialog gets a negative
			// offset.
			int x = bounds.x + (bounds.width - rect.width) / 2;
			int y = bounds.y + (bounds.height - rect.height) / 2;
			
			shlFileList.setLocation(x, y);
		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Do all layout stuff.
	 */
	private void createContents() 
	{
		// Kept so the anonymous listeners below can hand this dialog to the configurer.
		thisInstance = this;
		
		shlFileList = new Shell(getParent(), SWT.CLOSE | SWT.MAX | SWT.MIN | SWT.RESIZE | SWT.TITLE | SWT.BORDER);
		// Closing the window does the same cleanup as Disconnect: it stops the client, resets the
		// controls and empties both lists.
		shlFileList.addShellListener(new ShellAdapter()
		{
			@Override
			public void shellClosed(ShellEvent e)
			{
				if (socClient != null)
				{
					socClient.stopClient();
					socClient = null;
					connected = false;
					setupControlsForConnection();
				}
				
				table.removeAll();
				tree.removeAll();
			}
		});
		// Mouse entry and focus gain both mark this dialog as the active mobile dialog in the
		// shared configurer.
		shlFileList.addMouseTrackListener(new MouseTrackAdapter() 
		{
			@Override
			public void mouseEnter(MouseEvent e)
			{
				FileFreakConfigurer.getInstance().activeMobileDialog = thisInstance;
			}
		});
		shlFileList.addFocusListener(new FocusAdapter() 
		{
			public void focusGained(FocusEvent e)
			{
				FileFreakConfigurer.getInstance().activeMobileDialog = thisInstance;
			}
		});
		shlFileList.setSize(870, 571);
		shlFileList.setText("Device Connector Dialog");
			
		// Children fill the two columns in creation order: an empty label and the path bar, then
		// the connection panel and the file table, then an empty label and the Cancel panel.
		GridLayout gl_shlFileList = new GridLayout(2, false);
		
		gl_shlFileList.verticalSpacing = 0;
		gl_shlFileList.marginWidth = 0;
		gl_shlFileList.marginHeight = 0;
		gl_shlFileList.horizontalSpacing = 0;
		
		shlFileList.setLayout(gl_shlFileList);
		shlFileList.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/android.png"));
		
		// This placeholder fills column one so the path bar lands in column two, above the table.
		new Label(shlFileList, SWT.NONE);
		
		// Upper composite
		Composite composite_1 = new Composite(shlFileList, SWT.NONE);
		GridLayout gl_composite_1 = new GridLayout(2, false);
		gl_composite_1.verticalSpacing = 0;
		gl_composite_1.marginWidth = 0;
		gl_composite_1.marginHeight = 0;
		gl_composite_1.horizontalSpacing = 0;
		composite_1.setLayout(gl_composite_1);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		// Holds the current device folder exactly as the last GETFILELIST reply gave it; it is
		// read-only and is read back by up, paste, delete, double-click, drag and refresh.
		text = new Text(composite_1, SWT.NONE);
		text.setEditable(false);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		btnUp = new Button(composite_1, SWT.NONE);
		// Sends the current folder with parent=true, so the request carries fileName "PARENT" and
		// the reply decides which folder is shown.
		btnUp.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				String folder = text.getText();
				getFilesForFolder(folder, true);
			}
		});
		btnUp.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/lestfoldertool_up.png"));
		
		// Right composite
		Composite composite_2 = new Composite(shlFileList, SWT.NONE);
		composite_2.setLayout(new GridLayout(2, false));
		GridData gd_composite_2 = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		gd_composite_2.widthHint = 240;
		composite_2.setLayoutData(gd_composite_2);
		
		// All the composite_2 controls
		Label lblIp = new Label(composite_2, SWT.NONE);
		lblIp.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblIp.setText("IP Address");
		
		// The public address field, if set before open, pre-fills the host; otherwise it is
		// "localhost".
		txtLocalhost = new Text(composite_2, SWT.NONE);
		if (address != null)
		{
			txtLocalhost.setText(address);
		}
		else
		{
			txtLocalhost.setText("localhost");
		}
		GridData gd_txtLocalhost = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_txtLocalhost.widthHint = 100;
		txtLocalhost.setLayoutData(gd_txtLocalhost);
		
		Label lblPort = new Label(composite_2, SWT.NONE);
		lblPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPort.setText("Port");
		
		textPort = new Text(composite_2, SWT.NONE);
		textPort.setText("12345");
		textPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblName = new Label(composite_2, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblName.setText("Name");
		
		// Read-only device name, filled from the IDENTITY reply; it is joined into every MOB path
		// this dialog builds.
		text_2 = new Text(composite_2, SWT.NONE);
		text_2.setEditable(false);
		text_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		if (name != null)
		{
			text_2.setText(name);
		}
		
		Label lblPassword = new Label(composite_2, SWT.NONE);
		lblPassword.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPassword.setText("Password");
		
		textPassword = new Text(composite_2, SWT.PASSWORD);
		textPassword.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		new Label(composite_2, SWT.NONE);
		
		btnConnect = new Button(composite_2, SWT.FLAT);
		// While disconnected the button connects; while connected it stops the client and clears
		// the lists.
		btnConnect.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if (!connected)
				{
					// A client kept from an earlier attempt is reused with its original host and
					// port; a new one is built only when socClient is null.
					if (socClient==null)
					{
						String host = txtLocalhost.getText();
						
						int port;
						try
						{
							// An empty or non-numeric port raises NumberFormatException, so a
							// warning is shown and no client is created.
							port = Integer.parseInt(textPort.getText());
						}
						catch (NumberFormatException nfe)
						{
							MessageBox message = new MessageBox(shlFileList, SWT.CANCEL | SWT.ICON_WARNING);
							message.setMessage("Invalid port !");
							message.open();
							return;
						}
						socClient = new GenericSocketClient(host, port);
					}
					
					// A null result from startClient means no connection was made, which leads to
					// the warning in the else branch.
					LestSocketData lsd1 = socClient.startClient();
					if (lsd1 != null)
					{
						// Now establish the identity!
						LestSocketData ms1 = new LestSocketData();
						ms1.messageType = "IDENTITY";
						
						// A null reply to IDENTITY drops the client without any message, and
						// connected stays false.
						LestSocketData lsd2 = socClient.sendMessage(ms1);
						if (lsd2 == null)
						{
							socClient.stopClient();
							socClient = null;
						}
						else
						{
							// The reply's fileName carries the device name, which is later joined
							// into MOB paths.
							text_2.setText(lsd2.fileName);

							// Now setup all other connections to mobile device
							getDisks();
						}
					}
					else
					{
						MessageBox message = new MessageBox(shlFileList, SWT.CANCEL | SWT.ICON_WARNING);
						message.setMessage("Can't connect to a device !");
						message.open();
					}
				}
				else
				{
					// Disconnect: stopping and nulling the client means the next Connect builds a
					// new one from the current host and port.
					if (socClient != null)
					{
						socClient.stopClient();
						socClient = null;
						connected = false;
						setupControlsForConnection();
					}
					
					table.removeAll();
					tree.removeAll();
				}
			}
		});
		GridData gd_btnConnect = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnConnect.widthHint = 100;
		btnConnect.setLayoutData(gd_btnConnect);
		btnConnect.setText("Connect");
		
		Label lblDisks = new Label(composite_2, SWT.NONE);
		lblDisks.setText("Disks");
		new Label(composite_2, SWT.NONE);
		
		tree = new Tree(composite_2, SWT.NONE);
		// A disk root's text is sent as the folder path as it stands; parent=false asks for that
		// folder itself.
		tree.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				TreeItem[] selItems = tree.getSelection();
				if (selItems.length > 0)
				{
					String root = selItems[0].getText();
					getFilesForFolder(root, false);
				}
			}
		});
		// Spans both columns of the connection panel, with a fixed height hint of 116.
		GridData gd_tree = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		gd_tree.heightHint = 116;
		tree.setLayoutData(gd_tree);
		
		// The file list control
		table = new Table(shlFileList, SWT.MULTI | SWT.FULL_SELECTION);
		table.addMouseMoveListener(new MouseMoveListener() 
		{
			@Override
			public void mouseMove(MouseEvent e)
			{
				
			}
		});
		table.addKeyListener(new KeyAdapter() 
		{
			@Override
			public void keyPressed(KeyEvent e) 
			{
				// Every shortcut is ignored until a disk list has been received.
				if (!connected)
				{
					return;
				}
				
				// COPY
				if ((e.stateMask == SWT.CTRL) && (e.keyCode == 99))
				{
					// Copy places MOB paths for the selected rows on the clipboard and records
					// COPY as the pending action for a later paste. stateMask must equal CTRL
					// exactly, so an extra modifier skips the branch.
					List <LestFileAdapter> copyFiles = getSelectedDeviceFiles();
					if (copyFiles.size() > 0)
					{
						// Save to clipboard
						LestClipboardSupport.getInstance().saveObjectToClipboard(copyFiles);
						
						// Mark action as COPY
						FileFreakConfigurer.getInstance().selectedAction = EFileAction.ACTION_COPY;
					}
				}
				// PASTE
				else if ((e.stateMask == SWT.CTRL) && (e.keyCode == 118))
				{
					// Paste targets the current folder. For example, name "dev", address
					// "localhost" and folder "/sdcard" give "MOB:devlocalhost<>/sdcard"; name and
					// address are joined with no separator.
					String folderPath = text.getText();
					if (folderPath != null && !folderPath.trim().equals(""))
					{
						LestFileAdapter lfa = new LestFileAdapter();
						/**
						 * THE PATH CONTENT FORMAT FOR THE TARGET FOLDER IS:
						 * MOB:<deviceName><address><>targetFolder
						 */
						lfa.setPath("MOB:" + text_2.getText() + 
								txtLocalhost.getText() + "<>" + folderPath);
						// The coordinator receives the target as a file adapter; nothing is pasted
						// while the path bar is blank.
						FileActionCoordinator.getInstance().completePasteAction(lfa, null);
					}
				}
				// SELECT ALL
				else if ((e.stateMask == SWT.CTRL) && (e.keyCode == 97))
				{
					// Selects the range from index 0 to the item count, which covers every row.
					table.select(0, table.getItemCount());
				}
				// DELETE permanently, as a device has no trash
				else if ((e.stateMask == SWT.SHIFT) && (e.keyCode == SWT.DEL))
				{
					// Shift+Del hands the selected paths to the coordinator for deletion, then
					// reloads the current folder so the table matches the device.
					FileActionCoordinator.getInstance().completeDeleteAction(getSelectedDeviceFiles(), null);
					getFilesForFolder(text.getText(), false);
				}
			}
		});
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseDoubleClick(MouseEvent e)
			{
				if (!connected)
				{
					return;
				}
				
				Point pt = new Point(e.x, e.y);
				TableItem item = table.getItem(pt);
				if (item != null)
				{
					// Column 2 holds "[dir]" only for folders (set in showData). Column 1 is
					// appended to the path, so "/sdcard" plus "DCIM" opens "/sdcard/DCIM".
					String ext = item.getText(2);
					if (ext.equals("[dir]"))
					{
						String fileName = item.getText(1);
						String folderName = text.getText() + "/" + fileName;
						getFilesForFolder(folderName, false);
					}
				}
			}
		});
			
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		new Label(shlFileList, SWT.NONE);
		
		// Prepare the context menu
		Menu menu = new Menu(tree);
		table.setMenu(menu);
		menu.addMenuListener(new MenuAdapter()
		{
			@Override
			public void menuShown(MenuEvent e)
			{
				if (!connected)
				{
					return;
				}
				
				// Old items are disposed so repeated openings do not pile up Copy and Paste
				// entries; while disconnected the method returns first, so earlier items stay.
				MenuItem[] items = menu.getItems();
		        for (int i = 0; i < items.length; i++) 
		        {
		          items[i].dispose();
		        }
				
		        // COPY
		        MenuItem copyItem = new MenuItem(menu, SWT.NONE);
		        copyItem.setText("Copy");
		        copyItem.addSelectionListener(new SelectionListener()
		        {
					public void widgetSelected(SelectionEvent e)
					{
						// Same behavior as the Ctrl copy shortcut.
						List <LestFileAdapter> copyFiles = getSelectedDeviceFiles();
						if (copyFiles.size() > 0)
						{
							// Save to clipboard
							LestClipboardSupport.getInstance().saveObjectToClipboard(copyFiles);
							
							// Mark action as COPY
							FileFreakConfigurer.getInstance().selectedAction = EFileAction.ACTION_COPY;
						}
					}
		
					public void widgetDefaultSelected(SelectionEvent e)
					{
						
					}
		        });
		        
		        // PASTE
		        MenuItem pasteItem = new MenuItem(menu, SWT.NONE);
		        pasteItem.setText("Paste");
		        pasteItem.addSelectionListener(new SelectionListener()
		        {
					public void widgetSelected(SelectionEvent e)
					{
						// Same target format and coordinator call as the Ctrl paste shortcut.
						String folderPath = text.getText();
						if (folderPath != null && !folderPath.trim().equals(""))
						{
							LestFileAdapter lfa = new LestFileAdapter();
							/**
							 * THE PATH CONTENT FORMAT FOR THE TARGET FOLDER IS:
							 * MOB:<deviceName><address><>targetFolder
							 */
							lfa.setPath("MOB:" + text_2.getText() + 
									txtLocalhost.getText() + "<>" + folderPath);
							FileActionCoordinator.getInstance().completePasteAction(lfa, null);
						}
					}
		
					public void widgetDefaultSelected(SelectionEvent e)
					{
						
					}
		        });
			}
		});
		
		// The composite at the right to hold the Cancel button
		Composite composite = new Composite(shlFileList, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		composite.setLayout(new GridLayout(1, false));
		
		Button btnCancel = new Button(composite, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent e) 
			{
				// close() fires the shellClosed listener, so Cancel also disconnects.
				shlFileList.close();
			}
		});
		
		GridData gd_btnCancel = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_btnCancel.minimumWidth = 100;
		btnCancel.setLayoutData(gd_btnCancel);
		btnCancel.setText("Cancel");
		
		// Order matters: setupTable creates columns 0 to 2 and setupDnd adds Date and Size as
		// columns 3 and 4, the indices showData and the path builders use.
		setupTable();
		setupDnd();
	}
	
	/**
	 * Host, port and password are locked while connected, so these fields cannot change under a
	 * live client; the button label follows the same flag the connect handler checks.
	 */
	private void setupControlsForConnection()
	{
		if (connected)
		{
			txtLocalhost.setEnabled(false);
			textPort.setEnabled(false);
			textPassword.setEnabled(false);
			btnConnect.setText("Disconnect");
		}
		else
		{
			txtLocalhost.setEnabled(true);
			textPort.setEnabled(true);
			textPassword.setEnabled(true);
			btnConnect.setText("Connect");
		}
	}
	
	/**
	 * Save mobile user.
	 */
	private void saveMobileUser()
	{
		// Called only after a GETDISKS_RESPONSE, so only a combination that produced a disk list
		// is stored.
		String address = txtLocalhost.getText();
		String port = textPort.getText();
		String userName = text_2.getText();
		String password = textPassword.getText();
		MobileUtil.getInstance().addUser(address, port, userName, password);
	}
	
	/**
	 * Gets the disks.
	 */
	@SuppressWarnings("deprecation")
	private void getDisks()
	{
		try
		{
			// Request the disk list
			LestSocketData ms1 = new LestSocketData();
			ms1.messageType = "GETDISKS";
			// The password goes with the request; a FAILED reply puts its error text in fileName.
			ms1.password = textPassword.getText();
			
			LestSocketData lsd = socClient.sendMessage(ms1);
			if (lsd != null)
			{
				
				if (lsd.messageType.equals("FAILED"))
				{
					// fileName will contain the error message!
					showFailedMessage(lsd.fileName);
					// After a FAILED reply the client is dropped and connected stays false, so the
					// next Connect starts over.
					socClient.stopClient();
					socClient = null;
				}
				else
				{
					if (lsd.messageType.equals("GETDISKS_RESPONSE"))
					{
						saveMobileUser();
						// Roots are separated by "<>" and blank entries are skipped, so "/sdcard<>
						// <>/storage" yields two tree items.
						String[] rootList = lsd.fileList.split("<>");
						
						tree.removeAll();
						for (String root : rootList)
						{
							if (!root.trim().equals(""))
							{
								TreeItem ti = new TreeItem(tree, SWT.NONE);
								ti.setText(root);
								ti.setImage(SWTResourceManager.getImage(getClass(), LestImageHelper.getInstance().IMAGE_DISK));
							}
						}
						
						lsd = null;
						// This is the only place connected becomes true, which enables the table's
						// shortcuts, menu and drag and drop.
						connected = true;
						setupControlsForConnection();
					}
				}
			}
		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Gets the files for folder.
	 *
	 * @param folder the folder
	 * @param parent the parent
	 */
	private void getFilesForFolder(String folder, boolean parent)
	{
		try
		{
			// Request the file list
			LestSocketData ms1 = new LestSocketData();
			// With parent set, fileName "PARENT" asks the device to resolve the parent of
			// folderName instead of the folder itself.
			ms1.folderName = folder;
			if (parent)
			{
				ms1.fileName = "PARENT";
			}
			ms1.messageType = "GETFILELIST";
			ms1.password = textPassword.getText();
			
			// With no client, this call throws; the catch logs it and empties the table.
			LestSocketData lsd = socClient.sendMessage(ms1);
			if (lsd != null)
			{
				if (lsd.messageType.equals("FAILED"))
				{
					// fileName will contain the error message!
					showFailedMessage(lsd.fileName);
				}
				else
				{
					if (lsd.messageType.equals("GETFILELIST_RESPONSE"))
					{
						// The reply's fileName is the folder actually listed, which for a PARENT
						// request differs from the one sent.
						text.setText(lsd.fileName);
						btnUp.setEnabled(true);
						for (TreeItem item : tree.getItems())
						{
							if (item.getText(0).equals(lsd.fileName))
							{
								btnUp.setEnabled(false);
								break;
							}
						}
						
						// Entries are separated by "<>"; lfaList is replaced even when the reply
						// lists nothing, so an empty folder shows an empty table.
						String[] fileList = lsd.fileList.split("<>");
						lfaList = new ArrayList <LestFileAdapter> ();
						if (fileList.length > 0)
						{
							for (String file : fileList)
							{
								if (file != null && !file.trim().equals(""))
								{
									// Fields are taken by position: index 0 the type, 1 the name,
									// 2 the size and 3 the change time in milliseconds.
									String[] fileDetails = file.split(":");
									
									LestFileAdapter lfanew = new LestFileAdapter();
									/**
									 * EACH ENTRY OF THE FILE LIST HAS THE FORMAT:
									 * type:name:size:changedMillis
									 */
									
									// Set mandatory fields
									String fileName = fileDetails[1];
									lfanew.setPath(fileName);
									lfanew.setName(fileName);
									
									// Get the extension
									String ext = "dir";
									// The type check ignores case. Folders get extension "dir" and
									// no size, and their size field is never parsed.
									if (fileDetails[0].equalsIgnoreCase("dir"))
									{
										lfanew.setDirectory(true);
										lfanew.setExtension("dir");
									}
									else 
									{
										// indexOf > 0 gives a name starting with a dot, such as
										// ".profile", an empty extension. lastIndexOf takes the
										// last part, so "a.tar.gz" yields "gz".
										if (fileName.indexOf(".")>0)
										{
											// This is not a directory
											ext = fileName.substring(fileName.lastIndexOf(".")+1);
											fileName = fileName.substring(0, fileName.lastIndexOf(".")-1);
											lfanew.setExtension(ext);
										}
										else
										{
											lfanew.setExtension("");
										}
										// A size that is not a number throws here, abandoning the
										// whole listing through the catch below.
										lfanew.setSize(Long.parseLong(fileDetails[2]));
									}
									
									// Change date
									long changeMillis = Long.parseLong(fileDetails[3]);
									// Milliseconds since the epoch become the Date shown in the
									// Date column and used by date sorting.
									Date changeDate = new Date(changeMillis);
									lfanew.setChanged(changeDate);
									
									// Add to list
									lfaList.add(lfanew);
								}
							}
						}
						
						showData();

						lsd = null;
					}
				}
			}
		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
			// After any parse or socket failure the list is nulled and the table cleared; showData
			// then draws nothing for a null list.
			lfaList = null;
			table.removeAll();
		}
	}
	
	/**
	 * Show data.
	 */
	private void showData()
	{
		// Rows are rebuilt from lfaList after sorting it in place by sortMode, so a header click
		// only reorders data already loaded, with no new device request.
		table.removeAll();
		if (lfaList == null)
		{
			return;
		}
		if (sortMode == SORT_MODE_NAME)
		{
			// Name order comes from the shared grid comparator.
			Collections.sort(lfaList, CalnoviaGridUtils.getInstance().getLestFileComparator());
		}
		else if (sortMode == SORT_MODE_EXT)
		{
			// In extension mode files come before folders; folders sort by name and files by
			// extension. Collections.sort is stable, so files with equal extensions keep their
			// earlier order.
			Collections.sort(lfaList, new Comparator()
			{
				@Override
				public int compare(Object o1, Object o2)
				{
					LestFileAdapter lfa1 = (LestFileAdapter) o1;
					LestFileAdapter lfa2 = (LestFileAdapter) o2;
						
					// Sorting puts directories after files
					if (lfa1.isDirectory() && (!lfa2.isDirectory()))
					{
						return 1;
					}
					else if ((!lfa1.isDirectory()) && lfa2.isDirectory())
					{
						return -1;
					}
					else
					{
						// Sorting puts directories in alphabetical order
						if (lfa1.isDirectory() && lfa2.isDirectory())
						{
							return lfa1.getName().compareTo(lfa2.getName());
						}
						else if ((!lfa1.isDirectory()) && (!lfa2.isDirectory()))
						{
							return lfa1.getExtension().compareTo(lfa2.getExtension());
						}
					}
					return 0;
				}
			});
		}
		else if (sortMode == SORT_MODE_DATE)
		{
			// In date mode files come first; within each group entries sort by ascending change
			// date.
			Collections.sort(lfaList, new Comparator()
			{
				@Override
				public int compare(Object o1, Object o2)
				{
					LestFileAdapter lfa1 = (LestFileAdapter) o1;
					LestFileAdapter lfa2 = (LestFileAdapter) o2;
						
					// Sorting puts directories after files
					if (lfa1.isDirectory() && (!lfa2.isDirectory()))
					{
						return 1;
					}
					else if ((!lfa1.isDirectory()) && lfa2.isDirectory())
					{
						return -1;
					}
					else
					{
						// Sorting puts directories and files in order of change date
						if (lfa1.isDirectory() && lfa2.isDirectory())
						{
							return lfa1.getChanged().compareTo(lfa2.getChanged());
						}
						else if ((!lfa1.isDirectory()) && (!lfa2.isDirectory()))
						{
							return lfa1.getChanged().compareTo(lfa2.getChanged());
						}
					}
					return 0;
				}
			});
		}
		else if (sortMode == SORT_MODE_SIZE)
		{
			// In size mode files come first in ascending byte size, then folders by name, since
			// folders carry no parsed size.
			Collections.sort(lfaList, new Comparator()
			{
				@Override
				public int compare(Object o1, Object o2)
				{
					LestFileAdapter lfa1 = (LestFileAdapter) o1;
					LestFileAdapter lfa2 = (LestFileAdapter) o2;
						
					// Sorting puts directories after files
					if (lfa1.isDirectory() && (!lfa2.isDirectory()))
					{
						return 1;
					}
					else if ((!lfa1.isDirectory()) && lfa2.isDirectory())
					{
						return -1;
					}
					else
					{
						// Sorting puts directories in alphabetical order
						if (lfa1.isDirectory() && lfa2.isDirectory())
						{
							return lfa1.getName().compareTo(lfa2.getName());
						}
						else if ((!lfa1.isDirectory()) && (!lfa2.isDirectory()))
						{
							if (lfa1.getSize() > lfa2.getSize())
							{
								return 1;
							}
							else if (lfa1.getSize() < lfa2.getSize())
							{
								return -1;
							}
							return 0;
						}
					}
					return 0;
				}
			});
		}

		// The row number in column 0 follows the sorted order, not the device's order.
		int n = 1;
		for (LestFileAdapter lfa : lfaList)
		{			
			TableItem ti = new TableItem(table, SWT.NONE);
			ti.setText(0, n+"");
			ti.setText(1, lfa.getName());
			// Column 3 uses the yyyy-MM-dd HH:mm:ss pattern of sdfSource.
			ti.setText(3, sdfSource.format(lfa.getChanged()));
			
			if (lfa.isDirectory())
			{
				// The "[dir]" marker is what double-click and drop check to recognize folders.
				ti.setText(2, "[dir]");
				ti.setText(4, "");
			}
			else
			{
				ti.setText(2, lfa.getExtension());
				// Size is shown as a plain decimal byte count; getSelectedDeviceFiles and drag
				// copy this text into the paths.
				ti.setText(4, lfa.getSize()+"");
			}
			
			// Set the image in the name column
			Image image = LestImageHelper.getInstance().getImage(lfa);
			ti.setImage(1, image);
			
			n++;
		}
	}
	
	/**
	 * The selected rows as device paths.
	 */
	private List <LestFileAdapter> getSelectedDeviceFiles()
	{
		// Builds paths from row text. For example, "dev", "localhost", size 2048, ext "jpg",
		// folder "/sdcard" and name "photo.jpg" give
		// "MOB:devlocalhost:2048:jpg<>/sdcard/photo.jpg"; folders carry an empty size and "[dir]".
		List <LestFileAdapter> files = new ArrayList <LestFileAdapter> ();
		for (TableItem ti : table.getSelection())
		{
			LestFileAdapter lfa = new LestFileAdapter();
			/**
			 * THE PATH CONTENT FORMAT FOR MOBILE DEVICE IS:
			 * MOB:<deviceName><address>:size:extension<>parentFolder/nameOfFile
			 */
			lfa.setPath("MOB:" + text_2.getText() + 
						txtLocalhost.getText() + ":" + 
						ti.getText(4) + ":" + ti.getText(2) + "<>" +
						text.getText() + "/" + ti.getText(1));
			files.add(lfa);
		}
		return files;
	}
	
	/**
	 * Shows the device's error text in a confirm dialog; any exception from the dialog is
	 * swallowed.
	 */
	private void showFailedMessage(String message) 
	{
		try
		{
			FileActionConfirmSingleDialog facsid = 
					new FileActionConfirmSingleDialog(shlFileList, SWT.ICON_ERROR | SWT.CANCEL, message, null, EFileAction.ACTION_DELETE);
			facsid.open();
		}
		catch (Exception err)
		{
		}
	}
	
	/**
	 * Setup table.
	 */
	private void setupTable()
	{
		try
		{
			table.setHeaderVisible(true);
			
			TableColumn tc0 = new TableColumn(table, SWT.LEFT);
			TableColumn tc1 = new TableColumn(table, SWT.LEFT);
			// Clicking the Name or Ext header sets the sort mode and redraws from lfaList.
			tc1.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					sortMode = SORT_MODE_NAME;
					showData();
				}
			});
			TableColumn tc2 = new TableColumn(table, SWT.LEFT);
			tc2.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					sortMode = SORT_MODE_EXT;
					showData();
				}
			});
			
			tc0.setText("No");
			tc1.setText("Name");
			tc2.setText("Ext");
			
			tc0.setWidth(50);
			tc1.setWidth(287);
			tc2.setWidth(57);
			
			table.setHeaderVisible(true);
		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * focusedItem is the row under the pointer during a drag, set by dragOver and read by drop to
	 * choose a subfolder target.
	 */
	private boolean dragActive = false;
	private TableItem focusedItem;

	/**
	 * Setup Drag and Drop.
	 */
	private void setupDnd()
	{		
		try
		{
			// Setup the drag source
			int operations = DND.DROP_COPY | DND.DROP_MOVE;
			// Drag and drop both use FileTransfer, so the data is handled as an array of path
			// strings.
			Transfer[] types = new Transfer[] { FileTransfer.getInstance() };
			DragSource source = new DragSource(table, operations);				
			source.setTransfer(types);
			source.addDragListener(new DragSourceAdapter()
			{
				public void dragSetData(DragSourceEvent event)
				{
					if (!connected)
					{
						return;
					}
					
					// Builds the same MOB strings as getSelectedDeviceFiles, one per selected row;
					// while disconnected no data is set.
					String[] data = new String[table.getSelectionCount()];
					int n = 0;
					for (TableItem item : table.getSelection())
					{
						/**
						 * THE PATH CONTENT FORMAT FOR MOBILE DEVICE IS:
						 * MOB:<deviceName><address>:size:extension<>parentFolder/nameOfFile
						 */
						data[n] = "MOB:" + text_2.getText() + 
								txtLocalhost.getText() + ":" + 
								item.getText(4) + ":" + item.getText(2) + "<>" +
								text.getText() + "/" + item.getText(1);
						n++;
					}
					
					event.data = data;
				}
			});
			
			// Setup the drop target
			final DropTarget target = new DropTarget(table, DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT);
			target.setTransfer(types);
			
			// Setup some more columns
			TableColumn tblclmnDate = new TableColumn(table, SWT.NONE);
			tblclmnDate.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					sortMode = SORT_MODE_DATE;
					showData();
				}
			});
			tblclmnDate.setWidth(100);
			tblclmnDate.setText("Date");
			
			TableColumn tblclmnSize = new TableColumn(table, SWT.NONE);
			tblclmnSize.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					sortMode = SORT_MODE_SIZE;
					showData();
				}
			});
			tblclmnSize.setWidth(100);
			tblclmnSize.setText("Size");

			// Setup all the drop listeners
			target.addDropListener(new DropTargetAdapter()
			{
				public void dragEnter(DropTargetEvent event)
				{
					dragActive = true;
					
					// A default drop becomes a copy when the source allows copying; otherwise it
					// is refused.
					if (event.detail == DND.DROP_DEFAULT)
					{
						event.detail = (event.operations & DND.DROP_COPY) != 0 ? DND.DROP_COPY : DND.DROP_NONE;
					}
					// Any offered text type replaces currentDataType, and the last one wins; drop
					// below acts only when the current type is a file type.
					int n = event.dataTypes.length;
					for (int i=0; i<n; i++)
					{
						if (TextTransfer.getInstance().isSupportedType(event.dataTypes[i]))
						{
							event.currentDataType = event.dataTypes[i];
						}
					}
				}
				
				public void dragOver(DropTargetEvent event)
				{
					// Turns the event's display coordinates into table-relative ones by
					// subtracting the shell and table origins, plus a fixed 35 on y. For example,
					// y 400, shell y 100 and table y 30 give 400 - 165 = 235.
					int x = event.x - (
							shlFileList.getLocation().x +
							table.getLocation().x);
					
					int y = event.y - (
							shlFileList.getLocation().y +
							table.getLocation().y + 35);
					
					focusedItem = table.getItem(new Point(x, y));
					event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL;
				}
				
				public void drop(DropTargetEvent event)
				{
					if (!connected)
					{
						return;
					}
					
					// Each dropped string becomes an adapter path unchanged and goes on the
					// clipboard before the paste is requested.
					if (FileTransfer.getInstance().isSupportedType(event.currentDataType))
					{
						
						String[] data = (String[]) event.data;
						List <LestFileAdapter> files = new ArrayList <LestFileAdapter> ();
						for (String file : data)
						{
							LestFileAdapter lfa = new LestFileAdapter();
							lfa.setPath(file);
							files.add(lfa);
						}
						
						// Save this information on the clipboard
						LestClipboardSupport.getInstance().saveObjectToClipboard(files);
						
						String folderExtension = "";
						// Dropping onto a folder row targets that subfolder, so "/sdcard" with a
						// hovered "DCIM" becomes "/sdcard/DCIM"; any other row targets the current
						// folder.
						if (focusedItem != null && focusedItem.getText(2).equals("[dir]"))
						{
							folderExtension = "/" + focusedItem.getText(1);
						}
						
						String folderPath = text.getText() + folderExtension;
						// With no folder loaded and no folder hovered the path is empty, so no
						// paste is requested, although the clipboard has already been replaced.
						if (folderPath != null && !folderPath.trim().equals(""))
						{
							LestFileAdapter lfa = new LestFileAdapter();
							/**
							 * THE PATH CONTENT FORMAT FOR THE TARGET FOLDER IS:
							 * MOB:<deviceName><address><>targetFolder
							 */
							lfa.setPath("MOB:" + text_2.getText() + 
									txtLocalhost.getText() + "<>" + folderPath);
							
							FileActionCoordinator.getInstance().completePasteAction(lfa, null);
							
							// Accept the drop action
							dragActive = true;
							// Cleared so the next drop does not reuse a stale row.
							focusedItem = null;
						}
					}
				}
			});
		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Refresh data.
	 */
	public void refreshData()
	{
		// Reloads whatever folder the path bar shows, and any exception is swallowed; with an
		// empty path an empty folder name is sent.
		try
		{
			String folder = text.getText();
			getFilesForFolder(folder, false);
		}
		catch (Exception e)
		{
			
		}
	}
}
