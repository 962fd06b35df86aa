/*
 * Keeps one process-wide set of SWT images for file-list icons, gallery tiles, rating, tag and
 * filter previews, and picks the icon to show for a file entry. getInstance builds the object: its
 * field initializers fetch some images through SWTResourceManager, then initConfigurer loads the
 * rest from classpath resources and fills galleryCache keyed by extension.
 * getImage(LestFileAdapter) picks a small icon, asking the OS program registry through Program
 * first and storing the answer per extension in iconCache, which getImage(String) later only
 * reads. getImageForGallery returns large icons from galleryCache or, for pictures, PDFs and
 * videos, decodes a thumbnail stored in LestEntityDb under the file path. isPicture and isVideo
 * decide the branches in both lookups.
 */
package com.calnovia.filefreak.utils;

import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.component.DetailComponent;
import com.calnovia.filefreak.control.AutoTableContainer;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestImageAdapter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Holds a shared image registry; callers get it from getInstance rather than building their own,
 * because the images are loaded once into the caches there.
 */
public class LestImageHelper {
	
/**
 * Classpath resource paths; the leading slash makes getResourceAsStream resolve them from the
 * classpath root. They are plain mutable instance fields, and initConfigurer reads them only once,
 * so changing one after getInstance has no effect on loaded images.
 */
public String IMAGE_COMPUTER = "/images/icons-monitor-icon16.png";
public String IMAGE_DISK_GROUP = "/images_toolbar/server.png";
public String IMAGE_DISK = "/images_toolbar/drive-harddisk.png";
public String IMAGE_NETWORK = "/images_toolbar/network.png";
public String IMAGE_LIBRARY = "/images_toolbar/library.png";
public String IMAGE_FOLDER = "/images/icons-folder-open-icon16.png";
public String IMAGE_FOLDER_64 = "/images/icons-folder-open-icon 64.png";
public String IMAGE_VIRTUAL_DESKTOP = "/images_toolbar/virtual-desktop16.png";
public String IMAGE_FILE_MANAGER = "/images/icons-file-manager-icon16.png";
public String IMAGE_FF_APP = "/images/icons-file-freak-icon16.png";
public String IMAGE_OTHER = "/images_toolbar/toolbar-other-documents.png";
public String IMAGE_FILETYPE = "/images_toolbar/folder-pictures.png";
public String IMAGE_WINDOWS = "/images_toolbar/toolicon_mode_we2.png";
public String IMAGE_CATEGORIES = "/images_toolbar/toolicon_categories.png";
public String IMAGE_TAGS = "/images_toolbar/icons-tag-icon.png";
public String IMAGE_TAGS_2 = "/images_toolbar/icons-tag-icon_2.png";
public String IMAGE_BOOKMARKED = "/images_toolbar/icons-star-full-icon.png";
public String IMAGE_INDEX = "/images_toolbar/indexed16_icon.png";
public String IMAGE_SOURCE = "/images_toolbar/ide.png";
public String IMAGE_COMPRESS = "/images_toolbar/toolicon_compress.png";
public String IMAGE_APPS = "/images_toolbar/run-executable.png";
public String IMAGE_DOWNLOADS = "/images_toolbar/folder-downloads.png";
public String IMAGE_DESKTOP = "/images_toolbar/computer_B.png";
public String IMAGE_DOCUMENTS = "/images_toolbar/folder-documents.png";
public String IMAGE_RATING = "/images_toolbar/preview-rating.png";
public String IMAGE_IMAGE = "/images_toolbar/file-image.png";
public String IMAGE_IMAGE_CB1 = "/images_toolbar/file-image_cb1.png";
public String IMAGE_IMAGE_CB2 = "/images_toolbar/file-image_cb2.png";
public String IMAGE_MUSIC = "/images_toolbar/player-audio_E.png";
public String IMAGE_VIDEO = "/images_toolbar/player-video.png";
public String IMAGE_VDESKTOP = "/images_toolbar/computer_B.png";
public String IMAGE_DOCUMENT = "/images_toolbar/libreoffice-writer.png";
public String IMAGE_TRANSFER = "/images/icons-transfer-icon.png";
public String IMAGE_INBOX = "/images/icons-transfer-inbox-icon 16.png";
public String IMAGE_SENT = "/images/icons-transfer-sent-icon 16.png";
public String IMAGE_DEVICES = "/images/icons-mobile-icon.png";
public String IMAGE_CLOUD = "/images/icons-cloud-icon.png";
public String IMAGE_ANDROID = "/images_toolbar/android.png";
public String IMAGE_GOOGLE_DRIVE = "/images/icons-google-drive-icon.png";
public String IMAGE_DROP_BOX = "/images/icons-dropbox-icon.png";
public String IMAGE_FOLDER_UP = "/images_toolbar/actions-go-up_16.png";
public String IMAGE_VIEW = "/images/icons-windows-view-icon.png";

public String IMAGE_VIEW_TABLE = "/images/icons-virtual-desktop-icon16.png";
public String IMAGE_VIEW_IMAGE = "/images/icons-image-icon 16.png";
public String IMAGE_PREV = "/images/icons-arrow-left-icon 16.png";
public String IMAGE_NEXT = "/images/icons-arrow-right-icon 16.png";
public String IMAGE_VIEW_FILES = "/images/toolicon_multi_rename.png";
public String IMAGE_WINDOW_HOME = "/images_toolbar/icon-folder-home16.png";
public String IMAGE_SEARCH = "/images/icons-search.png";

/**
 * Paths of the large gallery icons; initConfigurer loads each into an Image and maps extensions to
 * it in galleryCache.
 */
public String GALLERY_FOLDER = "/images/gallery-folder-128.png";
public String GALLERY_UP = "/images_toolbar/actions-go-up_128.png";
public String GALLERY_TXT = "/images/gallery-txt-128.png";
public String GALLERY_PDF = "/images/gallery-pdf-128.png";
public String GALLERY_DOC = "/images/gallery-doc-128.png";
public String GALLERY_XLS = "/images/gallery-xls-128.png";
public String GALLERY_DLL = "/images/gallery-dll-128.png";
public String GALLERY_ZIP = "/images/gallery-zip-128.png";
public String GALLERY_JAR = "/images/gallery-jar-128.png";
public String GALLERY_MP3 = "/images/gallery-mp3-128.png";
public String GALLERY_AVI = "/images/gallery-avi-128.png";
public String GALLERY_GENERAL = "/images/gallery-general-128.png";
public String GALLERY_SOURCE = "/images/gallery-source-128.png";
public String GALLERY_XML = "/images/gallery-xml-128.png";
public String GALLERY_HTML = "/images/gallery-html-128.png";
public String GALLERY_JS = "/images/gallery-javascript-128.png";
public String GALLERY_CSS = "/images/gallery-css-128.png";
public String GALLERY_IMAGE = "/images/gallery-image-128.png";
public String GALLERY_LINK = "/images/gallery-link-128.png";
public String GALLERY_NOTE = "/images/gallery-note-icon.png";



/**
 * Star rating artwork, loaded into imageRating1 to imageRating5 during initConfigurer.
 */
public String RATING_1 = "/images_toolbar/rating_1.png";
public String RATING_2 = "/images_toolbar/rating_2.png";
public String RATING_3 = "/images_toolbar/rating_3.png";
public String RATING_4 = "/images_toolbar/rating_4.png";
public String RATING_5 = "/images_toolbar/rating_5.png";

public String CALENDAR = "/images_toolbar/toolbar-calendar.png";

/**
 * Gallery images kept as fields as well as in galleryCache; they stay null if initConfigurer fails
 * before reaching them.
 */
public Image galImage;
public Image galWebLink;
public Image galNote;
public Image galVideo;
public Image galSource;

public Image imageBookmark;
public Image imageIndex;
public Image imageRating1;
public Image imageRating2;
public Image imageRating3;
public Image imageRating4;
public Image imageRating5;
public Image imageTag;
public Image imageCategories;
public Image imageCalendar;

/**
 * Preview tiles for image filters, loaded from fixed JPEG paths rather than the constants above.
 */
public Image filterBlur;
public Image filterInvert;
public Image filterGray;
public Image filterRGB;
public Image filterSharpen;
public Image filterSmooth;
	
/**
 * Lazily created single instance; getInstance sets it before calling initConfigurer, so a failed
 * load still leaves this instance in place with partly null images.
 */
private static LestImageHelper instance;

/**
 * Small icons keyed by the extension string exactly as the file adapter returns it, so "JPG" and
 * "jpg" are separate entries; only getImage(LestFileAdapter) fills it.
 */
private Hashtable<String, Image> iconCache = new Hashtable<String, Image>();
/**
 * Large icons keyed by lowercase extension plus the special keys "folder", "up", "general",
 * "image" and "video"; several keys share one Image, so an entry must not be disposed while
 * another key still points at it.
 */
private Hashtable<String, Image> galleryCache = new Hashtable<String, Image>();

/**
 * Images used by getImage; all are loaded in initConfigurer and stay null if that load throws
 * first.
 */
private Image folderImage = null;
private Image otherImage = null;
private Image folderUpImage = null;
private Image pictureImage = null;
private Image searchImage = null;
private Image videoImage = null;
private Image vDesktopImage = null;

/**
 * Loaded through SWTResourceManager while the object is constructed, so they exist before
 * initConfigurer runs and do not depend on it succeeding.
 */
public Image doneImage = SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/task-done.png");
public Image inProgressImage = SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/task-inprogress.png");
public Image overdueImage = SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/task-overdue.png");
public Image removeImage = SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_remove.png");

public Image notStartedImage = SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolbar-recent-open.png");

/**
 * One-element arrays, so each badge can be handed over directly wherever an Image[] is expected.
 */
public Image[] bookmarkBadge = new Image[]{ SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/icons-star-full-icon.png") } ;
public Image[] tagBadge = new Image[]{ SWTResourceManager.getImage(DetailComponent.class, "/images/icons-tag-icon.png") } ;
public Image[] categoryBadge = new Image[]{ SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/toolicon_categories.png") } ;
public Image[] ratingBadge1 = new Image[]{ SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/rating_1.png") } ;
public Image[] ratingBadge2 = new Image[]{ SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/rating_2.png") } ;
public Image[] ratingBadge3 = new Image[]{ SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/rating_3.png") } ;
public Image[] ratingBadge4 = new Image[]{ SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/rating_4.png") } ;
public Image[] ratingBadge5 = new Image[]{ SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/rating_5.png") } ;

public Image categoryIcon = SWTResourceManager.getImage(AutoTableContainer.class, "/images/icons-category-icon.png");



/**
 * The first call creates the instance and loads all images; later calls return the same object.
 * Calling it from two threads at once could run the check twice, since nothing here synchronizes
 * it.
 */
public static LestImageHelper getInstance() {
	if (instance == null) {
		instance = new LestImageHelper();
		instance.initConfigurer();
	}
	return instance;
}
/**
 * Loads every image in one try block: if any resource is missing, the Image constructor throws,
 * loading stops there, the later fields stay null, and galleryCache stays empty because the puts
 * come last. The error is only logged.
 */
private void initConfigurer(){
	try {
		// Display.getDefault() creates the default display if none exists yet, so these images are
		// tied to that display.
		this.folderImage = new Image(Display.getDefault(), this.getClass().getResourceAsStream(IMAGE_FOLDER));
		this.otherImage = new Image(Display.getDefault(), this.getClass().getResourceAsStream(IMAGE_OTHER));
		this.folderUpImage = new Image(Display.getDefault(), this.getClass().getResourceAsStream(IMAGE_FOLDER_UP));
		this.pictureImage = new Image(Display.getDefault(), this.getClass().getResourceAsStream(IMAGE_IMAGE));
		this.searchImage = new Image(Display.getDefault(), this.getClass().getResourceAsStream(IMAGE_SEARCH));
		this.videoImage = new Image(Display.getDefault(), this.getClass().getResourceAsStream(IMAGE_VIDEO));
		this.vDesktopImage = new Image(Display.getDefault(), this.getClass().getResourceAsStream(IMAGE_VDESKTOP));

		// Gallery images that are not kept as fields; galleryCache is their only reference.
		Image galFolder = new Image(Display.getDefault(), this.getClass().getResourceAsStream(GALLERY_FOLDER));
		Image galUp = new Image(Display.getDefault(), this.getClass().getResourceAsStream(GALLERY_UP));
		Image galTxt = new Image(Display.getDefault(), this.getClass().getResourceAsStream(GALLERY_TXT));
		Image galPdf = new Image(Display.getDefault(), this.getClass().getResourceAsStream(GALLERY_PDF));
		Image galDoc = new Image(Display.getDefault(), this.getClass().getResourceAsStream(GALLERY_DOC));
		Image galXls = new Image(Display.getDefault(), this.getClass().getResourceAsStream(GALLERY_XLS));
		Image galDll = new Image(Display.getDefault(), this.getClass().getResourceAsStream(GALLERY_DLL));
		Image galZip = new Image(Display.getDefault(), this.getClass().getResourceAsStream(GALLERY_ZIP));
		Image galJar = new Image(Display.getDefault(), this.getClass().getResourceAsStream(GALLERY_JAR));
		Image galMp3 = new Image(Display.getDefault(), this.getClass().getResourceAsStream(GALLERY_MP3));
		Image galAvi = new Image(Display.getDefault(), this.getClass().getResourceAsStream(GALLERY_AVI));
		Image galGeneral = new Image(Display.getDefault(), this.getClass().getResourceAsStream(GALLERY_GENERAL));
		Image galXml = new Image(Display.getDefault(), this.getClass().getResourceAsStream(GALLERY_XML));
		this.galSource = new Image(Display.getDefault(), this.getClass().getResourceAsStream(GALLERY_SOURCE));
		Image galHtml = new Image(Display.getDefault(), this.getClass().getResourceAsStream(GALLERY_HTML));
		Image galJs = new Image(Display.getDefault(), this.getClass().getResourceAsStream(GALLERY_JS));
		Image galCss = new Image(Display.getDefault(), this.getClass().getResourceAsStream(GALLERY_CSS));
		this.galImage = new Image(Display.getDefault(), this.getClass().getResourceAsStream(GALLERY_IMAGE));
		this.galWebLink = new Image(Display.getDefault(), this.getClass().getResourceAsStream(GALLERY_LINK));
		this.galNote = new Image(Display.getDefault(), this.getClass().getResourceAsStream(GALLERY_NOTE));
		// galVideo is a second Image decoded from the same GALLERY_AVI resource as galAvi, so it
		// is a separate object from the "avi", "mp4" and "mk" entries.
		this.galVideo = new Image(Display.getDefault(), this.getClass().getResourceAsStream(GALLERY_AVI));
		
		this.imageBookmark = new Image(Display.getDefault(), this.getClass().getResourceAsStream(IMAGE_BOOKMARKED));
		this.imageIndex = new Image(Display.getDefault(), this.getClass().getResourceAsStream(IMAGE_INDEX));
		
		this.imageRating1 = new Image(Display.getDefault(), this.getClass().getResourceAsStream(this.RATING_1));
		this.imageRating2 = new Image(Display.getDefault(), this.getClass().getResourceAsStream(this.RATING_2));
		this.imageRating3 = new Image(Display.getDefault(), this.getClass().getResourceAsStream(this.RATING_3));
		this.imageRating4 = new Image(Display.getDefault(), this.getClass().getResourceAsStream(this.RATING_4));
		this.imageRating5 = new Image(Display.getDefault(), this.getClass().getResourceAsStream(this.RATING_5));
		
		this.imageTag= new Image(Display.getDefault(), this.getClass().getResourceAsStream(IMAGE_TAGS));
		this.imageCalendar = new Image(Display.getDefault(), this.getClass().getResourceAsStream(this.CALENDAR));
		this.imageCategories = new Image(Display.getDefault(), this.getClass().getResourceAsStream(this.IMAGE_CATEGORIES));
		
		// Filter previews are read from fixed JPEG paths.
		this.filterBlur = new Image(Display.getDefault(), this.getClass().getResourceAsStream("/images/filter_blur.jpg"));
		this.filterInvert = new Image(Display.getDefault(), this.getClass().getResourceAsStream("/images/filter_invert.jpg"));
		this.filterGray = new Image(Display.getDefault(), this.getClass().getResourceAsStream("/images/filter_gray.jpg"));
		this.filterRGB = new Image(Display.getDefault(), this.getClass().getResourceAsStream("/images/filter_RGB.jpg"));
		this.filterSharpen = new Image(Display.getDefault(), this.getClass().getResourceAsStream("/images/filter_sharpen.jpg"));
		this.filterSmooth = new Image(Display.getDefault(), this.getClass().getResourceAsStream("/images/filter_smooth.jpg"));
		
		
		// Keys here must match the extension text getImageForGallery receives; the lookup is
		// case-sensitive, so an uppercase "DOC" misses "doc" and falls back to "general".
		this.galleryCache.put("folder", galFolder);
		this.galleryCache.put("up", galUp);
		this.galleryCache.put("txt", galTxt);
		this.galleryCache.put("pdf", galPdf);
		this.galleryCache.put("general", galGeneral);
		this.galleryCache.put("jar", galJar);
		this.galleryCache.put("mp3", galMp3);
		this.galleryCache.put("avi", galAvi);
		// mp4 and mk reuse the AVI tile; conf below reuses the DLL tile.
		this.galleryCache.put("mp4", galAvi);
		this.galleryCache.put("mk", galAvi);
		this.galleryCache.put("zip", galZip);
		this.galleryCache.put("dll", galDll);
		this.galleryCache.put("conf", galDll);
		this.galleryCache.put("doc", galDoc);
		this.galleryCache.put("docx", galDoc);
		this.galleryCache.put("xls", galXls);
		this.galleryCache.put("xlsx", galXls);
		this.galleryCache.put("xml", galXml);
		// Java, C#, C and C++ sources share galSource.
		this.galleryCache.put("java", this.galSource);
		this.galleryCache.put("cs", this.galSource);
		this.galleryCache.put("c", this.galSource);
		this.galleryCache.put("cpp", this.galSource);
		this.galleryCache.put("html", galHtml);
		this.galleryCache.put("js", galJs);
		this.galleryCache.put("css", galCss);
		// "image" and "video" are category keys, not extensions; getImageForExtension can return
		// them when a caller passes these words.
		this.galleryCache.put("image", this.galImage);
		this.galleryCache.put("video", this.galVideo);
		
		
	} catch(Exception err ){
		// Logging is the only handling; getInstance still returns the instance.
		LestLogger.getInstance().writeLog(err);
	}
	
}
/**
 * Returns null if initConfigurer failed before loading it.
 */
public Image getFolderImage(){
	return this.folderImage; 
}
public Image getSearchImage(){
	return this.searchImage; 
}
/**
 * Resolves a small icon: folders and parent entries first, then a per-extension cache, then the OS
 * program registry, then the picture, video, "vDesktop" and generic fallbacks. Every resolved
 * extension is cached, so the registry is asked at most once per extension unless it has a program
 * but no icon.
 */
public Image getImage(LestFileAdapter file){
	Image image = null;
	try {
		// The directory test comes before the parent test, so an entry that reports both gets the
		// folder icon, not the up arrow.
		if (file.isDirectory()) {
			return this.folderImage;
		} else if (file.isParent()) {
			return this.folderUpImage;
		}
		// The raw extension is the cache key; with a null extension, Hashtable.containsKey throws
		// NullPointerException, which the catch below logs, and the method returns null.
		String extension = file.getExtension();
		if (this.iconCache.containsKey(extension)) {
			image = this.iconCache.get(extension);
		}else{
			// The OS registry decides first: a picture extension with an associated viewer gets
			// that program's icon, not pictureImage.
			Program program = Program.findProgram(extension);
			if (program != null) {
				ImageData imageData = program.getImageData();
				// When a program exists but gives no icon data, nothing is cached and image stays
				// null; the null check below then returns otherImage, and the next call for that
				// extension asks the registry again.
				if (imageData != null) {
					image = new Image(Display.getDefault(), imageData);
					this.iconCache.put(extension, image);
				}
			} else if(this.isPicture(file)) {
				image = this.pictureImage;
				this.iconCache.put(extension, image);
			} else if (this.isVideo(file)) {
				image = this.videoImage;
				this.iconCache.put(extension, image);
			} else if (file.getExtension().equals("vDesktop")){
				image = this.vDesktopImage;
				this.iconCache.put(extension, image);
			} else {
				image = this.otherImage;
				this.iconCache.put(extension, image);
			}			
		}
		// Catches the program-without-icon case above.
		if (image == null) {			
			image = this.otherImage;
		}
	} catch (Exception err) {
		// On any exception the method returns whatever image held so far, which may be null.
		LestLogger.getInstance().writeLog(err);
	}
	return image;
}
/**
 * Reads iconCache only and never fills it, so an extension gets its real icon here only after
 * getImage(LestFileAdapter) has resolved it once; before that it gets otherImage. A null extension
 * makes containsKey throw, the error is logged and null is returned.
 */
public Image getImage(String extension){
	Image image = null;
	try {
		if (this.iconCache.containsKey(extension)) {
			image = this.iconCache.get(extension);
		}else{
			image = this.otherImage;				
		}
	} catch (Exception err) {
		LestLogger.getInstance().writeLog(err);
	}
	return image;
}
/**
 * Looks up a gallery tile by key, falling back to the "general" tile. Exceptions are swallowed
 * without logging; a null key makes containsKey throw, so the result is null, and it is also null
 * when galleryCache was never filled.
 */
public Image getImageForExtension(String extension){
	Image image = null;
	try {
		if( this.galleryCache.containsKey(extension)){
			image = this.galleryCache.get(extension);
		} else {
			image = this.galleryCache.get("general");
		}
	}catch(Exception e){
		
	}
	return image;
}
/**
 * Returns a gallery image for an entry. Folder, parent and plain-extension cases return shared
 * images from galleryCache, while pictures, PDFs and videos get a new Image decoded on every call,
 * which the caller then holds apart from the cache.
 */
public Image getImageForGallery(LestFileAdapter file){
	Image image = null;
	try {
		if (file.isDirectory()) {
			image = this.galleryCache.get("folder");
		} else if (file.isParent()) {
			image = this.galleryCache.get("up");
		}else {
			String extension = file.getExtension();
			// Pictures, PDFs and videos use a stored thumbnail keyed by the file path
			if(this.isPicture(file) ) {
				String code = file.getPath();
				// The entity is looked up by the file's full path; when none is stored, image
				// stays null and the method returns null rather than a category tile.
				LestImageAdapter lia = (LestImageAdapter)LestEntityDb.getInstance().getEntity(code, LestImageAdapter.class);
				if( lia != null){
					byte[] imageInByte = lia.getImageBytes();
					// The stored bytes are decoded by SWT's ImageData, so they must be in a format
					// SWT can read; a decode error jumps to the catch and null is returned.
					InputStream is = new ByteArrayInputStream(imageInByte); 
					image = new Image(Display.getDefault(), new ImageData(is));
					is.close();
					imageInByte = null;
				}
			} else if (file.getExtension().toUpperCase().trim().equals("PDF")) {
				String code = file.getPath();
				LestImageAdapter lia = (LestImageAdapter)LestEntityDb.getInstance().getEntity(code, LestImageAdapter.class);
				if( lia != null){
					byte[] imageInByte = lia.getImageBytes();
					InputStream is = new ByteArrayInputStream(imageInByte); 
					image = new Image(Display.getDefault(), new ImageData(is));
					is.close();
					imageInByte = null;
				}			
			} else if (this.isVideo(file)) {
				String code = file.getPath();
				LestImageAdapter lia = (LestImageAdapter)LestEntityDb.getInstance().getEntity(code, LestImageAdapter.class);
				if( lia != null){
					byte[] imageInByte = lia.getImageBytes();
					InputStream is = new ByteArrayInputStream(imageInByte); 
					image = new Image(Display.getDefault(), new ImageData(is));
					is.close();
					imageInByte = null;
				}
			} else if (this.galleryCache.containsKey(extension)) {
				image = this.galleryCache.get(extension);
			} else {
				image = this.galleryCache.get("general");
			}			
		}		
	} catch (Exception err) {
		LestLogger.getInstance().writeLog(err);
	}
	// Null when the thumbnail is missing, when decoding fails, or when galleryCache is empty.
	return image;
}
/**
 * Case-insensitive extension test; for example "JpEg" uppercases to "JPEG" and matches, while
 * "bmp" does not. A null extension throws NullPointerException to the caller.
 */
public boolean isPicture(LestFileAdapter file){
	boolean res = false;
	String ext = file.getExtension();
	if( ext.toUpperCase().equals("JPG") || 
		ext.toUpperCase().equals("PNG") ||
		ext.toUpperCase().equals("JPEG") ||
		ext.toUpperCase().equals("GIF")
	){
		res = true;
	}
	return res;
}




/**
 * Recognizes eight video extensions case-insensitively; a null extension throws to the caller.
 */
public boolean isVideo(LestFileAdapter file){
	boolean res = false;
	String extension = file.getExtension();
	if( extension.toUpperCase().equals("MP4") ||
		extension.toUpperCase().equals("AVI") ||
		extension.toUpperCase().equals("MPEG") ||
		extension.toUpperCase().equals("MPG") ||
		extension.toUpperCase().equals("MOV") ||
		extension.toUpperCase().equals("WMV") ||
		extension.toUpperCase().equals("MKV") ||
		extension.toUpperCase().equals("VOB")
	){
		res = true;
	}
	return res;
}
/**
 * Uppercases without trimming, so "pdf" matches but "pdf " does not.
 */
public boolean isPdf(LestFileAdapter file){
	boolean res = false;
	String extension = file.getExtension();
	if( extension.toUpperCase().equals("PDF") 
	){
		res = true;
	}
	return res;
}
/**
 * The categories overlap: PDF, HTML, HTM and XML are also matched by isPdf or isWebPage, so
 * callers testing several predicates must pick an order.
 */
public boolean isDocument(LestFileAdapter file){
	boolean res = false;
	String extension = file.getExtension();
	if( extension.toUpperCase().equals("TXT") ||
		extension.toUpperCase().equals("PDF") ||
		extension.toUpperCase().equals("DOC") ||
		extension.toUpperCase().equals("DOCX") ||
		extension.toUpperCase().equals("XLS") ||
		extension.toUpperCase().equals("XLSX") ||
		extension.toUpperCase().equals("PPT") ||
		extension.toUpperCase().equals("PPTX") ||
		extension.toUpperCase().equals("RTF") ||
		extension.toUpperCase().equals("HTML") || 
		extension.toUpperCase().equals("XML") ||
		extension.toUpperCase().equals("CONF") ||
		extension.toUpperCase().equals("LOG") ||
		extension.toUpperCase().equals("PROPERTIES") ||
		extension.toUpperCase().equals("HTM") ||
		extension.toUpperCase().equals("INI") ||
		extension.toUpperCase().equals("CMD") ||
		extension.toUpperCase().equals("PROJECT") ||
		extension.toUpperCase().equals("JSON") ||
		extension.toUpperCase().equals("BAS") 
	){
		res = true;
	}
	return res;
}
/**
 * JS and CSS count as source here, even though galleryCache gives them their own tiles rather than
 * galSource.
 */
public boolean isSourceCode(LestFileAdapter file){
	boolean res = false;
	String extension = file.getExtension();
	if( extension.toUpperCase().equals("JAVA") ||
		extension.toUpperCase().equals("CS") ||
		extension.toUpperCase().equals("JS") ||
		extension.toUpperCase().equals("CPP") ||
		extension.toUpperCase().equals("SQL") ||
		extension.toUpperCase().equals("CSS") ||
		extension.toUpperCase().equals("PY") ||
		extension.toUpperCase().equals("TS") ||
		extension.toUpperCase().equals("C") ||
		extension.toUpperCase().equals("VB") ||
		extension.toUpperCase().equals("PHP")
	){
		res = true;
	}
	return res;
}
/**
 * URL files count as web pages along with HTM and HTML; the comparison is case-insensitive and a
 * null extension throws.
 */
public boolean isWebPage(LestFileAdapter file){
	boolean res = false;
	String ext = file.getExtension();
	if( ext.toUpperCase().equals("HTM") ||
		ext.toUpperCase().equals("HTML") ||
		ext.toUpperCase().equals("URL")
	){
		res = true;
	}
	return res;	
}
}
