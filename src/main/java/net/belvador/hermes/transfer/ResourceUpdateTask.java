package net.belvador.hermes.transfer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import net.belvador.hermes.error.ErrorHandler;
import net.belvador.hermes.error.ErrorRecord;
import net.belvador.hermes.error.ErrorType;
import net.belvador.hermes.remote.Resource;
import net.belvador.hermes.util.IoUtil;
import net.belvador.hermes.util.ResourceUtil;

/**
 * An object representing an update operation for a single resource. The
 * resource will be retrieved from the given repository location and stored into
 * the specified file location.
 * 
 */

public class ResourceUpdateTask implements Runnable {

    // ----------------------------------------------------------- constants --

    /** The default maximum number of retries */
    public final static int DEFAULT_RETRY_COUNT = 3;


    // --------------------------------------------- local variable instances --

    /** The signal which is counted down once this task completes */
    protected final CountDownLatch doneSignal;
    
    /** The update information associated with this task */
    protected final ResourceTransferInformation info;
    
    /** Error handling will be forwarded to this instance */ 
    protected ErrorHandler errorHandler;
    
    /** The observer receiving notifications about the transfer progress */
    protected TransferObserver observer;
    
    /** The input stream for the original resource. */ 
    protected InputStream input;
    
    /** The output stream for the resource update. */ 
    protected OutputStream output;
    
    /** The destination file for the update data */ 
    protected File tempFile;

    /** The current state of this transfer task */
    protected TransferState state = TransferState.BLANK;


    // ------------------------------------------------------------- instance --

    /**
     * Creates a new update task for the given transfer information.
     *
     * @param  doneSignal
     *         the signal which is notified, once this task completes
     *
     * @param  info
     *         the transfer information holding the resource, the local
     *         destination file and the remote location
     *
     * @param  errorHandler
     *         the error handler object to forward error records to
     */

    public ResourceUpdateTask(final CountDownLatch doneSignal, final ResourceTransferInformation info, final ErrorHandler errorHandler) {
        this.doneSignal = doneSignal;
        this.info = info;
        this.errorHandler = errorHandler;
    }

    /**
     * Returns the observer object that receives status notifications during the
     * execution of this task.
     *
     * @return
     *         the optional observer object registered for this update process
     */

    public TransferObserver getObserver() {
        return observer;
    }

    /**
     * Sets the observer that receives notifications during the progress of this
     * task.
     *
     * @param  observer
     *         the observer to set or {@code null} to remove the set observer
     */

    public void setObserver(final TransferObserver observer) {
        this.observer = observer;
    }

    
    /**
     * Returns the stored information about the update result.
     *
     * @return
     *         the update information instance
     */

    public ResourceTransferInformation getInfo() {
        return info;
    }

