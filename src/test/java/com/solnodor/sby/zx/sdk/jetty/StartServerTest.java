/*
 * Runs StartServer.main against a temporary home folder that holds copies of the built conf files.
 * It then checks that the server answers on the jshop_port property, that old entries under temp
 * were deleted, and that log4j now writes into the home folder's logs directory.
 */
package com.solnodor.sby.zx.sdk.jetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 在构建出的根目录副本上运行main()
 */
public class StartServerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void mainEmptiesTempLogsAndServesIndexPage() throws Exception {
		File home = folder.getRoot();
		File conf = folder.newFolder("conf");
		// The files are copied from target/yhdsdk/conf, so the project must be built before this
		// test runs.
		for (String name : new String[] { "log4j.properties", "zx-sdk-webapp.war" })
			Files.copy(new File("target/yhdsdk/conf", name).toPath(), new File(conf, name).toPath());
		File oldDir = folder.newFolder("temp", "old-dir");
		File oldFile = folder.newFile("temp/old-file");
		// Points main at the temporary folder as its home directory.
		System.setProperty("YHDSDK_HOME", home.getPath());
		StartServer.main(new String[0]);

		// jshop_port is read after main returns, so the request goes to whatever port main
		// allocated.
		try (InputStream in = new URL("http://localhost:" + System.getProperty("jshop_port") + "/").openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("yhdSDK is running."));
		}
		assertFalse(oldDir.exists() || oldFile.exists());
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(new File(conf, "log4j.properties"))) {
			props.load(in);
		}
		String logPath = home.getPath() + "/logs/server.log";
		// main must have rewritten the appender file path in the copied log4j.properties to
		// home/logs/server.log.
		assertEquals(logPath, props.getProperty("log4j.appender.stdout.File"));
		assertTrue(new String(Files.readAllBytes(new File(logPath).toPath()), "UTF-8").contains("SDK正在启动"));
	}
}
