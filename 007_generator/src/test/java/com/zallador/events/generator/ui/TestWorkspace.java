/*
 * Builds a throwaway workspace for the ui tests on top of a temporary folder. The constructor
 * silences the plug-in logger, points EventTypesHelper at the example type repository and copies
 * the demo project below the given folder. project() and file() hand out dynamic proxies of the
 * Eclipse resource interfaces that read and list the real files there. Markers created through
 * those proxies land in the shared markers map, which severities() reads back. install()
 * separately lays out an installation folder that holds another copy of the repository.
 */
package com.zallador.events.generator.ui;

import com.zallador.events.generator.ui.helper.EventTypesHelper;
import com.zallador.events.generator.ui.util.log.Logger;
import com.zallador.events.generator.ui.util.log.LoggerFactory;
import com.zallador.events.type.nonosgi.FactoryProvider;
import com.zallador.events.type.repository.nonosgi.RepositoriesFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

/**
 * Stands in for the workbench: a copy of the project folder {@code src/test/resources/demo} seen through
 * IProject, IFolder and IFile proxies that keep the markers set on them; the example type repository in
 * {@link EventTypesHelper}; a silent plug-in logger.
 */
public final class TestWorkspace {

	/** The markers of each file (path below the project folder): type and attributes. */
	public final Map<String, List<Map<String, Object>>> markers = new HashMap<>();

	/**
	 * The copied project folder, dir/demo; every proxy's marker key is its path relative to this
	 * folder.
	 */
	public final Path root;

	public TestWorkspace(Path dir) throws Exception {
		silencePluginLogger();
		// The relative path resolves against the working directory, so the tests must run from the
		// module folder for the example repository to be found.
		EventTypesHelper.setTypeRepo(RepositoriesFactory.getRepositories(Paths.get("../example/TypeRepository")).getTypeRepository());
		EventTypesHelper.setTypeFactory(FactoryProvider.getTypeFactory());

		root = dir.resolve("demo");
		// The copy creates root itself, so a second TestWorkspace on the same folder fails because
		// dir/demo already exists.
		copy(Paths.get("src/test/resources/demo"), root);
	}

	/** Gives the ui classes, which log through the started plug-in, a logger that drops everything. */
	public static void silencePluginLogger() throws Exception {
		// Replaces the static field by reflection, so this has to run before any ui code logs
		// through LoggerFactory.
		Field logger = LoggerFactory.class.getDeclaredField("logger");
		logger.setAccessible(true);
		// The proxy answers false to every boolean-returning logger method and returns null from
		// all other calls.
		logger.set(null, Proxy.newProxyInstance(TestWorkspace.class.getClassLoader(), new Class<?>[] { Logger.class },
				(proxy, method, args) -> method.getReturnType() == boolean.class ? false : null));
	}

	/** An installation (SAG_HOME) below the folder holding the example type repository. */
	public static Path install(Path dir) throws Exception {
		Path install = dir.resolve("install");
		Path source = Paths.get("../example/TypeRepository");
		// Gives install/common/DigitalEventServices/TypeRepository; createDirectories makes the
		// parents, and the TypeRepository folder itself is left for copy to create.
		Path target = Files.createDirectories(install.resolve("common/DigitalEventServices")).resolve("TypeRepository");
		copy(source, target);
		return install;
	}

	private static void copy(Path source, Path target) throws Exception {
		try (Stream<Path> paths = Files.walk(source)) {
			// The cast of the method reference lets the for-each loop walk the stream, and
			// try-with-resources closes it.
			for (Path path : (Iterable<Path>) paths::iterator) {
				// The walk yields the source folder first and every folder before its contents.
				// The source folder maps to target itself, so each directory exists before its
				// files are copied into it.
				Files.copy(path, target.resolve(source.relativize(path).toString()));
			}
		}
	}

	public IProject project() {
		return (IProject) resource(root, IProject.class);
	}

