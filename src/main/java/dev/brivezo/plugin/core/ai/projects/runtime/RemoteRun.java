/*
 * Describes a run held on a remote server and how it relates to an agent's default server.
 * serverOr picks the server a run should use, and on tests whether the run belongs to a given
 * default. Both methods treat a null server and an unset server the same way.
 */
package dev.brivezo.plugin.core.ai.projects.runtime;

import dev.brivezo.plugin.core.ai.projects.model.ServerSpec;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A remote run as it stands on the server.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class RemoteRun {

	/** Which agent produced this run. */
	private String agent;
	/** The server this run lives on (null = the agents default). */
	private ServerSpec server;
	/** Whether the run can be rejoined. */
	private boolean rejoinable = true;
	private long offset;
	private String state;

	/** A run with no recorded server. */
	public RemoteRun(String agent, long offset, String state) {
		this.agent = agent;
		this.offset = offset;
		this.state = state;
	}

	/** A run placed on a copy of {@code server}. */
	public RemoteRun(String agent, ServerSpec server, boolean rejoinable, long offset, String state) {
		this(agent, offset, state);
		this.server = server == null ? null : server.copy();
		// The three-argument and no-arg constructors leave rejoinable at true; only this
		// constructor lets the caller choose.
		this.rejoinable = rejoinable;
	}

	/** The remote server this run resolves against — its own, else the agents default, else null. */
	public ServerSpec serverOr(ServerSpec agents) {
		// If the run's own server is unset and the agents default is set, the default is returned;
		// if both are unset the result is null, never an unset spec.
		return server != null && server.isSet() ? server : agents != null && agents.isSet() ? agents : null;
	}

	/** True when this run lives on {@code agents}. A run with no recorded server is treated as
	 *  on the default; any explicit server must match it. False when the agents default is
	 *  itself unset. */
	public boolean on(ServerSpec agents) {
		if (agents == null || !agents.isSet())
			return false;
		// Only the getServer values are compared, so other ServerSpec fields do not affect the
		// match.
		return server == null || !server.isSet() || server.getServer().equals(agents.getServer());
	}
}
