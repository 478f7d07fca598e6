package net.belvador.hermes.ui.awt;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;

import net.belvador.hermes.error.ErrorHandler;
import net.belvador.hermes.remote.Resource;
import net.belvador.hermes.transfer.ResourceTransferInformation;
import net.belvador.hermes.transfer.ResourceUpdateTask;
import net.belvador.hermes.ui.UpdaterTrayUI;

/**
 * AWT based ui for hermes updater. 
 */
public class AWTUpdaterUI extends UpdaterTrayUI {

	/**
	 * Create awt based updater ui.
	 * 
	 * @param rootFolder
	 */
	public AWTUpdaterUI(final File rootFolder) {
		super(rootFolder);
	}
	
	
	
	@Override
	protected void onUpdateStart(ErrorHandler errorHandler) {
		super.onUpdateStart(errorHandler);
	}
	
	
	/**
	 * Mark the records of the error handler as read and check whether new
	 * records were present.
	 * 
	 * @param errorHandler to check and clear
	 * @return true if there were no new records
	 */
	@Override
	protected boolean clearAndReturnIfNew(final ErrorHandler errorHandler) {
		final boolean hasNew = errorHandler.hasNewRecords();
		errorHandler.markAsRead();
		
		return !hasNew;
	}
	
	@Override
	protected boolean onRepositoriesLoaded(ErrorHandler errorHandler) {
		return clearAndReturnIfNew(errorHandler);
	}
	
	@Override
	protected boolean onDependenciesChecked(ErrorHandler errorHandler) {
		return clearAndReturnIfNew(errorHandler);
	}
	
	@Override
	protected boolean onOutdatedPackagesCollected(ErrorHandler errorHandler, Collection<net.belvador.hermes.remote.Package> outdatedPackages) {
		return clearAndReturnIfNew(errorHandler);
	}
	
	@Override
	protected boolean onLocalFilesResolved(ErrorHandler errorHandler, Map<Resource, File> localFiles) {
		return clearAndReturnIfNew(errorHandler);
	}
	
	
	@Override
	protected void onUpdateEnd(ErrorHandler errorHandler) {
		
		getLogger().log(Level.INFO, "completed update");
	}
	
	
	
	
	
	@Override
	protected List<Runnable> createUpdateTasks(CountDownLatch doneSignal, List<ResourceTransferInformation> items, ErrorHandler errorHandler) {
		final List<Runnable> tasks = new Vector<Runnable>(items.size());
		for(ResourceTransferInformation info : items) {
			tasks.add(new ResourceUpdateTask(doneSignal, info, errorHandler));
		}
		return tasks;
	}
}
