package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.connector.AgentConnector;
import dev.brivezo.plugin.core.ai.projects.provider.AccessMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Applies per-launch overrides — a model, a reasoning level and an access
 * mode — to an agent's command.
 */
final class LaunchOverrides {

    private LaunchOverrides() {}

    /**
     * Returns the command with the connector's model and effort flags applied.
     * A null or blank selection leaves the command untouched. Any flag the
     * command already has is replaced, so the override wins.
     */
    static List<String> apply(List<String> command, AgentConnector connector,
            String model, String effort) {
        if (connector == null || command.isEmpty()) {
            return command;
        }
        List<String> result = command;
        if (model != null && !model.isBlank()) {
            result = replace(result, connector.modelArguments(model.strip()));
        }
        if (effort != null && !effort.isBlank()) {
            result = replace(result, connector.effortArguments(effort.strip()));
        }
        return result;
    }

    /**
     * Returns the command with the selected access flags applied. Any access
     * flags of the connector's modes already in the command are removed first,
     * so the command never carries two competing access instructions.
     *
     * @return empty when the connector has no arguments for the mode, otherwise
     *         the command carrying the requested mode
     */
    static Optional<List<String>> applyAccess(List<String> command,
            AgentConnector connector, AccessMode mode) {
        Optional<List<String>> arguments = connector.accessArguments(mode);
        if (arguments.isEmpty() || command.isEmpty()) {
            return arguments.map(ignored -> command);
        }
        List<List<String>> sequences = new ArrayList<>();
        for (AccessMode each : AccessMode.values()) {
            connector.accessArguments(each).ifPresent(flags -> sequences.addAll(flagSequences(flags)));
        }
        // Which stored sequences does each option-name cover? If only one, the
        // command's words must match it exactly; if several, the option-name
        // alone is enough to strip the sequence.
        Map<String, Set<List<String>>> variants = new HashMap<>();
        for (List<String> sequence : sequences) {
            variants.computeIfAbsent(sequence.getFirst(), key -> new HashSet<>()).add(sequence);
        }
        List<String> result = new ArrayList<>(command.size() + arguments.get().size());
        result.add(command.getFirst());
        for (int index = 1; index < command.size();) {
            String consumed = null;
            for (List<String> sequence : sequences) {
                String flag = sequence.getFirst();
                if (command.get(index).equals(flag)
                        && index + sequence.size() <= command.size()) {
                    List<String> words = command.subList(index, index + sequence.size());
                    if (variants.get(flag).size() > 1 || words.equals(sequence)) {
                        consumed = flag;
                        index += sequence.size() - 1;
                        break;
                    }
                }
            }
            if (consumed == null) {
                result.add(command.get(index));
                index++;
            } else {
                index++;
            }
        }
        result.addAll(arguments.get());
        return Optional.of(List.copyOf(result));
    }

    /** The access mode whose flags the command carries, as a definition's own command may. */
    static Optional<AccessMode> accessIn(List<String> command, AgentConnector connector) {
        for (AccessMode mode : AccessMode.values()) {
            List<String> flags = connector.accessArguments(mode).orElse(List.of());
            if (!flags.isEmpty() && Collections.indexOfSubList(command, flags) > 0) {
                return Optional.of(mode);
            }
        }
        return Optional.empty();
    }

    /**
     * Splits a flat argument list into sequences, each starting at a word that
     * begins with {@code -}; words before the first such word are dropped.
     */
    private static List<List<String>> flagSequences(List<String> flags) {
        List<List<String>> sequences = new ArrayList<>();
        List<String> current = null;
        for (String word : flags) {
            if (word.startsWith("-")) {
                current = new ArrayList<>();
                sequences.add(current);
            }
            if (current != null) {
                current.add(word);
            }
        }
        return sequences;
    }

    /**
     * Removes any occurrence of the flag (in {@code --flag value} or
     * {@code --flag=value} form) and appends the override flags.
     */
    private static List<String> replace(List<String> command, List<String> arguments) {
        if (arguments.isEmpty()) {
            return command;
        }
        String flag = arguments.getFirst();
        if (!flag.startsWith("-")) {
            return command;
        }
        List<String> result = new ArrayList<>(command.size() + arguments.size());
        result.add(command.getFirst());
        for (int index = 1; index < command.size(); index++) {
            String word = command.get(index);
            if (word.equals(flag)) {
                index += arguments.size() - 1;
            } else if (!word.startsWith(flag + "=")) {
                result.add(word);
            }
        }
        result.addAll(arguments);
        return List.copyOf(result);
    }
}
