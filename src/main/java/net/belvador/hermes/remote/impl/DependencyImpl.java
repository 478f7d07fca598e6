package net.belvador.hermes.remote.impl;

import net.belvador.hermes.remote.Dependency;
import net.belvador.hermes.remote.MatchingRule;
import net.belvador.hermes.remote.Version;

/**
 * Dependency to another package. 
 */
public class DependencyImpl implements Dependency { 
	
	/**
	 * All fields are set through setters without null checks.
	 */
	private String repositoryId; 
	private String packageId; 
	private String repositoryLocation;
	private Version version; 
	private MatchingRule matchingRule;

	/**
	 * Factory method. 
	 * @param aRepositoryId ID of target repository
	 * @param aPackageId ID of target package
	 * @param aVersion version decimal (as string)
	 * @param aMatchingRule matching rule code
	 * @return new dependency
	 */
	public static DependencyImpl create(String aRepositoryId, String aPackageId, 
			String aVersion, String aMatchingRule) {
		// create leaves repositoryLocation null; it must be set separately through
		// setRepositoryLocation.
		DependencyImpl dependency = new DependencyImpl();
		dependency.setRepositoryId(aRepositoryId);
		dependency.setPackageId(aPackageId);
		// Version.parse and MatchingRule.fromCode run here, so anything they throw comes out of
		// create.
		dependency.setVersion(Version.parse(aVersion));
		dependency.setMatchingRule(MatchingRule.fromCode(aMatchingRule));
		return dependency;
	}
	
	@Override
	public String getRepositoryId() {
		return repositoryId;
	}
	
	@Override
	public String getPackageId() {
		return packageId;
	}
	
	@Override
	public Version getVersion() {
		return version;
	}
	
	@Override
	public MatchingRule getMatchingRule() {
		return matchingRule;
	}
	
	/**
	 * Sets repository ID.
	 * @param repositoryId the ID of the dependent repository
	 */
	public void setRepositoryId(String repositoryId) {
		this.repositoryId = repositoryId;
	}

	/**
	 * Sets package ID.
	 * @param packageId the ID of the dependent package
	 */
	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	/**
	 * Sets version used for matching.
	 * @param version the version of the dependent package
	 */
	public void setVersion(Version version) {
		this.version = version;
	}

	/**
	 * Sets the way the dependency must match.
	 * @param matchingRule the matching rule
	 */
	public void setMatchingRule(MatchingRule matchingRule) {
		this.matchingRule = matchingRule;
	}

	@Override
	public String getRepositoryLocation() {
		return repositoryLocation;
	}

	public void setRepositoryLocation(String repositoryLocation) {
		this.repositoryLocation = repositoryLocation;
	}
}
