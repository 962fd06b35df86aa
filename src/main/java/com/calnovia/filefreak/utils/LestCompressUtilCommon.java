/*
 * Packs files and folders into ZIP, AES-encrypted ZIP, 7z, TAR or JAR archives, and unpacks ZIP,
 * TAR and JAR archives into a target folder. doCompress and doDecompress first store the
 * CompressConfig and IProgressUpdate in fields. They then pick one writer or reader by the
 * compression type. Writers and readers log failures and show a message box instead of throwing.
 * One shared instance holds this state, and setStopVisit raises a flag that most writers check
 * between entries to end early. The stream readers check entry paths so output lands under the
 * destination folder.
 */
package com.calnovia.filefreak.utils;

import com.calnovia.filefreak.dialog.IProgressUpdate;
import com.calnovia.filefreak.filemng.ILestVisitAction;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.model.LestFileAdapter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.jar.JarArchiveEntry;
import org.apache.commons.compress.archivers.jar.JarArchiveInputStream;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;

public class LestCompressUtilCommon implements ILestVisitAction {
	/**
	 * Lazily created shared instance returned by getInstance; every caller shares its fields, so
	 * the config, progress sink and stop flag set by one call are seen by the next.
	 */
	private static LestCompressUtilCommon instance;
	/**
	 * Set through setStopVisit and read after each entry by the ZIP, TAR, JAR and encrypted ZIP
	 * writers, which stop early when it is true.
	 */
	private boolean stopAction;
	private IProgressUpdate progressUpdate;
	private CompressConfig compressConfig;
	/**
	 * Path of the file being packed, appended to error messages; methods that never set it report
	 * whatever value the previous run left.
	 */
	private String lastFileName = "";
	/**
	 * Raw file stream under the current archive, kept as a field so the catch block can close it
	 * before deleting the partial file.
	 */
	private OutputStream archiveStream;
	/**
	 * Reader streams kept as fields so each reader's catch block can close the one it opened.
	 */
	private ZipArchiveInputStream in;
	private TarArchiveInputStream inTar;
	private JarArchiveInputStream inJar;

	public static LestCompressUtilCommon getInstance() {
		if (instance == null) {
			instance = new LestCompressUtilCommon();
		}

		return instance;
	}

	/**
	 * Stores the config and progress sink for the writers, then picks one writer by
	 * compressionType; ZIP splits further on the encrypt flag. Only setup errors are logged here,
	 * since each writer handles its own failures.
	 */
	public void doCompress(String[] filesForCompresion, CompressConfig compressConfig, IProgressUpdate progressUpdate) {
		
		
		
		try {
			this.compressConfig = compressConfig;
			this.progressUpdate = progressUpdate;
			
			File destination=new File(compressConfig.destinationPath);
			// Removes any older archive at the target path so the writers start from nothing;
			// File.delete just returns false when no file is there.
			destination.delete();
			
			switch (compressConfig.compressionType) {
			case ZIP:
				if (compressConfig.encrypt) {
					writeZipFileEncrypted(filesForCompresion, destination);
				} else {
					writeZipFile(filesForCompresion, destination);
				}
				break;
			case SEVEN_Z:
				write7ZFile(filesForCompresion, destination);
				break;
			case TAR:
				writeTarFile(filesForCompresion, destination);
				break;
			case JAR:
				writeJarFile(filesForCompresion, destination);
				break;
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
	}

	/**
	 * Compress file.
	 * 
	 * @param destination
	 */
	private void writeZipFile(String[] sourceFileList, File destination) {
		try {

			archiveStream = new FileOutputStream(destination);
			ArchiveOutputStream archive = new ArchiveStreamFactory()
					.createArchiveOutputStream("zip", archiveStream);

			for (String sourcePath : sourceFileList) {
				File sourceFile = new File(sourcePath);
				Collection<File> fileList = new ArrayList<File>();
				// A folder with packSubfolder is listed recursively, a folder without it gives
				// only its direct files, and a plain file stands alone.
				if (sourceFile.isDirectory() && compressConfig.packSubfolder) {
					fileList = FileUtils.listFiles(sourceFile, null, true);
				} else if (sourceFile.isDirectory()) {
					fileList = FileUtils.listFiles(sourceFile, null, false);
				} else {
					fileList.add(sourceFile);
				}

				for (File file : fileList) {
					lastFileName = file.getPath();
					String entryName = "";
					// With packPathName, names keep the path from the source's parent down, e.g.
					// docs/a/b.txt for a file under the chosen folder docs; otherwise only the
					// bare file name is stored.
					if (compressConfig.packPathName) {
						entryName = getEntryName(sourceFile, file);
					} else {
						entryName = file.getName();
					}
					ZipArchiveEntry entry = new ZipArchiveEntry(entryName);
					archive.putArchiveEntry(entry);

					// Closed in finally so a failed copy still releases the source file.
					BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));

					try {
						IOUtils.copy(input, archive);
					} finally {
						input.close();
					}
					archive.closeArchiveEntry();
					progressUpdate.updateThreadProgres(file.length(), file.getPath(), entryName, 1, 100);
					// The flag is checked only between entries, so the current file is always
					// written whole; finish writes the closing central directory, so the shortened
					// archive still opens.
					if (stopAction) {
						archive.finish();
						archive.close();
						archiveStream.close();
						return;
					}
				}

			}

			archive.finish();
			archive.close();
			archiveStream.close();
		} catch (Exception err) {
			// Any failure closes the file stream, deletes the half-written archive and shows the
			// error with the last file name; nothing is rethrown to doCompress.
			LestLogger.getInstance().writeLog(err);
			try {
				archiveStream.close();
				File dest=new File(compressConfig.destinationPath);
				dest.delete();
			} catch (Exception er) {
				LestLogger.getInstance().writeLog(er);
			}
			progressUpdate.showMessageBox(err.getMessage() + " file: " + lastFileName, compressConfig.destinationPath);
		}
	}

