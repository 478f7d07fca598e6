package net.belvador.hermes.error;

/**
 * Enumerates all error types, which may occur. 
 */
public enum ErrorType { 

	/** Unknown repository ID. */
	UNKNOWN_REPOSITORY_ID, 
	/** Invalid repository location. */
	INVALID_REPOSITORY_LOCATION, 
	/** Malformed remote URL. */
	MALFORMED_REMOTE_URL, 
	/** Missing dependency. */
	MISSING_DEPENDENCY, 
	/** Unsatisfied dependency. */
	UNSATISFIED_DEPENDENCY, 
	/** Missing resource. */
	MISSING_RESOURCE, 
	/** Resource cannot be resolved. */
	UNRESOLVABLE_RESOURCE, 
	/** Resource is unversioned. */
	UNVERSIONED_RESOURCE, 
	/** File access failed. */
	FILE_ACCESS, 
	/** Resource access failed. */
	RESOURCE_ACCESS, 
	/** Invalid checksum. */
	INVALID_CHECKSUM, 
	/** File transfer failed. */
	DATA_TRANSFER, 
	/** Specific versioning failed. */
	VERSIONING_FAILED,
	/** Virtual repository is not empty. */
	NONEMPTY_VIRTUAL_REPOSITORY, 
	/** Parsing failed. */
	PARSING_FAILED, 
	/** Duplicate ID. */
	DUPLICATE_ID;
}
