/*
 * Runs the Universal Messaging service against a local realm, with the routing built from
 * configuration written into a temporary folder that serves the whole class. startRouting writes
 * the runtime settings, two service groups and three UM service files, copies the example type
 * repository, sets the system properties and opens the routing once; stopRouting closes it and
 * clears every property it set. All tests share that routing, the UM1 service and the event type,
 * and they keep apart by each using its own StreamId, which maps to its own channel. Every event
 * carries a seq number, so delivery order, redelivery and acknowledgement are checked by number.
 */
package com.zallador.events.routing.service.um;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nIllegalArgumentException;
import com.pcbsys.nirvana.client.nNameAlreadyBoundException;
import com.pcbsys.nirvana.client.nNameDoesNotExistException;
import com.pcbsys.nirvana.client.nProtobufEvent;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionNotConnectedException;
import com.pcbsys.nirvana.client.nTransaction;
import com.pcbsys.nirvana.client.nTransactionAttributes;
import com.pcbsys.nirvana.client.nTransactionFactory;
import com.zallador.events.Event;
import com.zallador.events.api.impl.ProtobufNameHelper;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.EventConversionException;
import com.zallador.events.routing.EventRouting;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.InvalidConfigurationException;
import com.zallador.events.routing.InvalidLicenseException;
import com.zallador.events.routing.StreamId;
import com.zallador.events.routing.configuration.PersistedConfiguration;
import com.zallador.events.routing.configuration.ServiceEntry;
import com.zallador.events.routing.impl.EventRoutingInternal;
import com.zallador.events.routing.internal.impl.StreamIdHelper;
import com.zallador.events.routing.monitoring.ServiceMBean;
import com.zallador.events.routing.nonosgi.EventRoutingProvider;
import com.zallador.events.routing.service.DurableSubscriptionsManager;
import com.zallador.events.routing.service.ExclusiveDurableAnyOrderAckSubscriberInfo;
import com.zallador.events.routing.service.ExclusiveDurableInOrderAckSubscriberInfo;
import com.zallador.events.routing.service.ExclusiveNonDurableSubscriberInfo;
import com.zallador.events.routing.service.ReceiverStopOption;
import com.zallador.events.routing.service.SerialDurableSubscriberInfo;
import com.zallador.events.routing.service.SharedDurableSubscriberInfo;
import com.zallador.events.routing.service.StopOption;
import com.zallador.events.routing.service.SubscriberInfo;
import com.zallador.events.routing.service.um.management.UniversalMessagingMBean;
import com.zallador.events.routing.service.um.util.UmUtils;
import com.zallador.events.routing.subscriber.AnyOrderAckHandler;
import com.zallador.events.routing.subscriber.AnyOrderAckListener;
import com.zallador.events.routing.subscriber.ExclusiveDurableParams;
import com.zallador.events.routing.subscriber.ExclusiveNonDurableParams;
import com.zallador.events.routing.subscriber.ReceiveInfo;
import com.zallador.events.routing.subscriber.SerialDurableParams;
import com.zallador.events.routing.subscriber.SharedDurableParams;
import com.zallador.events.routing.subscriber.SubscriberObserver;
import com.zallador.events.routing.subscriber.SubscriberStatus;
import com.zallador.events.type.EventType;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Universal Messaging service on the in-JVM realm, driven as EventRoutingImpl, SendingRoute and ReceivingRoute
 * drive it: routing through emit and subscribe ends at the licence check.
 */
class UmServiceTest {

	private static final String TYPE = "com.acme.Temperature";
	private static final String URL = "nsp://localhost:9000";
	private static final String REPOSITORY_LOCATION = "com.zallador.events.repository.location";
	private static final String PASSMAN_LOCATION = "com.zallador.events.encryption.configuration.location";
	/**
	 * Lists every system property startRouting sets, so stopRouting can clear each one.
	 */
	private static final String[] PROPERTIES = { EventRoutingProvider.CONFIGURATION_DIRECTORY, REPOSITORY_LOCATION, PASSMAN_LOCATION,
			UmSender.PARAM_BATCH_SIZE, UmSender.PARAM_REDELIVERY_INTERVAL };
	/**
	 * Seconds; take waits this long for each expected element before failing.
	 */
	private static final long TIMEOUT = 10;

