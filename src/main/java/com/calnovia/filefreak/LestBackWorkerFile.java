/*
 * Indexes the files of configured scan folders into the entity store and builds thumbnails and
 * face tags for them, using one background thread per job. startScan takes either the single
 * FolderScanData given to the constructor or every entry of the configured folder list. For each
 * entry it starts a FileWorker that stores file records, ImageWorkers that store thumbnails for
 * images, video and PDF, and FaceDetectionWorkers that store face data. Workers share the
 * FolderScanData, the singleton entity store and scanSystemPath, and each persists the store and
 * stamps lastFullScan when its pass ends. stopWorkers only clears flags, which the workers check
 * between entries.
 */
package com.calnovia.filefreak;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnovia.filefreak.control.LestPreviewUtils;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.model.LestImageAdapter;
import com.calnovia.filefreak.utils.LestImageFace;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;
import com.calnovia.filefreak.utils.LestRestClient;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFImageWriter;
import org.imgscalr.Scalr;

public class LestBackWorkerFile {
	/**
	 * The three worker lists are filled by startScan and stay null before the first call;
	 * stopWorkers and isScanInProgress check for that.
	 */
	private ArrayList<FileWorker> activeThreads;
	private ArrayList<ImageWorker> activeImgThreads;
	private ArrayList<FaceDetectionWorker> activeFaceThreads;
	/**
	 * Target size in pixels handed to Scalr.resize for every thumbnail; the video frame is also
	 * requested at 300x240 (resolution by resolution minus 60).
	 */
	public final static int resolution = 300;
	/**
	 * When non-null, startScan scans only this folder; when null, it scans the configured folder
	 * list.
	 */
	public FolderScanData fsd;

	public LestBackWorkerFile() {

	}

	/**
	 * Records the creation time in the shared FolderScanData, which getJobIdentity later formats.
	 */
	public LestBackWorkerFile(FolderScanData fsd) {
		this.fsd = fsd;
		this.fsd.scanCreatedTimestamp = Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * Each call replaces the worker lists, so stopWorkers and isScanInProgress only reach the
	 * workers started by the latest call.
	 */
	public void startScan() {
		activeThreads = new ArrayList<>();
		activeImgThreads = new ArrayList<>();
		activeFaceThreads = new ArrayList<>();

		List<FolderScanData> scanList = new ArrayList<>();

		if (this.fsd != null) {
			scanList.add(this.fsd);
		} else {
			// The configured list itself is used, not a copy.
			scanList = FileFreakConfigurer.getInstance().configParamDb.folderScanList;
		}

		for (int n = 0; n < scanList.size(); n++) {
			FolderScanData fsd = scanList.get(n);
			FileWorker fw = new FileWorker(fsd);
			fw.start();
			activeThreads.add(fw);

			// Thumbnail workers start only when createThumbnails is set, and then only for the
			// media kinds the entry enables: two image workers, one video worker, one PDF worker.
			if (fsd.createThumbnails) {
				if (fsd.scanImages) {
					// The third argument is the parity rest that splits one listing between two
					// workers.
					ImageWorker iw1 = new ImageWorker(fsd, ImageWorker.MODE_IMAGE, 0);
					iw1.start();
					activeImgThreads.add(iw1);

					ImageWorker iw2 = new ImageWorker(fsd, ImageWorker.MODE_IMAGE, 1);
					iw2.start();
					activeImgThreads.add(iw2);
				}

				if (fsd.scanVideo) {
					ImageWorker iw3 = new ImageWorker(fsd, ImageWorker.MODE_VIDEO, 0);
					iw3.start();
					activeImgThreads.add(iw3);
				}

				if (fsd.scanDocuments) {
					ImageWorker iw4 = new ImageWorker(fsd, ImageWorker.MODE_PDF, 0);
					iw4.start();
					activeImgThreads.add(iw4);
				}
			}

			// Face workers take parity rests 0 and 1, so together they cover both halves of each
			// listing.
			if (fsd.faceDetectionEnabled) {
				FaceDetectionWorker iw1 = new FaceDetectionWorker(fsd, 0);
				iw1.start();
				activeFaceThreads.add(iw1);

				FaceDetectionWorker iw2 = new FaceDetectionWorker(fsd, 1);
				iw2.start();
				activeFaceThreads.add(iw2);
			}

		}

	}

	/**
	 * Only clears each worker's flag and does not wait; a worker stops after the entry it is
	 * handling, persisting the store on the way out. Any exception is swallowed.
	 */
	public void stopWorkers() {
		try {
			if (activeThreads != null) {
				for (FileWorker fw : activeThreads) {
					if (fw != null) {
						fw.setThreadActive(false);
					}
				}
			}
			if (activeImgThreads != null) {
				for (ImageWorker iw : activeImgThreads) {
					if (iw != null) {
						iw.setThreadActive(false);
					}
				}
			}
			if (activeFaceThreads != null) {
				for (FaceDetectionWorker iw : activeFaceThreads) {
					if (iw != null) {
						iw.setThreadActive(false);
					}
				}
			}
		} catch (Exception err) {

		}
	}

	/**
	 * True as soon as one file worker or image worker still has its flag set. Only those two lists
	 * are consulted, and before startScan both are null, giving false.
	 */
	public boolean isScanInProgress() {
		boolean res = false;
		try {
			if (activeThreads != null) {
				for (FileWorker fw : activeThreads) {
					if (fw != null) {
						if (fw.threadActive) {
							res = true;
							break;
						}
					}
				}
			}
			if (activeImgThreads == null) {
				return res;
			}
			for (ImageWorker iw : activeImgThreads) {
				if (iw != null) {
					if (iw.threadActive) {
						res = true;
						break;
					}
				}
			}
		} catch (Exception err) {
		}

		return res;
	}

	/**
	 * Needs fsd and its fileList to be non-null. The result reads like "Job started at:
	 * <yyyy-MM-dd HH:mm:ss> - no files: [3] - status: true", where the status comes from
	 * isScanInProgress.
	 */
	public String getJobIdentity() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String jobStart = sdf.format(new Date(fsd.scanCreatedTimestamp));

		StringBuilder sb = new StringBuilder();
		sb.append("Job started at: " + jobStart + " - no files: [" + fsd.fileList.size() + "] - status: "
				+ this.isScanInProgress());

		return sb.toString();
	}