	private void writeZipFileEncrypted(String[] sourceFileList, File destination) {
		try {
			// zip4j writes the AES entries and adds whole folders itself, so sources are not
			// expanded into file lists here.
			ZipFile zipFile = new ZipFile(destination.getAbsolutePath());

			for (String sourcePath : sourceFileList) {
				File sourceFile = new File(sourcePath);

				if (stopAction) {
					return;
				}

			}

			// Every entry is deflated at normal level and encrypted with 256-bit AES under the
			// configured password.
			ZipParameters parameters = new ZipParameters();
			// Folders are stored under their own name as the top folder of the archive.
			parameters.setIncludeRootFolder(true);
			parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
			parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
			parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
			parameters.setPassword(compressConfig.password);
			for (String sourcePath : sourceFileList) {
				File sourceFile = new File(sourcePath);
				// addFolder is used only for a folder with packSubfolder set; any other source,
				// folder or not, goes to addFile.
				if (sourceFile.isDirectory() && compressConfig.packSubfolder) {
					zipFile.addFolder(sourceFile, parameters);
				} else {
					zipFile.addFile(sourceFile, parameters);
				}
				
				// Progress is reported once per source, not per file inside an added folder.
				progressUpdate.updateThreadProgres(sourceFile.length(), sourceFile.getAbsolutePath(), sourceFile.getName(), 1, 100);
				if (stopAction) {
					return;
				}
			}

		} catch (Exception err) {
			// On failure the partial archive is deleted and the error shown.
			LestLogger.getInstance().writeLog(err);
			try {
				File dest=new File(compressConfig.destinationPath);
				dest.delete();
			} catch (Exception er) {
				LestLogger.getInstance().writeLog(er);
			}
			progressUpdate.showMessageBox(err.getMessage() + " file: " + lastFileName, compressConfig.destinationPath);
		}
	}