	/**
	 * Static, because the routing opened in BeforeAll reads its files for the whole class.
	 */
	@TempDir
	static Path root;

	private static EventRoutingInternal routing;
	private static UmService service;
	private static EventType type;

	@BeforeAll
	static void startRouting() throws Exception {
		// CONFIGURATION_DIRECTORY points at root/configuration, and the configuration files go
		// into the DigitalEventServices folder below it.
		Path configuration = root.resolve("configuration/DigitalEventServices");
		write(configuration.resolve("configuration.json"), "{\"storage-location\":\"Default\",\"default-on-disk-capacity\":\"1000000\","
				+ "\"default-in-memory-capacity\":\"1000\",\"sync-batch-size\":100,\"sync-timeout\":500}");
		// No per-type event settings.
		write(configuration.resolve("servicegroups/eventtypes.json"), "{}");
		// Sensors routes TYPE only through UM1, so UM1 is both the source and the only destination
		// of TYPE, as the first test checks.
		write(configuration.resolve("servicegroups/service-groups.json"), "{\"service-groups\":["
				+ "{\"service-group-name\":\"Default\",\"service-group-description\":\"Default\",\"use-local-store-and-forward-queue\":\"Yes\","
				+ "\"services\":[{\"service-name\":\"In-Process\",\"service-usage\":\"SourceAndDestination\"}]},"
				+ "{\"service-group-name\":\"Sensors\",\"service-group-description\":\"Sensors\",\"use-local-store-and-forward-queue\":\"Yes\","
				+ "\"event-types\":[{\"event-type-name\":\"" + TYPE + "\"}],"
				+ "\"services\":[{\"service-name\":\"UM1\",\"service-usage\":\"SourceAndDestination\"}]}]}");
		writeUmService(configuration, "UM1", URL);
		// UM2 is the service whose session the last test closes.
		writeUmService(configuration, "UM2", "nsp://localhost:9002");
		// A URL without a scheme; aServiceWithABadUrlIsAnInvalidConfiguration expects this service
		// to fail on lookup.
		writeUmService(configuration, "BAD", "localhost:9000");
		Path repository = root.resolve("TypeRepository");
		Path example = Paths.get("../example/TypeRepository");
		// Without REPLACE_EXISTING: the walk visits the root first, and copying it creates the
		// repository folder, which does not exist yet in the fresh temporary folder.
		try (Stream<Path> paths = Files.walk(example)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, repository.resolve(example.relativize(path).toString()));
			}
		}
		System.setProperty(EventRoutingProvider.CONFIGURATION_DIRECTORY, root.resolve("configuration").toString());
		System.setProperty(REPOSITORY_LOCATION, repository.toString());
		// createDirectories returns the path, so the folder exists before the property naming it
		// is read.
		System.setProperty(PASSMAN_LOCATION, Files.createDirectories(root.resolve("passman")).toString());
		// batches of 4 events, and quick retries of a failed transaction
		System.setProperty(UmSender.PARAM_BATCH_SIZE, "4");
		System.setProperty(UmSender.PARAM_REDELIVERY_INTERVAL, "100");

		// Every property above must be set before this call, since the routing is built from them
		// here; the cast gives access to getService and getPersistedConfiguration.
		routing = (EventRoutingInternal) EventRoutingProvider.getEventRouting();
		service = (UmService) routing.getService("UM1");
		type = routing.getTypeRepository().getUniqueEventType(TYPE);
	}

	@AfterAll
	static void stopRouting() {
		// The routing closes before the properties are cleared.
		EventRoutingProvider.closeEventRouting();
		for (String property : PROPERTIES) {
			System.clearProperty(property);
		}
	}

	private static void writeUmService(Path configuration, String name, String url) throws Exception {
		write(configuration.resolve("services/UniversalMessaging/service-" + name + ".json"), "{\"Messaging\":{\"@alias\":\"" + name
				+ "\",\"Description\":\"UM\",\"Enabled\":true,\"Provider\":{\"@type\":\"UM\",\"URL\":\"" + url + "\"}}}");
	}

	private static void write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes("UTF-8"));
	}

	private static Event temperature(long seq) throws Exception {
		// Each event has id "t" + seq and a numeric seq field; for seq 3 that is id t3.
		return type.createEventBuilder().setValue("id", "t" + seq).setValue("seq", seq).build();
	}

	private static long seq(Event event) throws Exception {
		// Reads through Number, so the check does not depend on which numeric class the event
		// returns.
		return ((Number) event.getValue("seq")).longValue();
	}

	/** A sender set up and started as SendingRoute does it. */
	private static UmSender startSender(UmService umService, StreamId streamId) throws Exception {
		// Stream id, external lock and service are all set before start, and each sender gets its
		// own lock.
		UmSender sender = (UmSender) umService.createSender(TYPE);
		sender.setStreamId(streamId);
		sender.setExternalLock(new ReentrantLock());
		sender.setService(umService);
		sender.start();
		return sender;
	}

	private static void stopSender(UmSender sender) throws Exception {
		// Stopping takes two calls in this order; the last test shows that a retried emit still
		// pending fails when the sender stops.
		sender.startStopping();
		sender.stop();
	}

	private static UmReceiver startReceiver(SubscriberInfo subscriberInfo) throws Exception {
		// A duplicate exclusive durable is rejected at start, not at createReceiver (see the
		// second test).
		UmReceiver receiver = (UmReceiver) service.createReceiver(subscriberInfo);
		receiver.start();
		return receiver;
	}

	/** Closes the receiver as ReceivingRoute does; with REMOVE_SUBSCRIPTION this is closeAndUnsubscribe. */
	private static void close(UmReceiver receiver, StopOption... stopOptions) throws Exception {
		// Delivery stops before the receiver itself is stopped. With SKIP_NOTIFICATION alone, a
		// durable stays on the channel.
		receiver.stopReceivingEvents();
		receiver.stop(stopOptions);
	}

	private static void closeAndUnsubscribe(UmReceiver receiver) throws Exception {
		close(receiver, ReceiverStopOption.REMOVE_SUBSCRIPTION, ReceiverStopOption.SKIP_NOTIFICATION);
	}

	private static void send(UmSender sender, long... seqs) throws Exception {
		for (long seq : seqs) {
			// A true last argument acts as emit: a failed publish is retried until the sender
			// stops, while false fails at once.
			sender.send(temperature(seq), true, true);
		}
	}

	private static <T> T take(BlockingQueue<T> queue) throws InterruptedException {
		// Polls with a timeout, so a missing event fails with a message instead of hanging the
		// test.
		T element = queue.poll(TIMEOUT, TimeUnit.SECONDS);
		assertNotNull(element, "nothing received in time");
		return element;
	}

	/**
	 * Returns the seqs in arrival order, so comparing with a List checks the delivery order.
	 */
	private static List<Long> takeSeqs(BlockingQueue<Event> queue, int count) throws Exception {
		List<Long> seqs = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			seqs.add(seq(take(queue)));
		}
		return seqs;
	}

	private static nChannel channel(StreamId streamId) throws Exception {
		// Opens a new session from the UM1 configuration on each call and looks up the channel
		// whose name comes from TYPE and the stream id.
		nSession session = UmUtils.createSession(service.getConfiguration());
		return UmUtils.getUmChannel(session, UmUtils.channelNameFromEventTypeName(TYPE, streamId), 3);
	}

	/** An event with its redelivery flag and ack handler, as an any-order listener gets it. */
	private static final class Received {
		final long seq;
		final Boolean redelivered;
		final AnyOrderAckHandler ackHandler;
		/**
		 * The listener instance that received the event, used to tell the listeners of a shared
		 * durable apart.
		 */
		final Object listener;

		Received(Event event, Boolean redelivered, AnyOrderAckHandler ackHandler, Object listener) throws Exception {
			this.seq = seq(event);
			this.redelivered = redelivered;
			this.ackHandler = ackHandler;
			this.listener = listener;
		}
	}

	/**
	 * Each call builds a new anonymous listener, and this refers to it, so two receivers given
	 * separate collecting listeners are told apart by identity.
	 */
	private static AnyOrderAckListener collecting(BlockingQueue<Received> queue) {
		return new AnyOrderAckListener() {
			@Override
			public void onEvent(Event event, ReceiveInfo receiveInfo, AnyOrderAckHandler ackHandler) {
				try {
					queue.add(new Received(event, receiveInfo.isRedelivered(), ackHandler, this));
				} catch (Exception e) {
					// onEvent cannot throw checked exceptions, so a failure in seq is wrapped.
					throw new IllegalStateException(e);
				}
			}
		};
	}

	@Test
	void theServiceGroupRoutesTheTypeThroughUmAndBatchedEventsReachANonDurableReceiver() throws Exception {
		PersistedConfiguration configuration = routing.getPersistedConfiguration();
		assertEquals("UM1", configuration.getSourceService(TYPE).getServiceName());
		assertEquals(List.of("UM1"), configuration.getDestinationServices(TYPE).stream().map(ServiceEntry::getServiceName).toList());
		assertEquals(URL, service.getConfiguration().getProviderUrl());

		StreamId streamId = StreamId.from("nondurable");
		// Emitting through the public routing stops at the licence check, so the rest of the test
		// drives UmSender directly.
		assertThrows(InvalidLicenseException.class, () -> ((EventRouting) routing).emit(temperature(0), streamId));
		BlockingQueue<Event> received = new LinkedBlockingQueue<>();
		// The receiver is started before anything is sent.
		UmReceiver receiver = startReceiver(new ExclusiveNonDurableSubscriberInfo(ExclusiveNonDurableParams.create(type, streamId), received::add));
		UmSender sender = startSender(service, streamId);
		CountDownLatch delivered = new CountDownLatch(10);
		// A thread-safe list, since the delivery handler may be called from another thread.
		List<Exception> failures = new CopyOnWriteArrayList<>();
		// With the batch size set to 4, ten events span more than one batch; the latch counts down
		// once per successful delivery.
		for (long seq = 0; seq < 10; seq++) {
			sender.send(temperature(seq), true, new DeliveryCompleteHandler() {
				@Override
				public void onSuccess() {
					delivered.countDown();
				}

				@Override
				public void onFailure(Exception exception) {
					failures.add(exception);
				}
			}, true);
		}
		assertTrue(delivered.await(TIMEOUT, TimeUnit.SECONDS));
		assertEquals(List.of(), failures);
		// Seq 10 goes through the plain send helper after the handled ones.
		send(sender, 10);

		assertEquals(List.of(0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L), takeSeqs(received, 11));
		stopSender(sender);
		close(receiver, ReceiverStopOption.SKIP_NOTIFICATION);
	}

	@Test
	void anExclusiveInOrderDurableTakesOneListenerAndRedeliversFromTheFirstUnackedEvent() throws Exception {
		StreamId streamId = StreamId.from("inorder");
		ExclusiveDurableParams params = ExclusiveDurableParams.create(type, streamId, "inorder");
		BlockingQueue<Event> received = new LinkedBlockingQueue<>();
		// Acking at seq 2 acknowledges 0, 1 and 2 together, since in-order acks cover everything
		// up to the acked event.
		UmReceiver receiver = startReceiver(new ExclusiveDurableInOrderAckSubscriberInfo(params, (event, info, ackHandler) -> {
			try {
				if (seq(event) == 2) {
					ackHandler.ackUpToEvent();
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			received.add(event);
		}));
		UmSender sender = startSender(service, streamId);
		send(sender, 0, 1, 2, 3, 4);
		assertEquals(List.of(0L, 1L, 2L, 3L, 4L), takeSeqs(received, 5));

		UmReceiver second = (UmReceiver) service.createReceiver(new ExclusiveDurableInOrderAckSubscriberInfo(params, (event, info, ackHandler) -> {
		}));
		// The durable is exclusive and already bound to the first receiver, so a second one fails
		// when it starts.
		assertThrows(nNameAlreadyBoundException.class, second::start);

		close(receiver, ReceiverStopOption.SKIP_NOTIFICATION);
		// Sent while no receiver is open, so only the durable keeps it.
		send(sender, 5);
		BlockingQueue<Event> again = new LinkedBlockingQueue<>();
		UmReceiver reopened = startReceiver(new ExclusiveDurableInOrderAckSubscriberInfo(params, (event, info, ackHandler) -> again.add(event)));
		// Redelivery starts at the first unacked event: 3 and 4 were never acked, and 5 arrived
		// while closed.
		assertEquals(List.of(3L, 4L, 5L), takeSeqs(again, 3));
		stopSender(sender);
		closeAndUnsubscribe(reopened);
	}

	@Test
	void anExclusiveAnyOrderDurableRedeliversOnlyTheUnackedEvents() throws Exception {
		StreamId streamId = StreamId.from("anyorder");
		ExclusiveDurableParams params = ExclusiveDurableParams.create(type, streamId, "anyorder");
		BlockingQueue<Event> received = new LinkedBlockingQueue<>();
		UmReceiver receiver = startReceiver(new ExclusiveDurableAnyOrderAckSubscriberInfo(params, (event, info, ackHandler) -> {
			try {
				// Acks the odd seqs 1, 3 and 5 only.
				if (seq(event) % 2 == 1) {
					ackHandler.ackEvent();
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			received.add(event);
		}));
		UmSender sender = startSender(service, streamId);
		send(sender, 0, 1, 2, 3, 4, 5);
		assertEquals(6, takeSeqs(received, 6).size());
		close(receiver, ReceiverStopOption.SKIP_NOTIFICATION);

		BlockingQueue<Received> again = new LinkedBlockingQueue<>();
		UmReceiver reopened = startReceiver(new ExclusiveDurableAnyOrderAckSubscriberInfo(params, collecting(again)));
		// Only the unacked even seqs 0, 2 and 4 come back, each flagged as redelivered.
		for (long seq : new long[] { 0, 2, 4 }) {
			Received event = take(again);
			assertEquals(seq, event.seq);
			assertEquals(Boolean.TRUE, event.redelivered);
		}
		stopSender(sender);
		closeAndUnsubscribe(reopened);
	}

	@Test
	void aSharedDurableDealsEventsToItsListenersWithinTheWindow() throws Exception {
		StreamId streamId = StreamId.from("shared");
		// Two listeners with a window of 2 each allow 4 unacked events in flight out of the 6
		// sent.
		SharedDurableParams params = SharedDurableParams.create(type, streamId, "shared", null, 2);
		BlockingQueue<Received> received = new LinkedBlockingQueue<>();
		UmReceiver first = startReceiver(new SharedDurableSubscriberInfo(params, collecting(received)));
		UmReceiver second = startReceiver(new SharedDurableSubscriberInfo(params, collecting(received)));
		UmSender sender = startSender(service, streamId);
		send(sender, 0, 1, 2, 3, 4, 5);

		List<Received> window = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			window.add(take(received));
		}
		// Nothing more arrives within 500 ms while all four windowed events are still unacked.
		assertNull(received.poll(500, TimeUnit.MILLISECONDS), "more events than the windows allow");
		// Both listeners got part of the four.
		assertEquals(2, window.stream().map(event -> event.listener).distinct().count());
		Set<Long> seqs = new HashSet<>();
		for (Received event : window) {
			seqs.add(event.seq);
			// Acking frees the windows, so the remaining two events can be delivered.
			event.ackHandler.ackEvent();
		}
		for (int i = 0; i < 2; i++) {
			Received event = take(received);
			seqs.add(event.seq);
			event.ackHandler.ackEvent();
		}
		// A Set, since a shared durable does not guarantee the order in which its listeners get
		// events.
		assertEquals(Set.of(0L, 1L, 2L, 3L, 4L, 5L), seqs);
		stopSender(sender);
		closeAndUnsubscribe(first);
		closeAndUnsubscribe(second);
	}

	@Test
	void aSerialDurableKeepsTheOrderAcrossItsListeners() throws Exception {
		StreamId streamId = StreamId.from("serial");
		SerialDurableParams params = SerialDurableParams.create(type, streamId, "serial", null, 2);
		BlockingQueue<Event> received = new LinkedBlockingQueue<>();
		// The same listener instance serves both receivers and acks each event at once.
		AnyOrderAckListener listener = (event, info, ackHandler) -> {
			received.add(event);
			ackHandler.ackEvent();
		};
		UmReceiver first = startReceiver(new SerialDurableSubscriberInfo(params, listener));
		UmReceiver second = startReceiver(new SerialDurableSubscriberInfo(params, listener));
		UmSender sender = startSender(service, streamId);
		send(sender, 0, 1, 2, 3, 4, 5, 6, 7);

		// The seqs come in sending order even though two receivers share the durable.
		assertEquals(List.of(0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L), takeSeqs(received, 8));
		stopSender(sender);
		closeAndUnsubscribe(first);
		closeAndUnsubscribe(second);
	}

	@Test
	void closingKeepsTheDurableAndUnsubscribingDeletesIt() throws Exception {
		StreamId streamId = StreamId.from("unsubscribe");
		UmReceiver kept = startReceiver(new ExclusiveDurableInOrderAckSubscriberInfo(ExclusiveDurableParams.create(type, streamId, "kept"),
				(event, info, ackHandler) -> {
				}));
		UmReceiver removed = startReceiver(new SharedDurableSubscriberInfo(SharedDurableParams.create(type, streamId, "removed"),
				(event, info, ackHandler) -> {
				}));
		// Closing without REMOVE_SUBSCRIPTION leaves "kept" on the channel; closeAndUnsubscribe
		// deletes "removed".
		close(kept, ReceiverStopOption.SKIP_NOTIFICATION);
		closeAndUnsubscribe(removed);

		assertNotNull(channel(streamId).getDurableManager().get("kept"));
		assertThrows(nNameDoesNotExistException.class, () -> channel(streamId).getDurableManager().get("removed"));

		// the inactive durables of a closed subscriber are created and removed through the durable subscriptions manager
		DurableSubscriptionsManager manager = service.createDurableSubscriptionsManager(TYPE, streamId);
		// Creates a shared durable with no receiver attached.
		manager.createSubscriptions(List.of("created"), SubscriberInfo.SubscriberType.SHARED_DURABLE);
		assertTrue(channel(streamId).getDurableManager().get("created").isShared());
		// Removes one durable left by a closed receiver and the one just created.
		manager.removeSubscriptions(List.of("kept", "created"));
		assertThrows(nNameDoesNotExistException.class, () -> channel(streamId).getDurableManager().get("kept"));
		assertThrows(nNameDoesNotExistException.class, () -> channel(streamId).getDurableManager().get("created"));
	}

	@Test
	void streamIdsMapToTheirOwnChannels() throws Exception {
		// The channel name is /des/ followed by the type name with dots replaced by slashes; a
		// stream id is appended after a hyphen, and a null stream id gives the plain name.
		assertEquals("/des/com/acme/Temperature", UmUtils.channelNameFromEventTypeName(TYPE));
		assertEquals("/des/com/acme/Temperature", UmUtils.channelNameFromEventType(type));
		assertEquals("/des/com/acme/Temperature", UmUtils.channelNameFromEventTypeName(TYPE, null));
		assertEquals("/des/com/acme/Temperature-north", UmUtils.channelNameFromEventTypeName(TYPE, StreamId.from("north")));

		StreamId north = StreamId.from("north");
		StreamId south = StreamId.from("south");
		BlockingQueue<Event> northEvents = new LinkedBlockingQueue<>();
		BlockingQueue<Event> southEvents = new LinkedBlockingQueue<>();
		UmReceiver northReceiver = startReceiver(new ExclusiveNonDurableSubscriberInfo(ExclusiveNonDurableParams.create(type, north), northEvents::add));
		UmReceiver southReceiver = startReceiver(new ExclusiveNonDurableSubscriberInfo(ExclusiveNonDurableParams.create(type, south), southEvents::add));
		UmSender northSender = startSender(service, north);
		UmSender southSender = startSender(service, south);
		send(northSender, 1);
		send(southSender, 2);

		assertEquals(1L, seq(take(northEvents)));
		assertEquals(2L, seq(take(southEvents)));
		// The north channel holds only the one event sent on it, so the south event went to its
		// own channel.
		assertEquals(1, channel(north).getQueueSize());
		stopSender(northSender);
		stopSender(southSender);
		close(northReceiver, ReceiverStopOption.SKIP_NOTIFICATION);
		close(southReceiver, ReceiverStopOption.SKIP_NOTIFICATION);
	}

	@Test
	void aServiceWithABadUrlIsAnInvalidConfiguration() {
		InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class, () -> routing.getService("BAD"));
		// The cause is the UM client's rejection of the URL without a scheme.
		assertInstanceOf(nIllegalArgumentException.class, e.getCause());
	}

	@Test
	void theUmMBeanShowsTheProviderUrl() throws Exception {
		StreamId streamId = StreamId.from("jmx");
		String eventTypeName = StreamIdHelper.concat(TYPE, streamId);
		ServiceMBean bean = service.getMBean(eventTypeName);
		assertInstanceOf(UniversalMessagingMBean.class, bean);
		UmSender sender = (UmSender) service.createSender(TYPE);
		sender.setStreamId(streamId);
		sender.setExternalLock(new ReentrantLock());
		sender.setService(service);
		// The same set-up as startSender, plus the MBean, which is set before start.
		sender.setServiceMBean(bean);
		sender.start();

		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// The name is built from the stream-qualified type name and the service name.
		ObjectName name = new ObjectName(ServiceMBean.generateMBeanObjectName(eventTypeName, "UM1"));
		assertEquals(URL, server.getAttribute(name, "providerUrl"));
		assertEquals(true, server.getAttribute(name, "connected"));
		assertTrue(Arrays.stream(server.getMBeanInfo(name).getAttributes()).anyMatch(attribute -> attribute.getName().equals("providerUrl")));
		stopSender(sender);
		// Stopping the sender unregisters the bean that was registered while it ran.
		assertFalse(server.isRegistered(name));
	}

	@Test
	void anEventOfAnUnknownVariantIsReportedAndSkipped() throws Exception {
		StreamId streamId = StreamId.from("unknown");
		BlockingQueue<Exception> problems = new LinkedBlockingQueue<>();
		BlockingQueue<Event> received = new LinkedBlockingQueue<>();
		SubscriberObserver observer = new SubscriberObserver() {
			@Override
			public void notify(SubscriberStatus subscriberStatus) {
			}

			@Override
			public void onEventProcessingException(Exception exception) {
				problems.add(exception);
			}
		};
		UmReceiver receiver = startReceiver(new ExclusiveNonDurableSubscriberInfo(ExclusiveNonDurableParams.create(type, streamId, observer),
				received::add));
		nProtobufEvent valid = (nProtobufEvent) UmUtils.convertDesEventToUmEvent(temperature(1), false);
		ProtobufNameHelper name = new ProtobufNameHelper(valid.getTypeName());
		// Keeps the type name, format and type level of a valid event but swaps in a different
		// variant key, so its data cannot be read as any known variant.
		nConsumeEvent unknown = new nProtobufEvent(valid.getEventData(),
				new ProtobufNameHelper(name.getTypeName(), "0123456789abcdef", name.getFormat(), name.getTypeLevel()).getFullName());
		// Both events go in one transaction, the unknown one first.
		nTransaction transaction = nTransactionFactory.create(new nTransactionAttributes(channel(streamId)));
		transaction.publish(unknown);
		transaction.publish(valid);
		transaction.commit();

		// The observer gets a conversion exception that carries the unreadable variant key.
		EventConversionException problem = assertInstanceOf(EventConversionException.class, take(problems));
		assertEquals("0123456789abcdef", problem.getWriterVariantKey());
		// The valid event after it is still delivered; the unknown one is skipped.
		assertEquals(1L, seq(take(received)));
		close(receiver, ReceiverStopOption.SKIP_NOTIFICATION);
	}

	@Test
	void aReceiverReconnectsAfterLosingItsSessionAndGetsTheUnackedEventsAgain() throws Exception {
		StreamId streamId = StreamId.from("reconnect");
		BlockingQueue<SubscriberStatus.Status> statuses = new LinkedBlockingQueue<>();
		SharedDurableParams params = SharedDurableParams.create(type, streamId, "reconnect", new SubscriberObserver() {
			@Override
			public void notify(SubscriberStatus subscriberStatus) {
				statuses.add(subscriberStatus.getStatus());
			}

			@Override
			public void onEventProcessingException(Exception exception) {
			}
		}, 10);
		BlockingQueue<Received> received = new LinkedBlockingQueue<>();
		UmReceiver receiver = startReceiver(new SharedDurableSubscriberInfo(params, collecting(received)));
		// The observer reports CONNECTED as soon as the receiver starts.
		assertEquals(SubscriberStatus.Status.CONNECTED, take(statuses));
		UmSender sender = startSender(service, streamId);
		send(sender, 0, 1, 2);
		for (int i = 0; i < 3; i++) {
			assertEquals(Boolean.FALSE, take(received).redelivered);
		}

		// the UM client closes a lost session and tells its reconnect handler
		Field field = UmReceiver.class.getDeclaredField("umSession");
		field.setAccessible(true);
		nSession lost = (nSession) field.get(receiver);
		lost.close();
		receiver.disconnected(lost);
		// A disconnect is reported first, then a reconnect.
		assertEquals(SubscriberStatus.Status.DISCONNECTED, take(statuses));
		assertEquals(SubscriberStatus.Status.CONNECTED, take(statuses));
		for (long seq = 0; seq < 3; seq++) {
			Received event = take(received);
			assertEquals(seq, event.seq);
			// The three events were never acked before the session was lost, so they come again in
			// order, each flagged as redelivered, and are acked this time.
			assertEquals(Boolean.TRUE, event.redelivered);
			event.ackHandler.ackEvent();
		}
		close(receiver, ReceiverStopOption.SKIP_NOTIFICATION);

		// the acks made after the reconnect took effect: only the new event comes
		UmReceiver reopened = startReceiver(new SharedDurableSubscriberInfo(SharedDurableParams.create(type, streamId, "reconnect"),
				collecting(received)));
		send(sender, 3);
		Received next = take(received);
		assertEquals(3L, next.seq);
		// Seq 3 is the only event and is not redelivered, so the acks made after the reconnect
		// took effect.
		assertEquals(Boolean.FALSE, next.redelivered);
		stopSender(sender);
		closeAndUnsubscribe(reopened);
	}

	@Test
	void withoutASessionTryEmitEventsFailAtOnceAndEmitEventsAreRetriedUntilTheSenderStops() throws Exception {
		UmService lostService = (UmService) routing.getService("UM2");
		// The session is closed before the sender starts, so every publish below fails.
		lostService.getSession().close();
		UmSender sender = startSender(lostService, StreamId.from("lost"));

		// With a false last argument and no handler, the failure is thrown straight from send.
		assertThrows(nSessionNotConnectedException.class, () -> sender.send(temperature(0), true, false));
		BlockingQueue<Exception> failures = new LinkedBlockingQueue<>();
		AtomicInteger successes = new AtomicInteger();
		DeliveryCompleteHandler handler = new DeliveryCompleteHandler() {
			@Override
			public void onSuccess() {
				successes.incrementAndGet();
			}

			@Override
			public void onFailure(Exception exception) {
				failures.add(exception);
			}
		};
		sender.send(temperature(1), true, handler, false);
		// With a handler and a false last argument, the same failure goes to onFailure instead.
		assertInstanceOf(nSessionNotConnectedException.class, take(failures));

		// With a true last argument the send is retried every 100 ms, the redelivery interval set
		// above, until stopSender ends it.
		sender.send(temperature(2), true, handler, true);
		stopSender(sender);
		EventRoutingException stopped = assertInstanceOf(EventRoutingException.class, take(failures));
		// The stop is reported as an EventRoutingException with this message code, and no send
		// ever succeeded.
		assertTrue(stopped.getMessage().startsWith("[DEVDERUE0013]"));
		assertEquals(0, successes.get());
	}
}
