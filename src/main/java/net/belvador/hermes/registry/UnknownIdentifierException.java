package net.belvador.hermes.registry;

/**
 * Given ID is unknown among registry. 
 */
public class UnknownIdentifierException extends RuntimeException {
	
	/**
	 * Internal identification number for serializing. 
	 */
	private static final long serialVersionUID = 7681237394735595675L;
	
	/**
	 * Normal constructor. 
	 * @param message exception message
	 */
	public UnknownIdentifierException(String message) { 
		// Unchecked; lookups throw this instead of returning null for a missing ID.
		super(message);
	}	
	
}
