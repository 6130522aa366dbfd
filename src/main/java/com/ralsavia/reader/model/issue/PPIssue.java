/*
 * Holds one issue's identity, format, download state, pages and parts, and derives fallback values
 * from whichever fields a source has set. The issue id comes from the issue number when there is
 * one, and otherwise from the issue name. The default file name builds on the issue id, and the
 * folio id builds on the default file name. Article links are resolved against the content URL or
 * the issue URL. The copy constructor lets a subclass stand in for an already filled issue without
 * losing any of its state.
 */
package com.ralsavia.reader.model.issue;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader's issue: its identity (internal name and date, publication, issue name), its format,
 * the state of its download and its pages and parts. IssueLoader fills it from the archive and
 * from the server; IssueTask.parseStream adds what the downloaded issue file holds.
 */
public class PPIssue {

    /**
     * The format checks use equals on these literals, so they need an exact lowercase match; a
     * null format makes all four checks false.
     */
    private static final String FORMAT_PDF = "pdf";
    private static final String FORMAT_FOLIO = "folio";
    private static final String FORMAT_HPUB = "hpub";
    private static final String FORMAT_HTML = "html";

    /**
     * The only field that never changes after construction; the issue name starts out equal to it.
     */
    private final String name;
    private String date;
    private String issueName;
    private String publicationId;
    private String publicationName;
    private String title;
    private String subtitle;
    private String url;
    private String contentUrl;
    private String coverUrl;
    private String fileName;
    private String format;
    private String kind;
    private String locale;
    private String folioId;
    private String pageList;
    /**
     * A value of 0 or below means no number has been set, and getIssueId then falls back to the
     * issue name.
     */
    private int version;
    private int issueNumber;
    /**
     * When this is null or empty the whole issue is downloaded; see isPartialDownload.
     */
    private List<Integer> pageIndexes;
    /**
     * These lists are final and only ever changed in place, and their getters hand out the live
     * lists, so callers see later additions.
     */
    private final List<IssuePage> pages = new ArrayList<>();
    private final List<IssuePart> parts = new ArrayList<>();
    private IssuePage coverPage;
    private boolean fetched;
    private boolean loaded;
    private boolean replace;

    /**
     * The issue name starts as the internal name until a source sets another one.
     */
    public PPIssue(String name, String date) {
        this.name = name;
        this.date = date;
        this.issueName = name;
    }

    /**
     * Copies every field of the given issue, so a subclass can take its place.
     */
    protected PPIssue(PPIssue other) {
        this.name = other.name;
        this.date = other.date;
        this.issueName = other.issueName;
        this.publicationId = other.publicationId;
        this.publicationName = other.publicationName;
        this.title = other.title;
        this.subtitle = other.subtitle;
        this.url = other.url;
        this.contentUrl = other.contentUrl;
        this.coverUrl = other.coverUrl;
        this.fileName = other.fileName;
        this.format = other.format;
        this.kind = other.kind;
        this.locale = other.locale;
        this.folioId = other.folioId;
        this.pageList = other.pageList;
        this.version = other.version;
        this.issueNumber = other.issueNumber;
        // The page index list is shared with the copied issue, while pages and parts get new lists
        // that hold the same elements.
        this.pageIndexes = other.pageIndexes;
        this.pages.addAll(other.pages);
        this.parts.addAll(other.parts);
        this.coverPage = other.coverPage;
        this.fetched = other.fetched;
        this.loaded = other.loaded;
        this.replace = other.replace;
    }

    public String getName() {
        return name;
    }

    public String getIssueDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getIssueName() {
        return issueName;
    }

    void setIssueName(String issueName) {
        this.issueName = issueName;
    }

    /**
     * The issue number once a source has set one, otherwise the issue name.
     */
    public String getIssueId() {
        // For example, with issueNumber 0 and issueName "spring" the id is "spring"; after
        // setIssueNumber(12) it becomes "12".
        return issueNumber > 0 ? String.valueOf(issueNumber) : issueName;
    }

    public String getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(String publicationId) {
        this.publicationId = publicationId;
    }

