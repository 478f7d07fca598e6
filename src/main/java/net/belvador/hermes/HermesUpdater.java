package net.belvador.hermes;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.belvador.hermes.error.ErrorHandler;
import net.belvador.hermes.error.ErrorRecord;
import net.belvador.hermes.error.ErrorType;
import net.belvador.hermes.registry.RepositoryRegistry;
import net.belvador.hermes.remote.Package;
import net.belvador.hermes.remote.Repository;
import net.belvador.hermes.remote.Resource;
import net.belvador.hermes.remote.Version;
import net.belvador.hermes.transfer.ResourceTransferInformation;
import net.belvador.hermes.transfer.ResourceUpdateTask;
import net.belvador.hermes.util.ResourceUtil;

/**
 * The repository hierarchy works as follows:
 * 
 * <ul>
 * 
 * <li>A repository is loaded from a repository manifest location. The repository contains information about packages that belong to it.</li>
 * 
 * <li>Each package is a container for resources and has a version. A package can depend on other packages.</li>
 * 
 * <li>A resource is a file that is stored locally below the updater's root folder.</li>
 * 
 * </ul>
 * 
 * 
 * Example:
 * 
 * <pre>
 * String  repositoryLocation  = ...;            //the location of the remote repository
 * File    rootFolder          = new File("/This/Is/An/Example/Folder");
 * Logger  logger              = ...;            //an instance of java.util.logging.Logger
 * 
 * HermesUpdater updater = new HermesUpdater(rootFolder);
 * 
 * updater.addRepositoryURL(repositoryLocation);
 * updater.setLogger(logger);
 * updater.setValidating(true);
 * 
 * //returns true if no errors occurred
 * 
 * boolean success = updater.update();
 * </pre>
 */
public class HermesUpdater
{

	/**
	 * if true, validation is enabled when loading repositories and checking dependencies
	 */
	protected boolean                   validating = true;

	protected Logger                    logger;

	/**
	 * a set, so the same location is not loaded a second time
	 */
	protected Set<String>               repositoryLocations = new HashSet<>();

	protected RepositoryRegistry        registry            = new RepositoryRegistry();

	/**
	 * all resources are stored in this folder
	 */
	protected final File                rootFolder;

	/**
	 * creates a new instance for the given root folder
	 */
	public HermesUpdater(File rootFolder)
	{
		if (rootFolder == null) {
			throw new IllegalArgumentException("invalid root folder");
		}
		this.rootFolder = rootFolder;

		// Called from the constructor, so an override runs before the subclass's own fields are
		// initialised.
		this.logger = createLogger();
	}

	/**
	 * @return the root-folder of this updater
	 */
	public File getRootFolder()
	{
		return rootFolder;
	}

	protected Logger createLogger()
	{
		// there is a default logger that can be used for global hermes settings
		return Logger.getLogger("hermes.logger");
	}

	/**
	 * adds a repository URL which must point to a valid repository-manifest
	 */
	public void addRepositoryURL(String aManifestURL)
	{
		// Duplicates are ignored only when the strings match exactly; differently encoded forms of
		// one URL are both kept.
		repositoryLocations.add(aManifestURL);
	}

	/**
	 * sets the logger for this updater
	 */
	public void setLogger(Logger aLogger)
	{
		if (aLogger == null) {
			throw new IllegalArgumentException("invalid logger");
		}
		logger = aLogger;
	}

	/**
	 * @return the logger of this updater
	 */
	public Logger getLogger()
	{
		return logger;
	}

	/**
	 * @return true if validation is enabled
	 */
	public boolean isValidating()
	{
		return validating;
	}

	/**
	 * enables or disables validation; validation may be switched off for testing purposes (local repository)
	 */
	public void setValidating(boolean validate)
	{
		this.validating = validate;
	}

	/**
	 * can be overwritten to provide custom ErrorHandler-implementations
	 * 
	 * @return a new {@link ErrorHandler} that is used during update procedure
	 */
	protected ErrorHandler createErrorHandler()
	{
		return new ErrorHandler(getLogger());
	}

