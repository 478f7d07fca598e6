package net.belvador.hermes.util;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.ParserConfigurationException;

import net.belvador.hermes.error.ErrorHandler;
import net.belvador.hermes.error.ErrorRecord;
import net.belvador.hermes.error.ErrorType;
import net.belvador.hermes.remote.Repository;

import org.xml.sax.SAXException;

/**
 * Asynchronous loader task for repositories.
 */
public class RepositoryLoaderTask implements Runnable {
	protected final CountDownLatch doneSignal;
	protected final URL location;
	protected final Collection<Repository> storage;
	protected final ErrorHandler errorHandler;
	protected boolean validating = true;

	/**
	 * Instantiates a new repository loader task.
	 *
	 * @param doneSignal the done signal
	 * @param location the repository location
	 * @param storage the storage facility
	 * @param errorHandler the error handler
	 */
	public RepositoryLoaderTask(final CountDownLatch doneSignal, final URL location, final Collection<Repository> storage, final ErrorHandler errorHandler) {
		this.doneSignal = doneSignal;
		this.location = location;
		this.storage = storage;
		this.errorHandler = errorHandler;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		try {
			// The parser is shared through ResourceUtil. The validating flag only takes effect if
			// this call creates it; otherwise the existing instance is reused as it is.
			final Repository repository = ResourceUtil.getParser(this.isValidating()).parseManifest(this.location);
			if (repository != null) {
				// A null result adds nothing to storage and is not reported as an error.
				this.storage.add(repository);
			}
		} catch (final ParserConfigurationException | SAXException e) {
			// Parser setup and XML errors are reported as parsing failures. I/O errors below mean
			// the location itself could not be read.
			final ErrorRecord record = new ErrorRecord(ErrorType.PARSING_FAILED, "parsing failed for repository location: " + this.location.toExternalForm());
			record.setField(ErrorRecord.LOCATION, this.location.toExternalForm());
			record.setThrown(e);
			this.errorHandler.add(record);
			return;
		} catch (final IOException e) {
			final ErrorRecord record = new ErrorRecord(ErrorType.INVALID_REPOSITORY_LOCATION, "unable to load repository manifest: " + this.location.toExternalForm());
			record.setField(ErrorRecord.LOCATION, this.location.toExternalForm());
			record.setThrown(e);
			this.errorHandler.add(record);
			return;
		} finally {
			// Counted down on success, on both early returns and on unchecked exceptions, so a
			// caller awaiting the latch is released once per task that ran.
			this.doneSignal.countDown();
		}
	}

	/**
	 * Checks if RepositoryParser instances should be validating.
	 *
	 * @return true, if is validating
	 */
	public boolean isValidating() {
		return this.validating;
	}

	/**
	 * Sets whether RepositoryParser instances should be validating.
	 *
	 * @param validating the new validating
	 */
	public void setValidating(final boolean validating) {
		this.validating = validating;
	}
}