	public IFile file(String path) {
		return (IFile) resource(root.resolve(path), IFile.class);
	}

	public void write(String path, String content) throws Exception {
		// Files.write creates the file or truncates an existing one, so a test can rewrite a
		// project file between two builds.
		Files.write(root.resolve(path), content.getBytes("UTF-8"));
	}

	/** The severities of the markers of the given type on the file. */
	public List<Object> severities(String path, String type) {
		List<Object> severities = new ArrayList<>();
		// A file that never got a marker yields an empty list, and a marker whose severity was
		// never set contributes null.
		for (Map<String, Object> marker : markers.getOrDefault(path, new ArrayList<>())) {
			// Only markers of the asked type count; for example, an error on tags.reg does not
			// show up when asking for the unused-resource type.
			if (type.equals(marker.get("type"))) {
				severities.add(marker.get(IMarker.SEVERITY));
			}
		}
		return severities;
	}

	private Object resource(Path path, Class<?> type) {
		// Computed once per proxy. It keys this resource's markers, for example "Rules/tags.reg"
		// for root/Rules/tags.reg.
		String name = root.relativize(path).toString();
		// Each call makes a new proxy implementing only the given interface. Proxies for the same
		// path are therefore distinct objects, and equals and hashCode below make them compare
		// alike.
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getName":
				return path.getFileName().toString();
			case "getFileExtension":
				String fileName = path.getFileName().toString();
				// Takes the text after the last dot: "tags.reg" gives "reg", "a.b.rad" gives
				// "rad", and a name with no dot gives null.
				return fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1) : null;
			case "getLocation":
				return IPath.fromOSString(path.toString());
			case "getFolder":
				// Drops the first character of the argument before resolving, so "/Rules" resolves
				// to the Rules folder below this resource.
				return resource(path.resolve(((String) args[0]).substring(1)), IFolder.class);
			case "getFile":
				// Unlike getFolder, the argument is resolved as given, for example
				// "Rules/tags.reg".
				return resource(path.resolve((String) args[0]), IFile.class);
			case "exists":
				return Files.exists(path);
			case "members":
				List<IResource> members = new ArrayList<>();
				try (Stream<Path> children = Files.list(path)) {
					// Children are sorted by path so the member order is stable, and each
					// directory becomes an IFolder while everything else becomes an IFile.
					children.sorted().forEach(child -> members.add(
							(IResource) resource(child, Files.isDirectory(child) ? IFolder.class : IFile.class)));
				}
				return members.toArray(new IResource[0]);
			case "createMarker":
				Map<String, Object> marker = new HashMap<>();
				// The map starts with only the type and is added to this file's list at once.
				// Attributes set later on the returned marker go into the same map and are seen by
				// severities().
				marker.put("type", args[0]);
				markers.computeIfAbsent(name, key -> new ArrayList<>()).add(marker);
				return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IMarker.class },
						(markerProxy, markerMethod, markerArgs) -> {
							if (markerMethod.getName().equals("setAttribute")) {
								marker.put((String) markerArgs[0], markerArgs[1]);
								return null;
							}
							// Any other marker method returns the attribute named by its first
							// argument, as getAttribute(key) would.
							return marker.get(markerArgs[0]);
						});
			case "deleteMarkers":
				// Removes only markers whose type equals the first argument; any further arguments
				// are ignored. The emptied list stays in the map.
				markers.getOrDefault(name, new ArrayList<>()).removeIf(m -> m.get("type").equals(args[0]));
				return null;
			case "equals":
				// Two resources are equal when their paths print the same, whichever proxy made
				// them.
				return args[0] != null && proxy.toString().equals(args[0].toString());
			case "hashCode":
				return path.hashCode();
			case "toString":
				return path.toString();
			default:
				// Any resource method not handled above throws, so code under test that needs more
				// of the workbench fails at that call.
				throw new UnsupportedOperationException(method.getName());
			}
		});
	}
}
