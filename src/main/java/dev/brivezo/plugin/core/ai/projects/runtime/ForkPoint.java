package dev.brivezo.plugin.core.ai.projects.runtime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Where a conversation branches off: which session and how far to keep it. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ForkPoint {

    /** The source session, not the branched id. */
    private String source;
    private String keepThrough;
}
