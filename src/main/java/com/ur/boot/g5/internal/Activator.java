package com.ur.boot.g5.internal;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class Activator implements BundleActivator {

	private Log logger;

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		// The log is created first because validation writes to it, and stop() closes its file.
		logger = new Log(bundleContext);
		// A new split package throws here, so the bundle fails to start; the framework then never
		// calls stop(), so the log's file is closed here.
		try {
			validateBundles(bundleContext);
		} catch (BundleException e) {
			logger.stop();
			throw e;
		}
	}

	private void validateBundles(BundleContext bundleContext) throws BundleException {
		new FindSplitPackages(logger, bundleContext).print();
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		logger.stop();
	}

}
