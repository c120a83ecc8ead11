/*
 * Points the shared type repository at the example repository folder, builds the Types tab and
 * collects the names in its event type table. It then checks the tab's validity before and after
 * an event type is chosen. The repository is static state in EventTypesHelper, so it is reset to
 * null after each test.
 */
package com.zallador.events.console.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.events.console.TestLaunchConfiguration;
import com.zallador.events.console.core.EventTypesHelper;
import com.zallador.events.console.messages.Messages;
import com.zallador.events.type.repository.nonosgi.RepositoriesFactory;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The Types tab lists the unique, publishable types of the example repository (needs a display).
 */
class EventsConsoleTypesTabTest {

	private final Shell shell = new Shell(Display.getDefault());

	@AfterEach
	void disposeShell() {
		shell.dispose();
		EventTypesHelper.setTypeRepo(null);
	}

	@Test
	void listsUniquePublishableTypesAndNeedsOne() throws Exception {
		// com.acme.Alarm has several variants, so it is not unique
		EventTypesHelper.setTypeRepo(RepositoriesFactory.getRepositories(Paths.get("../example/TypeRepository")).getTypeRepository());
		EventsConsoleTypesTab tab = new EventsConsoleTypesTab();
		tab.createControl(shell);
		Map<String, Object> attributes = new HashMap<>();
		tab.initializeFrom(TestLaunchConfiguration.of(attributes));

		// A TreeSet makes the comparison independent of row order and of duplicate rows.
		Set<String> listed = new TreeSet<>();
		for (TableItem item : ((Table) Controls.named(shell, "ROWS_EVENT_TYPE")).getItems()) {
			listed.add(item.getText());
		}
		assertEquals(new TreeSet<>(Arrays.asList("com.acme.Location", "com.acme.Temperature")), listed);
		// With no eventTypes attribute in the map the tab is invalid. Each check wraps the same
		// map in a new configuration, so the put below is seen by the second check.
		assertFalse(tab.isValid(TestLaunchConfiguration.of(attributes)));
		assertEquals(Messages.getMessage("DEVDECOM0029"), tab.getErrorMessage());

		attributes.put("com.zallador.events.console.eventTypes", Arrays.asList("com.acme.Temperature"));
		assertTrue(tab.isValid(TestLaunchConfiguration.of(attributes)));
	}
}
