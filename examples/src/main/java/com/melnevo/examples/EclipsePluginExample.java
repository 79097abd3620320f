package com.melnevo.examples;

import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.client.PrefixMappingRegistry;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.eclipse.descriptors.CheckDescriptionPart;
import com.melnevo.ide.eclipse.findings.handlers.FetchFindingsHandler;
import com.melnevo.ide.eclipse.findings.handlers.FlagFindingAsToleratedHandler;
import com.melnevo.ide.eclipse.findings.handlers.OpenCheckDescriptionHandler;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import com.melnevo.ide.eclipse.plugin.EclipseTaskExecutor;
import com.melnevo.ide.eclipse.servers.EclipseServerManager;
import com.melnevo.ide.findings.FindingsMarkerUtils;

import com.sun.jna.Native;

import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Stream;

import org.eclipse.core.expressions.IEvaluationContext;
import org.apache.felix.scr.info.ScrInfo;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.compare.patch.IHunk;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.RepositoryProvider;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.prefs.Preferences;
import org.osgi.util.function.Function;
import org.osgi.util.promise.Promise;

/**
 * EXAMPLE of what Eclipse does for the Melnevo plug-in (Eclipse itself cannot run here). It starts a headless Equinox
 * with the workspace bundles found on the class path (the plug-in's classes stay on the class path, which the bundles
 * share by boot delegation), configures the server, creates a workspace project from a folder with the plug-in's
 * mapping of its "src" folder to a project of the product server (the stand-in in stubs/), starts the plug-in's
 * activator and runs its jobs: fetching a file's findings into the findings cache and markers, opening the first
 * finding's check description, flagging it as tolerated, and the notification for a file outside the mapping, which
 * SWT shows as a dialog (so a display is needed, e.g. Xvfb) that the example prints and closes.
 */
public class EclipsePluginExample {

	/** Where the example prints. */
	private static final PrintStream OUT = System.out;

	/** The packages that all bundles take from the class path: the libraries and the UI, which is not started. */
	private static final String BOOT_DELEGATION = String.join(",", "javax.*", "jakarta.*", "com.fasterxml.*",
			"com.google.*", "com.github.*", "com.squareup.*", "com.thoughtworks.*", "okhttp3.*", "okio.*", "kotlin.*",
			"retrofit2.*", "org.apache.*", "org.checkerframework.*", "org.jspecify.*", "org.jetbrains.*", "org.atteo.*",
			"io.prometheus.*", "java_cup.*", "org.solmerio.lib.*", "org.solmerio.engine.*", "com.melnevo.commons.*",
			"com.melnevo.index.*", "com.melnevo.service.*", "com.melnevo.check.*", "eu.galriro.*", "org.eclipse.swt.*",
			"org.eclipse.jface.*", "org.eclipse.swt", "org.eclipse.ui", "org.eclipse.ui.*", "org.eclipse.e4.*");

	/** Runs the example: <code>URL USER ACCESS_KEY MELNEVO_PROJECT FOLDER FILE</code>. */
	public static void main(String[] args) throws Exception {
		if (args.length != 6) {
			System.err.println("Usage: EclipsePluginExample URL USER ACCESS_KEY MELNEVO_PROJECT FOLDER FILE_IN_FOLDER");
			System.exit(2);
		}
		run(args, "run");
	}

