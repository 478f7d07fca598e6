package net.belvador.hermes;

import net.belvador.hermes.remote.Repository;

/**
 * Observer that is notified of the state changes of a repository during an update.
 * 
 * @see HermesUpdater
 * @see Repository
 */
public interface UpdateObserver
{

	/**
	 * Each callback names one update stage and receives the repository that reached it.
	 */
	void loadedRepository(Repository repository);

	void resolvedDependencies(Repository repository);

	void resolvedLocalFiles(Repository repository);

	void updatedLocalFiles(Repository repository);

}
