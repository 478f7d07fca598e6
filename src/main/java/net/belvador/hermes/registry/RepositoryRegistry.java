package net.belvador.hermes.registry;

import java.util.Hashtable;
import java.util.Map;

import net.belvador.hermes.remote.Repository;

/**
 * Manages a collection of repositories. Ensures that there are no 
 * repositories with duplicate IDs. 
 * Implementation note: uses Java "Hashtable", which is fully
 * synchronized. 
 */
public class RepositoryRegistry {
	
	private Map<String, Repository> repositories;
	/**
	 * Maps location to ID, so lookups by location go through getRepository.
	 */
	private Map<String, String> locations; 

	/**
	 * Creates new empty repository registry. 
	 */
	public RepositoryRegistry() {
		repositories = new Hashtable<String, Repository>();
		locations = new Hashtable<String, String>(); // Location -> Id
	}
	
	/**
	 * Registers new repository. 
	 * @param repository repository
	 */
	public void register(Repository repository) {
		if (repository == null)
			throw new IllegalArgumentException("invalid repository");
		// Duplicates are rejected by ID only. A new repository at an already used location
		// replaces that location's mapping.
		if (repositories.containsKey(repository.getId()))
			throw new DuplicateIdentifierException("duplicate repository id: " + repository.getId());
		repositories.put(repository.getId(), repository);
		// Hashtable rejects null keys, so both the ID and the location must be non-null.
		locations.put(repository.getLocation(), repository.getId());
	}
	
	/**
	 * Returns repository with given id. 
	 * @param id repository ID
	 * @return repository with given id
	 */
	public Repository getRepository(String id) {
		Repository repository = repositories.get(id);
		// A missing ID throws instead of returning null.
		if (repository == null)
			throw new UnknownIdentifierException("unknown repository id: " + id);
		return repository;
	}
	
	/**
	 * Returns repository with given location. 
	 * @param location repository location
	 * @return repository or NULL
	 */
	public Repository getRepositoryByLocation(String location) {
		if (location == null)
			throw new IllegalArgumentException("invalid location");
		String repositoryId = locations.get(location);
		// Null only when the location was never registered.
		return (repositoryId == null) ? null : getRepository(repositoryId);
	}
	
	/**
	 * Returns true, if repository with given id has been 
	 * registered. 
	 * @param id repository id
	 * @return true if registered
	 */
	public boolean isRegistered(String id) {
		return repositories.containsKey(id);
	}
	
	/**
	 * Returns true, if given location has been used by a repository. 
	 * @param location repository location
	 * @return true if registered
	 */
	public boolean isLocationRegistered(String location) {
		return locations.containsKey(location);
	}

}
