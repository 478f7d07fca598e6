package net.belvador.hermes.remote;

/**
 * Rule by which a package version must match the version of a dependency.
 */
public enum MatchingRule {

	/** Versions must be equal. */
	EQUAL("equal"),
	/** Same major and minor number, and not lower. */
	EQUIVALENT("equivalent"),
	/** Same major number, and not lower. */
	COMPATIBLE("compatible"),
	/** Greater than or equal. */
	GREATER_OR_EQUAL("greater-or-equal");

	private final String code;

	private MatchingRule(String aCode) {
		this.code = aCode;
	}

	/**
	 * Returns the rule for a manifest's match code.
	 * @param aCode match code
	 * @return matching rule
	 * @throws IllegalArgumentException if the code is unknown
	 */
	public static MatchingRule fromCode(String aCode) {
		for (MatchingRule rule : values()) {
			if (rule.code.equals(aCode))
				return rule;
		}
		throw new IllegalArgumentException("invalid matching rule: " + aCode);
	}
}
