/*
 * Command-line entry point that validates flags, runs monitoring against a temporary copy of a
 * configuration directory, and removes that copy afterwards. main parses arguments into an
 * InternalParameters holder through isArgumentListOk. createMonitoringExecution then copies the
 * configuration, sets system properties and obtains routing, configuration and repositories
 * through non-OSGi providers. Monitoring runs until standard input yields a byte.
 * destroyMonitoringExecution finds the temporary directory again through a system property set by
 * createMonitoringExecution, so it must come after it.
 */
package com.zallador.events.console.cli;

import com.zallador.events.console.core.EventsConsoleInternalLaunchConfiguration;
import com.zallador.events.console.core.MessageFormatSetting;
import com.zallador.events.console.messages.Messages;
import com.zallador.events.console.runtime.MonitoringExecution;
import com.zallador.events.lic.LicenseManager;
import com.zallador.events.routing.EventRouting;
import com.zallador.events.routing.configuration.EventRoutingConfiguration;
import com.zallador.events.routing.configuration.RuntimeConfiguration;
import com.zallador.events.routing.configuration.nonosgi.EventRoutingConfigurationProvider;
import com.zallador.events.routing.nonosgi.EventRoutingProvider;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.nonosgi.RepositoriesFactory;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CommandLineInterface
{
	/**
	 * System property naming the OSGi install area, read by getSagHome.
	 */
	private static final String OSGI_INSTALL_DIR = "osgi.install.area";

	/**
	 * Holder for parsed flags: the sets drop duplicate event types and format settings, and the
	 * getters return read-only views, so values are added only through the add methods.
	 */
	public static class InternalParameters
	{
		private Set<String> eventTypes = new HashSet<String>();
		/**
		 * Null until a -c flag is parsed; isArgumentListOk treats null as a missing required flag.
		 */
		private Path configurationLocationPath;
		private Set<MessageFormatSetting> formatSettings = new HashSet<MessageFormatSetting>();

		public Set<String> getEventTypes()
		{
			return Collections.unmodifiableSet(eventTypes);
		}

		public void addEventTypes(String eventType)
		{
			eventTypes.add(eventType);
		}

		public Path getConfigurationLocationPath()
		{
			return configurationLocationPath;
		}

		public void setConfigurationLocationPath(Path configurationLocationPath)
		{
			this.configurationLocationPath = configurationLocationPath;
		}

		public Set<MessageFormatSetting> getFormatSettings()
		{
			return Collections.unmodifiableSet(formatSettings);
		}

		public void addFormatSettings(MessageFormatSetting formatSetting)
		{
			formatSettings.add(formatSetting);
		}
	}
	
	public static void main(String [] args) throws Exception
	{
		System.setProperty("LOGLEVEL", "7"); // Show everything that is logged

		// An empty argument list, or -h anywhere in it, prints usage and exits with status 0
		// before any validation.
		if (args.length == 0 || Arrays.asList(args).contains("-h"))
		{
			usage();
			System.exit(0);
		}

		InternalParameters internalParameters = new InternalParameters();
		// Every check runs and reports to standard error, so one run lists all problems; status 1
		// means at least one check failed.
		boolean parametersOk = isArgumentListOk(args, internalParameters);

		if (!parametersOk)
		{
			System.exit(1);
		}

		MonitoringExecution monitoringExecution = createMonitoringExecution(internalParameters);
		try
		{
			// Monitoring continues until the blocking read of standard input returns, either on
			// one byte such as the return key or at end of input.
			monitoringExecution.startMonitoring();
			//Wait for key press to exit
			System.in.read();
			monitoringExecution.stopMonitoring();
		}
		finally
		{
			// Runs even if starting or stopping throws, so the temporary configuration copy is
			// deleted in both cases.
			destroyMonitoringExecution();
		}
	}

	/**
	 * Each of -e, -c and -s advances i to take the next argument as its value. Unknown arguments
	 * only print a warning and never fail validation. Example: "-e a.T -c /cfg -x" adds a.T, sets
	 * /cfg and warns about -x. It then returns true only if /cfg exists, is absolute and is a
	 * directory. A repeated -c keeps the last path.
	 */
	static boolean isArgumentListOk(String[] args, InternalParameters internalParameters)
	{
		boolean parametersOk = true;

		for (int i = 0; i < args.length; i++)
		{
			switch (args[i])
			{
			case "-e":
				i++;
				internalParameters.addEventTypes(args[i]);
				break;
			case "-c":
				i++;
				internalParameters.setConfigurationLocationPath(Paths.get(args[i]));
				break;
			case "-s":
				i++;
				addFormatSetting(args[i], internalParameters);
				break;
			default:
				System.err.println(Messages.getMessage("DEVDECOW0036", args[i]));
			}
		}

		// The path checks are independent, so a missing relative path reports all three errors.
		if (internalParameters.getConfigurationLocationPath() == null)
		{
			System.err.println(Messages.getMessage("DEVDECOE0040"));
			parametersOk = false;
		}
		else
		{
			if (!Files.exists(internalParameters.getConfigurationLocationPath()))
			{
				System.err.println(Messages.getMessage("DEVDECOE0041", internalParameters.getConfigurationLocationPath().toString()));
				parametersOk = false;
			}
			if (!internalParameters.getConfigurationLocationPath().isAbsolute())
			{
				System.err.println(Messages.getMessage("DEVDECOE0042", internalParameters.getConfigurationLocationPath().toString()));
				parametersOk = false;
			}
			if (!Files.isDirectory(internalParameters.getConfigurationLocationPath()))
			{
				System.err.println(Messages.getMessage("DEVDECOE0043", internalParameters.getConfigurationLocationPath().toString()));
				parametersOk = false;
			}
		}
		if (internalParameters.getEventTypes().isEmpty())
		{
			System.err.println(Messages.getMessage("DEVDECOE0044"));
			parametersOk = false;
		}
		return parametersOk;
	}

	/**
	 * Compares the value with each constant's command-line parameter using exact equals and stops
	 * at the first match. An unmatched value prints a warning to standard output and is dropped,
	 * so a bad -s never fails validation.
	 */
	private static void addFormatSetting(String format, InternalParameters internalParameters)
	{
		boolean formatFound = false;
		for (MessageFormatSetting mfs : MessageFormatSetting.values())
		{
			if (mfs.getCommandLineParameter().equals(format))
			{
				internalParameters.addFormatSettings(mfs);
				formatFound = true;
				break;
			}
		}

		if (!formatFound)
		{
			System.out.println(Messages.getMessage("DEVDECOW0037", format));
		}
	}

	/**
	 * Expects parameters that passed isArgumentListOk. Each call creates a new temporary
	 * directory. Only the fixed-name subdirectory under the configuration path is copied into it,
	 * and only if that subdirectory exists.
	 */
	static MonitoringExecution createMonitoringExecution(InternalParameters internalParameters) throws Exception
	{
		Path sagHome = getSagHome();
		Path configurationLocationPath = internalParameters.getConfigurationLocationPath();
		
		Path tempLocation = Files.createTempDirectory("des-event-console");
		
		//copy the configuration to the temp location as we don't want to change it
		Path desSource = configurationLocationPath.resolve("DigitalEventServices");
		if(desSource.toFile().exists())
		{
			Path desTarget = Files.createDirectory(tempLocation.resolve("DigitalEventServices"));
			copyConfig(desSource, desTarget);
		}
		
		// destroyMonitoringExecution reads this same property to find the directory to delete.
		System.setProperty("com.zallador.events.routing.configuration.directory", tempLocation.toString());
		
		// Repository, license and encryption locations all resolve against the root from
		// getSagHome and are made absolute. They are set before any provider below is called.
		Path typeRepositoryPath = sagHome.resolve(RepositoriesFactory.REPOSITORY_LOCATION);
		System.setProperty("com.zallador.events.repository.location", typeRepositoryPath.toAbsolutePath().toString());
		System.setProperty("com.zallador.events.license.location", sagHome.resolve(LicenseManager.LICENSE_LOCATION).toAbsolutePath().toString());
		System.setProperty("com.zallador.events.encryption.configuration.location", sagHome.resolve(EventRoutingConfiguration.ENCRYPTION_LOCATION).toAbsolutePath().toString());

		EventRoutingConfiguration erc = EventRoutingConfigurationProvider.getEventRoutingConfiguration();
		RuntimeConfiguration rtc = erc.getRuntimeConfiguration();
		// The runtime configuration is saved back with its storage location cleared.
		rtc.setStorageLocationPath(null);
		erc.saveRuntimeConfiguration(rtc);

		EventRouting eventRouting = EventRoutingProvider.getEventRouting();
		Repositories repositories = RepositoriesFactory.getRepositories(typeRepositoryPath);
		// The sets are copied into new lists in HashSet iteration order, which is unspecified;
		// events are printed to standard output.
		return new MonitoringExecution(new EventsConsoleInternalLaunchConfiguration(new ArrayList<String>(internalParameters.getEventTypes()), tempLocation, new ArrayList<MessageFormatSetting>(internalParameters.getFormatSettings()), true), repositories, eventRouting, System.out);
	}
	
	/**
	 * Tries the deletion up to 5 times, 300 ms apart.
	 */
	private static void destroyMonitoringExecution() throws Exception 
	{
		String prop = System.getProperty("com.zallador.events.routing.configuration.directory");
		Path tempConfigLocation = Paths.get(prop);
		delete(tempConfigLocation, 5, 300);
	}

	/**
	 * Finds the install root from the osgi.install.area property, or from this class's code source
	 * when the property is absent. Example: file:/opt/root/profiles/p becomes
	 * /opt/root/profiles/p, and two parents up give /opt/root. Without the property, a jar at
	 * /opt/root/common/lib/x.jar gives /opt/root after three parents.
	 */
	private static Path getSagHome() throws MalformedURLException, URISyntaxException
	{
		String osgiInstallPath = System.getProperty(OSGI_INSTALL_DIR);
		if (osgiInstallPath != null)
		{
			File osgiInstallDir = convertUrlToFile(osgiInstallPath);
			return osgiInstallDir.getParentFile().getParentFile().toPath(); // go up twice from install/profiles to reach common install dir
		}
		else
		{
			File file = new File(CommandLineInterface.class.getProtectionDomain().getCodeSource().getLocation().toURI()); // location of this java class
			Path currentJavaClass = Paths.get(file.getAbsolutePath());
			return currentJavaClass.getParent().getParent().getParent(); // go up 3 times to Digital Event Services install directory
		}
	}

	/**
	 * Converts either a file name or an url to
	 * a file. If the given URL already is a
	 * file url (i.e. a URL that starts with 'file')
	 * the URL is converted 1:1 to a file.
	 * If not, we just assume that it is the name 
	 * of an existing file and a corresponding
	 * file is instantiated.
	 * 
	 * @param url already a file name or file URL
	 * @return the corresponding file.
	 * @throws MalformedURLException 
	 * @throws URISyntaxException 
	 */
	private static File convertUrlToFile(String url) throws MalformedURLException, URISyntaxException
	{
		if(url.startsWith("file"))
		{
			// Spaces are percent-encoded because URL.toURI rejects a raw space. For example,
			// file:/a b/c becomes file:/a%20b/c and then the file /a b/c.
			String encoded = url.replace(" ", "%20");
			return new File(new URL(encoded).toURI());
		}
		else
		{
			return new File(url);
		}
	}
	
	private static void usage()
	{
		System.out.println("Usage:");
		String tab = "                            ";
		System.out.println("-e <event type>             An event type that is to be shown.");
		System.out.println(tab + "Parameter can be used more than once to specify more than one event type.");
		System.out.println(tab + "Required.");
		System.out.println();
		System.out.println("-c <configuration location> Path to Digital Event Services configuration location.");
		System.out.println(tab + "Must be an absolute directory path.");
		System.out.println(tab + "Required.");
		System.out.println();
		System.out.println("-s <print option>           Defines how the event type name is printed with each event. ");
		System.out.println(tab + "It may be one of:");
		System.out.println(tab + "    none: Do not show the name, when printing an event. This is the default.");
		System.out.println(tab + "    full: Show the fully qualified name with each event printed.");
		System.out.println(tab + "    local: Show the type name without package name with each event printed.");
		System.out.println(tab + "There are further options, which may be set additionally to the above ones.");
		System.out.println(tab + "    100:       Print only every hundredth event.");
		System.out.println(tab + "    formatted: An event is printed in a formatted representation. Default is non-formatted in a single line.");
		System.out.println(tab + "Optional.");
		System.out.println();
		System.out.println("The Events Console command line tool can be stopped by pressing the <return> key.");
		System.out.println("It can be also stopped using operating system support like \"^C\".");
		System.out.println();
		System.out.println("Example usage:");
		System.out.println("java -jar C:/ZallaDor/common/lib/events-console.jar -e a.b.c.Type -c C:/ZallaDor/profiles/IS_default/configuration -s full");
	}
	
	/**
	 * Recursively copies fromDir into toDir, which must already exist. The walk's root maps to
	 * toDir itself, so its FileAlreadyExistsException is ignored. Files ending in .mem are
	 * skipped, and other files overwrite existing targets.
	 */
	private static void copyConfig(final Path fromDir, final Path toDir) throws IOException
	{
		Files.walkFileTree(fromDir, new SimpleFileVisitor<Path>(){
            @Override
            public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException {
            	Path newdir = toDir.resolve(fromDir.relativize(dir));
                try {
                    // Copying a directory creates it empty; its entries are copied as the walk
                    // visits them.
                    Files.copy(dir, newdir);
                } catch(FileAlreadyExistsException x) {
                    // ignore
                }                
                return FileVisitResult.CONTINUE;
            }
            @Override
            public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
            	//skip any mem files
            	if(!file.toString().endsWith(".mem"))
            	{
            		Files.copy(file, toDir.resolve(fromDir.relativize(file)), StandardCopyOption.REPLACE_EXISTING);
            	}
                return FileVisitResult.CONTINUE;
            }           
        });
	}
	
	/**
	 * Calls delete(path) up to attempts times and sleeps sleep milliseconds after each failure
	 * except the last, whose IOException is rethrown. With 5 and 300, four failures followed by a
	 * success sleep about 1200 ms in total. An interrupted sleep restores the interrupt flag and
	 * goes on to the next attempt. Zero attempts does nothing.
	 */
	public static void delete(Path path, int attempts, int sleep) throws IOException
	{
		for(int i = 0; i < attempts; i++)
		{
			try
			{
				delete(path);
				break;
			}
			catch(IOException ioe)
			{
				if(i < attempts - 1)
				{ 
					try
					{
						Thread.sleep(sleep);
					}
					catch(InterruptedException ie)
					{
						Thread.currentThread().interrupt();
					}
				}
				else
				{
					throw ioe;
				}
			}
		}
	}
	
	/**
	 * Deletes a file or a whole tree bottom-up: each file as it is visited, and each directory
	 * after its entries, because a non-empty directory cannot be deleted. A null or nonexistent
	 * path does nothing, and the first failure stops the walk.
	 */
	public static void delete(Path path) throws IOException
	{
		if(path != null && Files.exists(path))
		{
			Files.walkFileTree(path, new SimpleFileVisitor<Path>()
			{
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
				{
					Files.delete(file);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException
				{
					// A non-null e means listing this directory failed, so it is rethrown instead
					// of deleting a directory that may still hold entries.
					if (e == null)
					{
						Files.delete(dir);
						return FileVisitResult.CONTINUE;
					}
					throw e;
				}
			});
		}
	}
}
