/*
 * Starts a local Jetty server that serves a bundled WAR and then opens a browser on it. main reads
 * the home directory from the YHDSDK_HOME system property, rewrites and applies the log4j
 * settings, and then starts the server. The port is probed from 9090 upward in steps of 2 and kept
 * in static state; it is also published to the web app through the jshop_port system property.
 * Before starting, the temp directory is emptied, and if Jetty fails to start the method waits
 * eight seconds and calls itself again.
 */
package com.solnodor.sby.zx.sdk.jetty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.webapp.WebAppContext;
import org.mortbay.thread.BoundedThreadPool;

/**
 * 在这里启动服务器，读取相关配置文件，并加载服务器配置文件
 * 
 * @Title: StartServer.java
 * @Package com.solnodor.sby.zx.sdk.jetty
 * 
 */
public class StartServer {
	/** 根目录 */
	public static String rootPath;
	/** 端口检测次数 */
	private static int portCheckCount = 0;
	/**
	 * Set to false once five probes have been spent; the first call and every recursive call
	 * return this shared value.
	 */
	private static boolean portFlag = true;
	/** jetty监听的端口号。 */
	private static int serverPort;
	private static Logger log = Logger.getLogger(StartServer.class);

	public static void main(String[] args) {
		try {
			rootPath = System.getProperty("YHDSDK_HOME");
			/** 处理日志配置 */
			updateLogPath();
			// log4j is configured only after updateLogPath has rewritten the file, so the added
			// File setting is applied.
			URL url = new File(rootPath + "/conf/log4j.properties").toURI().toURL();
			PropertyConfigurator.configure(url);
			yhdSdkStart();
			log.info("SDK正在启动");
			echoWords("yhdSDK start completed!Please wait for the browser opening...");
			// Uses Windows cmd start to open the default browser at this host's address and the
			// chosen port.
			Runtime.getRuntime().exec(
					"cmd /c start http://"
							+ InetAddress.getLocalHost().getHostAddress() + ":"
							+ serverPort + "/");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 校验端口号是否可用
	 * 
	 * @param port
	 *            待检测的端口号
	 * @return 是否分配到可用端口
	 */
	public static boolean validatePortAndAllot(int port) {
		try {
			if (portCheckCount >= 5) {
				portFlag = false;
				echoWords(" the port is used!Please wait for new port");
			} else {
				portCheckCount++;
				// Binding and immediately closing a ServerSocket tests whether the port is free
				// right now; a bind failure jumps to the catch.
				new ServerSocket(port).close();
				serverPort = port;
				echoWords("port:" + serverPort);
				System.setProperty("jshop_port", String.valueOf(serverPort));
			}
		} catch (Exception e) {
			echoWords("port" + port + "exception");
			// For example, 9090, 9092, 9094, 9096 and 9098 are tried, and a sixth call clears
			// portFlag. The recursive result is ignored because this frame returns the shared
			// flag.
			validatePortAndAllot(port + 2);
		}
		return portFlag;
	}

	/**
	 * 删除temp目录下所有文件
	 * 
	 * @param target
	 *            目标文件
	 */
	private static void deleteFile(File target) {
		// Plain files are deleted directly, while directories are emptied recursively first,
		// because File.delete removes only empty directories.
		if (target.isFile() && target.list() == null)
			target.delete();
		else {
			if (target.listFiles() != null) {
				for (File file : target.listFiles()) {
					deleteFile(file);
				}
				target.delete();
				return;
			}
		}
	}

	/** 启动jetty服务 */
	private static void yhdSdkStart() {
		boolean flag = validatePortAndAllot(9090);
		if (!flag)
			return;
		try {
			File temp = new File(rootPath, "temp");
			// listFiles returns null when temp is not a directory, so the cleanup is skipped in
			// that case.
			if (temp.exists() && temp.listFiles() != null) {
				File[] files = temp.listFiles();
				for (File file : files) {
					echoWords("delete file:" + file.getName());
					deleteFile(file);
				}
			}
			Server server = new Server();
			BoundedThreadPool threadPool = new BoundedThreadPool();
			threadPool.setMaxThreads(100);
			server.setThreadPool(threadPool);
			Connector connector = new SelectChannelConnector();
			echoWords("yhdSDK is starting now,please wait...");
			connector.setPort(serverPort);
			server.setConnectors(new Connector[] { connector });
			WebAppContext context = new WebAppContext();
			context.setContextPath("/");
			context.setWar(rootPath + "/conf/zx-sdk-webapp.war");
			server.addHandler(context);
			// Registers a JVM shutdown hook that stops the server.
			server.setStopAtShutdown(true);
			server.setSendServerVersion(true);
			server.start();
		} catch (Exception e) {
			echoWords("Start server exception,you has one server started");
			log.error(e.getMessage());
			try {
				Thread.sleep(8000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// The retry probes from 9090 again, but portCheckCount is not reset, so each retry
			// uses up the remaining probes.
			yhdSdkStart();
		}
	}

	public static void updateLogPath() {
		FileInputStream fis = null;
		OutputStream fos = null;

		String path = rootPath + "/conf/log4j.properties";
		try {
			fis = new FileInputStream(path);
			Properties props = new Properties();
			props.load(fis);
			for (Object str : props.keySet()) {
				String key = String.valueOf(str);
				String value = props.getProperty(key);
				props.setProperty(key, value);
				// The stdout appender's File entry is set only if that appender's layout key is
				// present.
				if (key.equals("log4j.appender.stdout.layout")) {
					String logPath = rootPath + "/logs/server.log";
					props.setProperty("log4j.appender.stdout.File", logPath);
				}
			}
			// The file is opened for writing only after it has been loaded, which truncates it so
			// that store can rewrite it with the updated properties.
			fos = new FileOutputStream(path);
			fos.flush();
			props.store(fos, "");
		} catch (Exception e) {
			log.info("读写log4j.properties文件失败", e);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * 打印输出信息
	 * 
	 * @param words
	 *            要输出的内容
	 */
	public static void echoWords(String words) {
		try {
			System.out.println(new String(words.getBytes("UTF-8")));

		} catch (Exception e) {
			log.info("输出日志失败", e);
		}
	}
}
