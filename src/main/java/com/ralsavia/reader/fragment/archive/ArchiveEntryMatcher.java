/*
 * Wraps an ArchiveEntry so that it matches any other entry with the same name and date, ignoring
 * case. The wrapper also matches a plain ArchiveEntry in equals, and hashCode lowercases both
 * fields so that entries that match have the same hash code.
 */
package com.ralsavia.reader.fragment.archive;

import com.ralsavia.reader.model.ArchiveEntry;

/**
 * Wraps an ArchiveEntry so that it equals any ArchiveEntry of the same issue: same name and same
 * date, ignoring case.
 */
public class ArchiveEntryMatcher {

    private final ArchiveEntry entry;

    public ArchiveEntryMatcher(ArchiveEntry entry) {
        this.entry = entry;
    }

    public ArchiveEntry toEntry() {
        return entry;
    }

    @Override
    public boolean equals(Object other) {
        ArchiveEntry candidate;
        if (other instanceof ArchiveEntryMatcher) {
            candidate = ((ArchiveEntryMatcher) other).entry;
        } else if (other instanceof ArchiveEntry) {
            candidate = (ArchiveEntry) other;
        } else {
            return false;
        }
        // Two null names count as equal, and a null never equals a non-null value.
        return sameText(entry.getName(), candidate.getName())
                && sameText(entry.getDate(), candidate.getDate());
    }

    @Override
    public int hashCode() {
        String name = entry.getName();
        String date = entry.getDate();
        // Lowercased so that "Issue" and "ISSUE" get the same hash code, which equalsIgnoreCase
        // requires; a null field hashes as 0.
        int result = name == null ? 0 : name.toLowerCase().hashCode();
        return 31 * result + (date == null ? 0 : date.toLowerCase().hashCode());
    }

    private static boolean sameText(String a, String b) {
        // A null on the left only matches a null on the right; equalsIgnoreCase returns false for
        // a null on the right.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
