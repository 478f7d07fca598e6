package net.belvador.hermes.error;

import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import net.belvador.hermes.remote.Repository;
import net.belvador.hermes.remote.Resource;

/**
 * Extends standard logging record, so to describe error type and reference 
 * objects by ID. 
 */
public class ErrorRecord extends LogRecord {

	/**
	 * Changing this value breaks reading back records serialized under the old one.
	 */
	private static final long serialVersionUID = 7653316726481428382L;
	
	/** ID of local repository. */
	public final static String REPOSITORY_ID = "repositoryId"; 
	/** ID of local package. */
	public final static String PACKAGE_ID = "packageId"; 
	/** ID of local resource. */
	public final static String RESOURCE_ID = "resourceId"; 
	/** ID of target repository. */
	public final static String TARGET_REPOSITORY_ID = "targetRepositoryId"; 
	/** ID of target package. */
	public final static String TARGET_PACKAGE_ID = "targetPackageId"; 
	/** ID of target resource. */
	public final static String TARGET_RESOURCE_ID = "targetResourceId"; 
	/** Specific location (e.g. URL). */
	public final static String LOCATION = "location"; 
	/** Specific file. */
	public final static String FILE = "file"; 
	/** Specific size. */
	public final static String SIZE = "size"; 
	/** Specific value. */
	public final static String VALUE = "value"; 
	/** Specific version. */
	public final static String VERSION = "version"; 
	/** Specific target version. */
	public final static String TARGET_VERSION = "targetVersion"; 

	
	private ErrorType type; 
	/**
	 * Created on the first setField with a non-null value; null until then.
	 */
	private Map<String, String> fields;
	
	/**
	 * Initializer.
	 *  
	 * @param anType error type
	 * @param aLevel logging level
	 * @param aMessage logging message
	 */
	public ErrorRecord(ErrorType anType, Level aLevel, String aMessage) { 
		super(aLevel, aMessage);
		setType(anType);
	}
	
	/**
	 * Initializer with standard error highlevel. 
	 * @param anType error type
	 * @param aMessage logging message
	 */
	public ErrorRecord(ErrorType anType, String aMessage) { 
		// Records built without a level default to SEVERE.
		this(anType, Level.SEVERE, aMessage);
	}
	
	/**
	 * Stores repository ID into fields. 
	 * @param record error record
	 * @param repository repository
	 */
	public static void setFields(ErrorRecord record, Repository repository) {
		// A null repository ID is skipped by setField, so the field is simply absent.
		record.setField(REPOSITORY_ID, repository.getId());
	}
	
	/**
	 * Stores repository / package ID into fields. 
	 * @param record error record
	 * @param aPackage package
	 */
	public static void setFields(ErrorRecord record, net.belvador.hermes.remote.Package aPackage) {
		// The package must have a repository; a null one throws NullPointerException here.
		record.setField(REPOSITORY_ID, aPackage.getRepository().getId());
		record.setField(PACKAGE_ID, aPackage.getId());
	}
	
	/**
	 * Stores repository / package / resource ID into fields. 
	 * @param record error record
	 * @param resource resource
	 */
	public static void setFields(ErrorRecord record, Resource resource) {
		// Walks resource, then package, then repository; each link in that chain must be non-null.
		record.setField(REPOSITORY_ID, resource.getPackage().getRepository().getId());
		record.setField(PACKAGE_ID, resource.getPackage().getId());
		record.setField(RESOURCE_ID, resource.getId());
	}
	
	/**
	 * Returns field value. 
	 * @param field field name
	 * @return field value
	 */
	public String getField(String field) { 
		// Returns null both when no field was ever set and when this key is absent.
		return fields == null ? null : fields.get(field);
	}
	
	/**
	 * Sets field to given value. 
	 * @param field field name
	 * @param value field value
	 */
	public void setField(String field, String value) { 
		// Null values are ignored, so an earlier value for the same key is kept, not erased.
		if (value == null)
			return;
		// Hashtable rejects null keys, so a null field name with a non-null value throws
		// NullPointerException.
		if (fields == null)
			fields = new Hashtable<String, String>();
		fields.put(field, value);
	}
	
	/**
	 * Returns error type. 
	 * @return error type
	 */
	public ErrorType getType() {
		return type;
	}
	
	/**
	 * Sets error type. 
	 * @param anType error type
	 */
	public void setType(ErrorType anType) {
		this.type = anType;
	}
}
