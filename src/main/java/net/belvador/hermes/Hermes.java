package net.belvador.hermes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import net.belvador.hermes.ui.UpdaterTrayUI;

/**
 * The main class. All startup information is retrieved here. A configuration (properties-file) can be loaded or program arguments
 * can be passed as program options. Hermes also loads the launcher and executes it either in the same process (inline mode) or in a new one (extern
 * mode).
 * <br/>
 * <br/>
 * @see HermesUpdater
 * @see ResourceInformation
 */
public class Hermes
{

	private static final int MAJOR   = 1;

	private static final int MINOR   = 0;

	/**
	 * Keeps only the digits of the revision marker, so "$Revision: 123 $" gives 123. If no digits
	 * remain, or too many for an int, parseInt throws and the revision is 0.
	 */
	private static int createRevision()
	{
		int revision = 0;

		try {
			String revisionString = "$Revision$";
			revisionString = revisionString.replaceAll("[^0-9]", "");
			revision = Integer.parseInt(revisionString);
		} catch (NumberFormatException e) {
			revision = 0;
		}

		return revision;
	}

	private static final int REVISION = createRevision();

	public static int getMajorVersion()
	{
		return MAJOR;
	}

	public static int getMinorVersion()
	{
		return MINOR;
	}

	public static int getRevision()
	{
		return REVISION;
	}

	public static String getVersionString()
	{
		// With MAJOR 1, MINOR 0 and revision 123 this yields "1.0.123".
		return String.format("%d.%d.%d", MAJOR, MINOR, REVISION);
	}

	/**
	 * if set, the application properties will be loaded from a file having this name. Default value is {@link #DEFAULT_CONFIG_FILE}
	 */
	public static final String CONFIG_FILE_PROPERTY        = "net.belvador.hermes.config.file";

	/**
	 * if set to 'false' all repository urls will be processed with java.net.URLDecoder.decode.
	 * You should only set this property to 'true' if you are sure that all URLs are valid. Default value is {@value #DEFAULT_URL_RAW}
	 */
	public static final String URL_RAW_PROPERTY            = "net.belvador.hermes.url.raw";

	/**
	 * the character that separates urls for the repositories property. Default value is {@value #DEFAULT_URL_SEPARATOR}
	 */
	public static final String URL_SEPARATOR_PROPERTY      = "net.belvador.hermes.url.separator";

	/**
	 * the path to the log-file
	 */
	public static final String LOG_FILE_PROPERTY           = "net.belvador.hermes.log.file";

	/**
	 * log-level; any value accepted by java.util.logging.Level.parse (e.g. OFF, SEVERE, WARNING, INFO, FINE, FINER, FINEST, ALL)
	 */
	public static final String LOG_LEVEL_PROPERTY          = "net.belvador.hermes.log.level";

	/**
	 * the updater's root folder; all files are loaded into this folder
	 */
	public static final String UPDATER_ROOT_PROPERTY       = "net.belvador.hermes.updater.root";

	/**
	 * list of URLs that define repositories; URLs must be separated by {@link #URL_SEPARATOR_PROPERTY}
	 * the updater will check these locations for new or outdated packages
	 */
	public static final String UPDATER_REPOSITORY_PROPERTY = "net.belvador.hermes.updater.repositories";

	/**
	 * if true, validation is enabled (default) - disabling validation should only be used for testing.
	 */
	public static final String UPDATER_VALIDATING_PROPERTY = "net.belvador.hermes.updater.validating";

	/**
	 * the jar-file that contains the launcher - if left empty the update will terminate without executing the launcher
	 */
	public static final String LAUNCHER_FILE_PROPERTY      = "net.belvador.hermes.launcher.file";

	/**
	 * the working directory of the launcher - if left empty, the current working directory is used
	 */
	public static final String LAUNCHER_DIRECTORY_PROPERTY = "net.belvador.hermes.launcher.directory";

	/**
	 * the launcher mode can be inline (executed in the same process) or extern (executed in a new process; default)
	 */
	public static final String LAUNCHER_MODE_PROPERTY      = "net.belvador.hermes.launcher.mode";

