/*
 * Runs the updater's main class end to end in a separate JVM and checks its exit code, the files
 * it installs and the text it writes. Each test writes served files and repository manifests into
 * the temporary folder, then starts the child with hermes, passing system properties and program
 * arguments. It then reads out.txt, hermes_log.txt or files under root. The manifest, pack and
 * checked helpers build manifest XML as plain strings. One test drives HermesUpdater in this
 * process instead, one serves files from an embedded HTTP server, and two start a jar built from
 * the nested Launcher class.
 */
package net.belvador.hermes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.GZIPOutputStream;

import net.belvador.hermes.remote.Version;
import net.belvador.hermes.util.ResourceUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs Hermes as a child process (it ends with System.exit) in a temporary folder, which is its
 * working directory and holds the served files, the manifests and the root folder.
 */
public class HermesTest {

	/**
	 * manifest prepends this header so the manifest names a DTD;
	 * readsManifestWithoutDoctypeWhenNotValidating writes its manifest without it and turns
	 * validation off.
	 */
	private static final String DOCTYPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE repository PUBLIC \"-//HUF//Java Update-Repository Manifest 1.0\" \"repository.dtd\">\n";

	/**
	 * With this property the gzip file served as data.gz ends up as plain text, so gzip("data") is
	 * read back as "data".
	 */
	private static final String UNPACK = "<property id=\"unpack\" value=\"true\"/>";

	/**
	 * Fresh for each test and used as the child's working directory, so out.txt and hermes_log.txt
	 * are written here.
	 */
	@TempDir
	Path dir;

	/**
	 * The program's launcher class, written into a jar by {@link #launcherJar()}.
	 */
	public static class Launcher {
		public static void main(String[] args) {
			// Prints the arguments joined by commas, then the suffix property: launcher arguments
			// "a b" and VM argument -Dsuffix=! give "launched a,b!".
			System.out.println("launched " + String.join(",", args) + System.getProperty("suffix", ""));
		}
	}

