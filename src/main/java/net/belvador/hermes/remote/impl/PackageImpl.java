package net.belvador.hermes.remote.impl;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.belvador.hermes.registry.DuplicateIdentifierException;
import net.belvador.hermes.registry.UnknownIdentifierException;
import net.belvador.hermes.remote.Dependency;
import net.belvador.hermes.remote.Repository;
import net.belvador.hermes.remote.Resource;
import net.belvador.hermes.remote.Version;

/**
 * Generic package. 
 */
public class PackageImpl extends AbstractPropertyContainer implements net.belvador.hermes.remote.Package { 

	/**
	 * repository and id are final and checked non-null by the constructor, so equals, hashCode and
	 * getGlobalId never see null.
	 */
	private final Repository repository; // Repository reference 
	private final String id;
	private Version version;
	/**
	 * Created on the first addDependency; null until then.
	 */
	private List<Dependency> dependencies;
	private boolean optional;
	// Synchronized collection of resources 
	private Map<String, Resource> resources = new Hashtable<String, Resource>();
	/**
	 * Kept in step with the resources map: the list holds insertion order for index access, the
	 * map holds lookup by ID. Both change only inside synchronized methods.
	 */
	private List<String> resourceIds = new Vector<String>();
	/**
	 * One empty list shared by every package without dependencies, so callers must not modify what
	 * getDependencies returns.
	 */
	private final static List<Dependency> FAKE_DEPENDENCIES = 
		new Vector<Dependency>(0);
	
	/**
	 * Normal constructor. Initializes a new package with given ID
	 * and repository. 
	 * @param aRepository managing repository
	 * @param anId package ID 
	 */
	public PackageImpl(Repository aRepository, String anId) { 
		if (aRepository == null)
			throw new IllegalArgumentException("invalid repository");
		if (anId == null)
			throw new IllegalArgumentException("invalid id");
		this.repository = aRepository;
		this.id = anId;
	}
	
	/**
	 * Obj is equal, if it is a package with same id and belonging
	 * to the same repository. 
	 */
	@Override
	public boolean equals(Object obj) {
		// The repository is compared by reference, not by equals. hashCode uses only id, which
		// stays consistent because equal packages have equal ids.
		if (obj instanceof net.belvador.hermes.remote.Package)
			return (id.equals(((net.belvador.hermes.remote.Package)obj).getId()) &&
					repository == ((net.belvador.hermes.remote.Package)obj).getRepository());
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
	 * Adds dependency. 
	 * @param aDependency dependency definition
	 */
	public void addDependency(Dependency aDependency) { 
		if (dependencies == null)
			dependencies = new Vector<Dependency>();
		dependencies.add(aDependency);
	}
	
	/**
	 * Removes dependency. 
	 * @param aDependency dependency definition
	 */
	public void removeDependency(Dependency aDependency) { 
		// No-op if no dependency was ever added.
		if (dependencies != null)
			dependencies.remove(aDependency);
	}
	
	/**
	 * List of dependencies.
	 * @return package dependencies
	 */
	@Override
	public Collection<Dependency> getDependencies() {
		return (dependencies == null ? FAKE_DEPENDENCIES : dependencies);
	}

	@Override
	public String getId() {
		return id;
	}
	
	/**
	 * Returns global ID = repository ID + ":" + package ID. 
	 * @return global ID
	 */
	public String getGlobalId() {
		// Example: repository "core" and package "base" give "core:base".
		return repository.getId() + ":" + id;
	}
	
	@Override
	public Version getVersion() {
		return version;
	}
	
	@Override
	public Repository getRepository() {
		return repository;
	}

	/**
	 * Sets version. 
	 * @param version package version
	 */
	public void setVersion(Version version) {
		this.version = version;
	}

	@Override
	public boolean isOptional() {
		return optional;
	}
	
	/**
	 * Sets optional flag. 
	 * @param optional optional flag
	 */
	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	/**
	 * Returns number of defined resources.
	 * @return number of resources
	 */
	@Override
	public synchronized int getResourceCount() {
		return resourceIds.size();
	}

	/**
	 * Returns defined resource at given index. 
	 * @param index index (between 0 and count - 1)
	 * @return resource
	 */
	@Override
	public synchronized Resource getResource(int index) {
		// An index outside 0 to count - 1 throws from Vector.get.
		String resourceId = resourceIds.get(index);
		return getResource(resourceId);
	}
	
	/**
	 * Returns defined resource with given ID. 
	 * @param id resource ID
	 * @return resource
	 */
	@Override
	public synchronized Resource getResource(String id) {
		// An unknown ID throws instead of returning null. A null ID throws NullPointerException
		// from Hashtable.
		Resource resource = resources.get(id);
		if (resource == null)
			throw new UnknownIdentifierException("unknown resource id: " + id);
		return resource;
	}
	
	/**
	 * Returns IDs of all defined resources.
	 * @return resource IDs
	 */
	@Override
	public synchronized String[] getResourceIds() {
		// Returns a new array, so changing it does not affect the package.
		return resourceIds.toArray(new String[] {});
	}
	
	/**
	 * Adds resource. 
	 * @param aResource resource definition
	 */
	public synchronized void addResource(Resource aResource) { 
		if (aResource == null)
			throw new IllegalArgumentException("invalid resource");
		// The duplicate check runs before either collection is touched, so a rejected resource
		// leaves both unchanged.
		if (resources.get(aResource.getId()) != null)
			throw new DuplicateIdentifierException("duplicate id: " + aResource.getId());
		resourceIds.add(aResource.getId());
		resources.put(aResource.getId(), aResource); 
	}
	
	/**
	 * Removes resource. 
	 * @param aResource resource definition
	 */
	public synchronized void removeResource(Resource aResource) { 
		if (aResource == null)
			throw new IllegalArgumentException("invalid resource");
		if (resources.get(aResource.getId()) == null)
			throw new UnknownIdentifierException("unknown resource id: " + aResource.getId());
		// The list holds each ID once, because addResource rejects duplicates, so removing the
		// first occurrence removes it fully.
		resourceIds.remove(aResource.getId());
		resources.remove(aResource.getId()); 
	}

}