	/**
	 * the fully qualified name of the launcher class; this is only used when using 'inline' as launcher mode; the lookup of the main-class in the jar-file's manifest is avoided this way
	 */
	public static final String LAUNCHER_CLASS_PROPERTY     = "net.belvador.hermes.launcher.class";

	/**
	 * arguments passed to the launcher; the main-method's parameter array is directly filled with these values; if you have multiple args separate them by ' '
	 */
	public static final String LAUNCHER_ARGUMENTS_PROPERTY = "net.belvador.hermes.launcher.arguments";

	/**
	 * the arguments passed to the new virtual machine
	 */
	public static final String VM_ARGUMENTS_PROPERTY       = "net.belvador.hermes.vm.arguments";

	/**
	 * the default separator is ';'
	 */
	public static final String DEFAULT_URL_SEPARATOR       = ";";

	/**
	 * The default configuration file is 'hermes.ini'. You can specify a different file by passing the -config argument.
	 * The arguments file path must be absolute or relative to the program's working directory.
	 */
	public static final String DEFAULT_CONFIG_FILE         = "hermes.ini";

	/**
	 * the default log file to which all log data is streamed
	 */
	public static final String DEFAULT_LOG_FILE            = "hermes_log.txt";

	/**
	 * the default log level - regular information
	 */
	public static final String DEFAULT_LOG_LEVEL           = Level.INFO.getName();

	public static final String DEFAULT_UPDATER_VALIDATING  = Boolean.toString(true);

	public static final String DEFAULT_URL_RAW             = Boolean.toString(false);

	public static final String LAUNCHER_MODE_INLINE        = "inline";

	public static final String LAUNCHER_MODE_EXTERN        = "extern";

	public static final String DEFAULT_LAUNCHER_MODE       = LAUNCHER_MODE_EXTERN;

