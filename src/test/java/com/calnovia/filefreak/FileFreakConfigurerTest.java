/*
 * Checks that the configurer reads its saved window settings from FFAppConfig.json and gets past a
 * broken file. Each test writes that file in the application folder, then builds a fresh
 * configurer through the private constructor by reflection, so the reading runs again instead of
 * reusing the shared instance.
 */
package com.calnovia.filefreak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnovia.filefreak.utils.LestJsonUtil;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileFreakConfigurerTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void setHome() {
		// Set before anything else runs, so paths built from user.home fall in the temporary
		// folder.
		System.setProperty("user.home", home.toString());
		Display.getDefault();
	}

	// a configurer built as at program start, reading the configuration file again
	private static FileFreakConfigurer newConfigurer() throws Exception {
		Constructor<FileFreakConfigurer> c = FileFreakConfigurer.class.getDeclaredConstructor();
		c.setAccessible(true);
		return c.newInstance();
	}

	private static String configPath() {
		return FileFreakConfigurer.getInstance().getNativeSupport().getApplicationFolder() + "/FFAppConfig.json";
	}

	@Test
	void savedWindowStateIsLoadedAtStart() throws Exception {
		FFConfigParamDb saved = new FFConfigParamDb();
		saved.initialSizeX = 1024;
		saved.initialSizeY = 600;
		saved.isMaximisedWindow = true;
		saved.initialMode = 3;
		new LestJsonUtil().WriteConfigParams(saved, configPath());

		FFConfigParamDb loaded = newConfigurer().configParamDb;

		assertEquals(1024, loaded.initialSizeX);
		assertEquals(600, loaded.initialSizeY);
		assertTrue(loaded.isMaximisedWindow);
		assertEquals(3, loaded.initialMode);
	}

	@Test
	void unreadableConfigFallsBackToDefaults() throws Exception {
		// This is not valid JSON, so reading fails and the defaults must apply.
		Files.write(Paths.get(configPath()), "{not json".getBytes());

		FFConfigParamDb loaded = newConfigurer().configParamDb;

		// Compared with a new FFConfigParamDb rather than a fixed number, so the check follows
		// whatever default that class has.
		assertEquals(new FFConfigParamDb().initialSizeX, loaded.initialSizeX);
	}

}
