/*
 * Sends each message to three places: the OSGi LogService at INFO level, standard output and a new
 * temporary file. When no LogService is registered, or the file cannot be created, a do-nothing
 * replacement takes its place, so log() never needs null checks. stop() closes the file and must
 * be called once logging ends.
 */
package com.ur.boot.g5.internal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

public class Log {
	private static final String LOG_TIME_FORMAT = "yyyyMMdd-HHmmss";

	/**
	 * Discards all text, so log() still reaches the console and LogService when the file could not
	 * be opened.
	 */
	private static class EmptyWriter extends Writer {
	    @Override
	    public void write(char[] cbuf, int off, int len) throws IOException {
	    }
	    @Override
	    public void flush() throws IOException {
	    }
	    @Override
	    public void close() throws IOException {
	    }
	}

	private static class EmptyLogService implements LogService {
	    @Override
	    public void log(int level, String message) {
	    }
	    @Override
	    public void log(int level, String message, Throwable exception) {
	    }
	    @Override
	    public void log(ServiceReference sr, int level, String message) {
	    }
	    @Override
	    public void log(ServiceReference sr, int level, String message, Throwable exception) {
	    }
	}

	private LogService logger;
	private Writer writer;

	/**
	 * The LogService is looked up only once, so a service registered later is not used.
	 */
	public Log(BundleContext bundleContext) {
		final ServiceReference ref = bundleContext.getServiceReference(LogService.class);
		if (ref != null) {
			logger = (LogService) bundleContext.getService(ref);
		} else {
	    	logger = new EmptyLogService();
	    }
	    try {
	        writer = initFileLogging();
	    } catch (IOException e) {
	        e.printStackTrace();
	        writer = new EmptyWriter();
	    }
	}

	private Writer initFileLogging() throws IOException {
	    DateFormat df = new SimpleDateFormat(LOG_TIME_FORMAT);
	    // The prefix is this fixed text, the 15-character timestamp and a dash. createTempFile
	    // then appends a unique part and ".log" in the default temporary directory.
	    String logFilePrefix = "polyscope-startup-" + df.format(new Date()) + '-';
	    File logFile = File.createTempFile(logFilePrefix, ".log");
	    return new OutputStreamWriter(new FileOutputStream(logFile), "UTF-8");
	}

	public void log(String message) {
		logger.log(LogService.LOG_INFO, message);
		System.out.println(message);
	    try {
	        // Flushed at once, so the file holds each message while the writer stays open.
	        writer.write(message + '\n');
	        writer.flush();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}

	/**
	 * Releases the file handle.
	 */
	public void stop() {
	    try {
	        writer.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}
}
