package net.belvador.hermes.remote;

import java.util.Collection;
import java.util.Map;

/**
 * Generic package. 
 * <br>
 * Provides access to commons properties and underlying resources. 
 */
public interface Package { 

	/** Package property name for vendor. */
	public static final String PACKAGE_VENDOR = "vendor"; 
	/** Package property name for description. */
	public static final String PACKAGE_DESCRIPTION = "description"; 
	/** Package property name for type. */
	public static final String PACKAGE_TYPE = "type"; 
	/** Package property name for path. */
	public static final String PACKAGE_PATH = "path"; 
	/** Package property name for location. */
	public static final String PACKAGE_LOCATION = "location"; 
	/** Package property name for licence. */
	public static final String PACKAGE_LICENCE = "licence"; 
	
	/**
	 * Returns associated repository. 
	 * @return package repository
	 */
	public Repository getRepository();

	/**
	 * Returns package ID. 
	 * @return package ID
	 */
	public String getId();
	
	/**
	 * Returns package version. 
	 * @return version
	 */
	public Version getVersion();
	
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
	 * Returns true, if package is optional. 
	 * @return true, if package is optional
	 */
	public boolean isOptional();
	
	/**
	 * Returns number of defined resources. 
	 * @return number of defined resources
	 */
	public int getResourceCount();
	
	/**
	 * Returns specific resource. 
	 * @param index index of resource (0-based)
	 * @return resource
	 */
	public Resource getResource(int index);
	
	/**
	 * Returns specific resource. 
	 * @param id resource ID
	 * @return resource with given ID
	 */
	public Resource getResource(String id);
	
	/**
	 * Returns IDs of all defined resources. 
	 * @return resource IDs
	 */
	public String[] getResourceIds();
	
	/**
	 * Returns collection of dependencies. 
	 * @return dependencies
	 */
	public Collection<Dependency> getDependencies();
}