    public String getPublicationName() {
        return publicationName;
    }

    public void setPublicationName(String publicationName) {
        this.publicationName = publicationName;
    }

    /**
     * The folio id the issue file names; without one, a folio issue's is its downloaded file, and
     * any other issue's the publication id.
     */
    public String getFolioId() {
        // An explicit folio id always wins. For example, a folio-format issue with no folio id, no
        // file name and number 12 gets "12", and a pdf-format issue gets its publication id, which
        // may be null.
        return folioId != null ? folioId : isFolio() ? getDefaultFileName() : publicationId;
    }

    void setFolioId(String folioId) {
        this.folioId = folioId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The downloaded issue file is cached under the issue's file name, or its id when it has none.
     */
    public String getDefaultFileName() {
        // With no file name and no number this ends up at the issue name, which is the internal
        // name unless a source replaced it.
        return fileName != null ? fileName : getIssueId();
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getLocale() {
        return locale;
    }

    void setLocale(String locale) {
        this.locale = locale;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getIssueNumber() {
        return issueNumber;
    }

    public void setIssueNumber(int issueNumber) {
        this.issueNumber = issueNumber;
    }

    public List<Integer> getPageIndexes() {
        return pageIndexes;
    }

    public void setPageIndexes(List<Integer> pageIndexes) {
        this.pageIndexes = pageIndexes;
    }

    /**
     * JSON array of the page summaries, each as a JSON string.
     */
    public String getPageList() {
        return pageList;
    }

    public void setPageList(String pageList) {
        this.pageList = pageList;
    }

    public List<IssuePage> getPages() {
        return pages;
    }

    public void addPage(IssuePage page) {
        pages.add(page);
    }

    public void setCoverPage(IssuePage coverPage) {
        this.coverPage = coverPage;
    }

    public List<IssuePart> getParts() {
        return parts;
    }

    void addPart(IssuePart part) {
        parts.add(part);
    }

    public IssuePart getPart(int index) {
        // An index outside the part list throws IndexOutOfBoundsException; getFirstPart is the
        // call that copes with an empty list.
        return parts.get(index);
    }

    /**
     * Without a part list the whole issue file, loaded from the issue URL, is the only part.
     */
    public IssuePart getFirstPart() {
        // The fallback part is created on each call and never stored, so getParts stays empty and
        // two calls return different objects.
        return parts.isEmpty() ? new IssuePart(url) : parts.get(0);
    }

    /**
     * The issue's data is the URL it is loaded from; null until the archive or the server gave one.
     */
    public Object getData() {
        return url;
    }

    public boolean isPdf() {
        return FORMAT_PDF.equals(format);
    }

    public boolean isFolio() {
        return FORMAT_FOLIO.equals(format);
    }

    public boolean isHpub() {
        return FORMAT_HPUB.equals(format);
    }

    public boolean isHtml() {
        return FORMAT_HTML.equals(format);
    }

    /**
     * Only some pages are downloaded when page indexes were requested.
     */
    public boolean isPartialDownload() {
        // An empty index list counts the same as null, meaning a full download.
        return pageIndexes != null && !pageIndexes.isEmpty();
    }

    public void markFetched() {
        fetched = true;
    }

    /**
     * True once the downloaded issue file has been parsed.
     */
    public boolean isLoaded() {
        return loaded;
    }

    void markLoaded() {
        loaded = true;
    }

    public void setReplace(boolean replace) {
        this.replace = replace;
    }

    /**
     * A relative URL is resolved against the issue's content URL, or its URL when there is none.
     * Absolute URLs and anything that cannot be resolved are returned as they are.
     */
    public String resolveArticleUrl(String articleUrl) {
        // The content URL is preferred, so article links follow the content location whenever one
        // was set.
        String base = contentUrl != null ? contentUrl : url;
        // Any text containing "://" counts as absolute, and a null article URL comes back as null.
        if (articleUrl == null || base == null || articleUrl.contains("://")) {
            return articleUrl;
        }
        try {
            return new URI(base).resolve(articleUrl).toString();
        } catch (Exception e) {
            return articleUrl;
        }
    }
}