	/**
	 * Starts the framework with the plug-in, runs the method of {@link Steps} with the given name and the example's
	 * arguments there, stops the framework and returns the method's result.
	 */
	public static Object run(String[] args, String step) throws Exception {
		Path folder = Files.createTempDirectory("melnevo-eclipse");
		Framework framework = ServiceLoader.load(FrameworkFactory.class).findFirst().orElseThrow().newFramework(Map.of(
				"osgi.instance.area", folder.resolve("workspace").toUri().toString(), "org.osgi.framework.storage",
				folder.resolve("storage").toString(), "osgi.parentClassloader", "app",
				"org.osgi.framework.bootdelegation", BOOT_DELEGATION));
		framework.start();
		BundleContext context = framework.getBundleContext();
		List<Bundle> bundles = new ArrayList<>();
		for (Class<?> type : List.of(Function.class, Promise.class, ComponentContext.class, ScrInfo.class,
				Adapters.class, Job.class, IExtensionRegistry.class, IEclipsePreferences.class, Preferences.class,
				IContentTypeManager.class, IApplication.class, Platform.class, EFS.class, IEvaluationContext.class,
				Native.class, ResourcesPlugin.class, IHunk.class, RepositoryProvider.class)) {
			bundles.add(context.installBundle("reference:" + location(type)));
		}
		Bundle plugin = context.installBundle("reference:" + pluginBundle(folder.resolve("plugin")).toUri());
		bundles.add(plugin);
		try {
			for (Bundle bundle : bundles) {
				bundle.start();
			}
			return plugin.loadClass(Steps.class.getName()).getMethod(step, String[].class).invoke(null, (Object) args);
		} finally {
			framework.stop();
			framework.waitForStop(10_000);
			try (Stream<Path> paths = Files.walk(folder)) {
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
	}

	/** Returns the location of the jar or folder that the class comes from. */
	private static String location(Class<?> type) {
		return type.getProtectionDomain().getCodeSource().getLocation().toString();
	}

	/**
	 * Writes the plug-in's bundle for this headless framework into the folder: the plug-in's classes and plugin.xml,
	 * needing only the workspace bundles (the plug-in's own MANIFEST.MF also needs the workbench).
	 */
	private static Path pluginBundle(Path folder) throws Exception {
		Path classes = Path.of(EclipsePluginExample.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Files.createDirectories(folder.resolve("META-INF"));
		Files.copy(classes.resolve("plugin.xml"), folder.resolve("plugin.xml"));
		Files.writeString(folder.resolve("META-INF/MANIFEST.MF"), String.join("\n", "Manifest-Version: 1.0",
				"Bundle-ManifestVersion: 2", "Bundle-SymbolicName: com.melnevo.ide;singleton:=true",
				"Bundle-Version: 1.0.0", "Bundle-Activator: " + MelnevoIDEActivator.class.getName(),
				"Bundle-ClassPath: external:" + classes,
				"Require-Bundle: org.eclipse.core.runtime,org.eclipse.core.resources,org.eclipse.core.filesystem,"
						+ "org.eclipse.team.core", ""));
		return folder;
	}

	/**
	 * The example's steps, run inside the framework from the plug-in's bundle, so that they see the same workspace
	 * classes as the plug-in.
	 */
	public static class Steps {

		/** The lines printed. */
		private static final List<String> PRINTED = new ArrayList<>();

		/** Prints the line and keeps it. */
		private static void print(String line) {
			OUT.println(line);
			PRINTED.add(line);
		}

		/** Runs all steps in the started framework, with the example's arguments. */
		public static void run(String[] args) throws Exception {
			// the UI thread is there before any plug-in job, as in Eclipse: jobs raise notifications on it
			Display display = Display.getDefault();
			IProject project = runJobs(args);
			printAndCloseDialogs(display);
			IFile outside = project.getFile(".project");
			print("Fetch findings of " + outside.getFullPath() + ", outside the mapped folder:");
			new FetchFindingsHandler().execute(outside, EclipseServiceRegistry.getInstance());
			Job.getJobManager().join(EclipseTaskExecutor.class, null);
			printAndCloseDialogs(display);
		}

		/** Runs the steps that need no display (see {@link #runJobs(String[])}) and returns the lines printed. */
		public static List<String> jobs(String[] args) throws Exception {
			runJobs(args);
			return List.copyOf(PRINTED);
		}

		/**
		 * Configures the server, creates the project, fetches the file's findings, opens the first one's check
		 * description and flags it as tolerated; returns the project.
		 */
		private static IProject runJobs(String[] args) throws Exception {
			InstanceScope.INSTANCE.getNode(MelnevoIDEActivator.PLUGIN_ID).put(EclipseServerManager.SERVERS_PREFERENCE,
					NamedServerDetails.serialize(List.of(new NamedServerDetails("stand-in", args[0], args[1], args[2]))));
			IProject project = createProject(Path.of(args[4]), args[0], args[3]);
			EclipseServiceRegistry registry = EclipseServiceRegistry.getInstance();

			IFile file = project.getFile(args[5]);
			new FetchFindingsHandler().execute(file, registry);
			List<Finding> findings = printMarkers(file);

			if (!findings.isEmpty()) {
				Finding finding = findings.getFirst();
				new OpenCheckDescriptionHandler(registry, partService()).execute(finding);
				Job.getJobManager().join(EclipseTaskExecutor.class, null);
				print("Check description part shows:\n" + CheckDescriptionPart.getShownText().indent(2));
				print("Flag as tolerated: " + finding);
				new FlagFindingAsToleratedHandler().execute(finding, registry);
				Job.getJobManager().join(EclipseTaskExecutor.class, null);
				printMarkers(file);
			}
			return project;
		}


		/** Creates a workspace project with the folder's files and the mapping of its "src" folder. */
		private static IProject createProject(Path folder, String serverUrl, String melnevoProject) throws Exception {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(folder.getFileName().toString());
			project.create(null);
			project.open(null);
			try (var files = Files.walk(folder)) {
				for (Path path : files.filter(Files::isRegularFile).toList()) {
					IFile file = project.getFile(folder.relativize(path).toString());
					createParents(file.getParent());
					file.create(Files.newInputStream(path), true, null);
				}
			}
			PrefixMappingRegistry mapping = PrefixMappingRegistry.getOrCreate(project);
			mapping.set("melnevoEnabled", "true");
			mapping.set("melnevoServer", serverUrl);
			mapping.set("melnevoProject", melnevoProject);
			mapping.set("localPrefix", "src");
			mapping.set("uniformPathPrefix", "src");
			mapping.persist();
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			print("Project " + project.getName() + " at " + project.getLocation() + ", mapping: "
					+ Files.readString(project.getLocation().toPath().resolve(PrefixMappingRegistry.SETTINGS_FILE))
							.lines().filter(line -> !line.startsWith("#")).toList());
			return project;
		}

		/** Creates the folder and its parents if missing. */
		private static void createParents(IContainer container) throws Exception {
			if (container instanceof IFolder folder && !folder.exists()) {
				createParents(folder.getParent());
				folder.create(true, true, null);
			}
		}

		/** Waits for the plug-in's tasks, prints the file's findings markers and returns their findings. */
		private static List<Finding> printMarkers(IFile file) throws Exception {
			Job.getJobManager().join(EclipseTaskExecutor.class, null);
			IMarker[] markers = FindingsMarkerUtils.getFindingMarkers(file);
			print("Findings markers of " + file.getFullPath() + ": " + markers.length);
			for (IMarker marker : markers) {
				print("  line " + marker.getAttribute(IMarker.LINE_NUMBER, 0) + ": [" + marker.getAttribute(
						FindingsMarkerUtils.CATEGORY_KEY, "") + "] " + marker.getAttribute(IMarker.MESSAGE, ""));
			}
			return FindingsMarkerUtils.convertMarkersToFindingListAndSort(Arrays.asList(markers));
		}

		/** Returns a part service that, like the workbench's, creates the part asked for and shows it. */
		private static EPartService partService() {
			MPart part = (MPart) Proxy.newProxyInstance(MPart.class.getClassLoader(), new Class<?>[] { MPart.class },
					(proxy, method, arguments) -> null);
			return (EPartService) Proxy.newProxyInstance(EPartService.class.getClassLoader(),
					new Class<?>[] { EPartService.class }, (proxy, method, arguments) -> {
						switch (method.getName()) {
						case "createPart":
							print("Workbench: create part " + arguments[0]);
							return part;
						case "showPart":
							print("Workbench: show part " + arguments[1]);
							return part;
						default:
							return null;
						}
					});
		}

		/**
		 * Runs the UI until the dialogs that the plug-in has raised so far have opened, prints their titles and texts,
		 * and closes them.
		 */
		private static void printAndCloseDialogs(Display display) {
			boolean[] raised = { false };
			// runs after the dialogs queued before it have opened
			display.asyncExec(() -> raised[0] = true);
			Runnable poll = new Runnable() {

				@Override
				public void run() {
					for (Shell shell : display.getShells()) {
						if (shell.isVisible()) {
							print("Dialog '" + shell.getText() + "':");
							printTexts(shell);
							shell.close();
							break;
						}
					}
					display.timerExec(100, this);
				}
			};
			display.timerExec(100, poll);
			while (!raised[0] || Arrays.stream(display.getShells()).anyMatch(Shell::isVisible)) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
			display.timerExec(-1, poll);
		}

		/** Prints the texts of the labels in the control. */
		private static void printTexts(Control control) {
			if (control instanceof Label label && !label.getText().isEmpty()) {
				print("  " + label.getText());
			} else if (control instanceof Link link) {
				print("  " + link.getText());
			} else if (control instanceof Composite composite) {
				Arrays.stream(composite.getChildren()).forEach(Steps::printTexts);
			}
		}
	}
}