	/**
	 * Compress file.
	 * 
	 * @param destination
	 */
	private void writeTarFile(String[] sourceFileList, File destination) {
		try {

			archiveStream = new FileOutputStream(destination);
			ArchiveOutputStream archive = new ArchiveStreamFactory()
					.createArchiveOutputStream("tar", archiveStream);
			// Long entry names are kept whole in PAX headers.
			((TarArchiveOutputStream) archive).setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);

			// Listing, naming, early stop and cleanup follow the same rules as writeZipFile; only
			// the entry type differs.
			for (String sourcePath : sourceFileList) {
				File sourceFile = new File(sourcePath);
				Collection<File> fileList = new ArrayList<File>();
				if (sourceFile.isDirectory() && compressConfig.packSubfolder) {
					fileList = FileUtils.listFiles(sourceFile, null, true);
				} else if (sourceFile.isDirectory()) {
					fileList = FileUtils.listFiles(sourceFile, null, false);
				} else {
					fileList.add(sourceFile);
				}
				for (File file : fileList) {
					lastFileName = file.getPath();
					String entryName = "";
					if (compressConfig.packPathName) {
						entryName = getEntryName(sourceFile, file);
					} else {
						entryName = file.getName();
					}

					TarArchiveEntry entry = new TarArchiveEntry(entryName);
					// A tar header carries the size before the data, and the stream compares the
					// copied byte count with it when the entry closes, so the size must be set
					// before putArchiveEntry.
					entry.setSize(file.length());

					archive.putArchiveEntry(entry);

					BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
					try {
						IOUtils.copy(input, archive);
					} finally {
						input.close();
					}
					archive.closeArchiveEntry();
					progressUpdate.updateThreadProgres(file.length(), file.getPath(), entryName, 1, 100);
					if (stopAction) {
						// finish writes the tar end blocks so the shortened archive stays
						// readable.
						archive.finish();
						archive.close();
						archiveStream.close();
						return;
					}
				}

			}

			archive.finish();
			archive.close();
			archiveStream.close();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			try {
				archiveStream.close();
				File dest=new File(compressConfig.destinationPath);
				dest.delete();
			} catch (Exception er) {
				LestLogger.getInstance().writeLog(er);
			}
			progressUpdate.showMessageBox(err.getMessage() + " file: " + lastFileName, compressConfig.destinationPath);
		}
	}

	/**
	 * Compress file.
	 * 
	 * @param destination
	 */
	private void writeJarFile(String[] sourceFileList, File destination) {
		try {

			archiveStream = new FileOutputStream(destination);
			ArchiveOutputStream archive = new ArchiveStreamFactory()
					.createArchiveOutputStream("jar", archiveStream);

			// Same listing, naming, early stop and cleanup rules as writeZipFile, with jar entries
			// instead.
			for (String sourcePath : sourceFileList) {
				File sourceFile = new File(sourcePath);
				Collection<File> fileList = new ArrayList<File>();
				if (sourceFile.isDirectory() && compressConfig.packSubfolder) {
					fileList = FileUtils.listFiles(sourceFile, null, true);
				} else if (sourceFile.isDirectory()) {
					fileList = FileUtils.listFiles(sourceFile, null, false);
				} else {
					fileList.add(sourceFile);
				}
				for (File file : fileList) {
					lastFileName = file.getPath();
					String entryName = "";
					if (compressConfig.packPathName) {
						entryName = getEntryName(sourceFile, file);
					} else {
						entryName = file.getName();
					}

					JarArchiveEntry entry = new JarArchiveEntry(entryName);
					entry.setSize(file.length());

					archive.putArchiveEntry(entry);

					BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
					try {
						IOUtils.copy(input, archive);
					} finally {
						input.close();
					}
					archive.closeArchiveEntry();
					progressUpdate.updateThreadProgres(file.length(), file.getPath(), entryName, 1, 100);
					if (stopAction) {
						archive.finish();
						archive.close();
						archiveStream.close();
						return;
					}
				}

			}

			archive.finish();
			archive.close();
			archiveStream.close();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			try {
				archiveStream.close();
				File dest=new File(compressConfig.destinationPath);
				dest.delete();
			} catch (Exception er) {
				LestLogger.getInstance().writeLog(er);
			}
			progressUpdate.showMessageBox(err.getMessage() + " file: " + lastFileName, compressConfig.destinationPath);
		}
	}

	/**
	 * Compress the given files in 7z format.
	 * 
	 * @param destination
	 */
	private void write7ZFile(String[] sourceFileList, File destination) {
		// Declared outside the try so the catch block can close it if it was opened.
		SevenZOutputFile sevenZOutput = null;
		try {

			sevenZOutput = new SevenZOutputFile(destination);

			for (String sourcePath : sourceFileList) {
				File sourceFile = new File(sourcePath);

				Collection<File> fileList = new ArrayList<File>();
				// Folders are always listed recursively here, and names always keep the path from
				// the source's parent, whatever packSubfolder and packPathName say.
				if (sourceFile.isDirectory()) {
					fileList = FileUtils.listFiles(sourceFile, null, true);
				} else {
					fileList.add(sourceFile);
				}

				for (File file : fileList) {
					lastFileName = file.getPath();
					String entryName = getEntryName(sourceFile, file);

					// createArchiveEntry takes attributes such as the directory flag and modified
					// time from the file, while entryName sets the stored name.
					SevenZArchiveEntry entry = sevenZOutput.createArchiveEntry(file, entryName);
					sevenZOutput.putArchiveEntry(entry);

					BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
					// SevenZOutputFile is not an OutputStream, so data is copied in 8192-byte
					// chunks through its own write method.
					byte[] buffer = new byte[8192];
					int count;
					try {
						while ((count = input.read(buffer)) != -1) {
							sevenZOutput.write(buffer, 0, count);
						}
					} finally {
						input.close();
					}
					sevenZOutput.closeArchiveEntry();
				}

			}
			// close writes the 7z headers, so the file is incomplete until it runs.
			sevenZOutput.close();

		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			try {
				if (sevenZOutput != null) {
					sevenZOutput.close();
				}
				File dest=new File(compressConfig.destinationPath);
				dest.delete();
			} catch (Exception er) {
				LestLogger.getInstance().writeLog(er);
			}
			progressUpdate.showMessageBox(err.getMessage() + " file: " + lastFileName, compressConfig.destinationPath);
		}
	}

	/**
	 * Only ZIP, TAR and JAR are dispatched; for any other type nothing is extracted. Nothing is
	 * deleted first, so existing files in the destination stay unless overwritten.
	 */
	public void doDecompress(String[] filesForDecompresion, CompressConfig compressConfig, IProgressUpdate progressUpdate) {
		try {
			this.compressConfig = compressConfig;
			this.progressUpdate = progressUpdate;
			
			File destination=new File(compressConfig.destinationPath);
			
			
			switch (compressConfig.compressionType) {
			case ZIP:
				if (compressConfig.encrypt) {
					readZipFileEncrypted(filesForDecompresion, destination);
				} else {
					readZipFile(filesForDecompresion, destination);
				}
				break;
			case TAR:
				readTarFile(filesForDecompresion, destination);
				break;
			case JAR:
				readJarFile(filesForDecompresion, destination);
				break;
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	private void readZipFile(String[] sourceFileList, File destination) {
		try {

			// Only the first path in the list is read.
			InputStream inputStream = new FileInputStream(sourceFileList[0]);
			in = new ZipArchiveInputStream(inputStream);
			ZipArchiveEntry entry = in.getNextZipEntry();
			while (entry != null) {
				if (entry.isDirectory()) {
					// The next entry must be fetched before continue, otherwise the loop would see
					// the same folder entry again.
					entry = in.getNextZipEntry();
					continue;
				}
				// Entry names are resolved and checked against the destination; a name reaching
				// outside it throws, which ends the whole extraction through the catch below.
				File curfile = resolveEntryFile(destination, entry.getName());
				File parent = curfile.getParentFile();
				// Folder entries are skipped, so parent folders are made from each file's own
				// path, and mkdirs builds the whole chain.
				if (!parent.exists()) {
					parent.mkdirs();
				}
				OutputStream out = new FileOutputStream(curfile);
				try {
					// The archive stream yields only the current entry's bytes, so copying until
					// end of stream writes exactly one file.
					IOUtils.copy(in, out);
				} finally {
					out.close();
				}

				progressUpdate.updateThreadProgres(curfile.length(), curfile.getPath(), entry.getName(), 1, 100);

				entry = in.getNextZipEntry();
			}

			in.close();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			try {
				in.close();
			} catch (Exception er) {
				LestLogger.getInstance().writeLog(er);
			}
			progressUpdate.showMessageBox(err.getMessage() + " file: " + lastFileName, compressConfig.destinationPath);
		}
	}

	private void readZipFileEncrypted(String[] sourceFileList, File destination) {
		try {
			// Only a single archive is handled; with zero or several paths nothing happens and no
			// message is shown.
			if (sourceFileList.length == 1) {
				File source = new File(sourceFileList[0]);
				ZipFile zipFile = new ZipFile(source);
				// The password is set only for encrypted archives, so plain ZIPs also extract
				// through this path.
				if (zipFile.isEncrypted()) {
					zipFile.setPassword(compressConfig.password);
				}
				zipFile.extractAll(destination.getAbsolutePath());
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			progressUpdate.showMessageBox(err.getMessage() + " file: " + lastFileName, compressConfig.destinationPath);
		}
	}

	private void readTarFile(String[] sourceFileList, File destination) {
		try {

			InputStream inputStream = new FileInputStream(sourceFileList[0]);
			inTar = new TarArchiveInputStream(inputStream);
			TarArchiveEntry entry = null;
			// Fetching the next entry in the loop condition lets continue skip folder entries
			// without another read.
			while ((entry = inTar.getNextTarEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}
				File curfile = resolveEntryFile(destination, entry.getName());
				File parent = curfile.getParentFile();
				if (!parent.exists()) {
					parent.mkdirs();
				}
				OutputStream out = new FileOutputStream(curfile);
				try {
					IOUtils.copy(inTar, out);
				} finally {
					out.close();
				}

				progressUpdate.updateThreadProgres(curfile.length(), curfile.getPath(), entry.getName(), 1, 100);
			}

			inTar.close();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			try {
				inTar.close();
			} catch (Exception er) {
				LestLogger.getInstance().writeLog(er);
			}
			progressUpdate.showMessageBox(err.getMessage() + " file: " + lastFileName, compressConfig.destinationPath);
		}
	}

	private void readJarFile(String[] sourceFileList, File destination) {
		try {

			InputStream inputStream = new FileInputStream(sourceFileList[0]);
			inJar = new JarArchiveInputStream(inputStream);
			ZipArchiveEntry entry = null;
			while ((entry = inJar.getNextJarEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}
				File curfile = resolveEntryFile(destination, entry.getName());
				File parent = curfile.getParentFile();
				if (!parent.exists()) {
					parent.mkdirs();
				}
				OutputStream out = new FileOutputStream(curfile);
				try {
					IOUtils.copy(inJar, out);
				} finally {
					out.close();
				}

				progressUpdate.updateThreadProgres(curfile.length(), curfile.getPath(), entry.getName(), 1, 100);
			}

			inJar.close();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			try {
				inJar.close();
			} catch (Exception er) {
				LestLogger.getInstance().writeLog(er);
			}
			progressUpdate.showMessageBox(err.getMessage() + " file: " + lastFileName, compressConfig.destinationPath);
		}
	}

	/**
	 * Builds the output file for an entry and throws if its canonical path falls outside the
	 * destination. For destination /tmp/out the base becomes /tmp/out/; entry a/b.txt resolves to
	 * /tmp/out/a/b.txt and passes, while ../x resolves to /tmp/x and throws.
	 */
	private File resolveEntryFile(File destination, String entryName) throws IOException {
		File curfile = new File(destination, entryName);
		String basePath = new File(destination, ".").getCanonicalPath();
		// The trailing separator stops a sibling such as /tmp/out2/x from matching the prefix
		// /tmp/out.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!curfile.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Entry is outside of the target folder: " + entryName);
		}
		return curfile;
	}

	/**
	 * Returns the file's path relative to the source's parent folder. For source /home/u/docs the
	 * parent /home/u gives index 7, so /home/u/docs/a/b.txt becomes /docs/a/b.txt and then
	 * docs/a/b.txt. With no parent, the source's own path length is cut instead. On an error it
	 * logs and returns null.
	 */
	private String getEntryName(File source, File file) throws IOException {
		String returnPath = null;
		try {
			int index;
			File parent = source.getCanonicalFile().getParentFile();
			if (parent != null) {
				index = parent.getCanonicalPath().length();
			} else {
				index = source.getCanonicalPath().length();
			}
			String path = file.getCanonicalPath();
			returnPath = path.substring(index);
			// Either separator style is stripped from the front.
			if (returnPath.indexOf("\\") == 0 || returnPath.indexOf("/") == 0) {
				returnPath = returnPath.substring(1);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

		return returnPath;
	}

	/**
	 * Builds the default archive path in the destination folder with forward slashes. One file
	 * report.pdf in C:\data gives C:/data/report_pack.zip. Several files take the name of the
	 * first one's parent folder, e.g. docs_pack.zip. Backslashes and colons are dropped from the
	 * name part. On an error it logs and returns an empty string.
	 */
	public String getZipName(List<LestFileAdapter> filesForCompresion, LestFileAdapter destinationFolder) {
		String destinationPath = "";
		try {

			if (filesForCompresion.size() == 1) {
				LestFileAdapter lfa = filesForCompresion.get(0);
				destinationPath = destinationFolder.getPath().replace("\\", "/") + "/"
						+ getNameWithoutExtension(lfa.getName().replace("\\", "").replace(":", "")) + "_pack.zip";
			} else {
				LestFileAdapter lfaParent = LestFile.getInstance().getParentFolder(filesForCompresion.get(0));
				destinationPath = destinationFolder.getPath().replace("\\", "/") + "/"
						+ lfaParent.getName().replace("\\", "").replace(":", "") + "_pack.zip";
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		return destinationPath;
	}

	/**
	 * Cuts at the last dot only: archive.tar.gz gives archive.tar, a name without a dot is
	 * returned unchanged, and .bashrc gives an empty string.
	 */
	private String getNameWithoutExtension(String name) {
		int li = name.lastIndexOf(".");
		if (li != -1) {
			return name.substring(0, li);
		}

		return name;
	}

	/**
	 * Later doCompress calls do not clear the flag, so its value holds until it is set again here.
	 */
	@Override
	public void setStopVisit(boolean stopAction) {
		this.stopAction = stopAction;
	}
}
