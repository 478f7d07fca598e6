package net.belvador.hermes;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

import net.belvador.hermes.remote.Resource;

/**
 * Holds information about a resource and its local file, plus optional properties attached to it.
 */
public class ResourceInformation
{

	private final Resource resource;

	private final File     file;

	/**
	 * may be null unless properties have been set (see {@link #setProperty(String, Object)}
	 */
	private Map<String, Object> properties;

	/**
	 * creates a new instance for given resource and local file
	 * 
	 * @throws IllegalArgumentException if resource or file is null
	 */
	public ResourceInformation(final Resource aResource, final File aFile)
	{
		if (aResource == null) {
			throw new IllegalArgumentException("invalid resource");
		}
		if (aFile == null) {
			throw new IllegalArgumentException("invalid file");
		}
		resource = aResource;
		file = aFile;
	}

	/**
	 * @return resource of this instance
	 */
	public Resource getResource()
	{
		return resource;
	}

	/**
	 * @return local file of this instance
	 */
	public File getFile()
	{
		return file;
	}

	/**
	 * @return value for given property-key (may be null if key is not set)
	 */
	public Object getProperty(final String key)
	{
		return properties == null ? null : properties.get(key);
	}

	/**
	 * @return the property-value for given key or default value if property is not set
	 */
	public <T> T getProperty(final String key, final T defaultValue)
	{
		final Object value = getProperty(key);
		// The cast is unchecked; a value of another type fails with ClassCastException at the
		// caller's assignment.
		return value == null ? defaultValue : (T)value;
	}

	/**
	 * sets a value for a specified key - nothing is performed if value is null
	 */
	public void setProperty(final String key, final Object value)
	{
		// A null value is ignored rather than stored, so an existing value for the key cannot be
		// cleared this way.
		if (value == null) {
			return;
		}
		if (properties == null) {
			properties = new Hashtable<>();
		}
		properties.put(key, value);
	}

}
