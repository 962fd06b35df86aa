/*
 * Runs the main window of an SWT file manager: main handles start-up arguments, then open builds a
 * shell with a menu bar, a toolbar and three panel composites in a StackLayout, and runs the event
 * loop. Almost every toolbar and menu item forwards an EToolbarAction to whichever composite is
 * stackLayout.topControl, so that field decides which panel acts. The FileFreakConfigurer
 * singleton holds the shared state. Its configParamDb restores size, mode and details panels, and
 * prepareConfigParamDb copies tabs, geometry and styles back into it before it is written as JSON
 * on close. Scan, watcher and share-server threads and an optional tray icon are also managed
 * here.
 */
package com.calnovia.filefreak;

import com.calnovia.filefreak.component.FolderUniqueComponent;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.control.grid.EToolbarAction;
import com.calnovia.filefreak.dialog.ApplicationConfigDialog;
import com.calnovia.filefreak.dialog.ClipboardListDialog;
import com.calnovia.filefreak.dialog.FileCompareDialog;
import com.calnovia.filefreak.dialog.FileTransferDialog;
import com.calnovia.filefreak.dialog.FolderSynchDialog;
import com.calnovia.filefreak.dialog.LestAboutDialog;
import com.calnovia.filefreak.dialog.LestWarningDialog;
import com.calnovia.filefreak.dialog.LicenseDialog;
import com.calnovia.filefreak.dialog.RecentlyOpenedDialog;
import com.calnovia.filefreak.dialog.SharePointDialog;
import com.calnovia.filefreak.filemng.FileActionCoordinator;
import com.calnovia.filefreak.lestdb.LestCriteria;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.lestlib.CategoryDialog;
import com.calnovia.filefreak.model.LestCategory;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.model.LestImageAdapter;
import com.calnovia.filefreak.utils.EControlSide;
import com.calnovia.filefreak.utils.GenericSocketServer;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestJsonUtil;
import com.calnovia.filefreak.utils.LestLogger;
import com.calnovia.filefreak.utils.LestNetworkUtil;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * One instance drives the whole window. open stores it as FileFreakConfigurer.ffApp, and
 * runAdminMode reaches shellCloseAction through that reference. The public switch, scan, watcher
 * and share methods are the entry points reachable the same way.
 */
public class FileFreakApplication {

  /**
   * Created by openCliboardDialog on first use and reused afterwards, so the same dialog object is
   * opened each time. rod follows the same pattern through openRecentlyOpened.
   */
  public ClipboardListDialog clid;
  public RecentlyOpenedDialog rod;
  /**
   * Agent window for the Min action. It stays null until the first Min request, which builds and
   * opens it. Later requests only hide this shell and show the existing agent shell again.
   */
  public FileFreakAgent ffag;
  /**
   * Single scanner that startScaning() restarts and stopScaning() stops. The per-folder scanners
   * made by startScaning(FolderScanData) go into fileScanList instead, and stopScaning does not
   * reach them.
   */
  public LestBackWorkerFile lbwf;
  public List<LestBackWorkerFile> fileScanList = new ArrayList<LestBackWorkerFile>();
  /**
   * Watcher reused across startWatcher calls; each call stops its workers before starting them
   * again. stopWatcher only stops it and keeps the reference.
   */
  public LestBackWatcher lbw;
  /**
   * Share-server thread. It is null whenever no server runs, because stopSharePoint clears it, so
   * the next startSharePoint builds a fresh Thread object instead of starting a finished one.
   */
  public ServerSocketThread sst;

  //config - true - system tray, false - classic mode
  private static final boolean setupTray = true;
  /**
   * Built on first use by openSharePointDialog and kept, so later requests reopen the same dialog,
   * but only while its isOpen flag is false.
   */
  public SharePointDialog shareDialog;

  /**
   * Top-level shell built in createContents. Every widget, dialog and popup menu in this class
   * uses it as parent, and the tray listeners only hide and show it rather than dispose it.
   */
  protected Shell shlFileFalcon;

  /**
   * Set by main when the first argument is ADMIN; in this class it only changes the window title
   * set in createContents.
   */
  private static boolean isAdminMode = false;

  /**
   * Display passed to the constructor, or null. open uses it for the event loop and falls back to
   * Display.getDefault. createContents then overwrites the field with Display.getDefault, which
   * updateStyleView and exitApplication use.
   */
  private Display display;
  /**
   * Parent of the three panel composites; with stackLayout only topControl is visible. Every
   * dispatcher below compares topControl by identity with compositeTC, compositeWC or compositeGC
   * to pick its target.
   */
  private Composite compositeStack;
  private CompositeTC compositeTC;
  private CompositeWC compositeWC;
  private CompositeGC compositeGC;
  private ToolBar toolBar;
  private StackLayout stackLayout;
  
  private LestAboutDialog lad;
  private LicenseDialog licd;
  /**
   * Becomes true once setupTray has run to its end, even when the platform has no tray. Because of
   * that, openConfigDialog never calls setupTray a second time or adds a second close listener.
   */
  private boolean systemTraySetup = false;
  /**
   * Current menu bar. updateStyleView disposes it and assigns a new one, so code must read this
   * field again instead of keeping an older reference.
   */
  private Menu menu;

  /**
   * Tool items whose enabled state setupToolbarButtons changes when the view or the display mode
   * switches are kept as fields. Items that stay enabled are locals inside createContents.
   */
  private ToolItem tltmModeTC;
  private ToolItem tltmModeWC;
  private ToolItem tltmModeGC;
  private ToolItem tltmEqualSides;
  private ToolItem tltmSwitchSides;
  private ToolItem tltmTableView;
  private ToolItem tltmThumbView;
  private ToolItem tltmFilePreview;
  private ToolItem tltmNext;
  private ToolItem tltmPrev;
  private ToolItem tltmRecent;
  private ToolItem tltmRecentOpen;
  private ToolItem tltmSearch;
  private ToolItem tltmPaste;
  private ToolItem tltmNewFolder;
  private ToolItem tltmCompress;
  private ToolItem tltmDecompress;
  private ToolItem tltmGalleryZoomIn;
  private ToolItem tltmGalleryZoomOut;
  private ToolItem tltmGalleryGroup;
  private ToolItem tltmSynchFolders;
  private ToolItem tltmCompareFiles;

  /**
   * Launch the application.
   * 
   * @param args
   */
  public static void main(String[] args) {
    try {
      // The first argument selects a start mode and the optional second is a process id.
      // runAdminMode starts a new instance with ADMIN and its own id, so the new process ends the
      // old one before building its window.
      if (args.length > 0) {
        if (args.length > 1) {
          String pid = args[1];
          try {
            // taskkill /F ends the given process by force. An exception while launching it is
            // ignored, so start-up continues even if the id is stale.
            String cmd = "taskkill /F /PID " + pid;
            Runtime.getRuntime().exec(cmd);
          } catch (Exception err) {
          }
        }

        // Only the exact words ADMIN and SHRINK are recognised; any other first argument starts
        // the normal window.
        if (args[0].equals("ADMIN"))
          isAdminMode = true;
        else if (args[0].equals("SHRINK")) {
          // Runtime.exec returns without waiting for taskkill to finish, so this one-second pause
          // sits between the kill request and the folder deletions in prepareShrinkDatabase.
          Thread.sleep(1000);
          prepareShrinkDatabase();
        }
      }
      
      // The no-argument constructor leaves display null, so open falls back to Display.getDefault
      // for the event loop.
      FileFreakApplication window = new FileFreakApplication();
      window.open();
    } catch (Exception e) {
      // Any exception that escapes start-up is printed to standard error, and main returns without
      // opening the window.
      e.printStackTrace();
    }
  }

  /**
   * Lets a caller supply the Display used by the event loop in open. createContents still sets the
   * field to Display.getDefault, so the two differ only when the supplied Display is not the
   * default one.
   */
  public FileFreakApplication(Display display) {
    this.display = display;
  }

  public FileFreakApplication() {
  }

  // Database shrink - replace stores with their backups
  public static void prepareShrinkDatabase() {
    // Each of the four stores is a folder under the database folder, named after an entity class's
    // fully qualified name. When that folder and the same name plus _backup both exist as
    // directories, the live folder is deleted and the backup is renamed to take its place. For
    // LestCategory, the folder named by its class name plus _backup becomes the folder named by
    // its class name alone. Each pair is handled on its own, so a missing backup leaves only that
    // store unchanged.
    try {
      String dbFolder = FileFreakConfigurer.getInstance().getNativeSupport()
        .getDatabaseFolder();
      Path pathImage = Paths.get(dbFolder + "/" + LestImageAdapter.class.getName());
      Path pathImageNew = Paths.get(dbFolder + "/" + LestImageAdapter.class.getName() + "_backup");

      // Files.exists is told not to follow links, while Files.isDirectory uses its default and
      // follows them. All four checks must pass, otherwise nothing in this store changes.
      if(Files.exists(pathImage, LinkOption.NOFOLLOW_LINKS) && Files.isDirectory(pathImage)
    		  && Files.exists(pathImageNew, LinkOption.NOFOLLOW_LINKS) && Files.isDirectory(pathImageNew))
      {
      	// The live folder goes first so the backup can be renamed onto its name. deleteDirectory
      	// removes the folder with all its contents, so the live store's data is gone once this
      	// line runs.
      	FileUtils.deleteDirectory(pathImage.toFile());
      	File newDir = pathImageNew.toFile();
      	newDir.renameTo(pathImage.toFile());
      }
      
      
      // Same swap for the LestFileAdapterFull store.
      Path pathMeta = Paths.get(dbFolder + "/" + LestFileAdapterFull.class.getName());
      Path pathMetaNew = Paths.get(dbFolder + "/" + LestFileAdapterFull.class.getName() + "_backup");

      if(Files.exists(pathMeta, LinkOption.NOFOLLOW_LINKS) && Files.isDirectory(pathMeta)
    		  && Files.exists(pathMetaNew, LinkOption.NOFOLLOW_LINKS) && Files.isDirectory(pathMetaNew))
      {
      	FileUtils.deleteDirectory(pathMeta.toFile());
      	File newDirMeta = pathMetaNew.toFile();
      	newDirMeta.renameTo(pathMeta.toFile());
      }
      
      
      // Same swap for the LestFileAdapter store.
      Path pathScan = Paths.get(dbFolder + "/" + LestFileAdapter.class.getName());
      Path pathScanNew = Paths.get(dbFolder + "/" + LestFileAdapter.class.getName() + "_backup");

      if(Files.exists(pathScan, LinkOption.NOFOLLOW_LINKS) && Files.isDirectory(pathScan)
    		  && Files.exists(pathScanNew, LinkOption.NOFOLLOW_LINKS) && Files.isDirectory(pathScanNew))
      {
      	FileUtils.deleteDirectory(pathScan.toFile());
      	File newDirScan = pathScanNew.toFile();
      	newDirScan.renameTo(pathScan.toFile());
      }
      
      
      // Same swap for the LestCategory store, which prepareDbData later reads to decide whether to
      // seed a root category.
      Path pathCat = Paths.get(dbFolder + "/" + LestCategory.class.getName());
      Path pathCatNew = Paths.get(dbFolder + "/" + LestCategory.class.getName() + "_backup");

      if(Files.exists(pathCat, LinkOption.NOFOLLOW_LINKS) && Files.isDirectory(pathCat)
    		  && Files.exists(pathCatNew, LinkOption.NOFOLLOW_LINKS) && Files.isDirectory(pathCatNew))
      {
      	FileUtils.deleteDirectory(pathCat.toFile());
      	File newDirCat = pathCatNew.toFile();
      	newDirCat.renameTo(pathCat.toFile());
      }
      
      
    } catch (Exception err) {
      // An exception in any swap skips the stores after it. It is printed to standard output, not
      // to LestLogger, and main goes on to open the window.
      System.out.println(err);
    }
  }

