package net.belvador.hermes.remote;

import java.util.Objects;

/**
 * Link from one repository to another. 
 */
public class Link { 
	
	private final String repositoryLocation;
	private final String alias;
	
	/**
	 * Normal constructor. 
	 * @param aRepositoryLocation linked repository location
	 * @param anAlias alias name (or NULL)
	 */
	public Link(String aRepositoryLocation, String anAlias) { 
		// The location is required because equals and toString dereference it. The alias may be
		// null.
		if (aRepositoryLocation == null)
			throw new IllegalArgumentException("invalid repository location");
		this.repositoryLocation = aRepositoryLocation;
		this.alias = anAlias;
	}
	
	/**
	 * Returns repository location. 
	 * @return repository location
	 */
	public String getRepositoryLocation() {
		return repositoryLocation;
	}
	
	/**
	 * Returns alias name (or NULL). 
	 * @return alias name
	 */
	public String getAlias() {
		return alias;
	}
	
	/**
	 * Two links are equal, if their repository location and alias 
	 * match. 
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Link) { 
			Link other = (Link)obj; 
			// A null alias matches only another null alias.
			if (repositoryLocation.equals(other.getRepositoryLocation()))
				return (alias == null ? other.getAlias() == null : alias.equals(other.getAlias()));
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(repositoryLocation, alias);
	}
	
	@Override
	public String toString() {
		// Example: location "repo" with alias "a" gives "repo @[a]".
		return repositoryLocation + (alias == null ? 
				"" : " @[" + alias + "]");
	}
}
