/*
 * Abstract loader step shared by issue loaders. A subclass receives its PPIssue through setIssue
 * and implements load and start, and parseStream fills that issue from an XML stream. Parsing
 * walks the start tags in document order, adding pages and parts as it meets them. It marks the
 * issue loaded only after the whole document has been read.
 */
package com.ralsavia.reader.model.issue;

import com.ralsavia.reader.model.ResultCallback;
import com.ralsavia.reader.util.loader.ContentLoadCallback;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the tasks that load an issue: holds the issue being filled and parses the downloaded
 * issue file.
 */
public abstract class IssueTask {

    protected PPIssue issue;

    /**
     * Package-private; it must be called before parseStream, which uses the issue without a null
     * check.
     */
    void setIssue(PPIssue issue) {
        this.issue = issue;
    }

    public abstract void load(ResultCallback<Void> callback) throws Exception;

    public abstract void start(ContentLoadCallback callback, boolean refresh);

    /**
     * Reads an issue file of the form
     * {@code <issue title=".." locale=".." folioId=".."><page url=".." title=".." count="2"/><part path=".."/></issue>}.
     * Pages are added in order, each starting after the pages before it. Attributes that are
     * missing leave the issue's fields unchanged, and a missing count counts as one page. The
     * stream is closed afterwards.
     */
    protected void parseStream(InputStream in) throws IOException, XmlPullParserException {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null encoding lets the parser take the encoding from the document or its default.
            parser.setInput(in, null);
            // Running start index: counts of 2, missing and 3 give first pages 0, 2 and 3.
            int firstPage = 0;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only start tags matter, and nesting is not checked, so a page or part tag
                // anywhere in the document is taken.
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if ("issue".equals(tag)) {
                    String title = parser.getAttributeValue(null, "title");
                    if (title != null) {
                        issue.setTitle(title);
                    }
                    String locale = parser.getAttributeValue(null, "locale");
                    if (locale != null) {
                        issue.setLocale(locale);
                    }
                    String folioId = parser.getAttributeValue(null, "folioId");
                    if (folioId != null) {
                        issue.setFolioId(folioId);
                    }
                } else if ("page".equals(tag)) {
                    int count = parseCount(parser.getAttributeValue(null, "count"));
                    issue.addPage(new IssuePage(parser.getAttributeValue(null, "url"), firstPage,
                            parser.getAttributeValue(null, "title"), count));
                    firstPage += count;
                } else if ("part".equals(tag)) {
                    issue.addPart(new IssuePart(parser.getAttributeValue(null, "path")));
                }
            }
            // Reached only when the parse completes; a parser or count error skips it and leaves
            // the pages added so far on the issue.
            issue.markLoaded();
        } finally {
            in.close();
        }
    }

    private static int parseCount(String count) throws XmlPullParserException {
        if (count == null) {
            return 1;
        }
        try {
            // trim accepts padded values such as " 2 ", and zero or negative counts are returned
            // as parsed.
            return Integer.parseInt(count.trim());
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("Invalid page count: " + count);
        }
    }
}
