/*
 * Wraps a stored launch configuration and reads the generator settings from its attributes: the
 * project name, whether an external configuration folder is used, that folder's location and the
 * provider URL. When no external folder is chosen, resolve generates a configuration into a
 * temporary directory and, for a non-default provider URL, rewrites the provider in it.
 * getDesConfigLocation triggers this lazily and returns the resulting path. Subclasses build the
 * command line for the launched process, and getSagHome derives a base directory from the OSGi
 * install area.
 */
package com.zallador.events.generator.ui.launch;

import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.Activator;
import com.zallador.events.routing.configuration.EventRoutingConfiguration;
import com.zallador.events.routing.configuration.EventRoutingConfigurationFactory;
import com.zallador.events.routing.configuration.messagingsettings.MessagingSettings;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public abstract class AbstractLaunchConfig {

    private static final String OSGI_INSTALL_DIR = "osgi.install.area";
    public static final String DEFAULT_UM_PROVIDER = "nsp://localhost:9000";

    public static final String ATTR_CONFIG_PROJECT_NAME = "com.zallador.events.generator.configuration.projectName";
    public static final String ATTR_CONFIG_USE_EXTERNAL = "com.zallador.events.generator.configuration.useExternalConfig";
    public static final String ATTR_CONFIG_EXT_LOCATION = "com.zallador.events.generator.configuration.externalLocation";
    public static final String ATTR_CONFIG_UM_PROVIDER = "com.zallador.events.generator.configuration.umProviderUrl";


    protected ILaunchConfiguration config;
    /**
     * Stays null until resolve creates a temporary directory or setTempFolder supplies one;
     * isResolved treats any non-null value as resolved.
     */
    protected Path tempPath = null;

    public AbstractLaunchConfig(ILaunchConfiguration config) {
        this.config = config;
    }

    public String getName() {
        return config.getName();
    }

    public String getProjectName() throws CoreException {
        return config.getAttribute(ATTR_CONFIG_PROJECT_NAME, "");
    }

    public boolean isExternalDesConfiguration() throws CoreException {
        // An attribute that was never stored reads as true, so such a configuration is treated as
        // external.
        return config.getAttribute(ATTR_CONFIG_USE_EXTERNAL, true);
    }

    public String getDesConfigLocation() throws Exception {
        if (isExternalDesConfiguration()) {
            return config.getAttribute(ATTR_CONFIG_EXT_LOCATION, "");
        }

        // A folder given through setTempFolder already counts as resolved, so its path is returned
        // without generating anything into it.
        if (!isResolved()) {
            resolve();
        }
        return tempPath.toAbsolutePath().toString();
    }

    public String getUmProviderUrl() throws CoreException {
        return config.getAttribute(ATTR_CONFIG_UM_PROVIDER, "");
    }

    public void resolve() throws Exception {

        if (tempPath == null) {
            tempPath = Files.createTempDirectory("event-generator-des-configuration");
        }

        if (!isExternalDesConfiguration()) {
            // Generation is skipped when the folder already holds a DigitalEventServices
            // subfolder, so repeated calls on the same folder do not overwrite an earlier result.
            if (!tempPath.resolve("DigitalEventServices").toFile().exists()) {
                EventRoutingConfigurationFactory configurationFactory = Activator.getService(EventRoutingConfigurationFactory.class);
                EventRoutingConfiguration eventRoutingConfiguration = configurationFactory.createEventRoutingConfiguration(tempPath);

                // modify UM provider URL
                if (!DEFAULT_UM_PROVIDER.equals(getUmProviderUrl())) {
                    // This is reached only for a provider URL other than the default. The service
                    // entry must exist under this key, otherwise resolve fails with an
                    // IllegalStateException.
                    MessagingSettings umService = (MessagingSettings) eventRoutingConfiguration.listServices().get("UniversalMessaging");
                    if(umService == null) {
                        throw new IllegalStateException(Messages.getMessage("DEVDEGM1194"));
                    }
                
                    MessagingSettings.Messaging.Provider umProvider = umService.getMessaging().getProvider();
                    umProvider.setURL(getUmProviderUrl());
                    umService.getMessaging().setProvider(umProvider);
                    eventRoutingConfiguration.saveService(umService);
                }
            }
        }
    }

    protected boolean isResolved() {
        return tempPath != null;
    }

    public void setTempFolder(Path folder) {
        tempPath = folder;
    }

    public Path getTempFolder() {
        return tempPath;
    }

    protected static void applyDefaultValues(ILaunchConfigurationWorkingCopy config) {
        config.setAttribute(ATTR_CONFIG_UM_PROVIDER, DEFAULT_UM_PROVIDER);
        config.setAttribute(ATTR_CONFIG_USE_EXTERNAL, false);
        config.setAttribute(ATTR_CONFIG_EXT_LOCATION, "");
    }

    public abstract List<String> createCommandLineParameters() throws Exception;

    protected String getSagHome() throws MalformedURLException, URISyntaxException {
        String osgiInstallPath = System.getProperty(OSGI_INSTALL_DIR);
        File osgiInstallDir = convertUrlToFile(osgiInstallPath);
        // Takes the grandparent of the install directory; for an install area of a/b/c the result
        // is a.
        String sagHome = osgiInstallDir.getParentFile().getParentFile().toString();
        return sagHome;
    }

    protected File convertUrlToFile(String url) throws MalformedURLException, URISyntaxException {
        if (url.startsWith("file")) {
            // spaces must be encoded for the URL to URI conversion
            String encoded = url.replace(" ", "%20");
            return new File(new URL(encoded).toURI());
        } else {
            // Strings not starting with file are taken as plain file system paths.
            return new File(url);
        }
    }
}