	public static void main(String[] args)
	{
		try {
			new Hermes().start(args);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	private Logger     logger;

	private Properties properties;

	/**
	 * used as default (dummy) handler until the log file is set up; the StreamHandler puts all log-data into System.out
	 */
	private final Handler dummyHandler;

	private Hermes() throws Exception
	{

		// Records are written to System.out until initLog installs the file handler, so failures
		// while parsing arguments or reading the config are still visible.
		this.dummyHandler = new StreamHandler(System.out, new SimpleFormatter());

		logger = Logger.getLogger("hermes.logger");
		// Without this, records would also reach the root logger's console handler and be printed
		// twice.
		logger.setUseParentHandlers(false);
		logger.addHandler(dummyHandler);

		// System properties act as defaults, so any key given with -D applies unless the arguments
		// or the config file set it.
		properties = new Properties(System.getProperties());

	}

	/**
	 * The order matters. Arguments come first so -config can choose the config file. The config is
	 * read before initLog so the log file and level can come from it. The launcher only starts
	 * after the update. Every failing step exits with status 1.
	 */
	private void start(String[] args)
	{

		try {
			parseArguments(args);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to parse arguments", e);
			exit(1);
		}

		try {
			readConfig();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to read config", e);
			exit(1);
		}

		try {
			initLog();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to init log", e);
			exit(1);
		}

		try {
			performUpdate();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to perform update", e);
			exit(1);
		}

		try {
			startLauncher();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to start launcher", e);
			exit(1);
		}

	}

	private void performUpdate() throws Exception
	{

		String value = properties.getProperty(UPDATER_ROOT_PROPERTY, "");
		// Unset, the root is the working directory; new File("") would resolve paths against "/".
		HermesUpdater updater = new UpdaterTrayUI(new File(value).getAbsoluteFile());
		updater.setLogger(logger);

		value = properties.getProperty(UPDATER_VALIDATING_PROPERTY, DEFAULT_UPDATER_VALIDATING);
		updater.setValidating(Boolean.parseBoolean(value));

		value = properties.getProperty(UPDATER_REPOSITORY_PROPERTY);
		if (value == null || value.isEmpty()) {
			logger.info("No repositories defined - updater will exit");
			return;
		}

		// URLs are separated by the configured separator

		String separator = properties.getProperty(URL_SEPARATOR_PROPERTY, DEFAULT_URL_SEPARATOR);

		// split takes a regular expression, so separators such as "|" or "." must be escaped in
		// the configuration. Trailing empty entries are dropped, so "a;b;" gives two locations.
		String[] locations = value.split(separator);

		boolean keepRaw = Boolean.parseBoolean(properties.getProperty(URL_RAW_PROPERTY, DEFAULT_URL_RAW));

		for (String location : locations) {

			if (!keepRaw) {
				// Decoding turns escapes and '+' into characters, so "a%20b+c" becomes "a b c".
				location = URLDecoder.decode(location, "UTF-8");
			}

			updater.addRepositoryURL(location);

		}

		// A failed update exits with status 1, so the launcher is never started.
		if (!updater.update()) {
			logger.severe("update failed - updater will exit");
			exit(1);
		}

	}

	private void initLog() throws Exception
	{

		//set  log-level

		String level = properties.getProperty(LOG_LEVEL_PROPERTY, DEFAULT_LOG_LEVEL);
		// Level.parse also accepts numeric levels. An unknown name throws, and start then exits
		// with status 1.
		logger.setLevel(Level.parse(level));

		//init file handler

		String path = properties.getProperty(LOG_FILE_PROPERTY, DEFAULT_LOG_FILE);

		// FileOutputStream truncates an existing log file on every run. The file handler is added
		// before the console handler is removed, so no record is lost in between.
		StreamHandler handler = new StreamHandler(new FileOutputStream(path), new SimpleFormatter());
		handler.setLevel(logger.getLevel());
		logger.addHandler(handler);
		logger.removeHandler(dummyHandler);

	}

	private void parseArguments(String[] args) throws Exception
	{

		// Options that take a value consume the following argument. Unrecognised arguments are
		// ignored.
		for (int i = 0; i < args.length; i++) {

			switch (args[i]) {
				case "-help":
					// explainArguments ends the VM with status 0, so later arguments are never
					// processed.
					explainArguments();
					break;
				case "-h":
					explainArguments();
					break;
				case "-v":
					properties.put(LOG_LEVEL_PROPERTY, Level.ALL.getName());
					break;
				case "-config":
					// This only takes effect because readConfig runs after parseArguments.
					properties.put(CONFIG_FILE_PROPERTY, args[i + 1]);
					i++;
					break;
				case "-log":
					properties.put(LOG_FILE_PROPERTY, args[i + 1]);
					i++;
					break;
				case "-repo":
					properties.put(UPDATER_REPOSITORY_PROPERTY, args[i + 1]);
					i++;
					break;
				case "-launcher":
					properties.put(LAUNCHER_FILE_PROPERTY, args[i + 1]);
					i++;
					break;
			}

		}

	}

	private void explainArguments()
	{

		System.out.println("Usage: ");
		System.out.println("java -jar hermes.jar [Options]");
		System.out.println();
		System.out.println("Example: ");
		System.out.println(" java -jar hermes.jar -v -config myApp/update.ini");
		System.out.println("");
		System.out.println("Options:");
		System.out.println("");
		System.out.println(" -v                   sets the logger level to ALL (verbose mode)");
		System.out.println(" -config    < file>    config file from which to read properties; default hermes.ini");
		System.out.println(" -log       < file>    file to stream log data to; default hermes_log.txt");
		System.out.println(" -repo      <url>     list of repository manifest locations separated by ';'");
		System.out.println(" -launcher  < file>    jar-file to be executed when update operations are performed");

		System.exit(0);
	}

	private void readConfig() throws Exception
	{

		String value = properties.getProperty(CONFIG_FILE_PROPERTY, DEFAULT_CONFIG_FILE);

		final File configFile = new File(value);

		// A missing config file is not an error; values from the arguments and system properties
		// remain.
		if (configFile.exists()) {
			// Values loaded here replace those set from the command line for the same key.
			try (FileInputStream in = new FileInputStream(configFile)) {
				properties.load(in);
			}
		}

	}

	private void startLauncher() throws Exception
	{

		String launcherJar = properties.getProperty(LAUNCHER_FILE_PROPERTY);

		// Without a launcher the run ends here with status 0.
		if (launcherJar == null) {
			logger.info("no launcher found - updater will terminate");
			exit(0);
		}

		String launcherMode = properties.getProperty(LAUNCHER_MODE_PROPERTY, DEFAULT_LAUNCHER_MODE);

		if (LAUNCHER_MODE_EXTERN.equals(launcherMode)) {

			//prepare java parameter

			List<String> commands = new Vector<String>();
			commands.add("java");
			if (properties.getProperty(VM_ARGUMENTS_PROPERTY) != null) {
				// Split on single spaces, as the launcher arguments are, so each VM option is an
				// argument of its own.
				commands.addAll(Arrays.asList(properties.getProperty(VM_ARGUMENTS_PROPERTY).split(" ")));
			}
			commands.add("-jar");
			commands.add(launcherJar);
			if (properties.getProperty(LAUNCHER_ARGUMENTS_PROPERTY) != null) {
				commands.addAll(Arrays.asList(properties.getProperty(LAUNCHER_ARGUMENTS_PROPERTY).split(" ")));
			}

			//start launcher

			logger.info("Executing launcher: " + Arrays.toString(commands.toArray()));

			ProcessBuilder builder = new ProcessBuilder(commands);
			// Merging error output and sending it to a file means the child process never blocks
			// on an unread pipe. The relative path resolves against this process's working
			// directory.
			builder.redirectErrorStream(true);
			builder.redirectOutput(new File("launcher_out.txt"));

			if (properties.getProperty(LAUNCHER_DIRECTORY_PROPERTY) != null) {
				builder.directory(new File(properties.getProperty(LAUNCHER_DIRECTORY_PROPERTY)));
			}

			// The process is not waited for; the updater exits at once and the launcher keeps
			// running.
			builder.start();

			logger.info("Launcher started - updater will exit");
			exit(0);

		} else if (LAUNCHER_MODE_INLINE.equals(launcherMode)) {

			String className = properties.getProperty(LAUNCHER_CLASS_PROPERTY);

			if (className == null) {
				JarFile jarFile = null;
				try {
					jarFile = new JarFile(launcherJar);
					Manifest manifest = jarFile.getManifest();
					// Main-Class from the jar's manifest is used only when no launcher class is
					// configured.
					className = manifest.getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
				} finally {
					if (jarFile != null) {
						jarFile.close();
					}
				}
			}

			if (className == null) {
				throw new IllegalArgumentException("no launcher class defined");
			}

			URL[] urls = { new File(launcherJar).toURI().toURL() };

			@SuppressWarnings("resource")
			final URLClassLoader classLoader = new URLClassLoader(urls, getClass().getClassLoader());

			// Passing true runs the launcher class's static initialisers here.
			Class<?> launcherClass = Class.forName(className, true, classLoader);

			Method mainMethod = launcherClass.getMethod("main", new Class[] { String[].class });

			if (mainMethod == null) {
				throw new IllegalArgumentException("missing method 'main(String[] args)' in " + launcherClass.getName());
			}

			//prepare and pass launcher arguments

			Object[] args = new String[0];
			if (properties.getProperty(LAUNCHER_ARGUMENTS_PROPERTY) != null) {
				// Splitting on single spaces turns "a  b" into "a", "" and "b".
				args = properties.getProperty(LAUNCHER_ARGUMENTS_PROPERTY).split(" ");
			}

			//set the working directory, if any

			if (properties.getProperty(LAUNCHER_DIRECTORY_PROPERTY) != null) {
				File workingDir = new File(properties.getProperty(LAUNCHER_DIRECTORY_PROPERTY));
				// Only the user.dir property changes; the process's actual working directory stays
				// the same.
				System.setProperty("user.dir", workingDir.getAbsolutePath());
			}

			// Wrapping args in an Object[] makes invoke pass the String[] as the single parameter.
			// main runs on this thread, so this call returns only when it does.
			mainMethod.invoke(null, new Object[] { args });

		} else {
			//unknown launcher mode
			throw new IllegalArgumentException("invalid launcher mode: " + launcherMode);
		}

	}

	/**
	 * closes all handlers and exits the VM with given status
	 */
	private void exit(int status)
	{

		//close file handler to release lock

		for (Handler handler : logger.getHandlers()) {
			// Closing flushes records buffered by each StreamHandler and releases the log file
			// before the VM ends.
			if (handler instanceof StreamHandler) {
				handler.close();
			}
		}

		System.exit(status);

	}

}
