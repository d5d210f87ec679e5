package dev.brivezo.plugin.core.ai.projects.ui;

import dev.brivezo.platform.events.BrivezoEventBus;

import java.awt.Component;
import java.util.HashMap;

/**
 * Asks the host, over the event bus, to open its connection manager.
 */
public final class CommanderConnections {

	/** The one request this class sends. */
	static final String MANAGE = "commander.connections.manage";

	private static volatile BrivezoEventBus bus;

	private CommanderConnections() {
	}

	/** Stores the bus; a null bus is ignored. */
	public static void install(BrivezoEventBus sources) {
		if (sources != null)
			bus = sources;
	}

	/** Whether a bus has been installed. */
	public static boolean available() {
		return bus != null;
	}

	/** Opens the manager, or does nothing if no bus is installed. */
	public static void open(Component owner) {
		var sources = bus;
		if (sources == null) return;
		var request = new HashMap<String, Object>();
		if (owner != null) request.put("owner", owner);
		sources.emit(CommanderConnections.class, MANAGE, request);
	}
}
