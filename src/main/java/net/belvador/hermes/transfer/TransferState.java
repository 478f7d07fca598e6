package net.belvador.hermes.transfer;

/**
 * State of a resource transfer task.
 */
public enum TransferState {

	/** Transfer task has not been started. */
	BLANK,
	/** Transfer has started. */
	TRANSFERING,
	/** Transfer successfully finished. */
	FINISHED,
	/** Transfer was cancelled. */
	CANCELLED;
}