	/**
	 * runs the actual update task -  all locations that were added via {@link #addRepositoryURL(String)} are checked for updates
	 * 
	 * @return true if no errors occurred
	 */
	public boolean update()
	{

		// One handler serves the whole run. Each stage hook checks only records added since the
		// previous check.
		ErrorHandler errorHandler = createErrorHandler();

		onUpdateStart(errorHandler);

		//load all remote repositories

		List<Repository> repositories = loadRepositories(repositoryLocations.toArray(new String[0]), errorHandler);

		//check for errors

		if (!onRepositoriesLoaded(errorHandler)) {
			logger.log(Level.INFO, "cancelled update after loading repositories");
			return false;
		}

		//verify package dependencies within all repositories

		Package[] packages = collectPackages(repositories);

		checkDependencies(packages, errorHandler);

		//check for errors

		if (!onDependenciesChecked(errorHandler)) {
			logger.log(Level.INFO, "cancelled update after checking dependencies");
			return false;
		}

		//create a list of packages that must be updated

		List<Package> outdatedPackages = new Vector<>();

		for (Package container : packages) {
			try {
				// A failure while reading the local version is recorded, and the package is not
				// treated as outdated.
				if (requiresUpdate(container)) {
					outdatedPackages.add(container);
				}
			} catch (Exception e) {
				final ErrorRecord record = new ErrorRecord(ErrorType.UNVERSIONED_RESOURCE, "");
				record.setField(ErrorRecord.REPOSITORY_ID, container.getRepository().getId());
				record.setField(ErrorRecord.PACKAGE_ID, container.getId());
				record.setThrown(e);
				errorHandler.add(record);
			}
		}

		//check for errors

		if (!onOutdatedPackagesCollected(errorHandler, outdatedPackages)) {
			logger.log(Level.INFO, "cancelled update after collecting outdated packages");
			return false;
		}

		//resolve all local files that reference outdated remote files

		Map<Resource, File> localFiles = new Hashtable<Resource, File>();

		for (Package container : outdatedPackages) {

			for (int i = 0; i < container.getResourceCount(); i++) {

				final Resource resource = container.getResource(i);

				File localFile = null;
				Exception ex = null;

				try {
					localFile = getLocalFile(resource);
				} catch (Exception e) {
					ex = e;
				}

				// Both a null result and an exception count as unresolvable; the resource is then
				// skipped.
				if (localFile == null) {
					final ErrorRecord record = new ErrorRecord(ErrorType.UNRESOLVABLE_RESOURCE, "no local file resolvable for resource: " + ResourceUtil.getFullId(resource));
					record.setField(ErrorRecord.REPOSITORY_ID, container.getRepository().getId());
					record.setField(ErrorRecord.PACKAGE_ID, container.getId());
					record.setField(ErrorRecord.RESOURCE_ID, resource.getId());
					record.setThrown(ex);
					errorHandler.add(record);
				} else {
					localFiles.put(resource, localFile);
				}

			}

		}

		//check for errors

		if (!onLocalFilesResolved(errorHandler, localFiles)) {
			logger.log(Level.INFO, "cancelled update after resolving local files");
			return false;
		}

		//perform the actual update

		List<ResourceTransferInformation> transferItems = new Vector<>();
		ResourceTransferInformation transferItem;
		for (Map.Entry<Resource, File> entry : localFiles.entrySet()) {
			transferItem = createTransferInfo(entry.getKey(), entry.getValue());
			// This class always returns an instance; the null branch covers overrides.
			if (transferItem != null) {
				transferItems.add(transferItem);
			} else {
				logger.log(Level.WARNING, "unable to create transfer-information for resource: " + ResourceUtil.getFullId(entry.getKey()));
			}
		}

		updateFiles(transferItems, errorHandler);

		onUpdateEnd(errorHandler);

		// No stage check follows updateFiles, so transfer errors only show up in this result.
		return (errorHandler.isEmpty());

	}

	/**
	 * called at the beginning of the update procedure
	 */
	protected void onUpdateStart(ErrorHandler errorHandler)
	{
		getLogger().log(Level.INFO, "started update");
	}

	/**
	 * Returns true when no records were added since the last call. Marking all records as read
	 * lets the next stage see only its own errors.
	 */
	protected boolean clearAndReturnIfNew(ErrorHandler errorHandler)
	{
		boolean hasNew = errorHandler.hasNewRecords();
		errorHandler.markAsRead();
		return !hasNew;
	}

	protected boolean onRepositoriesLoaded(ErrorHandler errorHandler)
	{
		return clearAndReturnIfNew(errorHandler);
	}

	protected boolean onDependenciesChecked(ErrorHandler errorHandler)
	{
		return clearAndReturnIfNew(errorHandler);
	}

