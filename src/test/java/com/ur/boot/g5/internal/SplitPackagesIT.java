/*
 * Runs the built boot bundle in an embedded Felix framework, started fresh for each test, beside
 * bundles whose jars hold only a manifest with chosen Export-Package values. Each test installs
 * such bundles, then starts the boot bundle and checks whether start succeeds, or which message
 * the thrown BundleException carries. Two tests also find the startup log file that start creates
 * in the JVM temp directory. They find it by comparing its listing before and after the start.
 */
package com.ur.boot.g5.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Starts the built bundle in an embedded Felix beside manifest-only bundles, as the README's run does.
 */
public class SplitPackagesIT {

	/**
	 * Startup log files are looked for here by a name containing "-startup-", not in the per-test
	 * storage folder.
	 */
	private static final File TEMP = new File(System.getProperty("java.io.tmpdir"));

	/**
	 * A new folder per test keeps bundles installed by one test out of the next test's framework
	 * cache.
	 */
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	private Framework framework;
	private BundleContext context;

	@Before
	public void startFramework() throws Exception {
		framework = new FrameworkFactory().newFramework(
				Collections.singletonMap(Constants.FRAMEWORK_STORAGE, storage.getRoot().getPath()));
		framework.start();
		context = framework.getBundleContext();
	}

	@After
	public void stopFramework() throws Exception {
		framework.stop();
		// A timeout of 0 waits until the framework has fully stopped, so the next test's framework
		// does not overlap it.
		framework.waitForStop(0);
	}

	@Test
	public void startFailsOnlyOnASplitPackage() throws Exception {
		// Only alpha exports com.ur.shared here, so there is no split and start succeeds; once
		// beta exports it too, start fails with a count of 1.
		install("com.ur.alpha", "com.ur.shared");
		final Bundle boot = installBootBundle();
		boot.start();
		assertEquals(Bundle.ACTIVE, boot.getState());

		// Starting an already active bundle does nothing, so it is stopped first so that the next
		// start runs its activator again.
		boot.stop();
		install("com.ur.beta", "com.ur.shared");
		assertEquals("New Split Packages found: 1", startFailure(boot));
		assertNotEquals(Bundle.ACTIVE, boot.getState());
	}

	@Test
	public void failedStartIsInTheStartupLogFile() throws Exception {
		install("com.ur.alpha", "com.ur.shared");
		install("com.ur.beta", "com.ur.shared");
		// Snapshot of existing log names, so that newStartupLog can pick out the file this start
		// creates.
		final List<String> before = startupLogs();
		startFailure(installBootBundle());
		final String log = newStartupLog(before);
		// The log text is the assertion message, so a failure shows what was written.
		assertTrue(log, log.contains("Split package detected!") && log.contains("com.ur.alpha") && log.contains("com.ur.beta"));
		// The files this JVM holds open, as Linux lists them: the new startup log file is not among them.
		for (final File open : new File("/proc/self/fd").listFiles()) {
			// Each fd entry is a link; the canonical file is the file it points to.
			final String name = open.getCanonicalFile().getName();
			assertTrue(name + " is left open", !name.contains("-startup-") || before.contains(name));
		}
	}

	@Test
	public void disabledValidationNoLongerChecks() throws Exception {
		install("com.ur.alpha", "com.ur.shared");
		install("com.ur.beta", "com.ur.shared");
		// The finder works on the framework's own context, with no boot bundle installed.
		final FindSplitPackages finder = new FindSplitPackages(new Log(context), context);
		assertThrows(BundleException.class, finder::print);
		// After this static call, print returns normally for the same two splitting bundles.
		FindSplitPackages.disableValidation();
		finder.print();
	}

	@Test
	public void countsSplitsOfComparedBundlesOnly() throws Exception {
		// Alpha and beta share three packages, and four more bundles export com.ur.shared, yet the
		// test expects a count of 2 and a log naming the urcap value package.
		install("com.ur.alpha", "com.ur.shared,com.ur.other,com.ur.urcap.api.domain.value");
		install("com.ur.beta", "com.ur.shared,com.ur.other,com.ur.urcap.api.domain.value");
		// A null export list leaves the Export-Package header out entirely.
		install("com.ur.empty", null);
		install("org.example.gamma", "com.ur.shared");
		install("com.ur.thirdparty.delta", "com.ur.shared");
		install("com.ur.old.boot-g5", "com.ur.shared");
		// Content comes from the stream, so this path is only the bundle's location string, unlike
		// the symbolic-name location that install uses.
		context.installBundle(new File("/opt/urcaps/epsilon.jar").getPath(), manifestOnly("com.ur.epsilon", "com.ur.shared")).start();
		final List<String> before = startupLogs();
		assertEquals("New Split Packages found: 2", startFailure(installBootBundle()));
		assertTrue(newStartupLog(before).contains("com.ur.urcap.api.domain.value"));
	}

	private void install(String symbolicName, String exports) throws Exception {
		context.installBundle(symbolicName, manifestOnly(symbolicName, exports)).start();
	}

	private static ByteArrayInputStream manifestOnly(String symbolicName, String exports) throws Exception {
		final Manifest manifest = new Manifest();
		final Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, symbolicName);
		if (exports != null) {
			attributes.putValue(Constants.EXPORT_PACKAGE, exports);
		}
		final ByteArrayOutputStream jar = new ByteArrayOutputStream();
		// Closing the stream finishes the archive, so the bytes form a complete jar holding just
		// the manifest.
		new JarOutputStream(jar, manifest).close();
		return new ByteArrayInputStream(jar.toByteArray());
	}

	/** Starts the log bundle and installs the built bundle, both from the folder that the build fills. */
	private Bundle installBootBundle() throws Exception {
		// Relative paths, so the tests need the working directory to be the project root after the
		// build has filled target/felix/bundle.
		context.installBundle(new File("target/felix/bundle/org.apache.felix.log-1.3.0.jar").toURI().toString()).start();
		return context.installBundle(new File("target/felix/bundle/boot-g5-1.0.0.jar").toURI().toString());
	}

	/** Starts the bundle, which must fail, and returns the message that its activator threw. */
	private static String startFailure(Bundle boot) {
		// assertThrows returns the exception it caught, so its message becomes the result.
		return assertThrows(BundleException.class, boot::start).getMessage();
	}

	private static List<String> startupLogs() {
		return Arrays.asList(TEMP.list((dir, name) -> name.contains("-startup-")));
	}

	private static String newStartupLog(List<String> before) throws Exception {
		for (final String name : startupLogs()) {
			// The first name missing from the snapshot is taken; with several new files, listing
			// order decides.
			if (!before.contains(name)) {
				return new String(Files.readAllBytes(new File(TEMP, name).toPath()), "UTF-8");
			}
		}
		throw new AssertionError("no new startup log file");
	}
}
