package com.calnovia.filefreak.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calnovia.filefreak.dialog.IProgressUpdate;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LestCompressUtilCommonTest {

	@TempDir
	Path dir;

	/** A folder packed into tar and unpacked again gives back each file under its whole name. */
	@Test
	void tarKeepsLongFileNames() throws Exception {
		// 55 characters long.
		String name = "a file name that is well over fifty characters long.txt";
		Path folder = Files.createDirectory(dir.resolve("folder"));
		Files.writeString(folder.resolve(name), "long");
		IProgressUpdate progress = (IProgressUpdate) Proxy.newProxyInstance(IProgressUpdate.class.getClassLoader(),
				new Class<?>[] { IProgressUpdate.class }, (p, m, a) -> null);
		CompressConfig pack = new CompressConfig();
		pack.compressionType = ECompressionType.TAR;
		// For packing, destinationPath is the archive file; for unpacking, it is the folder to
		// extract into.
		pack.destinationPath = dir.resolve("folder.tar").toString();
		LestCompressUtilCommon.getInstance().doCompress(new String[] { folder.toString() }, pack, progress);
		CompressConfig unpack = new CompressConfig();
		unpack.compressionType = ECompressionType.TAR;
		unpack.destinationPath = Files.createDirectory(dir.resolve("out")).toString();
		LestCompressUtilCommon.getInstance().doDecompress(new String[] { pack.destinationPath }, unpack, progress);

		// The file is searched for by name anywhere under out, so the test does not depend on the
		// directory layout inside the archive; the walk stream is closed by the try.
		try (var unpacked = Files.walk(dir.resolve("out"))) {
			assertEquals("long", Files.readString(unpacked.filter(p -> p.getFileName().toString().equals(name)).findFirst().orElseThrow()));
		}
	}
}