  /**
   * Called from open when the saved config asks for a tray, and from openConfigDialog when the
   * user turns the tray option on. It installs the close listener and, where the platform offers a
   * tray, an icon that restores the window.
   */
  private void setupTray() {
    try {
      // The balloon is created once and reused. The close listener below shows it on each hide,
      // and the tray item is given it so it appears at the icon.
      ToolTip tipTray = new ToolTip(shlFileFalcon, SWT.BALLOON
          | SWT.ICON_INFORMATION);
      tipTray.setMessage("Calnovia Datoteka"
          + " Application is minimized! Click on icon to restore.");
      // With the tray enabled, closing the window only hides it. doit = false cancels the dispose,
      // and the balloon tells the user where the app went; without a system tray the close exits.
      // The ShellAdapter from createContents was registered earlier and runs first on the same
      // close, so configuration is saved on every hide as well.
      shlFileFalcon.addListener(SWT.Close, new Listener() {
        @Override
        public void handleEvent(Event event) {
          // The tray is looked up on each close, so on a platform without a tray this listener
          // still ends the application.
          if (Display.getDefault().getSystemTray() == null) {
            exitApplication();
            return;
          }
          event.doit = false;
          shlFileFalcon.setVisible(false);
          tipTray.setVisible(true);
        }
      });

      // Display.getSystemTray returns null when the platform has no tray. Then only a log line is
      // written, no icon is created, and the close listener above exits instead of hiding.
      final Tray tray = Display.getDefault().getSystemTray();
      if (tray == null)
        LestLogger.getInstance().writeLog("The system tray is not available");
      else {
        final TrayItem item = new TrayItem(tray, SWT.NONE);
        item.setToolTipText("Calnovia Datoteka");
        item.setToolTip(tipTray);
        // Selection and DefaultSelection both restore the shell, so single and double clicks on
        // the icon act the same. forceActive and forceFocus bring the hidden window to the front.
        item.addListener(SWT.Selection, new Listener() {

          @Override
          public void handleEvent(Event event) {
            shlFileFalcon.setVisible(true);
            shlFileFalcon.forceActive();
            shlFileFalcon.forceFocus();
          }
        });
        item.addListener(SWT.DefaultSelection, new Listener() {

          @Override
          public void handleEvent(Event event) {
            shlFileFalcon.setVisible(true);
            shlFileFalcon.forceActive();
            shlFileFalcon.forceFocus();
          }
        });
        // Same image as the shell icon set in createContents.
        item.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
            "/images_toolbar/appicon_file_falcon.png"));
      }
      // Reached even when no tray exists, so a later change of the tray option cannot add a second
      // close listener.
      systemTraySetup = true;
    } catch (Exception err) {
      LestLogger.getInstance().writeLog(err);
    }
  }

  private void setupPosition() {
    try {
      Monitor primary = Display.getDefault().getPrimaryMonitor();
      Rectangle bounds = primary.getBounds();
      Rectangle rect = shlFileFalcon.getBounds();
      // Centres the shell on the primary monitor, using the size setupSize already set. Example: a
      // monitor at (0,0) sized 1920x1080 and a shell of 1720x980 give x = 0 + (1920 - 1720) / 2 =
      // 100 and y = 0 + (1080 - 980) / 2 = 50. A monitor origin other than zero is added in.
      int x = bounds.x + (bounds.width - rect.width) / 2;
      int y = bounds.y + (bounds.height - rect.height) / 2;
      shlFileFalcon.setLocation(x, y);
    } catch (Exception err) {
      LestLogger.getInstance().writeLog(err);
    }
  }

  private void setupSize() {
    try {
      // configParamDb is null when no configuration was loaded. Then the final branch sizes the
      // shell to the primary monitor minus 200 by 100 pixels.
      if (FileFreakConfigurer.getInstance().configParamDb != null) {
        // The maximised flag wins over any saved width and height, which are not used in this
        // case.
        if (FileFreakConfigurer.getInstance().configParamDb.isMaximisedWindow)
          shlFileFalcon.setMaximized(true);
        else {
          int x = FileFreakConfigurer.getInstance().configParamDb.initialSizeX;
          int y = FileFreakConfigurer.getInstance().configParamDb.initialSizeY;
          Monitor primary = Display.getDefault().getPrimaryMonitor();
          // A saved size wider or taller than the primary monitor resets both dimensions, not only
          // the one that overflows. Example: a saved 2560x1400 on a 1920x1080 monitor becomes
          // 1720x980, while 1600x900 is kept.
          if (x > primary.getBounds().width || y > primary.getBounds().height) {
            Rectangle bounds = primary.getBounds();
            x = bounds.width - 200;
            y = bounds.height - 100;
          }
          shlFileFalcon.setSize(x, y);
        }
      } else {
        Monitor primary = Display.getDefault().getPrimaryMonitor();
        Rectangle bounds = primary.getBounds();
        int x = bounds.width - 200;
        int y = bounds.height - 100;
        shlFileFalcon.setSize(x, y);
      }
    } catch (Exception err) {
      LestLogger.getInstance().writeLog(err);
    }
  }

  /**
   * Open the window.
   */
  public void open() {
    // Startup order matters. Seed data comes first, so the tree built with the widgets shows it.
    // Widgets must exist before sizing, centering and configurer registration. Saved layout
    // comes next. The tray is added only when a config exists, its useSystemTray is on, and the
    // compile-time setupTray switch allows it.
    Display display = this.display;
    // The local display drives the event loop below; it is the constructor's Display when one was
    // given.
    if (display == null)
      display = Display.getDefault();
    initWatchServiceClass();
    prepareDbData();
    createContents();
    setupSize();
    setupPosition();
    setupShellAndAppType();
    setupTopComposites();
    setupApplicationForConfig();
    if (FileFreakConfigurer.getInstance().configParamDb != null
        && FileFreakConfigurer.getInstance().configParamDb.useSystemTray
        && setupTray) {
      setupTray();
    }
    // Registered after the widgets, panels and tray exist, so code that reaches the window through
    // the configurer finds them built.
    FileFreakConfigurer.getInstance().ffApp = this;
    shlFileFalcon.open();
    shlFileFalcon.layout();
    // The loop runs until the shell is disposed. With the tray on, closing only hides the shell,
    // so the loop keeps running and the process ends through System.exit in exitApplication.
    while (!shlFileFalcon.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
  }

  /**
   * Create contents of the window.
   */
  protected void createContents() {
    // Overwrites whatever Display the constructor stored, so updateStyleView and exitApplication
    // always work on the default Display.
    display = Display.getDefault();
    shlFileFalcon = new Shell();
    // The return value is discarded. The call makes sure the configurer singleton exists before
    // the process check and the license check below use it.
    FileFreakConfigurer.getInstance();
    
    // Set default colors for WIN32 apps!
    Color backColor = FFStyleParams.getInstance().getTableSelectionBackgroundColor();
    Color foreColor = FFStyleParams.getInstance().getTableForegroundColor();
    Color borderColor = FFStyleParams.getInstance().getTableSelectionBackgroundColor();
    // These Display data keys are read by SWT's win32 code when it paints menu bars, so they are
    // set before the menu bar is created further down. updateStyleView sets them again before it
    // rebuilds the bar.
    display.setData("org.eclipse.swt.internal.win32.menuBarBackgroundColor",backColor);
    display.setData("org.eclipse.swt.internal.win32.menuBarForegroundColor",foreColor);
    display.setData("org.eclipse.swt.internal.win32.menuBarBorderColor",borderColor);
    shlFileFalcon.setBackground(backColor);
    shlFileFalcon.setForeground(foreColor);
    
    // exit if another instance is already running
    checkProcessExist();
    // license / trial period check
    checkLicense();
    // Starting size only; setupSize replaces it with the saved or monitor-based size after open
    // has built the contents.
    shlFileFalcon.setSize(745, 572);
    shlFileFalcon.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/appicon_file_falcon.png"));
    // Registered before setupTray adds its own close listener, so it runs first on every close and
    // always saves state. When the tray option is off, exitApplication ends the process here,
    // before a later listener could hide the window.
    shlFileFalcon.addShellListener(new ShellAdapter() {
      @Override
      public void shellClosed(ShellEvent e) {
        shellCloseAction();
        if (FileFreakConfigurer.getInstance().configParamDb == null
            || !FileFreakConfigurer.getInstance().configParamDb.useSystemTray)
          exitApplication();
      }
    });

    if (isAdminMode)
      shlFileFalcon.setText("Calnovia Datoteka" + " [logged in as Administrator]");
    else
      shlFileFalcon.setText("Calnovia Datoteka");
    // One column with no margins or spacing, so the toolbar row and the main composite sit flush
    // against each other and against the window edges.
    GridLayout gl_shlFileFalcon = new GridLayout(1, false);
    gl_shlFileFalcon.verticalSpacing = 0;
    gl_shlFileFalcon.marginWidth = 0;
    gl_shlFileFalcon.horizontalSpacing = 0;
    gl_shlFileFalcon.marginHeight = 0;
    shlFileFalcon.setLayout(gl_shlFileFalcon);

    // Setup shell
    FileFreakConfigurer.getInstance().setShell(shlFileFalcon);

    // First build of the menu bar. updateStyleView, called near the end of this method, disposes
    // it and builds it again with the style colours.
    menu = new Menu(shlFileFalcon, SWT.BAR);
    shlFileFalcon.setMenuBar(menu);
    setMenuCustom(menu);

    // SWT.WRAP lets the toolbar break its items onto more rows when the window is narrower than
    // the toolbar. The GridData grabs width only, so the main composite below takes the remaining
    // height.
    toolBar = new ToolBar(shlFileFalcon, SWT.FLAT | SWT.WRAP);
    toolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    // The three mode buttons switch the visible panel; setupToolbarButtons disables the one for
    // the panel already shown.
    tltmModeTC = new ToolItem(toolBar, SWT.NONE);
    tltmModeTC.setToolTipText("Two Sides");
    tltmModeTC.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolicon_mode_tc.png"));
    tltmModeTC.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        switchTwoSideView();
      }
    });

    tltmModeWC = new ToolItem(toolBar, SWT.NONE);
    tltmModeWC.setToolTipText("Explore");
    tltmModeWC.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolicon_mode_we2.png"));
    tltmModeWC.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        switchExplorerView();
      }
    });

    tltmModeGC = new ToolItem(toolBar, SWT.NONE);
    tltmModeGC.setToolTipText("Search");
    tltmModeGC.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolicon_mode_gs.png"));
    tltmModeGC.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        switchSearchView();
      }
    });
    
    // The first Min click builds the agent window, hides this shell and opens the agent. Later
    // clicks only hide this shell and show the agent shell again. Unlike the View menu item, this
    // path does not force focus onto the agent.
    ToolItem tltmModeMin = new ToolItem(toolBar, SWT.NONE);
    tltmModeMin.setToolTipText("Min");
    tltmModeMin.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/min-version.png"));
    tltmModeMin.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
    	  if(ffag == null) {
    		  ffag = new FileFreakAgent();
    		  shlFileFalcon.setVisible(false);
    		  ffag.open();
    	  }
    	  else {
    		  shlFileFalcon.setVisible(false);
    		  ffag.shlFileFalconAgent.setVisible(true);
    	  }
      }
    });


    new ToolItem(toolBar, SWT.SEPARATOR);

    // Asks the visible composite to show its details panel through IPanelModeInterface. Each
    // composite placed in the stack is cast to that interface, so a new panel type must implement
    // it.
    ToolItem tltmDetails = new ToolItem(toolBar, SWT.NONE);
    tltmDetails.setToolTipText("Details");
    tltmDetails.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolicon_details3.png"));
    tltmDetails.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        ((IPanelModeInterface) (stackLayout.topControl))
            .showDetailsPanel();
      }
    });
    
    // Sends NEW_TAB_FOLDER with no folder; executeToolbarAction(String) sends the same action with
    // a folder path instead.
    ToolItem tltmNewTab = new ToolItem(toolBar, SWT.NONE);
    tltmNewTab.setToolTipText("New Tab");
    tltmNewTab.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolicon_newtab.png"));
    tltmNewTab.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
      	executeToolbarAction(EToolbarAction.NEW_TAB_FOLDER);
      }
    });
    
    // Source=Target and Source<>Target act only while the two-side panel is visible, and
    // setupToolbarButtons disables both in the other views.
    tltmEqualSides = new ToolItem(toolBar, SWT.NONE);
    tltmEqualSides.setToolTipText("Source=Target");
    tltmEqualSides.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolbar-equal-sides.png"));
    tltmEqualSides.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        sourceTargetEqual();
      }
    });
    
    tltmSwitchSides = new ToolItem(toolBar, SWT.NONE);
    tltmSwitchSides.setToolTipText("Source<>Target");
    tltmSwitchSides.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolbar-switch-sides.png"));
    tltmSwitchSides.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        sourceTargetSwitch();
      }
    });
    
    new ToolItem(toolBar, SWT.SEPARATOR);

    // The three view buttons choose table, gallery or preview in the visible panel;
    // setupToolbarButtons disables the one that matches the current mode.
    tltmTableView = new ToolItem(toolBar, SWT.NONE);
    tltmTableView.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolicon_view_grid.png"));
    tltmTableView.setToolTipText("Table View");
    tltmTableView.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.VIEW_GRID);
      }
    });

    tltmThumbView = new ToolItem(toolBar, SWT.NONE);
    tltmThumbView.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolicon_view_gallery.png"));
    tltmThumbView.setToolTipText("Gallery View");
    tltmThumbView.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.VIEW_GALLERY);
      }
    });
    
    tltmFilePreview = new ToolItem(toolBar, SWT.NONE);
    tltmFilePreview.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolicon_view_preview.png"));
    tltmFilePreview.setToolTipText("Preview");
    tltmFilePreview.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.VIEW_PREVIEW);
      }
    });

    new ToolItem(toolBar, SWT.SEPARATOR);

    // Selection and navigation buttons forward fixed actions to the visible panel through
    // executeToolbarAction, which logs any failure instead of throwing it.
    ToolItem tltmSelectAll = new ToolItem(toolBar, SWT.NONE);
    tltmSelectAll
        .setImage(SWTResourceManager.getImage(FileFreakApplication.class,
            "/images_toolbar/toolicon_selectall.png"));
    tltmSelectAll.setToolTipText("Select All");
    tltmSelectAll.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.SELECTION_SELECT_ALL);
      }
    });

    ToolItem tltmDeselectAll = new ToolItem(toolBar, SWT.NONE);
    tltmDeselectAll.setImage(SWTResourceManager
        .getImage(FileFreakApplication.class,
            "/images_toolbar/toolicon_deselectall.png"));
    tltmDeselectAll.setToolTipText("Deselect All");
    tltmDeselectAll.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.SELECTION_DESELECT_ALL);
      }
    });

    ToolItem tltmInvertSelection = new ToolItem(toolBar, SWT.NONE);
    tltmInvertSelection.setImage(SWTResourceManager
        .getImage(FileFreakApplication.class,
            "/images_toolbar/toolicon_invertselection.png"));
    tltmInvertSelection.setToolTipText("Invert Selection");
    tltmInvertSelection.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.SELECTION_INVERT);
      }
    });

    tltmPrev = new ToolItem(toolBar, SWT.NONE);
    tltmPrev.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolicon_prev.png"));
    tltmPrev.setToolTipText("Previous");
    tltmPrev.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.NAVIGATION_PREV);
      }
    });

    tltmNext = new ToolItem(toolBar, SWT.NONE);
    tltmNext.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolicon_next.png"));
    tltmNext.setToolTipText("Next");
    tltmNext.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.NAVIGATION_NEXT);
      }
    });
    
    // One popup menu serves every opening of the Recent drop-down. Its items are disposed and
    // rebuilt each time, so entries never pile up.
    final Menu menuRecent = new Menu(shlFileFalcon, SWT.POP_UP);
    tltmRecent = new ToolItem(toolBar, SWT.DROP_DOWN);
    tltmRecent.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolicon_recent.png"));
    tltmRecent.setToolTipText("Recent");
    tltmRecent.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
      }
    });
    tltmRecent.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event event) {
        // For a DROP_DOWN tool item, SWT sets detail to ARROW only when the arrow part is clicked;
        // a click on the button body does nothing here.
        if (event.detail == SWT.ARROW) {
          Rectangle rect = tltmRecent.getBounds();
          // The point under the item's bottom-left corner is converted from toolbar to display
          // coordinates, because Menu.setLocation expects display coordinates.
          Point pt = new Point(rect.x, rect.y + rect.height);
          pt = toolBar.toDisplay(pt);

          //dispose of old menu's before showing the new one
          MenuItem[] existingItems = menuRecent.getItems();
          for (MenuItem item : existingItems) {
            item.dispose();
          }
          menuRecent.setLocation(pt.x, pt.y);
          menuRecent.setVisible(true);
          // The visible composite adds its own entries. In search mode getToolbarRecentMenu adds
          // none, and setupToolbarButtons disables this item there.
          getToolbarRecentMenu(menuRecent);
        }
      }
    });
    
    tltmRecentOpen = new ToolItem(toolBar, SWT.NONE);
    tltmRecentOpen.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolbar-recent-open.png"));
    tltmRecentOpen.setToolTipText("Recently Opened");
    tltmRecentOpen.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        openRecentlyOpened();
      }
    });
    
    new ToolItem(toolBar, SWT.SEPARATOR);

    // Search, Copy, Paste and Delete forward fixed actions to the visible panel. Search and Paste
    // are disabled in search mode by setupToolbarButtons.
    tltmSearch = new ToolItem(toolBar, SWT.NONE);
    tltmSearch.setWidth(16);
    tltmSearch.setToolTipText("Search");
    tltmSearch.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolicon_search.png"));
    tltmSearch.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.SEARCH);
      }
    });

    ToolItem tltmCopy = new ToolItem(toolBar, SWT.NONE);
    tltmCopy.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolicon_copy.png"));
    tltmCopy.setToolTipText("Copy");
    tltmCopy.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.COPY);
      }
    });

    tltmPaste = new ToolItem(toolBar, SWT.NONE);
    tltmPaste.setToolTipText("Paste");
    tltmPaste.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolicon_paste.png"));
    tltmPaste.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.PASTE);
      }
    });

    ToolItem tltmDelete = new ToolItem(toolBar, SWT.NONE);
    tltmDelete.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolicon_remove.png"));
    tltmDelete.setToolTipText("Delete");
    tltmDelete.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.DELETE);
      }
    });

    new ToolItem(toolBar, SWT.SEPARATOR);

    // Sends REFRESH to the visible panel, the same action as the Refresh item in the File menu.
    ToolItem tltmNewItem = new ToolItem(toolBar, SWT.NONE);
    tltmNewItem.setToolTipText("Refresh");
    tltmNewItem.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolicon_refresh.png"));
    tltmNewItem.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.REFRESH);
      }
    });
    
    tltmNewFolder = new ToolItem(toolBar, SWT.NONE);
    tltmNewFolder.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolicon_folder-new.png"));
    tltmNewFolder.setToolTipText("New Folder");
    tltmNewFolder.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.NEW_FOLDER);
      }
    });
    
    // Compress and Decompress send COMPRESS and DECOMPRESS to the visible panel and are disabled
    // in search mode.
    tltmCompress = new ToolItem(toolBar, SWT.NONE);
    tltmCompress.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolbar-package-zip.png"));
    tltmCompress.setToolTipText("Compress");
    tltmCompress.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.COMPRESS);
      }
    });
    
    tltmDecompress = new ToolItem(toolBar, SWT.NONE);
    tltmDecompress.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolbar-package-unzip.png"));
    tltmDecompress.setToolTipText("Decompress");
    tltmDecompress.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.DECOMPRESS);
      }
    });
    
    ToolItem tltmCopyNames = new ToolItem(toolBar, SWT.NONE);
    tltmCopyNames.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolicon_copynames.png"));
    tltmCopyNames.setToolTipText("Copy Files Path");
    tltmCopyNames.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.COPY_FILE_NAMES);
      }
    });

    // Opens the reusable clipboard dialog directly rather than through a panel action, so it works
    // in every view.
    ToolItem tltmClipboard = new ToolItem(toolBar, SWT.NONE);
    tltmClipboard.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/clipboard.png"));
    tltmClipboard.setToolTipText("Clipboard");
    tltmClipboard.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        openCliboardDialog();
      }
    });
    
    ToolItem tltmCmdOpen = new ToolItem(toolBar, SWT.NONE);
    tltmCmdOpen.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolicon_comand_prompt.png"));
    tltmCmdOpen.setToolTipText("Command Window");
    tltmCmdOpen.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.OPEN_CMD);
      }
    });
    
    ToolItem tltmNotepadOpen = new ToolItem(toolBar, SWT.NONE);
    tltmNotepadOpen.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolicon_notepad.png"));
    tltmNotepadOpen.setToolTipText("Notepad");
    tltmNotepadOpen.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.OPEN_NOTEPAD);
      }
    });
    
    new ToolItem(toolBar, SWT.SEPARATOR);
    
    tltmGalleryZoomIn = new ToolItem(toolBar, SWT.NONE);
    tltmGalleryZoomIn.setToolTipText("Gallery View - Zoom In");
    tltmGalleryZoomIn.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/vdesktool_zoom-in.png"));
    tltmGalleryZoomIn.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Thumbnail size grows in steps of 50 while it is below 250, then every view is refreshed
        // through updateActiveViews(null). Example: 150 gives 200, 200 gives 250, and at 250
        // nothing changes. A value off the 50 grid, such as 240, still passes to 290.
        int tr = FileFreakConfigurer.getInstance().configParamDb.thumbnailsResolution;
        if(tr < 250) {
          tr += 50;
          FileFreakConfigurer.getInstance().configParamDb.thumbnailsResolution = tr;
          FileFreakConfigurer.getInstance().updateActiveViews(null);
        }
      }
    });
    
    tltmGalleryZoomOut = new ToolItem(toolBar, SWT.NONE);
    tltmGalleryZoomOut.setToolTipText("Gallery View - Zoom Out");
    tltmGalleryZoomOut.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/vdesktool_zoom-out.png"));
    tltmGalleryZoomOut.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The opposite step: 50 is subtracted while the size is above 50, so 100 goes to 50 and
        // stops there, while 70 would go to 20.
        int tr = FileFreakConfigurer.getInstance().configParamDb.thumbnailsResolution;
        if(tr > 50) {
          tr -= 50;
          FileFreakConfigurer.getInstance().configParamDb.thumbnailsResolution = tr;
          FileFreakConfigurer.getInstance().updateActiveViews(null);
        }
      }
    });
    
    // Popup for the Gallery group drop-down, built once with fixed items. Each grouping item sets
    // groupGalleryEnabled and a mode word in configParamDb, then refreshes all views. The remove
    // item clears only the enabled flag and leaves the last mode word stored.
    final Menu menuGalleryGroup = new Menu(shlFileFalcon, SWT.POP_UP);
    
    MenuItem miNoGrouping = new MenuItem(menuGalleryGroup, SWT.NONE);
    miNoGrouping.setText("Remove grouping gallery view");
    miNoGrouping.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/actions-close.png"));
    miNoGrouping.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				FileFreakConfigurer.getInstance().configParamDb.groupGalleryEnabled = false;
				FileFreakConfigurer.getInstance().updateActiveViews(null);
			}
    });
    
    // The mode words written by these items are YEAR, YEAR-MONTH, TYPE, RATING, TAG and CATEGORY.
    // The views receive these exact strings through configParamDb.groupGalleryMode.
    MenuItem miYear = new MenuItem(menuGalleryGroup, SWT.NONE);
    miYear.setText("Group gallery view by year");
    miYear.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolbar-calendar.png"));
    miYear.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				FileFreakConfigurer.getInstance().configParamDb.groupGalleryEnabled = true;
				FileFreakConfigurer.getInstance().configParamDb.groupGalleryMode = "YEAR";
        FileFreakConfigurer.getInstance().updateActiveViews(null);
			}
    });
    
    MenuItem miYearMonth = new MenuItem(menuGalleryGroup, SWT.NONE);
    miYearMonth.setText("Group gallery view by year-month");
    miYearMonth.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolbar-calendar.png"));
    miYearMonth.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				FileFreakConfigurer.getInstance().configParamDb.groupGalleryEnabled = true;
				FileFreakConfigurer.getInstance().configParamDb.groupGalleryMode = "YEAR-MONTH";
        FileFreakConfigurer.getInstance().updateActiveViews(null);
			}
    });
    
    MenuItem miType = new MenuItem(menuGalleryGroup, SWT.NONE);
    miType.setText("Group gallery view by file type");
    miType.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/preview-file-list-icon16.png"));
    miType.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				FileFreakConfigurer.getInstance().configParamDb.groupGalleryEnabled = true;
				FileFreakConfigurer.getInstance().configParamDb.groupGalleryMode = "TYPE";
        FileFreakConfigurer.getInstance().updateActiveViews(null);
			}
    });
    
    MenuItem miRating = new MenuItem(menuGalleryGroup, SWT.NONE);
    miRating.setText("Group gallery view by file rating");
    miRating.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/icons8-5-c-16.png"));
    miRating.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				FileFreakConfigurer.getInstance().configParamDb.groupGalleryEnabled = true;
				FileFreakConfigurer.getInstance().configParamDb.groupGalleryMode = "RATING";
        FileFreakConfigurer.getInstance().updateActiveViews(null);
			}
    });
    
    MenuItem miTags = new MenuItem(menuGalleryGroup, SWT.NONE);
    miTags.setText("Group gallery view by file tags");
    miTags.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/icons-tag-icon.png"));
    miTags.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				FileFreakConfigurer.getInstance().configParamDb.groupGalleryEnabled = true;
				FileFreakConfigurer.getInstance().configParamDb.groupGalleryMode = "TAG";
        FileFreakConfigurer.getInstance().updateActiveViews(null);
			}
    });
    
    MenuItem miCategory = new MenuItem(menuGalleryGroup, SWT.NONE);
    miCategory.setText("Group gallery view by file category");
    miCategory.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/toolicon_categories.png"));
    miCategory.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				FileFreakConfigurer.getInstance().configParamDb.groupGalleryEnabled = true;
				FileFreakConfigurer.getInstance().configParamDb.groupGalleryMode = "CATEGORY";
        FileFreakConfigurer.getInstance().updateActiveViews(null);
			}
    });
    
    MenuItem miExpandGroups = new MenuItem(menuGalleryGroup, SWT.NONE);
    miExpandGroups.setText("Expand all groups by default");
    miExpandGroups.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/previewtool_zoom-in.png"));
    miExpandGroups.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// EXPAND_ALL_GROUPS is a static field of FFConfigParamDb, so it is shared by every
				// config object instead of being stored on configParamDb like the grouping mode.
				FFConfigParamDb.EXPAND_ALL_GROUPS = true;
        FileFreakConfigurer.getInstance().updateActiveViews(null);
			}
    });
    
    MenuItem miCollapseGroups = new MenuItem(menuGalleryGroup, SWT.NONE);
    miCollapseGroups.setText("Collapse all groups by default");
    miCollapseGroups.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/previewtool_zoom-out.png"));
    miCollapseGroups.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				FFConfigParamDb.EXPAND_ALL_GROUPS = false;
        FileFreakConfigurer.getInstance().updateActiveViews(null);
			}
    });

    // Only the arrow opens the grouping menu; there is no handler for the button body.
    // setupToolbarButtons enables this item only in gallery mode.
    tltmGalleryGroup = new ToolItem(toolBar, SWT.DROP_DOWN);
    tltmGalleryGroup.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
        "/images_toolbar/preview-photo-edit-icon16.png"));
    tltmGalleryGroup.setToolTipText("Gallery group");
    tltmGalleryGroup.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event event) {
        if (event.detail == SWT.ARROW) {
          Rectangle rect = tltmGalleryGroup.getBounds();
          Point pt = new Point(rect.x, rect.y + rect.height);
          pt = toolBar.toDisplay(pt);

          menuGalleryGroup.setLocation(pt.x, pt.y);
          menuGalleryGroup.setVisible(true);
        }
      }
    });
    
    new ToolItem(toolBar, SWT.SEPARATOR);

    // Opens a new CategoryDialog each time, in any view.
    ToolItem tltmCategories = new ToolItem(toolBar, SWT.NONE);
    tltmCategories.setImage(SWTResourceManager
        .getImage(FileFreakApplication.class,
            "/images_toolbar/toolicon_categories.png"));
    tltmCategories.setToolTipText("Categories");
    tltmCategories.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        openCategoriesDialog();
      }
    });
    
    // Forwards MULTIRENAME_TOOL to the visible panel, like the Multi Rename item in the File menu.
    ToolItem tltmMultiRename = new ToolItem(toolBar, SWT.NONE);
    tltmMultiRename.setImage(SWTResourceManager
        .getImage(FileFreakApplication.class,
            "/images_toolbar/toolicon_multi_rename.png"));
    tltmMultiRename.setToolTipText("Multi Rename Tool");
    tltmMultiRename.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.MULTIRENAME_TOOL);
      }
    });
    
    // Synch Folders and Compare Files open dialogs only while the two-side panel is visible; in
    // the other views their methods return without doing anything.
    tltmSynchFolders = new ToolItem(toolBar, SWT.NONE);
    tltmSynchFolders.setImage(SWTResourceManager
        .getImage(FileFreakApplication.class,
            "/images_toolbar/icon-synch-folder16.png"));
    tltmSynchFolders.setToolTipText("Synch Folders");
    tltmSynchFolders.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        openSynchFoldersDialog();
      }
    });
    
    tltmCompareFiles = new ToolItem(toolBar, SWT.NONE);
    tltmCompareFiles.setImage(SWTResourceManager
        .getImage(FileFreakApplication.class,
            "/images_toolbar/icon-compare-files16.png"));
    tltmCompareFiles.setToolTipText("Compare Files");
    tltmCompareFiles.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        openCompareFilesDialog();
      }
    });
    
    ToolItem tltmSharePoint = new ToolItem(toolBar, SWT.NONE);
    tltmSharePoint.setImage(SWTResourceManager.getImage(
        FileFreakApplication.class, "/images_toolbar/server.png"));
    tltmSharePoint.setToolTipText("Share Point Server");
    tltmSharePoint.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        openSharePointDialog();
      }
    });
    tltmSharePoint.setEnabled(false);

    ToolItem tltmSettings = new ToolItem(toolBar, SWT.NONE);
    tltmSettings.setImage(SWTResourceManager.getImage(
        FileFreakApplication.class, "/images_toolbar/toolicon_preferences.png"));
    tltmSettings.setToolTipText("Settings");
    tltmSettings.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        openConfigDialog();
      }
    });	   

    // Holds the stack and grabs all space below the toolbar.
    Composite compositeMain = new Composite(shlFileFalcon, SWT.NONE);
    GridLayout gl_compositeMain = new GridLayout(1, false);
    gl_compositeMain.verticalSpacing = 0;
    gl_compositeMain.marginWidth = 0;
    gl_compositeMain.marginHeight = 0;
    gl_compositeMain.horizontalSpacing = 0;
    compositeMain.setLayout(gl_compositeMain);
    compositeMain.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1,
        1));

    compositeStack = new Composite(compositeMain, SWT.NONE);
    compositeStack.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    stackLayout = new StackLayout();
    compositeStack.setLayout(stackLayout);
    
    // Runs once toolBar and menu both exist, because updateStyleView sets the toolbar colour and
    // disposes and rebuilds the menu bar. Called earlier, it would hit a null field and its catch
    // would swallow the exception.
    this.updateStyleView();

    compositeTC = new CompositeTC(compositeStack, SWT.NONE);
    compositeTC.setBackground(SWTResourceManager.getColor(SWT.COLOR_GREEN));

    compositeWC = new CompositeWC(compositeStack, SWT.NONE);
    compositeWC.setBackground(SWTResourceManager.getColor(SWT.COLOR_BLUE));

    compositeGC = new CompositeGC(compositeStack, SWT.NONE);
    compositeGC.setBackground(SWTResourceManager.getColor(SWT.COLOR_RED));

    // Two-side mode is the default; setupApplicationForConfig later switches to the saved mode.
    stackLayout.topControl = compositeTC;
    ((IPanelModeInterface) stackLayout.topControl).setupPanelView();
    compositeStack.layout();
  }

  /**
   * Kept in step with stackLayout.topControl by the switch methods and setupApplicationForConfig.
   * setupToolbarButtons ignores requests whose view number differs from it, so panels that are not
   * shown cannot change the toolbar.
   */
  private int viewMode = 1; // 1 - two panels / 2 - explorer / 3 - search

  /**
   * Shows the two-side panel and lets it set up its view. Grid focus goes to the left side and is
   * removed from the right, so keyboard actions start on the left.
   */
  public void switchTwoSideView() {
    stackLayout.topControl = compositeTC;
    ((IPanelModeInterface) stackLayout.topControl).setupPanelView();
    compositeStack.layout();
    FileFreakConfigurer.getInstance().activeLeftView.setGridFocus(true);
    FileFreakConfigurer.getInstance().activeRightView.setGridFocus(false);
    viewMode = 1;
  }

  public void switchExplorerView() {
    stackLayout.topControl = compositeWC;
    ((IPanelModeInterface) stackLayout.topControl).setupPanelView();
    compositeStack.layout();
    // Focus goes to the explorer's folder view each time the explorer is shown.
    FileFreakConfigurer.getInstance().activeFolderView.setGridFocus(true);
    viewMode = 2;
  }

  public void switchSearchView() {
    stackLayout.topControl = compositeGC;
    ((IPanelModeInterface) stackLayout.topControl).setupPanelView();
    compositeStack.layout();
    // Focus goes to the active search view each time the search panel is shown.
    FileFreakConfigurer.getInstance().activeSearchView.setGridFocus(true);
    viewMode = 3;
  }

  /**
   * Used by the window close handler, the Exit menu item and runAdminMode. The native helper is
   * stopped before the configuration is written.
   */
  public void shellCloseAction() {
    //Save configations
    stopFFNativeHelper();
    shellCloseSetup();
  }

  private void runAdminMode() {
    try {
      // The runtime bean name has the form pid@host on common JVMs, so the text before @ is the
      // process id; for 4312@desk the id is 4312.
      String pid = ManagementFactory.getRuntimeMXBean().getName();
      pid = pid.substring(0, pid.indexOf("@"));

      // State is saved first, so the configuration is on disk before the new process starts. That
      // process receives this id and ends this one in main.
      FileFreakConfigurer.getInstance().ffApp.shellCloseAction();
      Runtime.getRuntime().exec(
          "sudo.cmd CalnoviaDatoteka.exe ADMIN " + pid);
      // This process waits two seconds and then keeps running until the new instance's taskkill
      // ends it. If the launch fails, the error is logged and this window stays open.
      Thread.sleep(2000);
    } catch (Exception err) {
      LestLogger.getInstance().writeLog(err);
    }
  }

  /**
   * Creates a watch service from the default file system, discards it and writes a log line. An
   * IOException is printed and start-up goes on.
   */
  private void initWatchServiceClass() {
    try {
      FileSystems.getDefault().newWatchService();
      LestLogger.getInstance().writeLog("watch service class !!!");
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Order: copy the live window state into configParamDb, write it as FFAppConfig.json in the
   * application folder, release database resources, then save the native-support settings and the
   * virtual desktop. An exception at any step skips the later ones and is logged.
   */
  private void shellCloseSetup() {
    try {
      // save configParamDb
      prepareConfigParamDb();
      // write json configuration
      LestJsonUtil lJsonUtil = new LestJsonUtil();
      String configPath = (FileFreakConfigurer.getInstance().getNativeSupport()
          .getApplicationFolder() + "/FFAppConfig.json").toString();
      lJsonUtil.WriteConfigParams(
          FileFreakConfigurer.getInstance().configParamDb, configPath);
      // Clean database resources
      LestEntityDb.getInstance().cleanDbResources();
      // Save native support config
      FileFreakConfigurer.getInstance().getNativeSupport()
          .saveConfig();
      FileFreakConfigurer.getInstance().saveVirtualDesktopObject();
    } catch (Exception err) {
      LestLogger.getInstance().writeLog(err);
    }
  }

  /**
   * Saves nothing itself; callers run shellCloseAction first. It disposes the tray to remove the
   * icon and deletes the process-id file. It then ends the JVM with System.exit, which also stops
   * every background thread.
   */
  public void exitApplication() {
    try {
      if (display.getSystemTray() != null)
        display.getSystemTray().dispose();
    } catch (Exception err) {
      LestLogger.getInstance().writeLog(err);
    }
    // appprocessid.dat is the file checkProcessExist writes at start. Deleting it here tells the
    // next start that no instance is running, so that start skips the tasklist lookup.
    String appFolder = FileFreakConfigurer.getInstance().getNativeSupport()
        .getApplicationFolder();
    File pid = new File(appFolder + "/appprocessid.dat");
    if (pid.exists()) {
      pid.delete();
    }
    System.exit(0);
  }

  private void openConfigDialog() {
    try {
      // The flag is read before the dialog edits configParamDb in place, so the comparison after
      // OK can detect a switch from off to on.
      boolean systrayBefore = FileFreakConfigurer.getInstance().configParamDb.useSystemTray;
      ApplicationConfigDialog configDialog = new ApplicationConfigDialog(
          shlFileFalcon, SWT.TITLE,
          FileFreakConfigurer.getInstance().configParamDb);
      int result = (int) configDialog.open();
      if (result == SWT.OK) {
        boolean systrayAfter = FileFreakConfigurer.getInstance().configParamDb.useSystemTray;
        // A tray is built only when the option was just turned on and no tray was set up before.
        // Turning the option off leaves the icon, and the close handler then exits instead of
        // hiding.
        if (!systrayBefore && systrayAfter && !systemTraySetup)
          setupTray();
      }
    } catch (Exception err) {
      LestLogger.getInstance().writeLog(err);
    }
  }

  private void openTransferDialog() {
    try {
      if (stackLayout.topControl == compositeTC) {
        List<LestFileAdapter> leftList = null;
        leftList = FileFreakConfigurer.getInstance().activeLeftView
            .getSelectedList();
        LestFileAdapter rightFolder = FileFreakConfigurer.getInstance().activeRightView
            .getOpenFolder();
        LestFileAdapter leftFolder = FileFreakConfigurer.getInstance().activeLeftView
            .getOpenFolder();

        if (leftList.size() > 0 && rightFolder != null) {
          FileTransferDialog transferDialog = new FileTransferDialog(
              shlFileFalcon, SWT.TITLE);
          transferDialog.setupFiles(leftFolder, rightFolder);
          transferDialog.open();
        }
      }
    } catch (Exception err) {
      LestLogger.getInstance().writeLog(err);
    }
  }

  private void openCategoriesDialog() {
    try {
      CategoryDialog categoryDialog = new CategoryDialog(shlFileFalcon,
          SWT.TITLE);
      categoryDialog.open();
    } catch (Exception err) {
      LestLogger.getInstance().writeLog(err);
    }
  }

  private void openSharePointDialog() {
    try {
    	if(shareDialog == null)
    		shareDialog = new SharePointDialog(shlFileFalcon, SWT.TITLE);
    	
    	if(shareDialog.isOpen == false)
    		shareDialog.open();
    } catch (Exception err) {
      LestLogger.getInstance().writeLog(err);
    }
  }
  
  private void openCompareFilesDialog() {
    try {
      // Runs only in two-side mode, and only when exactly one item is selected on each side and
      // both pass LestImageHelper's document or source-code test. Any other selection returns
      // without a message; for example, one text file on the left and two files on the right open
      // nothing.
      if (stackLayout.topControl == compositeTC) {
        List<LestFileAdapter> leftList = null;
        leftList = FileFreakConfigurer.getInstance().activeLeftView
            .getSelectedList();
        List<LestFileAdapter> rightList = null;
        rightList = FileFreakConfigurer.getInstance().activeRightView
            .getSelectedList();

        if (leftList.size() == 1 && rightList.size() == 1) {
          LestFileAdapter lfaLeft = leftList.get(0);
          LestFileAdapter lfaRight = rightList.get(0);
          
          if((LestImageHelper.getInstance().isDocument(lfaLeft) 
          		|| LestImageHelper.getInstance().isSourceCode(lfaLeft)) 
          		&& (LestImageHelper.getInstance().isDocument(lfaRight) 
                  		|| LestImageHelper.getInstance().isSourceCode(lfaRight))) {
	          FileCompareDialog compareDialog = new FileCompareDialog(
	          		shlFileFalcon, SWT.TITLE);
	          compareDialog.setupFiles(lfaLeft, lfaRight);
	          compareDialog.open();
          }
        }
      }
    } catch (Exception err) {
      LestLogger.getInstance().writeLog(err);
    }
  }
  
  private void openSynchFoldersDialog() {
    try {
      if (stackLayout.topControl == compositeTC) {
        FolderSynchDialog synchDialog = new FolderSynchDialog(shlFileFalcon, SWT.TITLE);
        synchDialog.open();
      }
    } catch (Exception err) {
      LestLogger.getInstance().writeLog(err);
    }
  }

  /**
   * Hands the shell to FileActionCoordinator and marks the configurer as serving the full
   * application. open calls this after createContents because the shell is built there.
   */
  private void setupShellAndAppType() {
    FileActionCoordinator.getInstance().shell = shlFileFalcon;
    FileFreakConfigurer.getInstance().instanceType = EInstanceType.FF_APPLICATION;
  }

  /**
   * Exposes the three panels through the configurer so other code can reach them without a
   * reference to this class.
   */
  private void setupTopComposites() {
    FileFreakConfigurer.getInstance().activeWC = compositeWC;
    FileFreakConfigurer.getInstance().activeTC = compositeTC;
    FileFreakConfigurer.getInstance().activeGC = compositeGC;
  }

  /**
   * Rebuilds the saved tab lists from the live widgets. The lists are cleared first, so closed
   * tabs disappear. Then each folder tab whose key is in componentFolderMap is stored as four
   * strings: key part 0, the open folder path, the tab type string, and MODE- plus the tab's mode,
   * for example MODE-2.
   */
  private void prepareConfigParamDb() {
    try {
      FFConfigParamDb cpdb = FileFreakConfigurer.getInstance().configParamDb;
      // networkComputer may be null and is checked, while the four tab lists are expected to
      // exist. networkComputer is replaced whole from LestNetworkUtil near the end anyway.
      if (cpdb.networkComputer != null)
        cpdb.networkComputer.clear();
      cpdb.openTabLeftSide.clear();
      cpdb.openTabRightSide.clear();
      cpdb.openTabTreeFolder.clear();
      cpdb.openTabSearch.clear();

      // Explorer tabs come first: folder tabs and virtual desktop tabs are saved, and other tab
      // types are skipped.
      CTabFolder tabFolder = compositeWC.tabFolderFilesView;
      CTabItem[] tabItems = tabFolder.getItems();
      HashMap<String, FolderUniqueComponent> tabFolders = FileFreakConfigurer
          .getInstance().componentFolderMap;

      for (CTabItem tabItem : tabItems) {
        String tabKey = tabItem.getData().toString();
        // String.split treats the separator as a regular expression, so a separator such as "|" or
        // "." must be escaped wherever the key is built. Part 4 of the key is the tab type and
        // part 0 is saved as the tab's first value. A key with fewer than five parts throws here,
        // and the catch at the end of the method drops all state not yet copied, including window
        // size and colors.
        String[] tabKeyArray = tabKey.split(compositeWC.separator);
        // A folder tab whose key is missing from componentFolderMap is left out of the saved list.
        if (tabKeyArray[4].equals(compositeWC.folderTabString)
            && tabFolders.containsKey(tabKey)) {
          FolderUniqueComponent fuc = tabFolders.get(tabKey);
          String openFolder = fuc.getOpenFolder().getPath();
          String[] values = new String[4];
          values[0] = tabKeyArray[0];
          values[1] = openFolder;
          values[2] = compositeWC.folderTabString;
          values[3] = "MODE-" + fuc.mode;
          cpdb.openTabTreeFolder.add(values);
        } else if (tabKeyArray[4].equals(compositeWC.vDeskTabString)) {
          // A virtual desktop tab has no folder, so it is saved with an empty path and a null
          // fourth element.
          String[] values = new String[4];
          values[0] = tabKeyArray[0];
          values[1] = "";
          values[2] = compositeWC.vDeskTabString;
          cpdb.openTabTreeFolder.add(values);
        }
      }

      // On the two sides only folder tabs are saved, each side into its own list.
      CTabFolder tabFolderLeft = compositeTC.tabFolderLeft;
      CTabItem[] tabItemsLeft = tabFolderLeft.getItems();

      for (CTabItem tabItem : tabItemsLeft) {
        String tabKey = tabItem.getData().toString();
        String[] tabKeyArray = tabKey.split(compositeTC.separator);
        if (tabKeyArray[4].equals(compositeTC.folderTabString)
            && tabFolders.containsKey(tabKey)) {
          FolderUniqueComponent fuc = tabFolders.get(tabKey);
          String openFolder = fuc.getOpenFolder().getPath();
          String[] values = new String[4];
          values[0] = tabKeyArray[0];
          values[1] = openFolder;
          values[2] = compositeTC.folderTabString;
          values[3] = "MODE-" + fuc.mode;
          cpdb.openTabLeftSide.add(values);
        }
      }

      CTabFolder tabFolderRight = compositeTC.tabFolderRight;
      CTabItem[] tabItemsRight = tabFolderRight.getItems();

      for (CTabItem tabItem : tabItemsRight) {
        String tabKey = tabItem.getData().toString();
        String[] tabKeyArray = tabKey.split(compositeTC.separator);
        if (tabKeyArray[4].equals(compositeTC.folderTabString)
            && tabFolders.containsKey(tabKey)) {
          FolderUniqueComponent fuc = tabFolders.get(tabKey);
          String openFolder = fuc.getOpenFolder().getPath();
          String[] values = new String[4];
          values[0] = tabKeyArray[0];
          values[1] = openFolder;
          values[2] = compositeTC.folderTabString;
          values[3] = "MODE-" + fuc.mode;
          cpdb.openTabRightSide.add(values);
        }
      }

      // Window geometry is stored as the shell reports it at close; setupSize uses the size and
      // the maximised flag on the next start.
      cpdb.isMaximisedWindow = shlFileFalcon.getMaximized();
      cpdb.initialPositionX = shlFileFalcon.getLocation().x;
      cpdb.initialPositionY = shlFileFalcon.getLocation().y;
      cpdb.initialSizeX = shlFileFalcon.getSize().x;
      cpdb.initialSizeY = shlFileFalcon.getSize().y;

      // getSelectionIndex gives -1 when a tab folder has no selected tab, and that value is stored
      // as it is.
      cpdb.treeFolderIndex = compositeWC.tabFolderFilesView.getSelectionIndex();
      cpdb.leftSideIndex = compositeTC.tabFolderLeft.getSelectionIndex();
      cpdb.rightSideIndex = compositeTC.tabFolderRight.getSelectionIndex();

      // do save search tabs
      cpdb.searchIndex = compositeGC.tabFolderAll.getSelectionIndex();
      // Search tabs are keyed in componentSearchMap and saved as three objects, whose middle entry
      // is the LestCriteria object itself rather than a string.
      HashMap<String, FolderUniqueComponent> tabSearches = FileFreakConfigurer
          .getInstance().componentSearchMap;

      CTabFolder tabFolderAll = compositeGC.tabFolderAll;
      CTabItem[] tabItemsAll = tabFolderAll.getItems();

      for (CTabItem tabItem : tabItemsAll) {
        String tabKey = tabItem.getData().toString();
        String[] tabKeyArray = tabKey.split(compositeGC.separator);
        if (tabKeyArray[4].equals(compositeGC.searchTabString)
            && tabSearches.containsKey(tabKey)) {
          FolderUniqueComponent fuc = tabSearches.get(tabKey);
          LestCriteria lc = fuc.lestCriteria;
          Object[] values = new Object[3];
          values[0] = tabKeyArray[0];
          values[1] = lc;
          values[2] = compositeGC.searchTabString;
          cpdb.openTabSearch.add(values);
        }
      }

      // The host list is replaced from LestNetworkUtil. After it, initialMode records the visible
      // panel as 1 two-side, 2 explorer or 3 search; if none matches, the old value is kept.
      cpdb.networkComputer = LestNetworkUtil.getInstance().getHostList();

      // stack layout
      if (stackLayout.topControl == compositeTC)
        cpdb.initialMode = 1;
      else if (stackLayout.topControl == compositeWC)
        cpdb.initialMode = 2;
      else if (stackLayout.topControl == compositeGC)
        cpdb.initialMode = 3;

      // The details-panel flags are read from each composite so setupApplicationForConfig can show
      // the same panels next time.
      cpdb.tcDetails = compositeTC.showDetails;
      cpdb.wcDetails = compositeWC.showDetails;
      cpdb.gcDetails = compositeGC.showDetails;
      
      // style config
      cpdb.tableBackgroundColor = FFStyleParams.getInstance().getTableBackgroundColorRgb();
      // Current style values are read back from FFStyleParams, so colour and font changes made
      // during the session are saved with the rest.
      cpdb.tableForegroundColor = FFStyleParams.getInstance().getTableForegroundColorRgb();
      cpdb.tableSelectionBackgroundColor = FFStyleParams.getInstance().getTableSelectionBackgroundColorRgb();
      cpdb.tableSelectionForegroundColor = FFStyleParams.getInstance().getTableSelectionForegroundColorRgb();
      cpdb.tableFocusBackgroundColor = FFStyleParams.getInstance().getTableFocusBackgroundColorRgb();
      cpdb.tableFocusForegroundColor = FFStyleParams.getInstance().getTableFocusForegroundColorRgb();
      cpdb.galleryBackgroundColor = FFStyleParams.getInstance().getGalleryBackgroundColorRgb();
      cpdb.galleryForegroundColor = FFStyleParams.getInstance().getGalleryForegroundColorRgb();
      cpdb.gallerySelectionBackgroundColor = FFStyleParams.getInstance().getGallerySelectionBackgroundColorRgb();
      cpdb.gallerySelectionForegroundColor = FFStyleParams.getInstance().getGallerySelectionForegroundColorRgb();
      cpdb.galleryFocusBackgroundColor = FFStyleParams.getInstance().getGalleryFocusBackgroundColorRgb();
      cpdb.galleryFocusForegroundColor = FFStyleParams.getInstance().getGalleryFocusForegroundColorRgb();
      cpdb.explorerBackgroundColor = FFStyleParams.getInstance().getExplorerBackgroundColorRgb();
      cpdb.explorerForegroundColor = FFStyleParams.getInstance().getExplorerForegroundColorRgb();
      cpdb.statusLinesColor = FFStyleParams.getInstance().getStatusLinesColorRgb();
      cpdb.tabsBackColor = FFStyleParams.getInstance().getTabsBackColorRgb();
      cpdb.panelBackColor = FFStyleParams.getInstance().getPanelBackColorRgb();
      cpdb.fontSide = FFStyleParams.getInstance().getTableFontSideArray();
      cpdb.fontExplorer = FFStyleParams.getInstance().getTableFontExplorerArray();
      cpdb.fontGallery = FFStyleParams.getInstance().getGalleryFontNormalArray();
      cpdb.showGridLines = FFStyleParams.getInstance().isShowGridLines();
      cpdb.showRowNumber = FFStyleParams.getInstance().isShowRowNumberColumn();
    } catch (Exception err) {
      LestLogger.getInstance().writeLog(err);
    }
  }

  /**
   * Applies the saved panel state. Details panels whose flag is true are shown, the saved mode
   * becomes the visible panel and viewMode, the panel sets up its view and the stack is laid out.
   * The saved network host list then goes to LestNetworkUtil. With no config, or an initialMode
   * outside 1 to 3, the two-side panel chosen in createContents stays.
   */
  private void setupApplicationForConfig() {
    try {
      FFConfigParamDb cpdb = FileFreakConfigurer.getInstance().configParamDb;
      if (cpdb != null) {
        if (cpdb.tcDetails) {
          compositeTC.showDetailsPanel();
        }
        if (cpdb.wcDetails) {
          compositeWC.showDetailsPanel();
        }
        if (cpdb.gcDetails) {
          compositeGC.showDetailsPanel();
        }
        if (cpdb.initialMode == 1) {
          stackLayout.topControl = compositeTC;
          viewMode = 1;
        } else if (cpdb.initialMode == 2) {
          stackLayout.topControl = compositeWC;
          viewMode = 2;
        } else if (cpdb.initialMode == 3) {
          viewMode = 3;
          stackLayout.topControl = compositeGC;
        }
        ((IPanelModeInterface) stackLayout.topControl).setupPanelView();
        compositeStack.layout();
        LestNetworkUtil.getInstance().setHostList(cpdb.networkComputer);
      }
    } catch (Exception err) {
      LestLogger.getInstance().writeLog(err);
    }
  }

  /**
   * Also used by the agent window's Help.
   */
  static void openHelpPage() {
    // Opens the help page in the default browser only when java.awt.Desktop is supported; any
    // failure is ignored without a log line.
    try {
      if(Desktop.isDesktopSupported())
        Desktop.getDesktop().browse(new URI("https://docs.example/products/app/"));
    } catch (Exception e1) {
    }
  }

  /**
   * Seeds one category named Root, with parent id 0 and type O, only when the category store is
   * empty; open calls this before building widgets. Deleting every category brings Root back on
   * the next start, while removing Root alone with other categories left does not.
   */
  private void prepareDbData() {
    try {
      // store default category values if no values in store
      List categories = LestEntityDb.getInstance().getAllEntities(
          LestCategory.class);
      if (categories.size() == 0) {
        LestCategory lcOtherCat = new LestCategory();
        lcOtherCat.setName("Root");
        lcOtherCat.setParentId((long) 0);
        lcOtherCat.setType("O");
        LestEntityDb.getInstance().insertEntity(lcOtherCat);
      }
    } catch (Exception err) {
      LestLogger.getInstance().writeLog(err);
    }
  }

  private void startFFNativeHelper() {
    try {
      Display.getDefault().asyncExec(new Runnable() {
        public void run() {
          try {
            FileFreakConfigurer.getInstance().getNativeSupport()
                .startNativeHelper();
          } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
          }
        }
      });
    } catch (Exception err) {
      LestLogger.getInstance().writeLog(err);
    }
  }

  /**
   * Errors are logged and swallowed, so shellCloseSetup still runs and the configuration is saved.
   */
  private void stopFFNativeHelper() {
    try {
      FileFreakConfigurer.getInstance().getNativeSupport()
          .stopNativeHelper();
    } catch (Exception err) {
      LestLogger.getInstance().writeLog(err);
    }
  }

  /**
   * Dispatch is by the identity of stackLayout.topControl, and the null second argument means no
   * folder is given. If topControl matched none of the three panels, the action would be dropped
   * silently.
   */
  public void executeToolbarAction(EToolbarAction tbaction) {
    try {
      if (stackLayout.topControl == compositeTC) {
        compositeTC.executeToolbarAction(tbaction, null);
      } else if (stackLayout.topControl == compositeWC) {
        compositeWC.executeToolbarAction(tbaction, null);
      } else if (stackLayout.topControl == compositeGC) {
        compositeGC.executeToolbarAction(tbaction, null);
      }
    } catch (Exception err) {
      LestLogger.getInstance().writeLog(err);
    }
  }

  /**
   * view is the panel asking (1 two-side, 2 explorer, 3 search), and mode is its display style.
   * The button for the current style is disabled, so 1 is table, 2 gallery and 3 preview. Example:
   * (2, 1) while viewMode is 1 disables Two Sides and Gallery View and enables zoom and grouping,
   * while (2, 3) at that moment returns at once. Other numbers leave that group of buttons
   * unchanged.
   */
  public void setupToolbarButtons(int mode, int view) {
  	// if view not selected ignore tool buttons setup!
  	if(viewMode != view) return;
  	
    if(view == 1) {
    	tltmModeTC.setEnabled(false);
    	tltmModeWC.setEnabled(true);
    	tltmModeGC.setEnabled(true);
    	
    	tltmEqualSides.setEnabled(true);
    	tltmSwitchSides.setEnabled(true);
    	
    	tltmNext.setEnabled(true);
    	tltmPrev.setEnabled(true);
    	tltmRecent.setEnabled(true);
    	
    	tltmSearch.setEnabled(true);
    	tltmPaste.setEnabled(true);
    	tltmNewFolder.setEnabled(true);
    	tltmCompress.setEnabled(true);
    	tltmDecompress.setEnabled(true);
    	
    	tltmSynchFolders.setEnabled(true);
    	tltmCompareFiles.setEnabled(true);
    }
    else if(view == 2) {
    	tltmModeTC.setEnabled(true);
    	tltmModeWC.setEnabled(false);
    	tltmModeGC.setEnabled(true);
    	
    	tltmEqualSides.setEnabled(false);
    	tltmSwitchSides.setEnabled(false);
    	
    	tltmNext.setEnabled(true);
    	tltmPrev.setEnabled(true);
    	tltmRecent.setEnabled(true);
    	
    	tltmSearch.setEnabled(true);
    	tltmPaste.setEnabled(true);
    	tltmNewFolder.setEnabled(true);
    	tltmCompress.setEnabled(true);
    	tltmDecompress.setEnabled(true);
    	
    	tltmSynchFolders.setEnabled(false);
    	tltmCompareFiles.setEnabled(false);
    }
    else if(view == 3) {
    	tltmModeTC.setEnabled(true);
    	tltmModeWC.setEnabled(true);
    	tltmModeGC.setEnabled(false);
    	
    	tltmEqualSides.setEnabled(false);
    	tltmSwitchSides.setEnabled(false);
    	
    	tltmNext.setEnabled(false);
    	tltmPrev.setEnabled(false);
    	tltmRecent.setEnabled(false);
    	
    	tltmSearch.setEnabled(false);
    	tltmPaste.setEnabled(false);
    	tltmNewFolder.setEnabled(false);
    	tltmCompress.setEnabled(false);
    	tltmDecompress.setEnabled(false);
    	
    	tltmSynchFolders.setEnabled(false);
    	tltmCompareFiles.setEnabled(false);
    }
    
    // Zoom is enabled for gallery and preview, grouping only for gallery.
    if(mode == 1) {
    	tltmTableView.setEnabled(false);
    	tltmThumbView.setEnabled(true);
    	tltmFilePreview.setEnabled(true);
    	tltmGalleryZoomIn.setEnabled(false);
    	tltmGalleryZoomOut.setEnabled(false);
    	tltmGalleryGroup.setEnabled(false);
    }
    else if(mode == 2) {
    	tltmTableView.setEnabled(true);
    	tltmThumbView.setEnabled(false);
    	tltmFilePreview.setEnabled(true);
    	tltmGalleryZoomIn.setEnabled(true);
    	tltmGalleryZoomOut.setEnabled(true);
    	tltmGalleryGroup.setEnabled(true);
    }
    else if(mode == 3) {
    	tltmTableView.setEnabled(true);
    	tltmThumbView.setEnabled(true);
    	tltmFilePreview.setEnabled(false);
    	tltmGalleryZoomIn.setEnabled(true);
    	tltmGalleryZoomOut.setEnabled(true);
    	tltmGalleryGroup.setEnabled(false);
    }
  }
  
  /**
   * Opens the given folder as a new tab in whichever panel is visible, by sending NEW_TAB_FOLDER
   * with the path.
   */
  public void executeToolbarAction(String folder) {
    try {
      if (stackLayout.topControl == compositeTC) {
        compositeTC.executeToolbarAction(EToolbarAction.NEW_TAB_FOLDER, folder);
      } else if (stackLayout.topControl == compositeWC) {
        compositeWC.executeToolbarAction(EToolbarAction.NEW_TAB_FOLDER, folder);
      } else if (stackLayout.topControl == compositeGC) {
        compositeGC.executeToolbarAction(EToolbarAction.NEW_TAB_FOLDER, folder);
      }
    } catch (Exception err) {
      LestLogger.getInstance().writeLog(err);
    }
  }

  /**
   * Only the two-side and explorer panels fill the recent menu; in search mode it stays empty.
   */
  private void getToolbarRecentMenu(Menu menu) {
    try {
      if (stackLayout.topControl == compositeTC) {
        compositeTC.getToolbarRecentMenu(menu);
      } else if (stackLayout.topControl == compositeWC) {
        compositeWC.getToolbarRecentMenu(menu);
      }
    } catch (Exception err) {
      LestLogger.getInstance().writeLog(err);
    }
  }

  /**
   * Shows the explorer and sets up its view like switchExplorerView, but does not move grid focus
   * or change viewMode.
   */
  public void setWindowsView() {
    stackLayout.topControl = compositeWC;
    ((IPanelModeInterface) stackLayout.topControl).setupPanelView();
    compositeStack.layout();
  }

  /**
   * The dialog is created on first use and reopened afterwards.
   */
  private void openCliboardDialog() {
    if (clid == null)
      clid = new ClipboardListDialog(shlFileFalcon, SWT.TITLE);
    clid.open();
  }

  private void openRecentlyOpened() {
    if (rod == null)
      rod = new RecentlyOpenedDialog(shlFileFalcon, SWT.TITLE);
    
    rod.open();
  }
  
  /**
   * Copies the open folder of the side that owns the active control to the other side. Example:
   * with the left side active on folder A and the right on folder B, the right side then opens A;
   * with the right side active, the left opens B. Any other grid side changes nothing.
   */
  private void sourceTargetEqual() {
    try {
      if (stackLayout.topControl == compositeTC) {
        LestFileAdapter lfaLeft = FileFreakConfigurer.getInstance().activeLeftView.getOpenFolder(); 
        LestFileAdapter lfaRight = FileFreakConfigurer.getInstance().activeRightView.getOpenFolder();
        IUpdateInterface activeControl = compositeTC.getActiveControl();
        if(activeControl.getGridConfig().getGridSide() == EControlSide.SIDE_LEFT)
          FileFreakConfigurer.getInstance().activeRightView.setupFolder(lfaLeft);
        else if(activeControl.getGridConfig().getGridSide() == EControlSide.SIDE_RIGHT) 
          FileFreakConfigurer.getInstance().activeLeftView.setupFolder(lfaRight);
      }
    } catch (Exception err) {
      LestLogger.getInstance().writeLog(err);
    }
  }
  
  /**
   * Both open folders are read before either side changes, so the second setupFolder still gets
   * the original folder of the other side and the two are swapped.
   */
  private void sourceTargetSwitch() {
    try {
      if (stackLayout.topControl == compositeTC) {
        LestFileAdapter lfaLeft = FileFreakConfigurer.getInstance().activeLeftView.getOpenFolder(); 
        LestFileAdapter lfaRight = FileFreakConfigurer.getInstance().activeRightView.getOpenFolder();
        
        FileFreakConfigurer.getInstance().activeLeftView.setupFolder(lfaRight);
        FileFreakConfigurer.getInstance().activeRightView.setupFolder(lfaLeft);
      }
    } catch (Exception err) {
      LestLogger.getInstance().writeLog(err);
    }
  }

  /**
   * Reuses one scanner: its workers are stopped and a new scan is started, so repeated calls
   * restart scanning instead of stacking scans. Exceptions are ignored.
   */
  public void startScaning() {
    try {
      if (lbwf == null)
        lbwf = new LestBackWorkerFile();

      lbwf.stopWorkers();
      lbwf.startScan();
    } catch (Exception err) {
    }
  }

  /**
   * Each call builds its own scanner for the given folder data, starts it and keeps it in
   * fileScanList. The local variable shadows the lbwf field, which stays unchanged.
   */
  public void startScaning(FolderScanData fsd) {
    try {
      LestBackWorkerFile lbwf = new LestBackWorkerFile(fsd);
      lbwf.startScan();
      fileScanList.add(lbwf);
    } catch (Exception err) {
    }
  }

  public void stopScaning() {
    try {
      if (lbwf != null)
        lbwf.stopWorkers();
    } catch (Exception err) {
    }
  }

  /**
   * Stops the watcher's workers, blocks the calling thread for one second, then starts scanning
   * again; all exceptions are ignored.
   */
  public void startWatcher() {
    try {
      if (lbw == null)
        lbw = new LestBackWatcher();

      lbw.stopWorkers();
      Thread.sleep(1000);
      lbw.startScan();
    } catch (Exception err) {
    }
  }

  public void stopWatcher() {
    try {
      if (lbw != null)
        lbw.stopWorkers();
    } catch (Exception err) {
    }
  }

  /**
   * Settings are copied into the thread's fields before start, because run reads them once. A
   * Thread can be started only once, so calling this again without stopSharePoint throws
   * IllegalThreadStateException on start, which the catch swallows.
   */
  public void startSharePoint(int port, String name, String password, boolean read, boolean write) {
    try {
      if(sst == null)
      	sst = new ServerSocketThread();	
      
      sst.identity = name;
      sst.password = password;
      sst.port = port;
      sst.read = read;
      sst.write = write;
      sst.start();
    } catch (Exception err) {
    }
  }

  /**
   * Stops the server and drops the thread, so the next startSharePoint builds a new one.
   */
  public void stopSharePoint() {
    try {
      if (sst != null)
        sst.stopThread();
      
      sst = null;
    } catch (Exception err) {
    }
  }

  /**
   * Runs the share server off the UI thread. startSharePoint fills the public fields before start.
   * run builds GenericSocketServer from port, identity and password, copies the read and write
   * flags, calls startServer, and then idles in one-second sleeps until stopThread clears
   * runThread.
   */
  public class ServerSocketThread extends Thread {
    public boolean runThread = true;
    public String identity;
    public String password;
    public int port;
    public boolean read;
    public boolean write;
    private GenericSocketServer socServer;
    
    public ServerSocketThread() {
    }

    @Override
    public void run() {
      try {
        LestLogger.getInstance().writeLog("### Server started");
        socServer = new GenericSocketServer(port, identity, password);
        socServer.shareRead = read;
        socServer.shareWrite = write;
        socServer.startServer();
        // Logged once startServer returns; the thread then stays alive only for the idle loop.
        LestLogger.getInstance().writeLog("### Server stoped");
        while(runThread) {
          Thread.sleep(1000);
        }
      } catch (Exception err) {
        // A failure while creating or starting the server is logged and the reference is dropped,
        // which ends the thread.
        LestLogger.getInstance().writeLog(err);
        socServer = null;
      }
    }
    
    /**
     * Stops the server if one exists and clears runThread, so the idle loop in run ends within
     * about a second.
     */
    public void stopThread() {
    	if (socServer != null)
    	  socServer.stopServer();
    	socServer = null;
    	runThread = false;
    }
  }
  
  /**
   * Guards against a second instance. If a process-id file exists, its id is looked up in tasklist
   * output, and a match ends this new process. Otherwise the current id is written to the file.
   * createContents calls this before most widgets exist.
   */
  private void checkProcessExist() {
  	try {
      String appFolder = FileFreakConfigurer.getInstance().getNativeSupport()
          .getApplicationFolder();
      File processId = new File(appFolder + "/appprocessid.dat");
      if (processId.exists()) {
        String pidOld = new String(Files.readAllBytes(Paths.get(appFolder
            + "/appprocessid.dat")));
        // Spaces around the id keep a short id from matching inside a longer one. The file text
        // 512 becomes " 512 ", which matches a tasklist row for PID 512 but not one for 5120. The
        // row must also name javaw.exe.
        pidOld = " " + pidOld + " ";
        // Linux use ps -ef
        Process p = Runtime.getRuntime().exec(
            System.getenv("windir") + "\\system32\\" + "tasklist.exe");
        // tasklist is found through the windir environment variable and its output is read line by
        // line. If launching it fails, the catch below skips the check, and the id file is not
        // written.
        BufferedReader input = new BufferedReader(new InputStreamReader(p
            .getInputStream()));
        String line = "";
        while ((line = input.readLine()) != null) {
          if (line.indexOf(pidOld) != -1
              && line.indexOf("javaw.exe") != -1) {
            MessageBox mb = new MessageBox(shlFileFalcon, SWT.ICON_WARNING
                | SWT.CANCEL);
            mb.setMessage("Application is already started !");
            mb.open();
            // The id file is left in place because it belongs to the instance that is still
            // running.
            System.exit(0);
          }
        }
        input.close();
      }
      
      // Same pid@host parsing as runAdminMode. The id is written alone with no line break, which
      // is the form the read above expects.
      String pid = ManagementFactory.getRuntimeMXBean().getName();
      pid = pid.substring(0, pid.indexOf("@"));

      BufferedWriter writer = new BufferedWriter(
          new FileWriter(processId));
      writer.write(pid);
      writer.flush();
      writer.close();
  	} catch(Exception err) {
  	}
  }
  
  /**
   * Builds the menu bar's five cascades: Application, File, View, Configuration and About. Most
   * items call the same methods as the toolbar buttons, so behaviour changes belong in those
   * methods. It runs again on every updateStyleView, so it must only create widgets.
   */
  private void setMenuCustom(Menu menu) {
  	// Application
    MenuItem mntmApplicationSubmenu = new MenuItem(menu, SWT.CASCADE);
    mntmApplicationSubmenu.setText("Application");

    Menu menuApplication = new Menu(mntmApplicationSubmenu);
    mntmApplicationSubmenu.setMenu(menuApplication);

    MenuItem mntmAdmin = new MenuItem(menuApplication, SWT.NONE);
    mntmAdmin.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Relaunches through sudo.cmd with the ADMIN argument and this process id.
        runAdminMode();
      }
    });
    mntmAdmin.setText("Open as Administrator");

    MenuItem mntmClose = new MenuItem(menuApplication, SWT.NONE);
    mntmClose.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Saves and exits even when the tray option is on, unlike the window close button, which
        // then only hides the window.
        shellCloseAction();
        exitApplication();
      }
    });
    mntmClose.setText("Exit");
    
    // File
    MenuItem mntmFileSubmenu = new MenuItem(menu, SWT.CASCADE);
    mntmFileSubmenu.setText("File");

    Menu menuFile = new Menu(mntmFileSubmenu);
    mntmFileSubmenu.setMenu(menuFile);
    
    MenuItem mntmFileSearch = new MenuItem(menuFile, SWT.NONE);
    mntmFileSearch.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.SEARCH);
      }
    });
    mntmFileSearch.setText("Search");
    
    MenuItem mntmCopy = new MenuItem(menuFile, SWT.NONE);
    mntmCopy.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.COPY);
      }
    });
    mntmCopy.setText("Copy");
    
    MenuItem mntmPaste = new MenuItem(menuFile, SWT.NONE);
    mntmPaste.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.PASTE);
      }
    });
    mntmPaste.setText("Paste");
    
    MenuItem mntmDelete = new MenuItem(menuFile, SWT.NONE);
    mntmDelete.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.DELETE);
      }
    });
    mntmDelete.setText("Delete");
    
    new MenuItem(menuFile, SWT.SEPARATOR);
    
    MenuItem mntmRefresh = new MenuItem(menuFile, SWT.NONE);
    mntmRefresh.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.REFRESH);
      }
    });
    mntmRefresh.setText("Refresh");
    
    MenuItem mntmFileNewFolder = new MenuItem(menuFile, SWT.NONE);
    mntmFileNewFolder.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.NEW_FOLDER);
      }
    });
    
    mntmFileNewFolder.setText("New Folder");
    
    MenuItem mntmFilePack = new MenuItem(menuFile, SWT.NONE);
    mntmFilePack.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.COMPRESS);
      }
    });
    mntmFilePack.setText("Pack");
    
    MenuItem mntmFileUnpack = new MenuItem(menuFile, SWT.NONE);
    mntmFileUnpack.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.DECOMPRESS);
      }
    });
    mntmFileUnpack.setText("Unpack");
    
    new MenuItem(menuFile, SWT.SEPARATOR);
    
    MenuItem mntmMultirename = new MenuItem(menuFile, SWT.NONE);
    mntmMultirename.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.MULTIRENAME_TOOL);
      }
    });
    mntmMultirename.setText("Multi Rename");
    
    MenuItem mntmSynchDirs = new MenuItem(menuFile, SWT.NONE);
    mntmSynchDirs.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        openSynchFoldersDialog();
      }
    });
    mntmSynchDirs.setText("Synch Directories");
    
    MenuItem mntmCompareFiles = new MenuItem(menuFile, SWT.NONE);
    mntmCompareFiles.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        openCompareFilesDialog();
      }
    });
    mntmCompareFiles.setText("Compare Files");
    
    MenuItem mntmFileCmd = new MenuItem(menuFile, SWT.NONE);
    mntmFileCmd.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.OPEN_CMD);
      }
    });
    mntmFileCmd.setText("Open command prompt");
    
    MenuItem mntmFileNotepad = new MenuItem(menuFile, SWT.NONE);
    mntmFileNotepad.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.OPEN_NOTEPAD);
      }
    });
    mntmFileNotepad.setText("Open Notepad");
    
    
    // View
    MenuItem mntmViewSubmenu = new MenuItem(menu, SWT.CASCADE);
    mntmViewSubmenu.setText("View");

    Menu menuView = new Menu(mntmViewSubmenu);
    mntmViewSubmenu.setMenu(menuView);

    MenuItem mntmTwoSides = new MenuItem(menuView, SWT.NONE);
    mntmTwoSides.setText("Two Sides");
    mntmTwoSides.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        switchTwoSideView();
      }
    });
    
    MenuItem mntmTreeExplorer = new MenuItem(menuView, SWT.NONE);
    mntmTreeExplorer.setText("Tree Explorer");
    mntmTreeExplorer.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        switchExplorerView();
      }
    });

    MenuItem mntmFullDisksSearch = new MenuItem(menuView, SWT.NONE);
    mntmFullDisksSearch.setText("Search Mode");
    mntmFullDisksSearch.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        switchSearchView();
      }
    });
    
    MenuItem mntmMinVersion = new MenuItem(menuView, SWT.NONE);
    mntmMinVersion.setText("Min Version");
    mntmMinVersion.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
    	  // Same as the toolbar Min button, but it also forces activation and focus onto the agent
    	  // shell.
    	  if(ffag == null) {
    		  ffag = new FileFreakAgent();
    		  shlFileFalcon.setVisible(false);
    		  ffag.open();
    		  ffag.shlFileFalconAgent.forceActive();
    		  ffag.shlFileFalconAgent.forceFocus();
    	  }
    	  else {
    		  shlFileFalcon.setVisible(false);
    		  ffag.shlFileFalconAgent.setVisible(true);
    		  ffag.shlFileFalconAgent.forceActive();
    		  ffag.shlFileFalconAgent.forceFocus();
    	  }
      }
    });

    new MenuItem(menuView, SWT.SEPARATOR);

    MenuItem mntmViewTableview = new MenuItem(menuView, SWT.NONE);
    mntmViewTableview.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.VIEW_GRID);
      }
    });
    mntmViewTableview.setText("Table View");

    MenuItem mntmViewThumbview = new MenuItem(menuView, SWT.NONE);
    mntmViewThumbview.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.VIEW_GALLERY);
      }
    });
    mntmViewThumbview.setText("Gallery View");
    
    MenuItem mntmPreviewView = new MenuItem(menuView, SWT.NONE);
    mntmPreviewView.setText("Preview");
    mntmPreviewView.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.VIEW_PREVIEW);
      }
    });

    new MenuItem(menuView, SWT.SEPARATOR);

    MenuItem mntmDetails = new MenuItem(menuView, SWT.NONE);
    mntmDetails.setText("Details");
    mntmDetails.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        ((IPanelModeInterface) (stackLayout.topControl)).showDetailsPanel();
      }
    });
    
    MenuItem mntmNewTab = new MenuItem(menuView, SWT.NONE);
    mntmNewTab.setText("New Tab");
    mntmNewTab.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.NEW_TAB_FOLDER);
      }
    });
    
    MenuItem mntmSourceEqTarget = new MenuItem(menuView, SWT.NONE);
    mntmSourceEqTarget.setText("Source=Target");
    mntmSourceEqTarget.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        sourceTargetEqual();
      }
    });
    
    MenuItem mntmSourceNotTarget = new MenuItem(menuView, SWT.NONE);
    mntmSourceNotTarget.setText("Source<>Target");
    mntmSourceNotTarget.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        sourceTargetSwitch();
      }
    });
    
    new MenuItem(menuView, SWT.SEPARATOR);

    MenuItem mntmViewSelectAll = new MenuItem(menuView, SWT.NONE);
    mntmViewSelectAll.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.SELECTION_SELECT_ALL);
      }
    });
    mntmViewSelectAll.setText("Select All");

    MenuItem mntmViewDeselectAll = new MenuItem(menuView, SWT.NONE);
    mntmViewDeselectAll.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.SELECTION_DESELECT_ALL);
      }
    });
    mntmViewDeselectAll.setText("Deselect All");

    MenuItem mntmViewInvertSelection = new MenuItem(menuView, SWT.NONE);
    mntmViewInvertSelection.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.SELECTION_INVERT);
      }
    });
    mntmViewInvertSelection.setText("Invert Selection");

    MenuItem mntmViewCopyNames = new MenuItem(menuView, SWT.NONE);
    mntmViewCopyNames.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        executeToolbarAction(EToolbarAction.COPY_FILE_NAMES);
      }
    });
    mntmViewCopyNames.setText("Copy File Names to Clipboard");

    MenuItem mntmOpenClipboard = new MenuItem(menuView, SWT.NONE);
    mntmOpenClipboard.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        openCliboardDialog();
      }
    });
    mntmOpenClipboard.setText("Open Clipboard Dialog");

    MenuItem mntmRecentlyOpened = new MenuItem(menuView, SWT.NONE);
    mntmRecentlyOpened.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        openRecentlyOpened();
      }
    });
    mntmRecentlyOpened.setText("Recently Opened");

    
    MenuItem mntmConfigurationSubmenu = new MenuItem(menu, SWT.CASCADE);
    mntmConfigurationSubmenu.setText("Configuration");

    Menu menuConfiguration = new Menu(mntmConfigurationSubmenu);
    mntmConfigurationSubmenu.setMenu(menuConfiguration);

    MenuItem mntmPref = new MenuItem(menuConfiguration, SWT.NONE);
    mntmPref.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        openConfigDialog();
      }
    });
    mntmPref.setText("Settings");
    
    MenuItem mntmCategories = new MenuItem(menuConfiguration, SWT.NONE);
    mntmCategories.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        openCategoriesDialog();
      }
    });
    mntmCategories.setText("Categories");
    
    MenuItem mntmSharePoint = new MenuItem(menuConfiguration, SWT.NONE);
    mntmSharePoint.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        openSharePointDialog();
      }
    });
    mntmSharePoint.setText("Share Point");
    mntmSharePoint.setEnabled(false);

    
    MenuItem mntmAboutSubmenu = new MenuItem(menu, SWT.CASCADE);
    mntmAboutSubmenu.setText("About");
    mntmAboutSubmenu.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        
      }
    });

    Menu menuAbout = new Menu(mntmAboutSubmenu);
    mntmAboutSubmenu.setMenu(menuAbout);

    MenuItem mntmAboutHelp = new MenuItem(menuAbout, SWT.NONE);
    mntmAboutHelp.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        openHelpPage();
      }
    });
    mntmAboutHelp.setText("Help");
    
    MenuItem mntmLicenseCalnoviaFile = new MenuItem(menuAbout, SWT.NONE);
    mntmLicenseCalnoviaFile.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
      	// The license and about dialogs are created on first use and reused afterwards.
      	if(licd == null)
      		licd = new LicenseDialog(shlFileFalcon, SWT.NONE);
      	
      	licd.open();
      }
    });
    mntmLicenseCalnoviaFile.setText("License");
    
    MenuItem mntmAboutCalnoviaFile = new MenuItem(menuAbout, SWT.NONE);
    mntmAboutCalnoviaFile.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
      	if(lad == null)
      		lad = new LestAboutDialog(shlFileFalcon, SWT.NONE);
      	
      	lad.open();
      }
    });
    mntmAboutCalnoviaFile.setText("About");
  }

  /**
   * Reapplies the style colours to the toolbar and shell and rebuilds the menu bar so the new menu
   * colours take effect. It is public, so style changes made elsewhere can refresh the window; any
   * exception is ignored.
   */
  public void updateStyleView() {
    try {
      toolBar.setBackground(FFStyleParams.getInstance().getTableSelectionBackgroundColor());
      shlFileFalcon.setBackground(FFStyleParams.getInstance().getTableSelectionBackgroundColor());
      
      // Set menu colors fix for top menu windows
      // 1. Dispose exist
      menu.dispose();
      // 2. Create new
      Color backColor = FFStyleParams.getInstance().getTableSelectionBackgroundColor();
      Color foreColor = FFStyleParams.getInstance().getTableForegroundColor();
      Color borderColor = FFStyleParams.getInstance().getTableSelectionBackgroundColor();
      display.setData("org.eclipse.swt.internal.win32.menuBarBackgroundColor",backColor);
      display.setData("org.eclipse.swt.internal.win32.menuBarForegroundColor",foreColor);
      display.setData("org.eclipse.swt.internal.win32.menuBarBorderColor",borderColor);
      shlFileFalcon.setBackground(backColor);
      shlFileFalcon.setForeground(foreColor);
      // setMenuCustom fills the new bar, so every item and listener is recreated, and items of the
      // old bar are disposed with it.
      menu = new Menu(shlFileFalcon, SWT.BAR);
      shlFileFalcon.setMenuBar(menu);
      setMenuCustom(menu);
    } catch(Exception err) {
    }
  }
  
  /**
   * Returns at once when LicenceReader accepts the license. Otherwise, the first run writes the
   * current time in milliseconds to fffst.dat and returns, and later runs compare that stamp with
   * now. Within 30 days nothing happens. After that a warning dialog opens, flagged with
   * tutoKompleto once past 60 days, and unless its yesClick is true the process exits.
   */
  private void checkLicense() {
  	try {
  		LicenceReader lr = new LicenceReader();
    	boolean chCalnovia = lr.checkLicence();
    	if(chCalnovia) return;
    	
      String appFolder = FileFreakConfigurer.getInstance().getNativeSupport()
          .getApplicationFolder();
      
      File fffst = new File(appFolder + "/fffst.dat");
      if (!fffst.exists()) {
      	BufferedWriter writer = new BufferedWriter(new FileWriter(fffst));
      	
        long curtime = Calendar.getInstance().getTimeInMillis();
        writer.write(curtime+"");
        writer.flush();
        writer.close();
        return;
      }
      else {
      	long ftime = 0;
      	String time = new String(Files.readAllBytes(Paths.get(appFolder
            + "/fffst.dat")));
      	ftime = Long.parseLong(time);
      	
        long ctime = Calendar.getInstance().getTimeInMillis();
        long diff = ctime - ftime;
        // 86400000 ms is one day. The L suffix keeps the product in long arithmetic: 86400000 * 60
        // = 5,184,000,000, which is above the int maximum of 2,147,483,647 and would wrap if
        // computed as int.
        long tdays60 = 86400000L * 60;
      	long tdays30 = 86400000L * 30;
        // Example: a stamp 45 days old gives a diff of about 3,888,000,000 ms. That is above
        // 2,592,000,000 for 30 days and below the 60-day limit, so the dialog opens without the
        // flag.
        if(diff <= tdays30) return;
        
        LestWarningDialog lwd = new LestWarningDialog(shlFileFalcon, SWT.POP_UP);
        if(diff > tdays60) {
        	lwd.tutoKompleto = true;
        }
        lwd.open();
        // Closing the dialog any way other than its yes choice ends the process before the window
        // is built.
        if(lwd.yesClick == false)
        	System.exit(0);
      }
  	} catch(Exception err) {
  	}
  }
}
