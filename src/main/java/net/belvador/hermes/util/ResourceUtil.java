package net.belvador.hermes.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.belvador.hermes.error.ErrorHandler;
import net.belvador.hermes.error.ErrorRecord;
import net.belvador.hermes.error.ErrorType;
import net.belvador.hermes.registry.RepositoryRegistry;
import net.belvador.hermes.registry.UnknownIdentifierException;
import net.belvador.hermes.remote.Dependency;
import net.belvador.hermes.remote.Repository;
import net.belvador.hermes.remote.Resource;
import net.belvador.hermes.remote.Version;
import net.belvador.hermes.remote.xml.RepositoryParser;

/**
 * The Class ResourceUtil provides package static methods and fields for different purposes.
 */
public final class ResourceUtil {

	/** The service executing the load tasks submitted to this utility class. */
	private static ThreadPoolExecutor executorService = new ThreadPoolExecutor(1, 10, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), runnable -> {
		// daemon threads, so the pool does not keep the VM running once the caller's threads end
		final Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		return thread;
	});

	/** The separator for full identifiers. Example: [repository_id]::[package_id] */
	public final static String ID_SEPARATOR = "::";

	/** The version property name used within jar files. */
	public final static String MANIFEST_VERSION_NAME = "Version";

	/** The name of the user-defined file attribute holding the version. */
	public final static String VERSION_NAME = "version";

	private static RepositoryParser repositoryParser;

	private ResourceUtil() {
		// empty
	}

	/**
	 * Gets the service executing the load tasks submitted to this utility class.
	 *
	 * @return the executor
	 */
	public static ThreadPoolExecutor getExecutor() {
		// The pool is built with an unbounded queue, so ThreadPoolExecutor never grows past its
		// core size of 1 and queued load tasks run one after another.
		return executorService;
	}

	/**
	 * Generates and returns a full identifier for the passed package. Example:
	 * [repository_id]::[package_id]
	 *
	 * @param container the source package
	 * @return the full id
	 */
	public static String getFullId(final net.belvador.hermes.remote.Package container) {
		// Example: repository "core" and package "base" give "core::base". A resource "lib" in
		// that package gives "core::base::lib".
		return container.getRepository().getId() + ResourceUtil.ID_SEPARATOR + container.getId();
	}

	/**
	 * Generates and returns a full identifier for the passed resource. Example:
	 * [repository_id]::[package_id]::[resource_id]
	 *
	 * @param resource the source resource
	 * @return the full id
	 */
	public static String getFullId(final Resource resource) {
		return ResourceUtil.getFullId(resource.getPackage()) + ResourceUtil.ID_SEPARATOR + resource.getId();
	}

	/**
	 * Checks whether the passed resource is set as validating.
	 *
	 * @param resource the resource source
	 * @return true, if is validating
	 */
	public static boolean isResourceValidating(final Resource resource) {
		// Only the exact lowercase string "true" counts. A missing property, "TRUE" or "yes" all
		// give false.
		return Boolean.toString(true).equals(resource.getProperty(Resource.RESOURCE_VALIDATE));
	}

	/**
	 * Checks whether the passed resource should be unpacked after the download.
	 *
	 * @param resource the resource source
	 * @return true, if is unpack
	 */
	public static boolean isResourceUnpack(final Resource resource) {
		return Boolean.toString(true).equals(resource.getProperty(Resource.RESOURCE_UNPACK));
	}

	/**
	 * The size of the resource located on the remote host.
	 *
	 * @param resource the resource source
	 * @return the resource size
	 * @see ResourceUtil#getRealResourceSize(Resource)
	 */
	public static int getResourceSize(final Resource resource) {
		final String size = resource.getProperty(Resource.RESOURCE_SIZE);
		// Gives -1 when the property is missing or empty. A non-numeric value or one above
		// Integer.MAX_VALUE throws NumberFormatException.
		return size != null && !size.isEmpty() ? Integer.parseInt(size) : -1;
	}

	/**
	 * The size of the resource after being unpacked.
	 *
	 * @param resource the resource source
	 * @return the real resource size
	 */
	public static int getRealResourceSize(final Resource resource) {
		final String size = resource.getProperty(Resource.RESOURCE_REAL_SIZE);
		// Falls back to the "size" property, and then to -1, when "realSize" is missing or empty.
		return size != null && !size.isEmpty() ? Integer.parseInt(size) : ResourceUtil.getResourceSize(resource);
	}

	/**
	 * Checks whether the specified package satisfies the specified dependency.
	 *
	 * @param dependency the target dependency
	 * @param target the source package to be tested for satisfying the given dependency
	 * @return true, if satisfies
	 */
	public static boolean satifies(final Dependency dependency, final net.belvador.hermes.remote.Package target) {
		// A null package never satisfies a dependency. The package id must match exactly before
		// any version rule is applied.
		if (target == null) {
			return false;
		}
		// check the package ids
		if (!target.getId().equals(dependency.getPackageId())) {
			return false;
		}

		// check the version
		final Version requiredVersion = dependency.getVersion();
		switch (dependency.getMatchingRule()) {
		case EQUAL:
			return target.getVersion().equals(requiredVersion);
		case COMPATIBLE:
			return target.getVersion().isCompatibleWith(requiredVersion);
		case EQUIVALENT:
			return target.getVersion().isEquivalentTo(requiredVersion);
		case GREATER_OR_EQUAL:
			return target.getVersion().isGreaterOrEqualTo(requiredVersion);
		// Any matching rule without a case here is treated as unsatisfied.
		default:
			return false;
		}
	}

	/**
	 * Detects the version for the file pointed by the specified file.
	 *
	 * "Guessing" order:
	 * <ol>
	 * 	<li>Implementation version set at the manifest of a jar (if a jar is detected).</li>
	 * 	<li>Custom version entry (set using the {@link #saveResourceVersion(File, Version) saveResourceVersion} method).</li>
	 * 	<li>Version extracted by the passed file's name.</li>
	 * </ol>
	 *
	 * @param file the source file
	 * @return the version. If none can be detected, null is returned
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static Version loadResourceVersion(final File file) throws IOException {
		if (file == null) {
			throw new IllegalArgumentException("invalid file");
		}
		if (!file.exists()) {
			throw new IllegalArgumentException("file does not exist: " + file);
		}
		if (file.isDirectory()) {
			throw new IllegalArgumentException("file is a directory: " + file);
		}

		Version version = null;
		// A jar is recognised only by the case-sensitive ".jar" suffix of the name. Each later
		// source is consulted only while no version has been found.
		if (file.getName().endsWith(".jar")) {
			version = ResourceUtil.loadJarVersion(file);
		}
		if (version == null) {
			version = ResourceUtil.loadAttributeVersion(file);
		}
		if (version == null) {
			version = ResourceUtil.loadNameVersion(file);
		}
		return version;
	}

	private static Version loadJarVersion(final File file) throws IOException {
		final JarFile jarFile = new JarFile(file);

		try {
			final Manifest manifest = jarFile.getManifest();
			if (manifest == null) {
				return null;
			}

			final Attributes attr = manifest.getMainAttributes();
			// Precedence is Implementation-Version, then the custom "Version" entry, then
			// Specification-Version. The first present entry is parsed even if a later one exists.
			String value = attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
			if (value != null) {
				return Version.parse(value);
			}

			value = attr.getValue(ResourceUtil.MANIFEST_VERSION_NAME);
			if (value != null) {
				return Version.parse(value);
			}

			value = attr.getValue(Attributes.Name.SPECIFICATION_VERSION);
			if (value == null) {
				return null;
			}

			return Version.parse(value);
		} finally {
			// Closed in every case, including when Version.parse throws.
			jarFile.close();
		}
	}

	private static Version loadAttributeVersion(final File file) throws IOException {
		final Path path = file.toPath();
		final UserDefinedFileAttributeView view = Files.getFileAttributeView(path, UserDefinedFileAttributeView.class);
		if (view == null || !view.list().contains(ResourceUtil.VERSION_NAME)) {
			return null;
		}

		// read file attribute
		final ByteBuffer buf = ByteBuffer.allocate(view.size(ResourceUtil.VERSION_NAME));
		view.read(ResourceUtil.VERSION_NAME, buf);
		// Flipped so decoding reads exactly the bytes that were read into the buffer.
		buf.flip();
		// Decoded with the platform default charset, the same one saveResourceVersion encodes
		// with. A different default between writing and reading can change the text.
		final String value = Charset.defaultCharset().decode(buf).toString();

		// parsing
		return value == null || value.isEmpty() ? null : Version.parse(value);
	}

	private static Version loadNameVersion(final File file) {
		// the version that ends the name before its extension: client-1.4.2.jar or tool_2.0.txt
		final Matcher matcher = Pattern.compile("[-_](\\d+(\\.\\d+){0,2})\\.[^.]*$").matcher(file.getName());
		return matcher.find() ? Version.parse(matcher.group(1)) : null;
	}

	/**
	 * Sets the version of the file pointed by the specified file.
	 *
	 * @param file the source file
	 * @param version the target version to be set
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static void saveResourceVersion(final File file, final Version version) throws IOException {
		if (file == null) {
			throw new IllegalArgumentException("invalid file");
		}
		if (version == null) {
			throw new IllegalArgumentException("invalid version");
		}

		final String value = version.toString();
		final Path path = file.toPath();
		final UserDefinedFileAttributeView view = Files.getFileAttributeView(path, UserDefinedFileAttributeView.class);

		// write file attribute
		view.write(ResourceUtil.VERSION_NAME, Charset.defaultCharset().encode(value));
	}

	/**
	 * Retrieves the local file where the specified resource is located in the file system.
	 *
	 * @param resource the source resource
	 * @param rootFolder the root folder where the specified resource is stored
	 * @return the local file
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static File getLocalFile(final Resource resource, final File rootFolder) throws IOException {
		final String path = resource.getPath();
		// With a null rootFolder the path is resolved against the working directory, which is then
		// also the base for the containment check.
		final File file = new File(rootFolder, path);
		final File canonicalFile;
		try {
			canonicalFile = file.getCanonicalFile();
		} catch (final IOException ioe) {
			// rethrow with the absolute path in the message
			final IOException e = new IOException("The filename, directory name, or volume label syntax is incorrect: " + file.getAbsolutePath());
			// The original stack trace is kept so the failure still points at the canonicalisation
			// call.
			e.setStackTrace(ioe.getStackTrace());
			throw e;
		}
		// Both sides are canonical, so ".." segments and symbolic links are resolved before
		// comparing. Path.startsWith compares whole name elements, so "/data/root2/x" is not
		// inside "/data/root".
		final File baseFolder = (rootFolder != null ? rootFolder : new File("")).getCanonicalFile();
		if (!canonicalFile.toPath().startsWith(baseFolder.toPath())) {
			throw new IOException("resource path is outside of the root folder: " + path);
		}
		return canonicalFile;
	}

	/**
	 * Retrieves the remote location of the passed resource.
	 *
	 * @param resource the source resource
	 * @return the remote location
	 * @throws MalformedURLException the malformed url exception
	 */
	public static URL getRemoteLocation(final Resource resource) throws MalformedURLException {
		return new URL(resource.getLocation());
	}

	/**
	 * Retrieves the internal reused generic RepositoryParser instance. Depending on the current flag settings for
	 * it, the returned parser may be non-reinitialized.
	 *
	 * @param validating the new parser flag that indicates a validating parser
	 * @return the parser
	 */
	public static synchronized RepositoryParser getParser(final boolean validating) {
		// Created once on first use. Later calls return the same instance whatever the argument,
		// and synchronization ensures only one is ever created.
		if (ResourceUtil.repositoryParser == null) {
			ResourceUtil.repositoryParser = new RepositoryParser(validating);
		}
		return ResourceUtil.repositoryParser;
	}

	/**
	 * Asynchronously loads all the specified repositories. After all repositories got loaded, their contents will be
	 * registered at the target {@link RepositoryRegistry}.
	 *
	 * <br>
	 * (Refer to the implementation of this method for the loading detail.)
	 *
	 * @param locations the repository locations
	 * @param errorHandler the error handler
	 * @return the repository objects loaded for each of the specified locations
	 * @see #getExecutor()
	 */
	public static List<Repository> loadRepositories(final String[] locations, final boolean validating, final RepositoryRegistry registry, final ErrorHandler errorHandler) {
		return ResourceUtil.loadRepositories0(locations, validating, registry, errorHandler);
	}

	private static List<Repository> loadRepositories0(final String[] locations, final boolean validating, final RepositoryRegistry registry, final ErrorHandler errorHandler) {
		// async loading
		final CountDownLatch doneSignal = new CountDownLatch(locations.length);
		// Several loader tasks add to this list concurrently. Entries appear in completion order,
		// not in the order of the locations.
		final List<Repository> repositories = new Vector<>();
		for (final String location : locations) {
			try {
				final URL url = new URL(location);
				final RepositoryLoaderTask task = new RepositoryLoaderTask(doneSignal, url, repositories, errorHandler);
				task.setValidating(validating);
				ResourceUtil.getExecutor().execute(task);
			} catch (final MalformedURLException e) {
				final ErrorRecord record = new ErrorRecord(ErrorType.MALFORMED_REMOTE_URL, "malformed repository URL: " + location);
				record.setField(ErrorRecord.LOCATION, location);
				record.setThrown(e);
				errorHandler.add(record);
				// no task counts down for this location
				doneSignal.countDown();
			}
		}

		// await the completion of the loading
		try {
			doneSignal.await();
		} catch (final InterruptedException e) {
			// Empty
		}

		// normalize the loaded repositories
		// note for-loop requires ascending order of iteration!
		final Set<String> linkedLocations = new HashSet<>();
		for (int i = 0; i < repositories.size(); i++) {
			final Repository repository = repositories.get(i);

			// check for the virtual case
			if (repository.isVirtual() != (repository.getPackageCount() == 0)) {
				final ErrorRecord record = new ErrorRecord(ErrorType.NONEMPTY_VIRTUAL_REPOSITORY, "non-empty virtual repository: " + repository.getId());
				ErrorRecord.setFields(record, repository);
				record.setField(ErrorRecord.LOCATION, repository.getLocation());
				errorHandler.add(record);
				// Stepping the index back makes the element that shifted into slot i get visited
				// next.
				repositories.remove(i--);
				continue;
			}

			// check for the duplicate case
			if (registry.isRegistered(repository.getId())) {
				final ErrorRecord record = new ErrorRecord(ErrorType.DUPLICATE_ID, "duplicate repository id: " + repository.getId());
				ErrorRecord.setFields(record, repository);
				record.setField(ErrorRecord.LOCATION, repository.getLocation());
				errorHandler.add(record);
				repositories.remove(i--);
				continue;
			}

			// register the new repository
			registry.register(repository);

			// remember new remote locations to be linked
			for (int l = 0; l < repository.getLinkCount(); l++) {
				final String location = repository.getLink(l).getRepositoryLocation();
				// Only locations not yet registered are queued, so each round loads only new
				// locations.
				if ((location != null) && !location.isEmpty() && !registry.isLocationRegistered(location)) {
					linkedLocations.add(location);
				}
			}
		}

		// handle linked repositories
		if (!linkedLocations.isEmpty()) {
			// Recurses until a round yields no unregistered links. The returned list holds the
			// repositories of every round.
			final List<Repository> linkedRepositories = ResourceUtil.loadRepositories0(linkedLocations.toArray(new String[0]), validating, registry, errorHandler);
			repositories.addAll(linkedRepositories);
		}

		return repositories;
	}

	/**
	 * Checks if all dependencies for the specified packages can be satisfied. In case of missing
	 * dependencies, additional triggered repositories loads are triggered automatically and
	 * the dependency check is rechecked against these new repositories.
	 *
	 * @param packages the packages, whose dependencies are checked
	 * @param errorHandler the error handler
	 * @return A list of repositories that have been loaded triggered by the dependency resolving
	 * 	process
	 */
	public static List<Repository> checkDependencies(final net.belvador.hermes.remote.Package[] packages, final boolean validating, final RepositoryRegistry registry, final ErrorHandler errorHandler) {
		// load the repositories referenced by dependencies that are not registered yet
		List<Repository> loadedRepositories = Collections.emptyList();
		final Set<String> repositoryLocations = new HashSet<>();
		for (final net.belvador.hermes.remote.Package container : packages) {
			for (final Dependency dependency : container.getDependencies()) {
				final String location = dependency.getRepositoryLocation();
				if ((location != null) && !location.isEmpty() && !registry.isLocationRegistered(location)) {
					repositoryLocations.add(location);
				}
			}
		}
		// Repositories referenced by dependency locations are loaded first, so the resolution pass
		// below can find packages in them.
		if (!repositoryLocations.isEmpty()) {
			loadedRepositories = ResourceUtil.loadRepositories(repositoryLocations.toArray(new String[0]), validating, registry, errorHandler);
		}

		for (final net.belvador.hermes.remote.Package container : packages) {
			for (final Dependency dependency : container.getDependencies()) {
				final String repositoryId = dependency.getRepositoryId();

				Repository targetRepository = null;
				try {
					// Without a repository id the dependency refers to the package's own
					// repository. Otherwise the id is resolved as an alias relative to that
					// repository.
					targetRepository = container.getRepository();
					if (repositoryId != null) {
						targetRepository = container.getRepository().resolveAlias(repositoryId, registry);
					}
				} catch (final UnknownIdentifierException e) {
					final ErrorRecord record = new ErrorRecord(ErrorType.UNKNOWN_REPOSITORY_ID, "unknown repository id: " + repositoryId);
					ErrorRecord.setFields(record, container);
					record.setField(ErrorRecord.TARGET_REPOSITORY_ID, dependency.getRepositoryId());
					record.setThrown(e);
					errorHandler.add(record);
					// Each failing dependency yields one error record and checking moves on. The
					// method never stops at the first problem.
					continue;
				}

				net.belvador.hermes.remote.Package targetPackage = null;
				try {
					targetPackage = targetRepository.getPackage(dependency.getPackageId());
				} catch (final UnknownIdentifierException e) {
					final ErrorRecord record = new ErrorRecord(ErrorType.MISSING_DEPENDENCY, "missing package definition: " + dependency.getRepositoryId() + ResourceUtil.ID_SEPARATOR
							+ dependency.getPackageId());
					ErrorRecord.setFields(record, container);
					record.setField(ErrorRecord.TARGET_REPOSITORY_ID, dependency.getRepositoryId());
					record.setField(ErrorRecord.TARGET_PACKAGE_ID, dependency.getPackageId());
					record.setThrown(e);
					errorHandler.add(record);
					continue;
				}

				if (!ResourceUtil.satifies(dependency, targetPackage)) {
					final ErrorRecord record = new ErrorRecord(ErrorType.UNSATISFIED_DEPENDENCY, "package " + ResourceUtil.getFullId(targetPackage)
							+ " does not satisfy dependency of " + ResourceUtil.getFullId(container));
					ErrorRecord.setFields(record, container);
					record.setField(ErrorRecord.TARGET_REPOSITORY_ID, dependency.getRepositoryId());
					record.setField(ErrorRecord.TARGET_PACKAGE_ID, dependency.getPackageId());
					record.setField(ErrorRecord.VERSION, dependency.getVersion().toString());
					record.setField(ErrorRecord.TARGET_VERSION, targetPackage.getVersion().toString());
					errorHandler.add(record);
					continue;
				}
			}
		}

		// Holds only repositories loaded by this call. When nothing had to be loaded it is the
		// immutable empty list.
		return loadedRepositories;
	}
}
