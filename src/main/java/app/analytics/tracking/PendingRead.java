/*
 * Records one started read of an issue page, along with where it came from and when it started, so
 * that the matching end can find it. The source and start time travel with the record for later
 * use but take no part in hash lookups.
 */
package app.analytics.tracking;

import com.ralsavia.reader.model.issue.PPIssue;

/**
 * A started read waiting for its end. Equality uses the issue and page only, so a copy without
 * source and start time finds the pending read.
 */
public class PendingRead {

    private final PPIssue issue;
    private final int page;
    private final String source;
    private final long startTime;

    public PendingRead(PPIssue issue, int page, String source, long startTime) {
        this.issue = issue;
        this.page = page;
        this.source = source;
        this.startTime = startTime;
    }

    public PPIssue getIssue() {
        return issue;
    }

    public int getPage() {
        return page;
    }

    public String getSource() {
        return source;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PendingRead)) {
            return false;
        }
        PendingRead other = (PendingRead) o;
        // The issue is compared with its own equals. Two records for page 3 of equal issues match
        // even if one has a null source and the other does not.
        return page == other.page && (issue == null ? other.issue == null : issue.equals(other.issue));
    }

    @Override
    public int hashCode() {
        return 31 * (issue != null ? issue.hashCode() : 0) + page;
    }
}