    /**
     * Returns the error handler for receiving the error records.
     *
     * @return
     *        the error handler object
     */

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }
    
    /**
     * Returns the temporary local file that is created while the download is
     * running. Starts with the character {@code ~} and has the extension
     * {@code .tmp}.
     * <p>
     * It will be removed upon finishing the update task.
     *
     * @return
     *         the temporary file or {@code null} if the update task has not
     *         yet started
     */

    public File getTempFile() {
        return tempFile;
    }

    /**
     * Reads the data from the remote location and stores it into the local
     * destination file.
     * <p>
     * This method calls the method {@link #performUpdate()}, which is the
     * effective method to implement the update task.
     * <p>
     * If an exception is raised by the update method, an error record is fired
     * at the shared error handling object.
     */

    @Override
    public void run() {
        try {
            performUpdate();
        } catch (InterruptedException e) {
            cancel();
        } catch (Exception e) {
            ErrorRecord record = new ErrorRecord(ErrorType.DATA_TRANSFER, "unhandled exception in update method");
            record.setThrown(e);
            errorHandler.add(record);
        } finally {
            doneSignal.countDown();
        }
    }

    /**
     * Creates a temporary filename to store a copy of the original version of
     * the file while it is being upgraded.
     *
     * @param  localFile
     *         the local installation file of the resource
     *
     * @return
     *         the appropriate temporary file name
     */

    protected File createTempFile(final File localFile) {
        String tempName = "~" + localFile.getName() + ".tmp";
        return new File(localFile.getParentFile(), tempName);
    }

    /**
     * Performs the actual update of the linked resource.
     * <p>
     * If any error occurs during the update, an error record is added to the
     * error handler and the task is cancelled.
     *
     * @throws Exception
     *       if any error occurs during the update process
     */

    protected void performUpdate() throws Exception {
        if (errorHandler == null) {
            throw new IllegalStateException("cannot start - error report is null");
        }
        Resource resource = info.getResource();
        File localFile = info.getLocalFile();
        URL remoteLocation = info.getRemoteLocation();
        TransferObserver observer = getObserver();
        if (observer == null) {
            observer = TransferObserver.DUMMY_OBSERVER;
        }
        observer.transferStarted(info);

        /*
         * get the input stream and test its availability
         */
        try {
            input = IoUtil.getResourceInputStream(remoteLocation);
        } catch (IOException e) {
            ErrorRecord record = new ErrorRecord(ErrorType.MISSING_RESOURCE, "unable to open input stream for resource: " + remoteLocation.toExternalForm());
            ErrorRecord.setFields(record, resource);
            record.setField(ErrorRecord.LOCATION, remoteLocation.toExternalForm());
            record.setThrown(e);
            errorHandler.add(record);
            cancel();
            return;
        }

        /*
         * get the output stream and create the directory if it does not exist
         */
        tempFile = createTempFile(localFile);
        File parentDirectory = localFile.getParentFile();
        if (!parentDirectory.exists() && !parentDirectory.mkdirs()) {
            ErrorRecord record = new ErrorRecord(ErrorType.FILE_ACCESS, "unable to create parent directory hierarchy for file: " + localFile.getAbsolutePath());
            ErrorRecord.setFields(record, resource);
            record.setField(ErrorRecord.FILE, localFile.getAbsolutePath());
            errorHandler.add(record);
            cancel();
            return;
        }
        if (!tempFile.exists()) {
            try {
                tempFile.createNewFile();
            } catch (IOException e) {
                ErrorRecord record = new ErrorRecord(ErrorType.FILE_ACCESS, "failed to create temporary file: " + tempFile.getAbsolutePath());
                ErrorRecord.setFields(record, resource);
                record.setField(ErrorRecord.FILE, tempFile.getAbsolutePath());
                errorHandler.add(record);
                cancel();
                return;
            }
        }
        try {
            output = new BufferedOutputStream(new FileOutputStream(tempFile), 2048);
        } catch (FileNotFoundException e) {
            ErrorRecord record = new ErrorRecord(ErrorType.FILE_ACCESS, "unable to access output file: " + tempFile.getAbsolutePath());
            ErrorRecord.setFields(record, resource);
            record.setField(ErrorRecord.FILE, localFile.getAbsolutePath());
            record.setThrown(e);
            errorHandler.add(record);
            cancel();
            return;
        }

        /*
         * learn about integrity check mode and set up the check sum calculator
         */
        ResourceValidator<?> validator = ResourceValidator.createValidator(resource, input);
        if (validator != null) {
            input = validator;
        }
        
        /*
         * set up the possible in-line decompressor
         */
        if (ResourceUtil.isResourceUnpack(resource)) {
            try {
                input = new GZIPInputStream(input);
            } catch (IOException e) {
                ErrorRecord record = new ErrorRecord(ErrorType.RESOURCE_ACCESS, "failed to attach deflater on resource: " + remoteLocation.toExternalForm());
                ErrorRecord.setFields(record, resource);
                record.setField(ErrorRecord.LOCATION, remoteLocation.toExternalForm());
                record.setThrown(e);
                errorHandler.add(record);
                cancel();
                return;
            }
        }

        /*
         * all streams are initialized - start transferring the data
         */
        byte[] buf = new byte[1024];
        int done = 0;
        int total = ResourceUtil.getRealResourceSize(resource);
        try {
            state = TransferState.TRANSFERING;
            int len;
            while (!Thread.currentThread().isInterrupted() && (len = input.read(buf)) > 0) {
                output.write(buf, 0, len);
                done += len;
                observer.dataTransfered(info, done, total);
            }
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            output.flush();
        } catch (IOException e) {
            ErrorRecord record = new ErrorRecord(ErrorType.DATA_TRANSFER, "data transfer failed for resource: " + remoteLocation.toExternalForm());
            ErrorRecord.setFields(record, resource);
            record.setField(ErrorRecord.LOCATION, remoteLocation.toExternalForm());
            record.setField(ErrorRecord.FILE, localFile.getAbsolutePath());
            record.setThrown(e);
            errorHandler.add(record);
            cancel();
            return;
        }
        
        /*
         * close the streams and - if set - check the check sum
         */
        try {
            input.close();
        } catch (IOException e) {
            // IGNORE
        }
        try {
            output.close();
        } catch (IOException e) {
            // IGNORE
        }
        boolean valid = true;
        if (validator != null) {
            valid = validator.validate(resource, errorHandler);
            if (!valid) {
                cancel();
                return;
            }
        }
        if (valid) {
            /*
             * copy the temporary file back to its original location
             */
            try {
                Files.move(tempFile.toPath(), localFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                ErrorRecord record = new ErrorRecord(ErrorType.FILE_ACCESS, "unable to replace file by temporary file: " + localFile.getAbsolutePath());
                ErrorRecord.setFields(record, resource);
                record.setField(ErrorRecord.FILE, localFile.getAbsolutePath());
                record.setThrown(e);
                errorHandler.add(record);
                cancel();
                return;
            }

        }
        if (tempFile.exists()) {
            tempFile.delete();
        }

        /*
         * assign the version to the updated resource (if the update was at least
         * partially successful).
         */
        if (localFile.exists()) {
            try {
                ResourceUtil.saveResourceVersion(localFile, resource.getPackage().getVersion());
            } catch (IOException e) {
                ErrorRecord record = new ErrorRecord(ErrorType.VERSIONING_FAILED, "failed to assign version info to file: " + localFile.getAbsolutePath());
                ErrorRecord.setFields(record, resource);
                record.setField(ErrorRecord.FILE, localFile.getAbsolutePath());
                record.setThrown(e);
                errorHandler.add(record);
            }
        }
        
        /*
         * mark the transfer as finished
         */
        finish();
        observer.transferFinished(info);
    }

    /**
     * Cancels the execution of this task: marks it as cancelled, closes any
     * open streams, deletes the temporary file and notifies the observer.
     * <p>
     * After cancellation, further error records are passed to the dummy error
     * handler.
     */

    public void cancel() {
        state = TransferState.CANCELLED;
        Logger logger = errorHandler.getLogger();
        if (logger != null) {
            logger.warning("Aborting update task for resource: " + ResourceUtil.getFullId(info.getResource()));
        }
        errorHandler = ErrorHandler.DUMMY_HANDLER;
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                // IGNORE
            }
        }
        input = null;
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                // IGNORE
            }
        }
        output = null;
        if (tempFile != null && tempFile.exists()) {
            try {
                tempFile.delete();
            } catch (Exception e) {
                // IGNORE
            }
        }
        tempFile = null;
        if (observer != null) {
            observer.transferCancelled(info);
        }
    }

    /**
     * Returns the state of this transfer task.
     *
     * @return
     *         the state of this transfer
     */

    public TransferState getState() {
        return state;
    }

    /**
     * Marks this task as finished and logs the completed transfer.
     */

    protected void finish() {
        state = TransferState.FINISHED;
        info.setProperty(ResourceTransferInformation.TRANSFER_FINISHED_PROPERTY, Boolean.toString(true));
        Logger logger = errorHandler.getLogger();
        if (logger != null) {
            logger.info("transfer finished from " + info.getRemoteLocation().toExternalForm() + " to " + info.getLocalFile().getAbsolutePath());
        }
    }

}
