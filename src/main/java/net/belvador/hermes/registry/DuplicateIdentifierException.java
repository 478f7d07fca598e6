package net.belvador.hermes.registry;

/**
 * Identifiers may occur only once in a registry. 
 */
public class DuplicateIdentifierException extends RuntimeException {
	
	/**
	 * Internal identification number for serializing. 
	 */
	private static final long serialVersionUID = -4421768306692464620L;

	/**
	 * Normal constructor. 
	 * @param message exception message
	 */
	public DuplicateIdentifierException(String message) { 
		// Unchecked, so callers that register or add by ID need not declare it.
		super(message);
	}
	
}
