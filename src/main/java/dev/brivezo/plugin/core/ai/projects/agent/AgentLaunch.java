package dev.brivezo.plugin.core.ai.projects.agent;

import dev.brivezo.plugin.core.ai.projects.Messages;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Optional;

/** Why an agent could not be launched. */
public final class AgentLaunch {

    private AgentLaunch() {
    }

    /** The launch was refused; the message says why, for the user. */
    public static class Refused extends Exception {

        private static final long serialVersionUID = 1L;

        public Refused(String message) {
            super(message);
        }
    }

    /** The agent's executable is missing, here or on the server the agent runs on. */
    public static class NotInstalled extends Refused {

        private static final long serialVersionUID = 1L;

        private static final String ON_SERVER = "agent.launch.not.installed.server";

        public NotInstalled(String executable) {
            super(Messages.tr("agent.launch.not.installed", executable));
        }

        public NotInstalled(String executable, String server) {
            super(Messages.tr(ON_SERVER, executable, server));
        }

        /** The server a not-installed message names; empty when the executable is missing on this computer. */
        public static Optional<String> serverIn(String message) {
            if (message == null) {
                return Optional.empty();
            }
            try {
                // The message was made from the same template, so reading it back gives its arguments.
                Object[] arguments = new MessageFormat(Messages.tr(ON_SERVER), Messages.locale()).parse(message);
                return arguments.length > 1 && arguments[1] != null
                        ? Optional.of(arguments[1].toString()) : Optional.empty();
            } catch (ParseException e) {
                return Optional.empty();
            }
        }
    }
}
