package dev.brivezo.plugin.core.ai.projects.remote;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A shared link that lets up to {@code most} new phones watch one project until it expires,
 * without anyone approving each of them. Stored by {@link RemoteSettings}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WatchLink {

    /** The 16-byte code in the link, base64url; joining phones seal their key under it. */
    private String code;
    private String projectId;
    private String projectName;
    /** When the link stops admitting phones, in epoch milliseconds. */
    private long expires;
    private int most;

    /** True while phones may still join with it. */
    public boolean open(long now) {
        return now < expires;
    }
}
