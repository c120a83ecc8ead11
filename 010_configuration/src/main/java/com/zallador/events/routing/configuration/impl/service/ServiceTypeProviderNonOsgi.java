package com.zallador.events.routing.configuration.impl.service;

import com.zallador.events.routing.configuration.service.ServiceType;
import com.zallador.events.routing.configuration.service.ServiceTypeProvider;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * <p>
 * {@link ServiceTypeProvider} for non-OSGi environments. All classpath resources named
 * <b>OSGI-INF/blueprint/service-type-spring.xml</b> are loaded into a {@link GenericXmlApplicationContext};
 * the {@link ServiceType} beans defined there are kept, keyed by their service type name.
 */
public class ServiceTypeProviderNonOsgi implements ServiceTypeProvider {
	private static final String RESOURCE_PATH_SPRING_XML = "OSGI-INF/blueprint/service-type-spring.xml";

	private static final Logger log = LoggerFactory.getLogger(ServiceTypeProviderNonOsgi.class);

	// Keyed by service type name
	private Map<String, ServiceType> serviceTypes = new HashMap<>();

	/**
	 * <p>
	 * Empty constructor.
	 * 
	 * @throws Exception
	 */
	public ServiceTypeProviderNonOsgi() throws Exception {
	
		if (log.isDebugEnabled())
			log.debug("ServiceTypeProviderNonOsgi constructor");
	}
	
	/**
	 * <p>
	 * Initialize the instance: discovers the Spring XML resources on the classpath, creates the service type beans
	 * defined there and adds them to the internal map.
	 * 
	 * @throws IOException
	 * 			Thrown if the classpath resources can't be enumerated
	 */
	public void initialize() throws IOException {
		List<String> springXmlUrls = new ArrayList<>();

		log.debug("Discovering classpath resources with name '{}'...", RESOURCE_PATH_SPRING_XML);

		// Spring XML documents bundled with modules
		
		Enumeration<URL> e = getClass().getClassLoader().getResources(RESOURCE_PATH_SPRING_XML);

		while (e.hasMoreElements()) {
			URL nextUrl = e.nextElement();

			if (log.isDebugEnabled())
				log.debug("{}|{}", nextUrl, nextUrl.toExternalForm());

			springXmlUrls.add(nextUrl.toString());
		}

		// Instantiate the context from the discovered resources
		
		String[] urlArray = new String[springXmlUrls.size()];
		
		GenericXmlApplicationContext context = new GenericXmlApplicationContext();

		// With no resources found, nothing is loaded, the context refreshes empty and the map
		// stays empty.
		context.load(springXmlUrls.toArray(urlArray));
		
		// Refresh instantiates the singleton beans, so the ServiceType objects are created here.
		context.refresh();
		
		// Add the instances to the internal map
		
		for (ServiceType st : context.getBeansOfType(ServiceType.class).values()) {
			// A bean with a name already in the map replaces the earlier one.
			this.serviceTypes.put(st.getName(), st);
		}
		
		// Clean up
		
        log.debug("Discovered services: '{}'.", this.serviceTypes);		
	
        // Closing runs the beans' destroy callbacks, yet the ServiceType instances stay referenced
        // in the map.
        context.close();
	}

	@Override
	public ServiceType getServiceTypeForClass(Class<?> clazz) {
		synchronized (serviceTypes) {
			for (ServiceType serviceType : this.serviceTypes.values()) {
				if (serviceType.getServiceConfigurationObjectClass().equals(clazz)) {
					return serviceType;
				}
			}
		}
		// Null when no type has exactly this configuration class; subclasses don't match.
		return null;
	}

	@Override
	public ServiceType getServiceTypeForName(String serviceTypeName) {
		return this.serviceTypes.get(serviceTypeName);
	}

	@Override
	public Collection<ServiceType> getServiceTypes() {
		// Returns the live values view of the map, not a copy.
		return this.serviceTypes.values();
	}
}
