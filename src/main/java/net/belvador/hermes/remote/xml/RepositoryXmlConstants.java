package net.belvador.hermes.remote.xml;

/**
 * Constants for the repository XML format.
 * 
 */

public interface RepositoryXmlConstants {
    /** XML tag to denote the manifest of a package repository */
    public static final String TAG_REPOSITORY = "repository";
    
    /** XML tag to denote a repository package */
    public static final String TAG_PACKAGE = "package";
    
    /** XML tag to denote a package resource */
    public static final String TAG_RESOURCE = "resource";
    
    /** XML tag to denote a repository link */
    public static final String TAG_LINK = "link";
    
    /** XML tag to denote a package dependency */
    public static final String TAG_DEPENDENCY = "dependency";
    
    /** XML tag to denote a package property */
    public static final String TAG_PROPERTY = "property";
    
    /** Attribute ID to denote an ID String */
    public static final String ATTR_ID = "id";
    
    /** Attribute to denote a virtual repository */
    public static final String ATTR_VIRTUAL = "virtual";
    
    /** Attribute ID to denote a version String */
    public static final String ATTR_VERSION = "version";
    
    /** Attribute ID to denote a software vendor */
    public static final String ATTR_VENDOR = "vendor";
    
    /** Attribute to denote a description */
    public static final String ATTR_DESCRIPTION = "description";
    
    /** Attribute to denote a location String */
    public static final String ATTR_LOCATION = "location";
    
    /** Attribute to denote a file path String */
    public static final String ATTR_PATH = "path";
    
    /** Attribute to denote an alias */
    public static final String ATTR_ALIAS = "alias";
    
    /** Attribute to denote a matching rule */
    public static final String ATTR_MATCH = "match";
    
    /** Attribute to denote a type */
    public static final String ATTR_TYPE = "type";
    
    /** Attribute to denote a licence */
    public static final String ATTR_LICENCE = "licence";
    
    /** Attribute to denote a CDATA value */
    public static final String ATTR_VALUE = "value";
    
    /** Attribute to denote if a package is optional */
    public static final String ATTR_OPTIONAL = "optional";

    /** Attribute ID to denote a repository ID */
    public static final String ATTR_REPOSITORY_ID = "repositoryId";

    /** Attribute ID to denote a package ID */
    public static final String ATTR_PACKAGE_ID = "packageId";

}
