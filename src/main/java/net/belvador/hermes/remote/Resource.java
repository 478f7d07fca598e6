package net.belvador.hermes.remote;

import java.util.Map;

/**
 * Generic resource. 
 * <br>
 * Provides access to commons properties. 
 */
public interface Resource { 
	
	/** Resource property name for version. */
	public static final String RESOURCE_VERSION = "version"; 
	/** Resource property name for local version. */
	public static final String RESOURCE_LOCAL_VERSION = "localVersion"; 
	/** Resource property name for vendor. */
	public static final String RESOURCE_VENDOR = "vendor"; 
	/** Resource property name for description. */
	public static final String RESOURCE_DESCRIPTION = "description"; 
	/** Resource property name for type. */
	public static final String RESOURCE_TYPE = "type"; 
	/** Resource property name for validate flag. */
	public static final String RESOURCE_VALIDATE = "validate"; 
	/** Resource property name for unpack flag. */
	public static final String RESOURCE_UNPACK = "unpack"; 
	/** Resource property name for checksum. */
	public static final String RESOURCE_CHECKSUM = "checksum"; 
	/** Resource property name for size. */
	public static final String RESOURCE_SIZE = "size"; 
	/** Resource property name for real size. */
	public static final String RESOURCE_REAL_SIZE = "realSize"; 
	/** Resource property name for checksumType. */
	public static final String RESOURCE_CHECK_TYPE = "checkType"; 
	/** Resource property name for additional information. */
	public static final String RESOURCE_INFO = "info"; 
	
	
	
	/**
	 * Returns resource ID. 
	 * @return resource ID
	 */
	public String getId();

	/**
	 * Returns associated package (that contains the resource). 
	 * @return resource package
	 */
	public Package getPackage();

	/**
	 * Returns location. 
	 * @return resource location (URL)
	 */
	public String getLocation();

	/**
	 * Returns file path. 
	 * @return resource file path (relative to repository/package)
	 */
	public String getPath();
	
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
	
}