	/**
	 * Runs Hermes with the given arguments; those starting with -D are passed to the VM.
	 * @return the exit code
	 */
	private int hermes(String... args) throws Exception {
		// Uses the running JVM's java binary and, as class path, the folder or jar that Hermes was
		// loaded from; headless mode lets AWT classes load without a display.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-cp", new File(Hermes.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()));
		// Arguments starting with -D must come before the class name, or the JVM would pass them
		// to main instead of setting them as system properties; hermes(root(), "-repo", x) becomes
		// java ... -D<root> <Hermes> -repo x.
		for (String arg : args) {
			if (arg.startsWith("-D")) {
				command.add(arg);
			}
		}
		command.add(Hermes.class.getName());
		for (String arg : args) {
			if (!arg.startsWith("-D")) {
				command.add(arg);
			}
		}
		// Standard error goes into the same out.txt, and each run replaces that file, so a check
		// only sees output from the latest run.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("out.txt").toFile()).start();
		// A child that hangs, for instance while waiting on a launched program, is killed after 30
		// seconds, and its output goes into the failure message.
		if (!process.waitFor(30, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError("Hermes did not end: " + read("out.txt"));
		}
		// The tests expect 0 after a successful run and 1 after any failure.
		return process.exitValue();
	}

	private String read(String aPath) throws IOException {
		return Files.readString(dir.resolve(aPath));
	}

	private Path write(String aPath, byte[] data) throws IOException {
		// Parent folders are created first, so nested paths such as root/app/data.txt can be
		// written straight away.
		Path file = dir.resolve(aPath);
		Files.createDirectories(file.getParent());
		return Files.write(file, data);
	}

	/**
	 * Writes a manifest with the DOCTYPE line and the given repository body.
	 * @return its file: URL, in the form file:/path that the registry keeps
	 */
	private String manifest(String aName, String aRepository) throws IOException {
		return write(aName, (DOCTYPE + aRepository).getBytes(StandardCharsets.UTF_8)).toFile().toURI().toString();
	}

	/**
	 * @return a package holding one resource stored at app/[id]
	 */
	private static String pack(String anId, String aVersion, String aLocation, String aProperties) {
		// Example: pack("a", "1.0", "file:/x", "") gives a package a of version 1.0 whose single
		// resource a is fetched from file:/x and stored at app/a under the root.
		return "<package id=\"" + anId + "\" version=\"" + aVersion + "\"><resource id=\"" + anId + "\" location=\"" + aLocation
				+ "\" path=\"app/" + anId + "\">" + aProperties + "</resource></package>";
	}

	/**
	 * @return the properties that have a resource validated against the SHA-256 digest of the data
	 */
	private static String checked(byte[] data) throws Exception {
		// HexFormat.of() formats lower-case hex; the checksum goes into the element text rather
		// than a value attribute.
		String checksum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
		return "<property id=\"validate\" value=\"true\"/><property id=\"checkType\" value=\"SHA-256\"/>"
				+ "<property id=\"checksum\">" + checksum + "</property>";
	}

	private static byte[] gzip(String aText) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream writes the gzip trailer, so the bytes are taken only after the try
		// block.
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(aText.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	private String root() {
		// hermes() moves this -D argument before the class name, so it sets the root folder to
		// dir/root.
		return "-D" + Hermes.UPDATER_ROOT_PROPERTY + "=" + dir.resolve("root");
	}

	private Path launcherJar() throws IOException {
		// Manifest writes its main attributes only when Manifest-Version is set, so without it
		// Main-Class would be lost.
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Launcher.class.getName());
		// For the nested class the entry is net/belvador/hermes/HermesTest$Launcher.class, copied
		// byte for byte from the test class path as the jar's only class.
		String entry = Launcher.class.getName().replace('.', '/') + ".class";
		Path jar = dir.resolve("launcher.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest);
				InputStream in = Launcher.class.getResourceAsStream("/" + entry)) {
			out.putNextEntry(new JarEntry(entry));
			in.transferTo(out);
		}
		return jar;
	}

	@Test
	public void helpPrintsUsage() throws Exception {
		assertEquals(0, hermes("-help"));
		// Usage goes to standard output, which hermes() redirects into out.txt.
		assertTrue(read("out.txt").contains("java -jar hermes.jar [Options]"));
	}

	@Test
	public void updatesFromFileManifestAndSkipsUpToDateFiles() throws Exception {
		// its SHA-256 digest starts with zeros
		byte[] hello = "hello 262".getBytes(StandardCharsets.UTF_8);
		// The folder name contains "$1", so the repository location that replaces ${repository} in
		// the hello.txt location contains a dollar sign.
		Path served = write("srv$1/hello.txt", hello);
		Path packed = write("srv/data.gz", gzip("data"));
		String repository = manifest("repository.xml", "<repository id=\"demo\" location=\"" + served.getParent().toUri() + "\">"
				+ pack("hello.txt", "1.0", "${repository}hello.txt", checked(hello))
				+ pack("data.txt", "1.0", packed.toUri().toString(), UNPACK) + "</repository>");

		// The first run fetches both files: hello.txt through the ${repository} location, checked
		// against its digest, and data.txt unpacked from gzip.
		assertEquals(0, hermes(root(), "-repo", repository));
		assertEquals("hello 262", read("root/app/hello.txt"));
		assertEquals("data", read("root/app/data.txt"));

		// a transfer would now fail, as the served files are gone
		Files.delete(served);
		Files.delete(packed);
		// Exit code 0 with both sources deleted shows that files whose stored version matches the
		// package are not transferred again.
		assertEquals(0, hermes(root(), "-repo", repository));
	}

	@Test
	public void updatesThroughLibraryApi() throws Exception {
		Path served = write("srv/hello.txt", "hello".getBytes(StandardCharsets.UTF_8));
		// Runs in this JVM with the root folder passed to the constructor; update returns true on
		// success instead of exiting.
		HermesUpdater updater = new HermesUpdater(dir.resolve("root").toFile());
		updater.addRepositoryURL(manifest("repository.xml", "<repository id=\"demo\">" + pack("hello.txt", "1.2", served.toUri().toString(), "")
				+ "</repository>"));

		assertTrue(updater.update());
		assertEquals("hello", read("root/app/hello.txt"));
		// The installed file carries the package version 1.2, which ResourceUtil reads back from
		// the file.
		assertEquals(Version.parse("1.2"), ResourceUtil.loadResourceVersion(dir.resolve("root/app/hello.txt").toFile()));
	}

	@Test
	public void refusesInvalidOrMissingManifest() throws Exception {
		// The package has no version attribute, so loading fails and the run exits with 1.
		String invalid = manifest("invalid.xml", "<repository id=\"demo\"><package id=\"p\"/></repository>");
		assertEquals(1, hermes(root(), "-repo", invalid));
		assertTrue(read("hermes_log.txt").contains("parsing failed for repository location: " + invalid));

		// A well-formed file URL to a file that does not exist gives a different message than a
		// failed parse.
		String missing = dir.resolve("missing.xml").toFile().toURI().toString();
		assertEquals(1, hermes(root(), "-repo", missing));
		assertTrue(read("hermes_log.txt").contains("unable to load repository manifest: " + missing));

		// A bare name is not a URL, so the run fails before any manifest is loaded.
		assertEquals(1, hermes(root(), "-repo", "missing.xml"));
		assertTrue(read("hermes_log.txt").contains("malformed repository URL: missing.xml"));
	}

	@Test
	public void readsManifestWithoutDoctypeWhenNotValidating() throws Exception {
		Path served = write("srv/hello.txt", "hello".getBytes(StandardCharsets.UTF_8));
		Path repository = write("repository.xml", ("<repository id=\"demo\">" + pack("hello.txt", "1.0", served.toUri().toString(), "")
				+ "</repository>").getBytes(StandardCharsets.UTF_8));

		// Only the validation property turns off checking against the DTD; the manifest has no
		// DOCTYPE line and is still read.
		assertEquals(0, hermes(root(), "-D" + Hermes.UPDATER_VALIDATING_PROPERTY + "=false", "-repo", repository.toUri().toString()));
		assertEquals("hello", read("root/app/hello.txt"));
	}

	@Test
	public void updatesIntoWorkingDirectoryWithoutRoot() throws Exception {
		Path served = write("srv/hello.txt", "hello".getBytes(StandardCharsets.UTF_8));
		String repository = manifest("repository.xml", "<repository id=\"demo\">" + pack("hello.txt", "1.0", served.toUri().toString(), "")
				+ "</repository>");

		// Without the root property the resource path app/hello.txt is resolved against the
		// working directory.
		assertEquals(0, hermes("-repo", repository));
		assertEquals("hello", read("app/hello.txt"));
	}

	@Test
	public void readsVersionOfUnstampedFileFromItsName() throws Exception {
		// This existing file holds no version stamp and no version in its name, so the package
		// version 1.0 is taken as newer.
		write("root/app/data.txt", "old".getBytes(StandardCharsets.UTF_8));
		// The file name ends in _2.0, which is read as version 2.0 and equals the package version.
		write("root/app/tool_2.0.txt", "tool".getBytes(StandardCharsets.UTF_8));
		Path served = write("srv/data.txt", "new".getBytes(StandardCharsets.UTF_8));
		String repository = manifest("repository.xml", "<repository id=\"demo\">" + pack("data.txt", "1.0", served.toUri().toString(), "")
				+ pack("tool_2.0.txt", "2.0", dir.resolve("srv/missing.txt").toUri().toString(), "") + "</repository>");

		// data.txt has no version and is replaced; tool_2.0.txt is up to date, so its missing file is not fetched
		assertEquals(0, hermes(root(), "-repo", repository));
		assertEquals("new", read("root/app/data.txt"));
	}

	@Test
	public void updatesOverHttpWithConfigFile() throws Exception {
		Path served = write("srv/hello.txt", "hello".getBytes(StandardCharsets.UTF_8));
		// Binds to port 0 on the loopback address, so the system picks a free port, read back
		// through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Path file = served.resolveSibling(exchange.getRequestURI().getPath().substring(1));
			// A request path such as /hello.txt is resolved against the srv folder, so
			// repository.xml is served from there as well.
			byte[] body = Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
			// A length of -1 sends no body with the 404; a length of 0 would mean a body of
			// unknown length.
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			manifest("srv/repository.xml", "<repository id=\"web\">" + pack("hello.txt", "1.0", base + "hello.txt", "") + "</repository>");
			// The config file holds the same key=value pairs that are otherwise given as system
			// properties.
			write("update.ini", (Hermes.UPDATER_REPOSITORY_PROPERTY + "=" + base + "repository.xml\n"
					+ Hermes.UPDATER_ROOT_PROPERTY + "=" + dir.resolve("root") + "\n").getBytes(StandardCharsets.UTF_8));

			assertEquals(0, hermes("-config", "update.ini"));
			assertEquals("hello", read("root/app/hello.txt"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void wrongChecksumFailsAndKeepsOldVersion() throws Exception {
		byte[] hello = "hello".getBytes(StandardCharsets.UTF_8);
		String location = write("srv/hello.txt", hello).toUri().toString();
		// The first run installs version 1.0 of hello.txt, whose content matches its checksum.
		assertEquals(0, hermes(root(), "-repo", manifest("repository.xml", "<repository id=\"demo\">"
				+ pack("hello.txt", "1.0", location, checked(hello)) + "</repository>")));

		write("srv/hello.txt", "hello again".getBytes(StandardCharsets.UTF_8));
		// Version 1.1 asks for a new transfer, but the checksum still belongs to the old content,
		// so the new "hello again" data fails validation.
		String repository = manifest("repository.xml", "<repository id=\"demo\">" + pack("hello.txt", "1.1", location, checked(hello))
				+ "</repository>");
		assertEquals(1, hermes(root(), "-repo", repository));
		assertTrue(read("hermes_log.txt").contains("checksum validation failed"));
		assertFalse(read("hermes_log.txt").contains("transfer finished"));
		// the old file keeps its version, so the next run tries again
		assertEquals(1, hermes(root(), "-repo", repository));
		assertEquals("hello", read("root/app/hello.txt"));
	}

	@Test
	public void fullDiskFailsTransfer() throws Exception {
		Path full = Path.of("/dev/full");
		// /dev/full exists only on some systems; elsewhere the test is skipped instead of failing.
		assumeTrue(Files.exists(full));
		String location = write("srv/hello.txt", "hello".getBytes(StandardCharsets.UTF_8)).toUri().toString();
		// the temporary file is written to a device that is always full
		Files.createDirectories(dir.resolve("root/app"));
		// The symbolic link sits where the temporary download file goes, so every write to it
		// fails because the device is full.
		Files.createSymbolicLink(dir.resolve("root/app/~hello.txt.tmp"), full);

		assertEquals(1, hermes(root(), "-repo", manifest("repository.xml", "<repository id=\"demo\">" + pack("hello.txt", "1.0", location, "")
				+ "</repository>")));
		assertTrue(read("hermes_log.txt").contains("data transfer failed"));
		// NOFOLLOW_LINKS makes even a dangling link named hello.txt count, so no target file of
		// any kind may be left behind.
		assertFalse(Files.exists(dir.resolve("root/app/hello.txt"), LinkOption.NOFOLLOW_LINKS));
	}

	@Test
	public void unsatisfiedDependencyFails() throws Exception {
		// lib 1.3 has major number 1 while the dependency needs 2.0 under the compatible rule,
		// which requires the same major number.
		String repository = manifest("repository.xml", "<repository id=\"demo\">"
				+ "<package id=\"app\" version=\"1.0\"><dependency packageId=\"lib\" version=\"2.0\" match=\"compatible\"/></package>"
				+ "<package id=\"lib\" version=\"1.3\"/></repository>");

		assertEquals(1, hermes(root(), "-repo", repository));
		assertTrue(read("hermes_log.txt").contains("package demo::lib does not satisfy dependency of demo::app"));
	}

	@Test
	public void followsLinksAndResolvesDependencyByAliasOrLocation() throws Exception {
		Path served = write("srv/hello.txt", "hello".getBytes(StandardCharsets.UTF_8));
		String tools = manifest("tools.xml", "<repository id=\"tools\">" + pack("hello.txt", "1.0", served.toUri().toString(), "")
				+ "</repository>");
		String libs = manifest("libs.xml", "<repository id=\"libs\"><package id=\"lib\" version=\"2.0.3\"/></repository>");
		// One dependency names the tools repository by the alias of its link; the other names libs
		// by its URL, both as repositoryId and as location. lib 2.0.3 meets 2.0 under the
		// equivalent rule: same major and minor number, and not lower.
		String repository = manifest("repository.xml", "<repository id=\"demo\">"
				+ "<link location=\"" + tools + "\" alias=\"tools\"/><package id=\"app\" version=\"1.0\">"
				+ "<dependency repositoryId=\"tools\" packageId=\"hello.txt\" version=\"1.0\" match=\"equal\"/>"
				+ "<dependency repositoryId=\"" + libs + "\" location=\"" + libs + "\" packageId=\"lib\" version=\"2.0\" match=\"equivalent\"/>"
				+ "</package></repository>");

		assertEquals(0, hermes(root(), "-repo", repository));
		// hello.txt is installed although it is only in the linked tools repository.
		assertEquals("hello", read("root/app/hello.txt"));
	}

	@Test
	public void startsExternLauncherWithArguments() throws Exception {
		// VM and launcher arguments are space-separated lists; -Dunused=1 has no effect on the
		// output, while -Dsuffix=! adds the final "!".
		assertEquals(0, hermes("-D" + Hermes.VM_ARGUMENTS_PROPERTY + "=-Dunused=1 -Dsuffix=!", "-D" + Hermes.LAUNCHER_ARGUMENTS_PROPERTY + "=a b",
				"-launcher", launcherJar().toString()));
		Path out = dir.resolve("launcher_out.txt");
		// hermes may exit before the launched program has written its line, so this polls up to
		// 300 times 100 ms, 30 seconds, until launcher_out.txt holds a full line.
		for (int i = 0; i < 300 && !(Files.exists(out) && read("launcher_out.txt").contains("\n")); i++) {
			Thread.sleep(100);
		}
		assertEquals("launched a,b!", read("launcher_out.txt").trim());
	}

	@Test
	public void runsInlineLauncherAndEnds() throws Exception {
		String repository = manifest("repository.xml", "<repository id=\"demo\"><package id=\"empty\" version=\"1.0\"/></repository>");

		// hermes fails unless the child ends by itself
		assertEquals(0, hermes("-D" + Hermes.LAUNCHER_MODE_PROPERTY + "=inline", "-D" + Hermes.LAUNCHER_ARGUMENTS_PROPERTY + "=a b",
				"-repo", repository, "-launcher", launcherJar().toString()));
		// In inline mode the launcher's main runs in the updater's JVM, so its line appears in
		// out.txt.
		assertEquals("launched a,b", read("out.txt").trim());

		// without arguments, main gets an empty array
		assertEquals(0, hermes("-D" + Hermes.LAUNCHER_MODE_PROPERTY + "=inline", "-repo", repository, "-launcher", launcherJar().toString()));
		assertEquals("launched", read("out.txt").trim());
	}

}
