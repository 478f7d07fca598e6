package net.belvador.hermes.remote.impl;

import java.util.Hashtable;
import java.util.Map;

/**
 * Base class of everything that holds named string properties. 
 */
public abstract class AbstractPropertyContainer { 

	// Synchronized collection of properties 
	private final Map<String, String> properties = new Hashtable<String, String>();

	/**
	 * Returns named property, if available. 
	 * @param key property name
	 * @return property value or NULL
	 */
	public String getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * Returns all property values in a hash table. 
	 * @return property value hash table
	 */
	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * Sets property - nothing is performed if value is null. 
	 * @param key property name
	 * @param value property value
	 */
	public void setProperty(String key, String value) {
		if (value == null)
			return;
		properties.put(key, value);
	}
}
