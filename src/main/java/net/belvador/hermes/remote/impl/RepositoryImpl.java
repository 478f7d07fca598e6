package net.belvador.hermes.remote.impl;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.belvador.hermes.registry.RepositoryRegistry;
import net.belvador.hermes.registry.UnknownIdentifierException;
import net.belvador.hermes.remote.Link;
import net.belvador.hermes.remote.Repository;

/**
 * Generic repository. 
 */
public class RepositoryImpl extends AbstractPropertyContainer implements Repository { 
	
	private final String id;
	private String location;
	private boolean virtual;
	private List<Link> links;
	private Map<String, net.belvador.hermes.remote.Package> packages;
	private List<String> packageIds;
	/**
	 * Created on the first link that carries an alias; null until then.
	 */
	private Map<String, String> aliases; // alias -> location
	/**
	 * One empty collection shared by every repository without links, so callers must not modify
	 * what getLinks returns.
	 */
	private final static Collection<Link> FAKE_LINKS = new Vector<Link>();
	
	/**
	 * Normal constructor. 
	 * @param anId repository ID
	 * @param aLocation repository location
	 */
	public RepositoryImpl(String anId, String aLocation) { 
		this.packages = new Hashtable<String, net.belvador.hermes.remote.Package>();
		this.packageIds = new Vector<String>();
		if (anId == null)
			throw new IllegalArgumentException("invalid id");
		if (aLocation == null)
			throw new IllegalArgumentException("invalid location");
		this.id = anId;
		this.location = aLocation;
	}
	
	/**
	 * Obj is equal, if ID matches. 
	 */
	@Override
	public boolean equals(Object obj) {
		// Equality is by ID alone, unlike PackageImpl, which also compares the repository.
		// hashCode uses the same ID.
		if (obj instanceof Repository)
			return (id.equals(((Repository)obj).getId()));
		else
			return false;
	}
	
	@Override
	public String toString() {
		return id;
	}
	
	@Override
	public int hashCode() {
		return id.hashCode();
	}

	/**
	 * Adds new package container. 
	 * @param container package 
	 */
	public void addPackage(net.belvador.hermes.remote.Package container) { 
		if (container == null)
			throw new IllegalArgumentException("invalid package");
		// getPackage(String) reads the map, while getPackage(int) and getPackageIds read the order
		// list. Index order follows the order of calls.
		this.packages.put(container.getId(), container);
		this.packageIds.add(container.getId());
	}

	/**
	 * Returns number of defined packages.
	 * @return number of packages
	 */
	@Override 
	public int getPackageCount() {
		// The count comes from the map, not from the order list.
		return packages.size();
	}
	
	/**
	 * Returns defined package at given index. 
	 * @param index index (between 0 and count - 1)
	 * @return package at given index
	 */
	@Override
	public net.belvador.hermes.remote.Package getPackage(int index) {
		String packageId = this.packageIds.get(index);
		return this.packages.get(packageId);
	}
	
	/**
	 * Returns IDs of all defined packages.
	 * @return package IDs
	 */
	@Override
	public String[] getPackageIds() {
		return this.packageIds.toArray(new String[] {});
	}

	/**
	 * Returns defined package with given ID. 
	 * @param packageId package ID
	 * @return package with given ID
	 */
	@Override
	public net.belvador.hermes.remote.Package getPackage(String packageId) {
		if (packageId == null)
			throw new IllegalArgumentException("invalid package id");
		// An unknown ID throws instead of returning null.
		net.belvador.hermes.remote.Package container = packages.get(packageId);
		if (container == null)
			throw new UnknownIdentifierException("unknown package id: " + packageId);
		return container;
	}
	
	/**
	 * Adds link to another repository. 
	 * @param link repository link
	 */
	public void addLink(Link link) { 
		if (links == null)
			links = new Vector<Link>();
		links.add(link);
		if (link.getAlias() != null) { 
			if (aliases == null)
				aliases = new Hashtable<String, String>();
			// A later link with the same alias redirects that alias to the new location.
			aliases.put(link.getAlias(), link.getRepositoryLocation());
		}
	}

	/**
	 * Removes link to another repository. 
	 * @param link repository link
	 */
	public void removeLink(Link link) { 
		if (links == null)
			return;
		// Removal uses Link.equals, so both location and alias must match the stored link.
		links.remove(link);
		if ((link.getAlias() != null) && (aliases != null))
			aliases.remove(link.getAlias());
	}

	/**
	 * Returns list of repository links. 
	 * @return linked repositories
	 */
	public Collection<Link> getLinks() {
		return (links == null ? FAKE_LINKS : links);
	}

	@Override
	public String getId() {
		return id;
	}
	
	/**
	 * Modifies location. 
	 * @param location new location
	 */
	public void setLocation(String location) { 
		// A RepositoryRegistry keeps the location this repository was registered with. Changing it
		// here does not update that mapping.
		this.location = location;
	}

	@Override
	public String getLocation() {
		return location;
	}
	
	@Override
	public boolean isVirtual() {
		return virtual;
	}
	
	/**
	 * Sets virtual flag. 
	 * @param virtual repository virtual flag
	 */
	public void setVirtual(boolean virtual) {
		this.virtual = virtual;
	}

	@Override
	public int getLinkCount() {
		return (links == null ? 0 : links.size());
	}

	@Override
	public Link getLink(int index) {
		// Null whenever no link was ever added, whatever the index. Otherwise an index out of
		// range throws.
		return (links == null ? null : links.get(index));
	}
	
	@Override
	public Repository resolveAlias(String alias, RepositoryRegistry registry) {
		// find location (an id that is no alias is a location)
		String location = (aliases == null || !aliases.containsKey(alias) ? alias : aliases.get(alias));
		// find registered repository 
		Repository repository = registry.getRepositoryByLocation(location);
		if (repository == null)
			throw new UnknownIdentifierException("unknown repository id: " + alias);
		return repository;
	}
	
}
