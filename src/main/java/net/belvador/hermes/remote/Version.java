package net.belvador.hermes.remote;

/**
 * Version of a package: up to three dot-separated numbers (major.minor.micro); a missing part
 * counts as 0, so "1.2" equals "1.2.0".
 */
public final class Version {

	private final int major;
	private final int minor;
	private final int micro;

	/**
	 * Normal constructor.
	 * @param aMajor major number
	 * @param aMinor minor number
	 * @param aMicro micro number
	 */
	private Version(int aMajor, int aMinor, int aMicro) {
		this.major = aMajor;
		this.minor = aMinor;
		this.micro = aMicro;
	}

	/**
	 * Parses a version text such as "1", "1.2" or "1.2.3".
	 * @param aVersion version text
	 * @return version
	 * @throws IllegalArgumentException if the text is null or no version
	 */
	public static Version parse(String aVersion) {
		if (aVersion == null || !aVersion.matches("\\d+(\\.\\d+){0,2}"))
			throw new IllegalArgumentException("invalid version: " + aVersion);
		String[] parts = (aVersion + ".0.0").split("\\.");
		return new Version(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
	}

	/**
	 * Compares major, then minor, then micro number.
	 * @param other version to compare with
	 * @return negative, zero or positive as this version is lower, equal or greater
	 */
	private int compareTo(Version other) {
		if (major != other.major)
			return Integer.compare(major, other.major);
		if (minor != other.minor)
			return Integer.compare(minor, other.minor);
		return Integer.compare(micro, other.micro);
	}

	/**
	 * Returns true, if this version is greater than the other.
	 * @param other version to compare with
	 * @return true, if greater
	 */
	public boolean isGreaterThan(Version other) {
		return compareTo(other) > 0;
	}

	/**
	 * Returns true, if this version is greater than or equal to the other.
	 * @param other version to compare with
	 * @return true, if greater or equal
	 */
	public boolean isGreaterOrEqualTo(Version other) {
		return compareTo(other) >= 0;
	}

	/**
	 * Returns true, if this version has the same major number and is not lower.
	 * @param other version to compare with
	 * @return true, if compatible
	 */
	public boolean isCompatibleWith(Version other) {
		return major == other.major && isGreaterOrEqualTo(other);
	}

	/**
	 * Returns true, if this version has the same major and minor number and is not lower.
	 * @param other version to compare with
	 * @return true, if equivalent
	 */
	public boolean isEquivalentTo(Version other) {
		return minor == other.minor && isCompatibleWith(other);
	}

	/**
	 * Two versions are equal, if all three numbers match.
	 */
	@Override
	public boolean equals(Object obj) {
		return (obj instanceof Version) && compareTo((Version)obj) == 0;
	}

	@Override
	public int hashCode() {
		return (major * 31 + minor) * 31 + micro;
	}

	/**
	 * Returns "major.minor.micro", which {@link #parse(String)} reads back.
	 */
	@Override
	public String toString() {
		return major + "." + minor + "." + micro;
	}
}
