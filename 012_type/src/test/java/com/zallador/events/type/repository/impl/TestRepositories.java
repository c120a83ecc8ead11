/*
 * Writes a small repository folder for the tests: annotation types go to annotations/<name>.dx,
 * event types to eventtypes/<package path>/<simple name>_<variant key>.dx, and type info to a
 * .json file beside them.
 */
package com.zallador.events.type.repository.impl;

import com.zallador.events.type.TypeFactory;
import com.zallador.events.type.nonosgi.FactoryProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A sample repository folder shared by the tests.
 */
final class TestRepositories {

	static final TypeFactory TF = FactoryProvider.getTypeFactory();

	static final String EVENT_ID = "EventId : annotation\nflags (eventApplicable)\n{\n  path : string;\n}";

	static final String LOCATION = "com.acme.Location : event\n{\n    lat : float64\n    lon : float64\n}";

	/**
	 * A file name must carry the variant key the repository derives from the type text, and a file
	 * whose key does not match is read as corrupted, so changing a type text here also needs the
	 * matching key in its file name.
	 */
	static final String LOCATION_KEY = "aba40903be88485a";

	static final String READING = "com.acme.Reading : event\n    @EventId(path = \"id\")\n{\n"
			+ "    id       : string\n    location : com.acme.Location\n}";

	static final String ALARM_KEY = "78937c551b977655";

	static final String ALARM_WITH_SEVERITY_KEY = "79ca04953648cb15";

	private TestRepositories() {
	}

	/**
	 * Writes the unique types com.acme.Location and com.acme.Reading (which uses Location and the annotation type
	 * EventId) and the two variants of the non-unique type com.acme.Alarm.
	 */
	static void writeSample(Path root) throws IOException {
		write(root, "annotations/EventId.dx", EVENT_ID);
		write(root, "eventtypes/com/acme/Location_" + LOCATION_KEY + ".dx", LOCATION);
		write(root, "eventtypes/com/acme/Reading_8e0abf195bd22aa3.dx", READING);
		write(root, "eventtypes/com/acme/Alarm_" + ALARM_KEY + ".dx",
				"com.acme.Alarm : event\n{\n    code : int32\n    text : string\n}");
		write(root, "eventtypes/com/acme/Alarm_" + ALARM_WITH_SEVERITY_KEY + ".dx",
				"com.acme.Alarm : event\n{\n    code     : int32\n    text     : string\n    severity : string\n}");
		// This type info marks com.acme.Alarm as not unique, which lets its two variants stand
		// side by side.
		write(root, "eventtypes/com/acme/Alarm_3458dff5f9f68638.json",
				"{\"eventtype\":\"com.acme.Alarm\",\"unique\":false,\"publishable\":true,\"deliverymode\":\"Non-Persistent\"}");
	}

	static void write(Path root, String file, String text) throws IOException {
		Path path = root.resolve(file);
		// Files.write does not create missing folders, hence the directories first.
		Files.createDirectories(path.getParent());
		Files.write(path, text.getBytes("UTF-8"));
	}
}
