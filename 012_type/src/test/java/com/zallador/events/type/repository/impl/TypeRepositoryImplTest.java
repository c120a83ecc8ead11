/*
 * Tests for the file-backed type repository that RepositoriesFactory opens on a fresh temporary
 * root: listing and looking up variants written by the TestRepositories helpers, a type cache,
 * errors from unique lookups, and writing types with nested types and annotations. Event types
 * live in files named eventtypes/<package path>/<Simple>_<variantKey>.dx, and type info lives in a
 * JSON file whose suffix is a Crc64 checksum of the qualified name. Several tests open the root
 * again with a new RepositoriesImpl to check what was written to disk, not what one instance
 * holds. Removal tests check that references between types block a plain remove.
 */
package com.zallador.events.type.repository.impl;

import static com.zallador.events.type.repository.impl.TestRepositories.ALARM_KEY;
import static com.zallador.events.type.repository.impl.TestRepositories.ALARM_WITH_SEVERITY_KEY;
import static com.zallador.events.type.repository.impl.TestRepositories.EVENT_ID;
import static com.zallador.events.type.repository.impl.TestRepositories.LOCATION;
import static com.zallador.events.type.repository.impl.TestRepositories.LOCATION_KEY;
import static com.zallador.events.type.repository.impl.TestRepositories.TF;
import static com.zallador.events.type.repository.impl.TestRepositories.write;
import static com.zallador.events.type.repository.impl.TestRepositories.writeSample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.events.api.impl.Crc64;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeDescriptor;
import com.zallador.events.type.TypeDescriptorFactory;
import com.zallador.events.type.annotation.AnnotationType;
import com.zallador.events.type.info.EventTypeInfo;
import com.zallador.events.type.info.EventTypeInfoLike.DeliveryQoS;
import com.zallador.events.type.repository.AnnotationTypeRepository;
import com.zallador.events.type.repository.NameVariantKeyPair;
import com.zallador.events.type.repository.RepositoryEventTypeInfoException;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.RepositoryFileCorruptedException;
import com.zallador.events.type.repository.RepositoryInconsistentException;
import com.zallador.events.type.repository.RepositoryNotUniqueException;
import com.zallador.events.type.repository.TypeRepository;
import com.zallador.events.type.repository.api.impl.InternalAnnotationTypeRepository;
import com.zallador.events.type.repository.api.impl.InternalTypeRepository;
import com.zallador.events.type.repository.nonosgi.RepositoriesFactory;
import com.zallador.events.type.repository.parser.impl.EventTypeParser.EventTypeParserMessage;
import com.zallador.events.type.repository.serializer.impl.EventTypeSerializerFormatted;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class TypeRepositoryImplTest {

	@TempDir
	Path root;

	/**
	 * The factory is called on each use, so every test step asks it anew for the root's
	 * repository.
	 */
	private TypeRepository types() throws RepositoryException {
		return RepositoriesFactory.getRepositories(root).getTypeRepository();
	}

	/**
	 * The repository exception's message must contain the key in square brackets, for example
	 * "[DEVDRE0043]".
	 */
	private static void assertMessageKey(String key, Executable executable) {
		RepositoryException e = assertThrows(RepositoryException.class, executable);
		assertTrue(e.getMessage().contains("[" + key + "]"), e.getMessage());
	}

	@Test
	void listsAndGetsTypesOfAFolder() throws Exception {
		writeSample(root);
		TypeRepository types = types();

		assertEquals(new HashSet<>(Arrays.asList("com.acme.Location", "com.acme.Reading", "com.acme.Alarm")),
				new HashSet<>(types.getEventTypeNames()));
		// The sample holds three type names, and Alarm has two variants.
		assertEquals(2, types.getEventTypeVariants("com.acme.Alarm").size());
		assertNotNull(types.getEventType("com.acme.Alarm", ALARM_WITH_SEVERITY_KEY).getField("severity"));
		// A variant key that belongs to another type gives null, not an exception.
		assertNull(types.getEventType("com.acme.Alarm", LOCATION_KEY));
		EventType reading = types.getUniqueEventType("com.acme.Reading");
		assertEquals("id", reading.getAnnotations().get(0).getValue("path"));
		// The nested field's type resolves to the same Location that a direct lookup returns.
		EventType location = ((EventTypeDescriptor) reading.getField("location").getType()).getEventType();
		assertEquals(types.getEventType("com.acme.Location", LOCATION_KEY), location);
		assertEquals(LOCATION_KEY, location.getVariantKey());
		assertNull(types.getUniqueEventType("com.acme.Unknown"));

		// The sample puts only EventId, with the single field path, into the annotation repository
		// of the same root.
		AnnotationTypeRepository annotations = RepositoriesFactory.getRepositories(root).getAnnotationTypeRepository();
		assertEquals(Arrays.asList("EventId"),
				annotations.getAnnotationTypes().stream().map(AnnotationType::getName).collect(Collectors.toList()));
		assertEquals(Arrays.asList("path"), Arrays.asList(annotations.getAnnotationType("EventId").getFieldNames().toArray()));
	}

	@Test
	void typeCacheKeepsAVariantWhileItIsHeld() throws Exception {
		writeSample(root);
		// The first variant is put without any reference being kept. The second is held in alarm
		// across a garbage collection, and the cache must return that very instance.
		TypeCache cache = new TypeCache();
		cache.put(types().getEventType("com.acme.Alarm", ALARM_KEY));
		System.gc();
		EventType alarm = types().getEventType("com.acme.Alarm", ALARM_KEY);
		cache.put(alarm);
		System.gc();
		assertSame(alarm, cache.get("com.acme.Alarm", ALARM_KEY));
	}

	@Test
	void refusesAmbiguousUniqueLookups() throws Exception {
		writeSample(root);
		// Alarm has two variants, so a unique lookup cannot choose one.
		assertThrows(RepositoryNotUniqueException.class, () -> types().getUniqueEventType("com.acme.Alarm"));

		// A second Location file with an extra name field makes the unique lookup inconsistent,
		// not merely ambiguous.
		write(root, "eventtypes/com/acme/Location_c40af13e6a437d93.dx",
				"com.acme.Location : event\n{\n    lat  : float64\n    lon  : float64\n    name : string\n}");
		assertThrows(RepositoryInconsistentException.class, () -> types().getUniqueEventType("com.acme.Location"));
	}

	@Test
	void rejectsFileWhoseNameDoesNotCarryTheVariantKey() throws Exception {
		// The Location source is written under a key that is not its variant key. Reading it
		// fails, and the type is not listed.
		write(root, "eventtypes/com/acme/Location_0123456789abcdef.dx", LOCATION);

		assertThrows(RepositoryFileCorruptedException.class, () -> types().getEventType("com.acme.Location", "0123456789abcdef"));
		assertTrue(types().getEventTypeNames().isEmpty());
	}

	@Test
	void putsTypesWithNestedTypesAndAnnotations() throws Exception {
		// The annotation types are parsed and put before the order that uses them is built; unit
		// is field-applicable, so it is attached to the amount field.
		InternalAnnotationTypeRepository annotations = (InternalAnnotationTypeRepository) RepositoriesFactory
				.getRepositories(root).getAnnotationTypeRepository();
		AnnotationType eventId = annotations.parseAnnotationType(EVENT_ID);
		AnnotationType unit = annotations.parseAnnotationType(
				"sample.Unit : annotation\nflags (fieldApplicable)\n{\n  name : string;\n  scale : int64;\n}");
		annotations.putAnnotationType(eventId);
		annotations.putAnnotationType(unit);
		TypeRepository types = types();

		TypeDescriptorFactory tdf = TF.getTypeDescriptorFactory();
		EventType customer = TF.getEventTypeBuilder().setQualifiedName("sample.Customer")
				.addFieldDefinition(TF.getFieldDefinitionBuilder().setName("name").setType(tdf.string()).build()).build();
		EventType order = TF.getEventTypeBuilder().setQualifiedName("sample.Order")
				.addAnnotation(eventId.createAnnotationBuilder().setValue("path", "id").build())
				.addFieldDefinition(TF.getFieldDefinitionBuilder().setName("id").setType(tdf.string()).build())
				.addFieldDefinition(TF.getFieldDefinitionBuilder().setName("amount").setType(tdf.float64())
						.addAnnotation(unit.createAnnotationBuilder().setValue("name", "EUR \"x\"").setValue("scale", 2L).build()).build())
				.addFieldDefinition(TF.getFieldDefinitionBuilder().setName("tags").setType(tdf.array(tdf.string(), 1)).build())
				.addFieldDefinition(TF.getFieldDefinitionBuilder().setName("attrs").setType(tdf.map(tdf.string(), tdf.any())).build())
				.addFieldDefinition(TF.getFieldDefinitionBuilder().setName("customer").setType(tdf.eventType(customer)).build())
				.build();
		// One put writes the order and also its nested customer type, each to its own .dx file.
		types.putEventType(order);

		Path file = root.resolve("eventtypes/sample/Order_" + order.getVariantKey() + ".dx");
		assertEquals(new EventTypeSerializerFormatted(order).serialize(), new String(Files.readAllBytes(file), "UTF-8"));
		assertTrue(Files.exists(root.resolve("eventtypes/sample/Customer_" + customer.getVariantKey() + ".dx")));
		// A new RepositoriesImpl reads the file back and must produce a type equal to the one that
		// was put.
		assertEquals(order, new RepositoriesImpl(root, TF).getTypeRepository().getUniqueEventType("sample.Order"));
	}

	@Test
	void refusesTwoVariantsOfAUniqueTypeInOnePut() throws Exception {
		TypeDescriptorFactory tdf = TF.getTypeDescriptorFactory();
		// Two types share the name sample.Customer but have different fields. The order reaches
		// one directly and the other through shop, so a type that is unique by default would get
		// two variants.
		EventType customer = TF.getEventTypeBuilder().setQualifiedName("sample.Customer")
				.addFieldDefinition(TF.getFieldDefinitionBuilder().setName("name").setType(tdf.string()).build()).build();
		EventType otherCustomer = TF.getEventTypeBuilder().setQualifiedName("sample.Customer")
				.addFieldDefinition(TF.getFieldDefinitionBuilder().setName("id").setType(tdf.int64()).build()).build();
		EventType shop = TF.getEventTypeBuilder().setQualifiedName("sample.Shop")
				.addFieldDefinition(TF.getFieldDefinitionBuilder().setName("owner").setType(tdf.eventType(otherCustomer)).build()).build();
		EventType order = TF.getEventTypeBuilder().setQualifiedName("sample.Order")
				.addFieldDefinition(TF.getFieldDefinitionBuilder().setName("customer").setType(tdf.eventType(customer)).build())
				.addFieldDefinition(TF.getFieldDefinitionBuilder().setName("shop").setType(tdf.eventType(shop)).build()).build();

		// The put is refused as a whole: not even the sample folder is created.
		assertMessageKey("DEVDRE0043", () -> types().putEventType(order));
		assertFalse(Files.exists(root.resolve("eventtypes/sample")));
	}

	@Test
	void setsGetsAndRemovesTypeInfo() throws Exception {
		TypeRepository types = types();
		// A name with no stored info gets the defaults: unique, publishable and RELIABLE.
		EventTypeInfo defaults = types.getEventTypeInfo("sample.Order");
		assertTrue(defaults.isUnique() && defaults.isPublishable() && defaults.getDeliveryQoS() == DeliveryQoS.RELIABLE);

		EventTypeInfo info = defaults.toBuilder().setUnique(false).setDeliveryQoS(DeliveryQoS.BEST_EFFORT).build();
		types.setEventTypeInfo(info);
		// The info file's suffix is the Crc64 checksum of the qualified name.
		Crc64 crc = new Crc64();
		crc.addItemToChecksum("sample.Order");
		Path file = root.resolve("eventtypes/sample/Order_" + crc.getChecksum() + ".json");
		ObjectMapper mapper = new ObjectMapper();
		// BEST_EFFORT is written as deliverymode "Non-Persistent". Comparing parsed trees ignores
		// key order and whitespace.
		assertEquals(mapper.readTree("{\"eventtype\":\"sample.Order\",\"unique\":false,\"publishable\":true,\"deliverymode\":\"Non-Persistent\"}"),
				mapper.readTree(file.toFile()));
		assertEquals(info, new RepositoriesImpl(root, TF).getTypeRepository().getEventTypeInfo("sample.Order"));

		((InternalTypeRepository) types).removeEventTypeInfo("sample.Order");
		assertFalse(Files.exists(file));
		assertEquals(defaults, types.getEventTypeInfo("sample.Order"));
	}

	@Test
	void keepsTypeInfoAndStoredTypesInAgreement() throws Exception {
		writeSample(root);
		TypeRepository types = types();
		EventType alarm = types.getEventType("com.acme.Alarm", ALARM_KEY);
		// The default info makes Alarm unique, which conflicts with the two Alarm variants already
		// stored.
		EventType uniqueAlarm = alarm.toBuilder().setEventTypeInfo(
				TF.getEventTypeInfoBuilder().setQualifiedName("com.acme.Alarm").build()).build();

		assertThrows(RepositoryEventTypeInfoException.class, () -> types.putEventType(uniqueAlarm));
		assertMessageKey("DEVDRE0023", () -> types.setEventTypeInfo(uniqueAlarm.getEventTypeInfo()));
	}

	@Test
	void removesTypesUnlessAnotherUsesThem() throws Exception {
		writeSample(root);
		TypeRepository types = types();

		// Reading refers to Location, so a plain remove is refused while the forced remove goes
		// ahead.
		assertMessageKey("DEVDRE0044", () -> types.removeUniqueEventType("com.acme.Location"));
		types.removeUniqueEventTypeForced("com.acme.Location");
		assertNull(types.getUniqueEventType("com.acme.Location"));
		types.removeUniqueEventType("com.acme.Reading");
		assertNull(types.getUniqueEventType("com.acme.Reading"));

		// Removing one variant leaves only the severity variant. clearEventType removes the rest,
		// and because Location and Reading are already gone the folder ends up empty.
		types.removeEventType(NameVariantKeyPair.of("com.acme.Alarm", ALARM_KEY));
		List<EventType> alarms = types.getEventTypeVariants("com.acme.Alarm");
		assertEquals(1, alarms.size());
		assertEquals(ALARM_WITH_SEVERITY_KEY, alarms.get(0).getVariantKey());
		types.clearEventType("com.acme.Alarm");
		try (Stream<Path> files = Files.list(root.resolve("eventtypes/com/acme"))) {
			assertEquals(0, files.count());
		}
	}

	@Test
	void reportsWhereTypeSourceIsMalformed() throws Exception {
		TypeRepository types = types();
		// The fourth source line, "  y string", lacks its colon. The parser points at column 5,
		// where "string" begins, and reports the expected token as "[':']".
		RepositoryFileCorruptedException e = assertThrows(RepositoryFileCorruptedException.class,
				() -> types.parseEventType("a.B : event\n{\n  x : string\n  y string\n}"));
		EventTypeParserMessage message = assertInstanceOf(EventTypeParserMessage.class, e.getCause());
		assertEquals(4, message.getLine());
		assertEquals(5, message.getColumn());
		assertEquals("[':']", message.getTokenFragment());

		e = assertThrows(RepositoryFileCorruptedException.class, () -> types.parseEventType("\n  9x : event {}"));
		assertEquals(2, ((EventTypeParserMessage) e.getCause()).getLine());

		// A stored file cut off in the middle of a type name is reported as corrupted when it is
		// read.
		write(root, "eventtypes/a/B_0123456789abcdef.dx", "a.B : event\n{\n  x : strin");
		assertThrows(RepositoryFileCorruptedException.class, () -> types.getEventType("a.B", "0123456789abcdef"));
	}

	@Test
	void resetRestoresShippedContent() throws Exception {
		// The repository sits in a nested DigitalEventServices/TypeRepository folder below the
		// root.
		Path repo = root.resolve("DigitalEventServices/TypeRepository");
		writeSample(repo);
		TypeRepository types = RepositoriesFactory.getRepositories(repo).getTypeRepository();

		types.reset();

		// After reset no event types remain, and the annotation types are EventId and EventTime,
		// although the sample held only EventId.
		assertTrue(types.getEventTypeNames().isEmpty());
		AnnotationTypeRepository annotations = RepositoriesFactory.getRepositories(repo).getAnnotationTypeRepository();
		assertEquals(new HashSet<>(Arrays.asList("EventId", "EventTime")),
				annotations.getAnnotationTypes().stream().map(AnnotationType::getName).collect(Collectors.toSet()));
	}
}
