package net.belvador.hermes.remote.impl;

import net.belvador.hermes.remote.Resource;

/**
 * Generic resource. 
 */
public class ResourceImpl extends AbstractPropertyContainer implements Resource { 

	private final net.belvador.hermes.remote.Package container; 
	private final String id;
	private String location;
	private String path;

	/**
	 * Normal constructor. Initializes a new resource with given ID
	 * and package. 
	 * @param aPackage containing package
	 * @param anId resource ID 
	 */
	public ResourceImpl(net.belvador.hermes.remote.Package aPackage, String anId) { 
		if (aPackage == null)
			throw new IllegalArgumentException("invalid package");
		if (anId == null)
			throw new IllegalArgumentException("invalid id");
		this.container = aPackage;
		this.id = anId;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public net.belvador.hermes.remote.Package getPackage() {
		return container;
	}

	@Override
	public String getLocation() {
		return location;
	}

	/**
	 * Sets location. 
	 * @param location resource location (URL)
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	@Override
	public String getPath() {
		return path;
	}

	/**
	 * Sets file path. 
	 * @param path resource file path
	 */
	public void setPath(String path) {
		this.path = path;
	}
}