	/**
	 * Walks one scan folder and stores a JPEG or same-format thumbnail per file, keyed by the
	 * file's code, for exactly one media kind selected by the mode.
	 */
	public class ImageWorker extends Thread {
		public static final int MODE_IMAGE = 1;
		public static final int MODE_PDF = 2;
		public static final int MODE_VIDEO = 3;

		private volatile boolean threadActive = true;
		private LestFileAdapter parentPath;
		private List<LestFileAdapter> parentPathList;
		private FolderScanData fsd;
		private int imageMode = MODE_IMAGE;
		private int imageModuoRest = 1;

		public ImageWorker(FolderScanData fsd, int mode, int moduoRest) {
			this.fsd = fsd;
			this.imageMode = mode;
			this.imageModuoRest = moduoRest;

			// Without a folderPath, parentPath stays null and only the fileList source can be
			// used.
			if (fsd.folderPath != null) {
				this.parentPath = LestFile.getInstance().getLestFileForPath(Paths.get(fsd.folderPath),
						FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
			}
			// A non-empty fileList takes priority over parentPath in run.
			this.parentPathList = fsd.fileList;
		}

		public void setThreadActive(boolean threadActive) {
			this.threadActive = threadActive;
		}

		/**
		 * Like FileWorker, the loop body runs once: success and failure both end with threadActive
		 * false.
		 */
		public void run() {
			while (threadActive) {
				try {
					// Listed entries are handled one by one, a directory being listed one level
					// and then descended, a plain file going through getFilesForFolder; otherwise
					// the folder behind parentPath is listed.
					if (parentPathList != null && !parentPathList.isEmpty()) {

						for (LestFileAdapter lestFileAdapter : parentPathList) {
							if (scanSystemPath(lestFileAdapter.getPath())) {
								Integer pictureCount = 0;
								// Listing here honours configParamDb.showHiddenFiles, while the
								// parentPath branch and getFilesForFolder use
								// agentConfigDb.scanHiddenFiles.
								if (lestFileAdapter.isDirectory()) {
									List<LestFileAdapter> fileList = LestFile.getInstance().getFilesFull(
											lestFileAdapter,
											FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
									for (int i = 0; i < fileList.size(); i++) {
										if (scanSystemPath(fileList.get(i).getPath())) {
											handleScanImageFile(fileList.get(i), pictureCount);

											if (fileList.get(i).isDirectory()) {
												getFilesForFolder(fileList.get(i));
											}
										}
									}
								} else {
									getFilesForFolder(lestFileAdapter);
								}
							}
						}

					} else if (parentPath != null) {
						List<LestFileAdapter> fileList = LestFile.getInstance().getFilesFull(parentPath,
								FileFreakConfigurer.getInstance().agentConfigDb.scanHiddenFiles);
						Integer pictureCount = 0;
						for (int i = 0; i < fileList.size(); i++) {
							if (scanSystemPath(fileList.get(i).getPath())) {
								handleScanImageFile(fileList.get(i), pictureCount);

								if (fileList.get(i).isDirectory()) {
									getFilesForFolder(fileList.get(i));
								}
							}
							if (!threadActive) {
								LestEntityDb.getInstance().doPersist();
								break;
							}
						}
					}
					// Reached on a normal finish and after a stop break; lastFullScan is stamped
					// in both cases.
					LestEntityDb.getInstance().doPersist();
					fsd.lastFullScan = Calendar.getInstance().getTimeInMillis();
					threadActive = false;
					break;
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
					threadActive = false;
				}
			}
			LestLogger.getInstance().writeLog("*** THUMB THREAD STOP");
		}

		/**
		 * Acts only when the file's kind matches this worker's mode, so an image seen by the video
		 * worker is ignored. An existing LestImageAdapter under the same code means the thumbnail
		 * is already stored and nothing is regenerated.
		 */
		private void handleScanImageFile(LestFileAdapter fileLfa, Integer pictureCount) {

			if (LestImageHelper.getInstance().isPicture(fileLfa) && imageMode == MODE_IMAGE) {
				pictureCount++;
				if (pictureCount % 2 != imageModuoRest) {
					return;
				}
				String code = fileLfa.getCode();
				LestImageAdapter lia = (LestImageAdapter) LestEntityDb.getInstance().getEntity(code,
						LestImageAdapter.class);
				if (lia == null) {

					byte[] imageBytes = createTumbImgscalrWorker(code, fileLfa.getExtension());
					// Thumbnails of 25000 bytes or more, and failed ones (null), are not stored,
					// so the file is tried again on the next scan.
					if (imageBytes != null && imageBytes.length < 25000) {
						lia = new LestImageAdapter();
						lia.setPath(code);
						lia.setImageBytes(imageBytes);

						LestEntityDb.getInstance().insertEntity(lia);
					}
				}
			} else if (LestImageHelper.getInstance().isVideo(fileLfa) && imageMode == MODE_VIDEO) {
				String code = fileLfa.getCode();
				LestImageAdapter lia = (LestImageAdapter) LestEntityDb.getInstance().getEntity(code,
						LestImageAdapter.class);
				if (lia == null) {

					byte[] imageBytes = createVideoTumbImgscalrWorker(fileLfa.getPath(), fileLfa.getName(),
							fileLfa.getExtension());
					if (imageBytes != null && imageBytes.length < 25000) {
						lia = new LestImageAdapter();
						lia.setPath(code);
						lia.setImageBytes(imageBytes);

						LestEntityDb.getInstance().insertEntity(lia);
					}
				}
			} else if (LestImageHelper.getInstance().isPdf(fileLfa) && imageMode == MODE_PDF) {
				String code = fileLfa.getCode();
				LestImageAdapter lia = (LestImageAdapter) LestEntityDb.getInstance().getEntity(code,
						LestImageAdapter.class);
				if (lia == null) {

					byte[] imageBytes = createPdfTumbImgscalrWorker(fileLfa.getPath(), fileLfa.getName(),
							fileLfa.getExtension());
					if (imageBytes != null && imageBytes.length < 25000) {
						lia = new LestImageAdapter();
						lia.setPath(code);
						lia.setImageBytes(imageBytes);

						LestEntityDb.getInstance().insertEntity(lia);
					}
				}
			}
		}

		/**
		 * Depth-first descent: each directory entry is recursed into right after it is handled. An
		 * exception ends only this folder's listing, and a cleared flag breaks out at every level.
		 */
		private void getFilesForFolder(LestFileAdapter folder) {
			while (threadActive) {
				try {
					List<LestFileAdapter> fileList = LestFile.getInstance().getFilesFull(folder,
							FileFreakConfigurer.getInstance().agentConfigDb.scanHiddenFiles);
					Integer pictureCount = 0;
					for (int i = 0; i < fileList.size(); i++) {
						if (scanSystemPath(fileList.get(i).getPath())) {
							handleScanImageFile(fileList.get(i), pictureCount);

							if (fileList.get(i).isDirectory()) {
								getFilesForFolder(fileList.get(i));
							}
						}
						if (!threadActive) {
							break;
						}
					}
					break;
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
					break;
				}
			}
		}

		/**
		 * Returns null when anything fails, including ImageIO.read returning null for a format it
		 * cannot decode, since getHeight then throws and the catch logs it.
		 */
		private byte[] createTumbImgscalrWorker(String path, String ext) {
			byte[] imageInByte = null;

			try {
				BufferedImage img = ImageIO.read(new File(path));
				BufferedImage scaledImg = null;
				// Images under 200 pixels high are kept at their own size and not rotated.
				if (img.getHeight() < 200) {
					scaledImg = img;
				} else {
					scaledImg = Scalr.resize(img, Scalr.Method.SPEED, resolution, Scalr.OP_ANTIALIAS);

					// Orientation is read from the source file and applied after the resize.
					int orientation = LestPreviewUtils.getInstance().getImageOrientation(path);
					scaledImg = LestPreviewUtils.getInstance().rotateImage(scaledImg, orientation);
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Encodes in the format named by the extension, lower-cased, e.g. "JPG" becomes
				// "jpg".
				ImageIO.write(scaledImg, ext.toLowerCase(), baos);
				baos.flush();
				imageInByte = baos.toByteArray();
				baos.close();

				// For paths containing ".png" the bytes are replaced by a JPEG drawn onto a white
				// background, so transparent areas turn white.
				if (path.indexOf(".png") != -1) {
					BufferedImage result_jpg = new BufferedImage(scaledImg.getWidth(), scaledImg.getHeight(),
							BufferedImage.TYPE_INT_RGB);
					result_jpg.createGraphics().drawImage(scaledImg, 0, 0, Color.WHITE, null);

					ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
					ImageIO.write(result_jpg, "jpg", byteArrayOut);
					imageInByte = byteArrayOut.toByteArray();
				}

				// Releases both images and requests garbage collection after each thumbnail.
				img.flush();
				img.getGraphics().dispose();
				img.flush();
				img = null;

				scaledImg.flush();
				scaledImg.getGraphics().dispose();
				scaledImg.flush();
				scaledImg = null;

				System.gc();
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
			return imageInByte;
		}

	}

	/**
	 * Walks one scan folder and inserts a record for every entry that passes isGoodFile and is not
	 * yet stored, then marks it indexed.
	 */
	public class FileWorker extends Thread {

		private volatile boolean threadActive = true;
		private LestFileAdapter parentPath;
		private List<LestFileAdapter> parentPathList;
		public FolderScanData fsd;

		/**
		 * parentPath is only resolved when folderPath is set; the fileList captured here is the
		 * same list object the scan entry holds.
		 */
		public FileWorker(FolderScanData fsd) {
			this.fsd = fsd;

			if (fsd.folderPath != null) {
				this.parentPath = LestFile.getInstance().getLestFileForPath(Paths.get(fsd.folderPath),
						FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
			}
			this.parentPathList = fsd.fileList;
		}

		public void setThreadActive(boolean threadActive) {
			this.threadActive = threadActive;
		}

		public void run() {
			// The scan runs once. An exception that escapes ends it, and the worker counts as
			// finished.
			while (threadActive) {
				try {
					// A non-empty fileList wins; each listed directory is indexed itself, then its
					// direct entries, then sub-folders when scanSubfolders is set.
					if (parentPathList != null && !parentPathList.isEmpty()) {
						for (LestFileAdapter lestFileAdapter : parentPathList) {
							if (scanSystemPath(lestFileAdapter.getPath())) {
								if (lestFileAdapter.isDirectory()) {
									if (isGoodFile(lestFileAdapter)) {
										LestFileAdapter lfa1 = (LestFileAdapter) LestEntityDb.getInstance()
												.getEntity(lestFileAdapter.getPath(), LestFileAdapter.class);
										LestFileAdapterFull lfa2 = (LestFileAdapterFull) LestEntityDb.getInstance()
												.getEntity(lestFileAdapter.getPath(), LestFileAdapterFull.class);

										// An entry counts as known if stored under its path as
										// either LestFileAdapter or LestFileAdapterFull, so face
										// records written by FaceDetectionWorker also block a
										// duplicate insert.
										if (lfa1 == null && lfa2 == null) {
											LestEntityDb.getInstance().insertEntity(lestFileAdapter);
											lestFileAdapter.setIndexed(true);
										}
									}
									List<LestFileAdapter> fileList = LestFile.getInstance().getFilesFull(
											lestFileAdapter,
											FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
									for (int i = 0; i < fileList.size(); i++) {

										if (isGoodFile(fileList.get(i))) {
											LestFileAdapter lfa1 = (LestFileAdapter) LestEntityDb.getInstance()
													.getEntity(fileList.get(i).getPath(), LestFileAdapter.class);
											LestFileAdapterFull lfa2 = (LestFileAdapterFull) LestEntityDb.getInstance()
													.getEntity(fileList.get(i).getPath(), LestFileAdapterFull.class);

											if (lfa1 == null && lfa2 == null) {
												LestEntityDb.getInstance().insertEntity(fileList.get(i));
												fileList.get(i).setIndexed(true);
											}
										}

										// Sub-folders are entered only with scanSubfolders set and
										// when scanSystemPath accepts them.
										if (fileList.get(i).isDirectory() && fsd.scanSubfolders) {
											if (scanSystemPath(fileList.get(i).getPath())) {
												getFilesForFolder(fileList.get(i));
											}
										}
										// Persists before leaving so entries inserted so far are
										// written; the outer code then persists again.
										if (!threadActive) {
											LestEntityDb.getInstance().doPersist();
											break;
										}
									}
								} else {

									if (isGoodFile(lestFileAdapter)) {
										LestFileAdapter lfa1 = (LestFileAdapter) LestEntityDb.getInstance()
												.getEntity(lestFileAdapter.getPath(), LestFileAdapter.class);
										LestFileAdapterFull lfa2 = (LestFileAdapterFull) LestEntityDb.getInstance()
												.getEntity(lestFileAdapter.getPath(), LestFileAdapterFull.class);

										if (lfa1 == null && lfa2 == null) {
											LestEntityDb.getInstance().insertEntity(lestFileAdapter);
											lestFileAdapter.setIndexed(true);
										}
									}

								}
							}
						}

					} else if (parentPath != null) {
						// The root itself is checked by scanSystemPath, and if rejected nothing is
						// listed.
						if (scanSystemPath(parentPath.getPath())) {
							List<LestFileAdapter> fileList = LestFile.getInstance().getFilesFull(parentPath,
									FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
							for (int i = 0; i < fileList.size(); i++) {

								if (isGoodFile(fileList.get(i))) {
									LestFileAdapter lfa1 = (LestFileAdapter) LestEntityDb.getInstance()
											.getEntity(fileList.get(i).getPath(), LestFileAdapter.class);
									LestFileAdapterFull lfa2 = (LestFileAdapterFull) LestEntityDb.getInstance()
											.getEntity(fileList.get(i).getPath(), LestFileAdapterFull.class);

									if (lfa1 == null && lfa2 == null) {
										LestEntityDb.getInstance().insertEntity(fileList.get(i));
									}
								}

								if (fileList.get(i).isDirectory() && fsd.scanSubfolders) {
									if (scanSystemPath(fileList.get(i).getPath())) {
										getFilesForFolder(fileList.get(i));
									}
								}
								if (!threadActive) {
									LestEntityDb.getInstance().doPersist();
									break;
								}
							}
						}
					}
					LestEntityDb.getInstance().doPersist();
					fsd.lastFullScan = Calendar.getInstance().getTimeInMillis();
					threadActive = false;
					break;
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
					threadActive = false;
				}
			}
			LestLogger.getInstance().writeLog("*** THREAD STOP");
		}

		/**
		 * scanAll accepts everything; otherwise the entry's type string must match one of the
		 * listed names exactly and its flag must be set. Any other type gives false.
		 */
		private boolean isGoodFile(LestFileAdapter lestFileAdapter) {
			boolean res = false;
			if (fsd.scanAll) {
				res = true;
			} else if (lestFileAdapter.getType().equals("Image") && fsd.scanImages) {
				res = true;
			} else if (lestFileAdapter.getType().equals("Application") && fsd.scanApplication) {
				res = true;
			} else if (lestFileAdapter.getType().equals("Archive") && fsd.scanArchive) {
				res = true;
			} else if (lestFileAdapter.getType().equals("Documents") && fsd.scanDocuments) {
				res = true;
			} else if (lestFileAdapter.getType().equals("Music") && fsd.scanMusic) {
				res = true;
			} else if (lestFileAdapter.getType().equals("Source Code") && fsd.scanSourceCode) {
				res = true;
			} else if (lestFileAdapter.getType().equals("Video") && fsd.scanVideo) {
				res = true;
			} else if (lestFileAdapter.getType().equals("Directory") && fsd.scanDirectory) {
				res = true;
			}
			return res;

		}

		/**
		 * An exception ends this folder's listing; the scan goes on with the parent's next entry.
		 */
		private void getFilesForFolder(LestFileAdapter folder) {
			// The loop body runs once; while exists only so a cleared flag skips the listing
			// entirely.
			while (threadActive) {
				try {
					List<LestFileAdapter> fileList = LestFile.getInstance().getFilesFull(folder,
							FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
					for (int i = 0; i < fileList.size(); i++) {

						if (isGoodFile(fileList.get(i))) {
							LestFileAdapter lfa1 = (LestFileAdapter) LestEntityDb.getInstance()
									.getEntity(fileList.get(i).getPath(), LestFileAdapter.class);
							LestFileAdapterFull lfa2 = (LestFileAdapterFull) LestEntityDb.getInstance()
									.getEntity(fileList.get(i).getPath(), LestFileAdapterFull.class);

							if (lfa1 == null && lfa2 == null) {
								LestEntityDb.getInstance().insertEntity(fileList.get(i));
								fileList.get(i).setIndexed(true);
							}
						}

						if (fileList.get(i).isDirectory() && fsd.scanSubfolders) {
							if (scanSystemPath(fileList.get(i).getPath())) {
								getFilesForFolder(fileList.get(i));
							}
						}
						if (!threadActive) {
							break;
						}

					}
					break;
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
					break;
				}
			}
		}

	}

	/**
	 * Walks one scan folder and records face detection results for image files, sharing the work
	 * with a second worker through the entry parity rule below.
	 */
	public class FaceDetectionWorker extends Thread {

		private volatile boolean threadActive = true;
		private LestFileAdapter parentPath;
		public FolderScanData fsd;
		private Gson gson = new Gson();
		private int imageModuoRest = 0;

		public FaceDetectionWorker(FolderScanData fsd, int moduo) {
			this.fsd = fsd;
			this.imageModuoRest = moduo;
			// folderPath is used without a null check, so startScan only creates these workers for
			// entries with face detection enabled.
			this.parentPath = LestFile.getInstance().getLestFileForPath(Paths.get(fsd.folderPath),
					FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);

		}

		public void setThreadActive(boolean threadActive) {
			this.threadActive = threadActive;
		}

		/**
		 * On an exception the loop breaks without clearing threadActive, unlike the other workers.
		 */
		public void run() {
			while (threadActive) {
				try {
					if (scanSystemPath(parentPath.getPath())) {
						List<LestFileAdapter> fileList = LestFile.getInstance().getFilesFull(parentPath,
								FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
						int entryCount = 0;
						for (int i = 0; i < fileList.size(); i++) {
							entryCount++;
							// entryCount counts entries from 1, so the worker with rest 1 takes the
							// 1st, 3rd, ... entries of each listing and the worker with rest 0 takes
							// the 2nd, 4th, .... Directories are descended by both workers, so the
							// split applies again inside them.
							if (entryCount % 2 != imageModuoRest && !fileList.get(i).isDirectory()) {
								continue;
							}
							if (isGoodFile(fileList.get(i))) {
								faceDetection(fileList.get(i).getPath());
							}

							if (fileList.get(i).isDirectory() && fsd.scanSubfolders) {
								if (scanSystemPath(fileList.get(i).getPath())) {

									getFilesForFolder(fileList.get(i));
								}
							}
							if (!threadActive) {
								LestEntityDb.getInstance().doPersist();
								break;
							}
						}
					}
					// Persisting here also writes face records inserted or updated by
					// faceDetection during the walk.
					LestEntityDb.getInstance().doPersist();
					fsd.lastFullScan = Calendar.getInstance().getTimeInMillis();
					threadActive = false;
					break;
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
					break;
				}
			}
			LestLogger.getInstance().writeLog("*** THREAD STOP");
		}

		/**
		 * Only entries of type "Image" qualify, and only when scanImages is set;
		 * faceDetectionEnabled alone is not enough.
		 */
		private boolean isGoodFile(LestFileAdapter lestFileAdapter) {
			boolean res = false;
			if (lestFileAdapter.getType().equals("Image") && fsd.scanImages) {
				res = true;
			}
			return res;

		}

		private void getFilesForFolder(LestFileAdapter folder) {
			while (threadActive) {
				try {
					List<LestFileAdapter> fileList = LestFile.getInstance().getFilesFull(folder,
							FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
					// The counter restarts in each folder, so parity is decided per listing, never
					// across folders.
					int entryCount = 0;
					for (int i = 0; i < fileList.size(); i++) {

						entryCount++;
						if (entryCount % 2 != imageModuoRest && !fileList.get(i).isDirectory()) {
							continue;
						}

						if (isGoodFile(fileList.get(i))) {
							faceDetection(fileList.get(i).getPath());
						}

						if (fileList.get(i).isDirectory() && fsd.scanSubfolders) {
							if (scanSystemPath(fileList.get(i).getPath())) {

								getFilesForFolder(fileList.get(i));
							}
						}
						if (!threadActive) {
							break;
						}

					}
					break;
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
					break;
				}
			}
		}

		/**
		 * Skips files that already carry face data. Otherwise it stores the raw JSON from the
		 * detection service and adds each face's non-empty label as a tag, inserting a new
		 * LestFileAdapterFull or updating the stored one.
		 */
		private void faceDetection(String path) {
			LestFileAdapterFull lfaf = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(path,
					LestFileAdapterFull.class);
			if (lfaf != null && lfaf.getFaceDetection() != null) {
				return;
			}

			Type listType = new TypeToken<ArrayList<LestImageFace>>() {
			}.getType();
			// The JSON is parsed as a list of LestImageFace; a null response parses to null and
			// adds no tags.
			String data = LestRestClient.getInstance().detectFace(path);
			List<LestImageFace> dataObjectsTemp = gson.fromJson(data, listType);
			boolean insert = false;

			// A new record is built from the path with hidden files allowed, so hidden images
			// still get an entity.
			if (data != null) {
				if (lfaf != null) {
					lfaf.setFaceDetection(data);
				} else {
					lfaf = new LestFileAdapterFull(
							LestFile.getInstance().getLestFileForPath(Paths.get(path), true)
							);
					lfaf.setFaceDetection(data);
					insert = true;
				}
			}

			if (dataObjectsTemp != null && dataObjectsTemp.size() > 0) {
				for (LestImageFace lif : dataObjectsTemp) {
					if (lif.label != null && !lif.label.isEmpty()) {
						lfaf.addTag(lif.label);
					}
				}

			}

			// insert is true only when no record existed and the service returned data.
			if (insert) {
				LestEntityDb.getInstance().insertEntity(lfaf);
			} else {
				LestEntityDb.getInstance().updateEntity(lfaf);
			}

		}
	}

	/**
	 * Renders page 1 of the PDF, scales it and encodes it as JPEG. A null page image makes the
	 * resize fail; the failure is logged and null is returned.
	 */
	private byte[] createPdfTumbImgscalrWorker(String path, String name, String ext) {
		byte[] imageInByte = null;

		try {
			int noPages[] = new int[1];
			// noPages is an out-parameter that receives the page count; this caller ignores it.
			BufferedImage pdfImage = getBufferedImageForPdf(path, 1, noPages);

			BufferedImage scaledImg = Scalr.resize(pdfImage, Scalr.Method.SPEED, resolution, Scalr.OP_ANTIALIAS);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(scaledImg, "jpg", baos);
			baos.flush();
			imageInByte = baos.toByteArray();
			baos.close();

			pdfImage.flush();
			pdfImage.getGraphics().dispose();
			pdfImage.flush();
			pdfImage = null;

			scaledImg.flush();
			scaledImg.getGraphics().dispose();
			scaledImg.flush();
			scaledImg = null;

			System.gc();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		return imageInByte;
	}

	/**
	 * Renders one page through a temporary JPEG in the application folder, reads it back and
	 * deletes it. Synchronized on the outer instance, so PDF workers of one job render one page at
	 * a time. Errors are logged and null is returned; the noPages array must have at least one
	 * slot.
	 */
	public synchronized BufferedImage getBufferedImageForPdf(String pdfPath, int page, int noPages[])
			throws IOException {
		BufferedImage pdfImage = null;
		String outputPrefix = null;
		PDDocument document = null;
		try {
			document = PDDocument.load(pdfPath);
			// The page count is written before rendering, so the caller gets it even if rendering
			// fails.
			noPages[0] = document.getNumberOfPages();

			String imageFormat = "jpg";
			String password = "";
			int imageType = BufferedImage.TYPE_INT_RGB;
			// This local 72 dpi shadows the class constant; pages are rendered at 72 and scaled
			// afterwards.
			int resolution = 72;

			// A random file name keeps concurrent renders from different jobs apart.
			String fileName = "/" + UUID.randomUUID().toString();
			outputPrefix = FileFreakConfigurer.getInstance().getNativeSupport().getApplicationFolder() + fileName;

			PDFImageWriter imageWriter = new PDFImageWriter();
			imageWriter.writeImage(document, imageFormat, password, page, page, outputPrefix, imageType, resolution);
			// The file read back is the prefix followed by "1.jpg", which matches page 1, the only
			// page createPdfTumbImgscalrWorker asks for.
			outputPrefix = outputPrefix.replace("\\", "/") + "1.jpg";
			pdfImage = ImageIO.read(new File(outputPrefix));
			document.close();
			Files.delete(Paths.get(outputPrefix));
		} catch (Exception err) {
			// Cleanup mirrors the success path: delete any temporary file, close the document,
			// log.
			if (outputPrefix != null && new File(outputPrefix).exists()) {
				Files.delete(Paths.get(outputPrefix));
			}
			if (document != null) {
				document.close();
			}
			LestLogger.getInstance().writeLog(err);
		}
		return pdfImage;
	}

	/**
	 * Grabs a frame at the 7-second mark at 300x240, rescales it to the thumbnail size and encodes
	 * it as JPEG; any failure is logged and gives null.
	 */
	private byte[] createVideoTumbImgscalrWorker(String path, String name, String ext) {
		byte[] imageInByte = null;

		try {
			BufferedImage vidImage = LestPreviewUtils.getInstance().getBufferedImageForVideoThread(path, "00:00:07",
					resolution + "x" + (resolution - 60), true);

			BufferedImage scaledImg = Scalr.resize(vidImage, Scalr.Method.SPEED, resolution, Scalr.OP_ANTIALIAS);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(scaledImg, "jpg", baos);
			baos.flush();
			imageInByte = baos.toByteArray();
			baos.close();

			vidImage.flush();
			vidImage.getGraphics().dispose();
			vidImage.flush();
			vidImage = null;

			scaledImg.flush();
			scaledImg.getGraphics().dispose();
			scaledImg.flush();
			scaledImg = null;

			System.gc();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		return imageInByte;
	}

	/**
	 * Gate used by every worker before listing or descending into a path. With scanSystemFiles
	 * set, every path passes. Otherwise it rejects paths the native support reports as OS system
	 * paths and any path containing "node_modules". An exception is logged and counts as rejected.
	 */
	private boolean scanSystemPath(String path) {
		boolean doScan = false;
		try {
			if (FileFreakConfigurer.getInstance().configParamDb.scanSystemFiles) {
				doScan = true;
			} else {
				// The check is a substring match, so "/src/node_modules_old" is rejected too.
				if (!FileFreakConfigurer.getInstance().getNativeSupport().isOsSystemPath(path)
						&& path.indexOf("node_modules") == -1) {
					doScan = true;
				}
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

		return doScan;
	}

}
