package net.belvador.hermes.remote;

/**
 * Dependency on another package. 
 */
public interface Dependency { 

	/**
	 * Returns dependent repository ID. 
	 * @return repository ID
	 */
	public String getRepositoryId();
	
	/**
	 * Returns dependent package ID. 
	 * @return package ID
	 */
	public String getPackageId();
	
	/**
	 * Returns repository location. 
	 * @return repository location
	 */
	public String getRepositoryLocation();
	
	/**
	 * Returns used version for matching. 
	 * @return version
	 */
	public Version getVersion();
	
	/**
	 * Returns used matching rule. 
	 * @return matching rule
	 */
	public MatchingRule getMatchingRule();
}
