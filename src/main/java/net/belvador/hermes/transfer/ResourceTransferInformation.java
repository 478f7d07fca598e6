package net.belvador.hermes.transfer;

import java.io.File;
import java.net.URL;

import net.belvador.hermes.remote.Resource;
import net.belvador.hermes.remote.impl.AbstractPropertyContainer;

/**
 * An instance of this class provides information about the update result of
 * a single resource.
 * 
 */

public class ResourceTransferInformation extends AbstractPropertyContainer {

    // ----------------------------------------------------------- constants --
    
    /** Property denoting if the transfer task has been finished */
    public static final String TRANSFER_FINISHED_PROPERTY = "finished";
    
    /** Property denoting the number of transfer retries */ 
    public static final String TRANSFER_RETRIES_PROPERTY = "retries";
    
    
    // --------------------------------------------- local variable instances --
    
    /** The resource linked to this information */
    private final Resource resource;

    /** The local installation file */
    private File localFile;
    
    /** The server location from where the resource has been loaded */
    private URL remoteLocation;

    
    // ------------------------------------------------------------- instance --
    
    /**
     * Creates a new update information instance for the given resource.
     *
     * @param  resource
     *         the linked resource
     */

    public ResourceTransferInformation(final Resource resource) {
        this.resource = resource;
    }

    /**
     * Returns the local file to which the data has been transferred.
     *
     * @return
     *         the local file object
     */

    public File getLocalFile() {
        return localFile;
    }

    /**
     * Sets the file representing the local resource location.
     *
     * @param  localFile
     *         the local file to set
     */

    public void setLocalFile(final File localFile) {
        this.localFile = localFile;
    }

    /**
     * Returns the resource location that has finally been loaded from the
     * servers.
     *
     * @return
     *         the remote resource URL
     */

    public URL getRemoteLocation() {
        return remoteLocation;
    }


    /**
     * Sets the remote location from where the resource has been loaded.
     *
     * @param  remoteLocation
     *         the URL of the remote resource location
     */

    public void setRemoteLocation(final URL remoteLocation) {
        this.remoteLocation = remoteLocation;
    }

    /**
     * Returns the linked resource.
     *
     * @return
     *        the resource
     */

    public Resource getResource() {
        return resource;
    }
    
}
