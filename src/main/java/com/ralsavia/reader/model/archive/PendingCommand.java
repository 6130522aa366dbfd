/*
 * Serializable record of an unsent command. The constructor copies the entry's name and date into
 * their own fields next to the entry, and Gson writes or reads all four fields. fromJson builds
 * the object without running the constructor.
 */
package com.ralsavia.reader.model.archive;

import com.google.gson.Gson;
import com.ralsavia.reader.model.ArchiveEntry;

/**
 * A remote-archive command that could not be sent, kept as JSON until it is replayed.
 */
public class PendingCommand {

    String command;
    String issueName;
    String issueDate;
    private ArchiveEntry entry;

    public PendingCommand(String command, ArchiveEntry entry) {
        this.command = command;
        this.entry = entry;
        this.issueName = entry.getName();
        this.issueDate = entry.getDate();
    }

    public static PendingCommand fromJson(String json) {
        return new Gson().fromJson(json, PendingCommand.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public ArchiveEntry getEntry() {
        return entry;
    }
}