	protected boolean onOutdatedPackagesCollected(ErrorHandler errorHandler, Collection<Package> outdatedPackages)
	{
		return clearAndReturnIfNew(errorHandler);
	}

	protected boolean onLocalFilesResolved(ErrorHandler errorHandler, Map<Resource, File> localFiles)
	{
		return clearAndReturnIfNew(errorHandler);
	}

	/**
	 * called at the end of the update procedure
	 */
	protected void onUpdateEnd(ErrorHandler errorHandler)
	{
		getLogger().log(Level.INFO, "completed update");
	}

	/**
	 * checks if the local version is missing or older than the package's version
	 */
	protected boolean requiresUpdate(Package container) throws Exception
	{
		Version localVersion = getLocalVersion(container);
		// A missing local version means update. An equal or newer local version is kept.
		return (localVersion == null || container.getVersion().isGreaterThan(localVersion));
	}

	/**
	 * collects all packages that are defined by all associated repositories
	 */
	protected Package[] collectPackages(List<Repository> repositories)
	{

		List<Package> packages = new Vector<>();

		for (Repository repository : repositories) {
			for (int i = 0; i < repository.getPackageCount(); i++) {
				packages.add(repository.getPackage(i));
			}
		}

		return packages.toArray(new Package[0]);

	}

	//RESOURCE OPERATIONS

	/**
	 * @return the remote-location of the given resource
	 */
	protected URL getRemoteLocation(Resource resource) throws Exception
	{
		return ResourceUtil.getRemoteLocation(resource);
	}

	/**
	 * @return the local file that is referenced by the given resource
	 */
	protected File getLocalFile(Resource resource) throws Exception
	{
		return ResourceUtil.getLocalFile(resource, getRootFolder());
	}

	/**
	 * reads the version-information from the local file of a package with exactly one resource; returns null otherwise or if the file does not exist
	 */
	protected Version getLocalVersion(Package container) throws Exception
	{

		// Packages with zero or several resources get null, so requiresUpdate always treats them
		// as outdated.
		if (container.getResourceCount() != 1)
			return null;

		File localFile = getLocalFile(container.getResource(0));

		if (localFile != null && localFile.exists()) {
			return ResourceUtil.loadResourceVersion(localFile);
		} else {
			return null;
		}

	}

	//loading repositories

	/**
	 * @return a list with all repositories that have been loaded from the given locations
	 */
	protected List<Repository> loadRepositories(String[] manifestURLs, ErrorHandler errorHandler)
	{
		return ResourceUtil.loadRepositories(manifestURLs, isValidating(), registry, errorHandler);
	}

	//resolving dependencies

	/**
	 * checks the dependencies of the given packages
	 */
	protected void checkDependencies(Package[] packages, ErrorHandler errorHandler)
	{
		ResourceUtil.checkDependencies(packages, isValidating(), registry, errorHandler);
	}

	//UPDATING FILES

	protected ResourceTransferInformation createTransferInfo(Resource resource, File localFile)
	{

		ResourceTransferInformation info = new ResourceTransferInformation(resource);
		info.setLocalFile(localFile);

		try {
			info.setRemoteLocation(getRemoteLocation(resource));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "unable to fetch remote location for resource: " + ResourceUtil.getFullId(resource), e);
		}

		return info;
	}

	protected List<Runnable> createUpdateTasks(CountDownLatch doneSignal, List<ResourceTransferInformation> items, ErrorHandler errorHandler)
	{

		List<Runnable> tasks = new Vector<>(items.size());

		for (ResourceTransferInformation info : items) {
			tasks.add(new ResourceUpdateTask(doneSignal, info, errorHandler));
		}

		return tasks;

	}

	protected void updateFiles(List<ResourceTransferInformation> items, ErrorHandler errorHandler)
	{

		// the CountDownLatch is used to wait for all update tasks to complete
		CountDownLatch doneSignal = new CountDownLatch(items.size());

		Executor executor = ResourceUtil.getExecutor();

		List<Runnable> tasks = createUpdateTasks(doneSignal, items, errorHandler);

		for (Runnable task : tasks) {
			executor.execute(task);
		}

		// wait for all task to finalize
		try {
			doneSignal.await();
		} catch (InterruptedException e) {
			// Tasks may still be running after an interrupt; only the error is recorded.
			final ErrorRecord record = new ErrorRecord(ErrorType.DATA_TRANSFER, "interrupted whily waiting for transfer tasks");
			record.setThrown(e);
			errorHandler.add(record);
		}

	}

}
