/*
 * Checks version parsing and equality, and the four matching rules applied through
 * ResourceUtil.satifies. satisfies builds a package named lib at the actual version and a
 * dependency on lib at the required version with the given rule code.
 */
package net.belvador.hermes.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.belvador.hermes.remote.impl.DependencyImpl;
import net.belvador.hermes.remote.impl.PackageImpl;
import net.belvador.hermes.remote.impl.RepositoryImpl;
import net.belvador.hermes.util.ResourceUtil;

import org.junit.jupiter.api.Test;

public class VersionTest {

	/**
	 * @return true, if a package of the actual version satisfies a dependency on the required one
	 */
	private static boolean satisfies(String aRule, String aRequired, String anActual) {
		PackageImpl target = new PackageImpl(new RepositoryImpl("repository", "file:/repository.xml"), "lib");
		target.setVersion(Version.parse(anActual));
		return ResourceUtil.satifies(DependencyImpl.create(null, "lib", aRequired, aRule), target);
	}

	@Test
	public void versionAndMatchingRules() {
		assertEquals(Version.parse("1.2"), Version.parse("1.2.0"));
		assertEquals(Version.parse("10.0.3"), Version.parse(Version.parse("10.0.3").toString()));
		// The pattern accepts only one to three dot-separated digit groups, so a trailing dot, a
		// fourth part, a letter or a sign is rejected.
		for (String text : new String[] { null, "", "1.", "1.2.3.4", "1.a", "-1" }) {
			assertThrows(IllegalArgumentException.class, () -> Version.parse(text));
		}
		assertThrows(IllegalArgumentException.class, () -> MatchingRule.fromCode("greater"));

		assertTrue(satisfies("equal", "1.2", "1.2.0"));
		assertFalse(satisfies("equal", "1.2", "1.2.1"));
		assertTrue(satisfies("equivalent", "1.2.1", "1.2.5"));
		assertFalse(satisfies("equivalent", "1.2", "1.3"));
		assertFalse(satisfies("equivalent", "1.2.1", "1.2"));
		// Parts are compared as numbers: minor 10 is above minor 2, so 1.10 is not lower than 1.2.
		assertTrue(satisfies("compatible", "1.2", "1.10"));
		assertFalse(satisfies("compatible", "1.2", "2.0"));
		assertFalse(satisfies("compatible", "1.2", "1.1.9"));
		assertTrue(satisfies("greater-or-equal", "1.2", "3.0"));
		// 1.9.9 is below 1.10 because its minor 9 is below 10, whatever the micro number.
		assertFalse(satisfies("greater-or-equal", "1.10", "1.9.9"));
	}
}
