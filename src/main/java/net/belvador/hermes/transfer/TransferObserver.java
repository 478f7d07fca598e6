package net.belvador.hermes.transfer;

/**
 * Observer of resource transfer tasks.
 */
public interface TransferObserver {

	/** Dummy transfer observer that ignores all events. */
	public static final TransferObserver DUMMY_OBSERVER = new TransferObserver() {
		public void transferStarted(ResourceTransferInformation resource) {}
		public void transferFinished(ResourceTransferInformation resource) {}
		public void transferCancelled(ResourceTransferInformation resource) {}
		public void dataTransfered(ResourceTransferInformation resource, int done, int total) {}
	};
	
	
	/**
	 * Method called when transfer starts.
	 * 
	 * @param resource
	 */
	public void transferStarted(final ResourceTransferInformation resource);
	
	/**
	 * Method called on transfered data.
	 * 
	 * @param resource
	 * @param transferedData amount of data transfered 
	 * @param totalData total amount of data to transfer
	 */
	public void dataTransfered(final ResourceTransferInformation resource, final int transferedData, final int totalData);
	
	/**
	 * Method called on successful completion.
	 * 
	 * @param resource
	 */
	public void transferFinished(final ResourceTransferInformation resource);
	
	/**
	 * Method called on cancellation.
	 * 
	 * @param resource
	 */
	public void transferCancelled(final ResourceTransferInformation resource);
}
