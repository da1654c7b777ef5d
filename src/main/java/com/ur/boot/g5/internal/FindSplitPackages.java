/*
 * Finds packages that more than one of the bundles chosen by isURBundle export, and fails with a
 * BundleException if any such package is not on the exception list. print() walks every installed
 * bundle, asks PackageAdmin for its exports and stores the first exporter of each package name in
 * the packages map. Each later exporter goes to logSplitPackage. The static switch is shared by
 * all instances, so disableValidation() only takes effect if it is called before print().
 */
package com.ur.boot.g5.internal;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;

public class FindSplitPackages {

	/**
	 * Switch to enable/disable the split package validation.
	 */
	private static boolean performValidation = true;

	private final Log                logger;
	private final BundleContext      bundleContext;
	private int                      totalNewlyDiscovered = 0;
	private Map<String, Bundle>      packages             = new HashMap<>();
	/**
	 * Packages in this list are still logged as split but never counted, so on their own they
	 * never fail startup.
	 */
	private final static List<String> SPLIT_PACKAGE_EXCEPTIONS = Collections.singletonList("com.ur.urcap.api.domain.value");

	public static void disableValidation() {
		FindSplitPackages.performValidation = false;
	}
	
	public FindSplitPackages(Log logger, BundleContext bundleContext) {
		this.logger = logger;
		this.bundleContext = bundleContext;
	}

	/**
	 * Example: bundles A and B both export package p. A is stored first and B is logged, giving a
	 * count of 1. The MANIFEST_ERROR is thrown only after the loop, so every split is logged
	 * before startup fails.
	 */
	public void print() throws BundleException {
		if (!performValidation) {
			return;
		}
		final ServiceReference ref = bundleContext.getServiceReference(PackageAdmin.class.getName());
		final PackageAdmin pa = (PackageAdmin) bundleContext.getService(ref);

		logger.log("Identifying Split Packages");
		for (final Bundle bundle : bundleContext.getBundles()) {
			if (isURBundle(bundle)) {
				final ExportedPackage[] exports = pa.getExportedPackages(bundle);
				validateExportedPackages(packages, bundle, exports);
			}
		}
		if (totalNewlyDiscovered > 0) {
			throw new BundleException("New Split Packages found: " + totalNewlyDiscovered, BundleException.MANIFEST_ERROR);
		}
	}

	/**
	 * Null exports leave the map unchanged.
	 */
	private void validateExportedPackages(Map<String, Bundle> packages, Bundle bundle, ExportedPackage[] exports) {
		if (exports == null) {
			return;
		}
		for (final ExportedPackage each : exports) {
			if (!packages.containsKey(each.getName())) {
				packages.put(each.getName(), bundle);
			} else {
				logSplitPackage(packages, bundle, each);
			}
		}
	}

	private void logSplitPackage(Map<String, Bundle> packages, Bundle bundle, ExportedPackage each) {
		logger.log("Split package detected!\n  " + each + "\n  " + bundle + " " + bundle.getSymbolicName()
				+ "\n  " + packages.get(each.getName()) + " "
				+ packages.get(each.getName()).getSymbolicName());
		if(!SPLIT_PACKAGE_EXCEPTIONS.contains(each.getName())) {
			totalNewlyDiscovered++;
		}
	}

	/**
	 * Example: "com.ur.thirdparty.x" starts with "com.ur." but is still skipped, and a bundle
	 * whose location has an "urcaps" directory is skipped whatever its name.
	 */
	private boolean isURBundle(Bundle bundle) {
		return
				bundle.getSymbolicName() != null &&
				!bundle.getSymbolicName().endsWith("boot-g5") &&
				bundle.getSymbolicName().startsWith("com.ur.") &&
				!bundle.getLocation().contains(File.separator + "urcaps" + File.separator) &&
				!bundle.getSymbolicName().startsWith("com.ur.thirdparty");
	}

}
