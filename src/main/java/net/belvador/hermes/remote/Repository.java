package net.belvador.hermes.remote;

import java.util.Map;

import net.belvador.hermes.registry.RepositoryRegistry;

/**
 * Generic repository. 
 * <br>
 * Provides access to common properties and underlying packages. 
 */
public interface Repository { 
	
	/** Repository property name for vendor. */
	public static final String REPOSITORY_VENDOR = "vendor"; 
	/** Repository property name for description. */
	public static final String REPOSITORY_DESCRIPTION = "description"; 
	/** Repository property name for licence. */
	public static final String REPOSITORY_LICENCE = "licence"; 
	/** Repository property name for location. */
	public static final String REPOSITORY_LOCATION = "location"; 
	/** Repository property name for path. */
	public static final String REPOSITORY_PATH = "path"; 

	/**
	 * Returns repository ID. 
	 * @return repository ID
	 */
	public String getId();

	/**
	 * Returns location of repository. Location may be an URL or 
	 * a path. 
	 * @return repository location
	 */
	public String getLocation();
	
	/**
	 * Returns named property, if available. 
	 * @param key property name
	 * @return property value or NULL
	 */
	public String getProperty(String key);
	
	/**
	 * Returns all property values in a hash table. 
	 * @return property value hash table
	 */
	public Map<String,String> getProperties();
	
	/**
	 * Returns number of contained packages. 
	 * @return number of packages
	 */
	public int getPackageCount();
	
	/**
	 * Returns specific package. 
	 * @param index package index (i.e. 0-based)
	 * @return package with given index
	 */
	public Package getPackage(int index);
	
	/**
	 * Returns specific package. 
	 * @param packageId package id
	 * @return package with given id
	 */
	public Package getPackage(String packageId);
	
	/**
	 * Returns IDs of all packages. 
	 * @return package IDs
	 */
	public String[] getPackageIds();
	
	/**
	 * Returns number of linked repositories. 
	 * @return number of linked repositories
	 */
	public int getLinkCount();
	
	/**
	 * Returns specific link. 
	 * @param index repository index (i.e. 0-based)
	 * @return linked repository with given index
	 */
	public Link getLink(int index);
	
	/**
	 * Returns repository which alias points to. Throws 
	 * "UnknownIdentifierException" if nothing found. 
	 * @param alias alias used (otherwise, location)
	 * @param registry registry
	 * @return repository most likely aliased (or exception)
	 */
	public Repository resolveAlias(String alias, RepositoryRegistry registry);

	/**
	 * Returns true, if repository is virtual. 
	 * @return true, if repository is virtual
	 */
	public boolean isVirtual();
	
}
