/*
 * Builds a name-to-provider lookup from Spring XML definitions found on the classpath. initialize
 * must run before getServiceProvider returns anything, since the map starts empty and nothing else
 * fills it.
 */
package com.zallador.events.routing.nonosgi;

import com.zallador.events.routing.service.ServiceProvider;
import com.zallador.events.routing.service.ServiceProviderRegistry;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.GenericXmlApplicationContext;

public class ServiceProviderRegistryNonOSGi implements ServiceProviderRegistry {
    private static final Logger log = LoggerFactory.getLogger(ServiceProviderRegistryNonOSGi.class);
    private static final String RESOURCE_PATH_SPRING_XML = "OSGI-INF/blueprint/service-provider-spring.xml";
    private Map<String, ServiceProvider> serviceProviders = new HashMap<>();

    public void initialize() throws Exception {
        try (GenericXmlApplicationContext context = new GenericXmlApplicationContext()) {
            List<String> springXmlUrls = new ArrayList<>();
            // getResources returns every copy of the resource path on the classpath, such as one
            // per jar, so several XML files can add providers.
            for(Enumeration<URL> resources = getClass().getClassLoader().getResources(RESOURCE_PATH_SPRING_XML); resources.hasMoreElements();) {
                URL nextUrl = resources.nextElement();
                if (log.isDebugEnabled()) {
                    log.debug("Found resource '{}'.", nextUrl + "|" + nextUrl.toExternalForm());
                }
                springXmlUrls.add(nextUrl.toString());
            }
            // All found files load into one context, so their bean definitions share one
            // namespace.
            context.load(springXmlUrls.stream().toArray(String[]::new));
            context.refresh();
            // Beans are copied out by bean name before try-with-resources closes the context.
            for (Map.Entry<String,ServiceProvider> entry: context.getBeansOfType(ServiceProvider.class).entrySet()) {
                String name = entry.getKey();
                ServiceProvider serviceProvider = entry.getValue();
                serviceProviders.put(name, serviceProvider);
                if (log.isDebugEnabled()) {
                    log.debug("Found ServiceProvider bean '{}' with name '{}'.", serviceProvider, name);
                }
            }
        }
    }

    @Override
    public ServiceProvider getServiceProvider(String name) {
        // Returns null for an unknown name or when initialize has not run.
        return serviceProviders.get(name);
    }
}
