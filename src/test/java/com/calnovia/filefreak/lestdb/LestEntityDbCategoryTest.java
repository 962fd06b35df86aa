/*
 * Checks LestEntityDb persistence in a temporary home. The first test inserts a category and a
 * file record linked to it, closes and reopens the repositories, and reads both back. The second
 * shows that a file record with a null changed date makes insertEntity return null and leaves
 * nothing stored under the file's code.
 */
package com.calnovia.filefreak.lestdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.model.LestCategory;
import com.calnovia.filefreak.model.LestFileAdapterFull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LestEntityDbCategoryTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void setHome() {
		System.setProperty("user.home", home.toString());
	}

	@Test
	void categoryAndFileWithCategoryAreReadBackAfterReopen() throws Exception {
		LestEntityDb db = LestEntityDb.getInstance();
		// open the repositories in this test's home, whichever home the singleton started with
		db.closeDb();
		db.initRepo();

		LestCategory lc = new LestCategory();
		// A parent id of 0 is stored, and the read-back check expects 0 again.
		lc.setParentId(0);
		lc.setName("Holidays");
		db.insertEntity(lc);

		Path file = Files.write(home.resolve("beach.jpg"), new byte[] { 1 });
		LestFileAdapterFull lfaf = new LestFileAdapterFull(LestFile.getInstance().getLestFileForPath(file, false));
		// The category is fetched back by the id that insertEntity gave it, so the file refers to
		// the stored record.
		lfaf.addCategory((LestCategory) db.getEntity(lc.getId(), LestCategory.class));
		db.insertEntity(lfaf);

		// Closing and reopening makes the reads below come from the repositories rather than from
		// state held since the inserts.
		db.closeDb();
		db.initRepo();

		LestCategory lcRead = (LestCategory) db.getEntity(lc.getId(), LestCategory.class);
		assertEquals("Holidays", lcRead.getName());
		assertEquals(0, lcRead.getParentId());
		// File records are keyed by the adapter's code.
		LestFileAdapterFull lfafRead = (LestFileAdapterFull) db.getEntity(lfaf.getCode(), LestFileAdapterFull.class);
		assertEquals(1, lfafRead.getCategoryList().size());
		assertEquals(lc.getId(), lfafRead.getCategoryList().get(0).getId());
		// With the one linked category, getCategories yields just its name.
		assertEquals("Holidays", lfafRead.getCategories());
	}

	// a file record without its changed date can not be written whole, so none is stored
	@Test
	void fileWithoutChangedDateIsNotStored() throws Exception {
		Path file = Files.write(home.resolve("undated.jpg"), new byte[] { 1 });
		LestFileAdapterFull lfaf = new LestFileAdapterFull(LestFile.getInstance().getLestFileForPath(file, false));
		lfaf.setChanged(null);

		assertNull(LestEntityDb.getInstance().insertEntity(lfaf));
		// Nothing is stored under the code after the failed insert.
		assertNull(LestEntityDb.getInstance().getEntity(lfaf.getCode(), LestFileAdapterFull.class));
	}

}
