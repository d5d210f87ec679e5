package dev.brivezo.plugin.core.ai.projects.remote;

/** What a paired phone may do with one project. */
public enum RemoteAccess {
    /** See the chats, their history and their files. */
    WATCH,
    /** Also prompt, stop, answer, change settings and move files. */
    CONTROL
}
