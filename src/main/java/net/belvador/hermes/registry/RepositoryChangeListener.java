package net.belvador.hermes.registry;

import net.belvador.hermes.remote.Repository;

/**
 * Receives notification on changes (additions, removals) of entries in 
 * a repository registry. 
 */
public interface RepositoryChangeListener { 
	
	/**
	 * Repository has been added. 
	 * @param repository new repository
	 */
	public void repositoryAdded(Repository repository);
	
	/**
	 * Repository has been removed. 
	 * @param repository existing repository
	 */
	public void repositoryRemoved(Repository repository); 

}
