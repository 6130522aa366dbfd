/*
 * Loads a reader issue's metadata and content, filling the inherited issue object first from the
 * local archive database entry and then from the remote publication service, whose values
 * overwrite the local ones when the remote issue is valid. start runs fetchIssue on the background
 * executor, reports onIssueReady, then branches by format: a folio issue copies its downloaded
 * folio file into the issue folder, an issue already loaded is reported at once, and any other
 * issue is parsed from the cached downloaded file. Page summaries become pages, a folio wrapper or
 * a content URL depending on the format string. Loaded and error results are posted through the
 * main-thread executor, while onIssueReady runs on the background thread.
 */
package com.ralsavia.reader.model.issue;

import android.text.TextUtils;

import com.ralsavia.paperlitcore.api.ApiException;
import com.ralsavia.paperlitcore.api.DownloadTracker;
import com.ralsavia.paperlitcore.content.ContentProvider;
import com.ralsavia.paperlitcore.domain.IssueSummary;
import com.ralsavia.paperlitcore.domain.PublicationInfo;
import com.ralsavia.paperlitcore.domain.PublicationIssue;
import com.ralsavia.paperlitcore.domain.PublicationList;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.concurrency.executors.BackgroundExecutor;
import com.ralsavia.reader.concurrency.executors.MainThreadExecutor;
import com.ralsavia.reader.util.StringUtils;
import com.ralsavia.reader.util.loader.ContentLoadCallback;
import com.ralsavia.reader.util.loader.ImageLoader;
import com.ralsavia.reader.model.ArchiveEntry;
import com.ralsavia.reader.model.ResultCallback;
import com.ralsavia.reader.model.folio.FolioHtmlAsset;
import com.ralsavia.reader.model.folio.PPIssueFolio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Works on the issue field held by IssueTask; applyAssets may replace that field with a
 * PPIssueFolio wrapper, so code running after fetchIssue should read the field again rather than
 * keep an earlier reference.
 */
public class IssueLoader extends IssueTask {

  private final DownloadTracker ralsaviaService;
  private final BackgroundExecutor backgroundExecutor;
  private final MainThreadExecutor mainThreadExecutor;
  private final ContentProvider contentProvider;
  private ImageLoader fileCache;

  @Inject
  public IssueLoader(DownloadTracker ralsaviaService,
                     ImageLoader fileCache,
                     BackgroundExecutor backgroundExecutor,
                     MainThreadExecutor mainThreadExecutor,
                     ContentProvider contentProvider) {
    this.contentProvider = contentProvider;
    this.ralsaviaService = ralsaviaService;
    this.fileCache = fileCache;
    this.backgroundExecutor = backgroundExecutor;
    this.mainThreadExecutor = mainThreadExecutor;
  }

  /**
   * Runs the fetch synchronously on the caller's thread without forcing a refresh; any failure,
   * including missing issue data, propagates as an exception instead of reaching a callback.
   */
  @Override
  public void load(final ResultCallback<Void> callback) throws Exception {
    fetchIssue(false, callback);
  }

  /**
   * The fetch and the format-specific load both run on the background executor; onIssueReady is
   * invoked directly on that thread, while later loaded or error notices are posted to the main
   * thread. If fetchIssue throws, the result callback never runs, so neither onIssueReady nor
   * loadByFormat happens.
   */
  @Override
  public void start(final ContentLoadCallback callback, final boolean refresh) {
    backgroundExecutor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          fetchIssue(refresh, new ResultCallback<Void>() {
            @Override
            public void onResult(Void result) {
              callback.onIssueReady(issue);
              loadByFormat(callback);
            }
          });
        } catch (Exception e) {
          notifyError(callback, e);
        }
      }
    });
  }

  /**
   * Folio is checked first, so a folio issue is never parsed as a downloaded file; an issue
   * already marked loaded skips parsing; anything else goes through parseDownloadedFile. Any
   * exception from these branches becomes an error notice instead of escaping the background task.
   */
  private void loadByFormat(ContentLoadCallback callback) {
    try {
      if (issue.isFolio()) {
        loadFolio(callback);
      } else if (issue.isLoaded()) {
        notifyLoaded(callback);
      } else {
        loadPdf(callback);
      }
    } catch (Exception e) {
      notifyError(callback, e);
    }
  }

  private void notifyLoaded(ContentLoadCallback callback) {
    notifyIssueLoaded(callback, issue);
  }

  private void loadPdf(ContentLoadCallback callback) throws IOException, XmlPullParserException {
    parseDownloadedFile();

    notifyIssueLoaded(callback, issue);
  }

  /**
   * The folio file is fetched asynchronously by its folio id; on success it is copied to Folio.xml
   * inside the folio's folder before the issue is reported loaded, and loader errors are forwarded
   * unchanged. The casts hold because this is reached only when isFolio is true.
   */
  private void loadFolio(final ContentLoadCallback callback) {
    ImageLoader loader = ImageLoader.getInstance();
    String folioId = ((PPIssueFolio) issue).getFolioId();
    loader.loadFile(folioId, new ContentLoadCallback() {
      @Override
      public void onFileLoaded(String fileName, File file) {
        try {
          String pathname = String.format("%s/Folio.xml", ((PPIssueFolio) issue).getFolderPath());
          StringUtils.writeStream(new FileInputStream(file), pathname);
        } catch (IOException e) {
          notifyError(callback, e);
          // Returning here keeps a failed copy from also reporting the issue as loaded, so the
          // callback gets one outcome.
          return;
        }

        notifyIssueLoaded(callback, issue);
      }

      @Override
      public void onError(Exception e) {
        notifyError(callback, e);
      }
    });
  }

  /**
   * Posting to the main thread lets callers update the UI from onError even when the failure arose
   * off the main thread.
   */
  private void notifyError(final ContentLoadCallback callback, final Exception e) {
    mainThreadExecutor.post(new Runnable() {
      @Override
      public void run() {
        callback.onError(e);
      }
    });
  }

  /**
   * Parses the downloaded file rebuilding the {@link PPIssue}.
   *
   * @throws IOException
   * @throws XmlPullParserException
   */
  private void parseDownloadedFile() throws IOException, XmlPullParserException {
    // A file name recorded in the archive database wins; an empty one, which getStoredFileName
    // also returns when no entry exists, falls back to the issue's default file name.
    String storedFileName = getStoredFileName();
    String filename = TextUtils.isEmpty(storedFileName) ? issue.getDefaultFileName() : storedFileName;
    File file = fileCache.getFile(filename, true);
    parseStream(new FileInputStream(file));
  }

  /**
   * Returns an empty string rather than null when there is no archive entry, so the caller's
   * TextUtils.isEmpty check covers both a missing entry and a blank name.
   */
  private String getStoredFileName() {
    String publicationName = issue.getPublicationName();
    String issueName = issue.getIssueName();
    ArchiveEntry entry = ReaderApp.getInstance().getDatabase().findEntry(publicationName, issueName);
    return entry != null ? entry.getFileName() : "";
  }

  private void notifyIssueLoaded(final ContentLoadCallback callback, final PPIssue issue) {
    mainThreadExecutor.post(new Runnable() {
      @Override
      public void run() {
        callback.onIssueLoaded(issue);
      }
    });
  }

  /**
   * Local metadata is applied before the remote fetch so that remote values, when the service
   * returns a valid issue, overwrite it, while an invalid or empty response leaves the archived
   * values in place. The fetch succeeds only if the issue ends up with data; otherwise a generic
   * exception is thrown and the issue is not marked fetched. A null callback is allowed.
   */
  private void fetchIssue(boolean refresh, ResultCallback<Void> callback) throws Exception {
    String publicationName = issue.getPublicationName();
    String issueName = issue.getIssueName();
    saveIssueMetadata(publicationName, issueName);

    fetchRemoteIssue(publicationName, issueName, refresh);

    if (!hasIssueData()) {
      throw new Exception("Unable to load data");
    }

    issue.markFetched();

    if (callback != null) {
      callback.onResult(null);
    }
  }

  private boolean hasIssueData() {
    return issue.getData() != null;
  }

  /**
   * Without an archive entry nothing changes. The file name and format are copied only when
   * present and recognised, so blank or unknown values never overwrite what the issue already
   * holds; the subtitle is filled from the entry's title.
   */
  private void saveIssueMetadata(String publicationName, String issueName) throws JSONException {
    ArchiveEntry entry = ReaderApp.getInstance().getDatabase().findEntry(publicationName, issueName);

    if (entry != null) {
      String fileName = entry.getFileName();
      if (!TextUtils.isEmpty(fileName)) {
        issue.setFileName(fileName);
      }

      String format = resolveFormat(entry);
      if (format != null) {
        issue.setFormat(format);
      }

      issue.setPublicationId(entry.getId());
      issue.setPublicationName(entry.getPublicationName());
      issue.setTitle(entry.getTitle());
      issue.setSubtitle(entry.getTitle());
      issue.setUrl(entry.getUrl());
      issue.setDate(entry.getDate());
      issue.setPageIndexes(entry.getPageIndexes());
      issue.setVersion(entry.getVersion());
      issue.setCoverUrl(entry.getCoverUrl());
      issue.setIssueNumber(entry.getIssueNumber());
      issue.setKind(entry.getKind());

      loadAssets(entry);
    }
  }

  /**
   * Maps only the three format strings this loader handles to themselves; any other value yields
   * null, which leaves the issue's format unchanged and makes applyAssets store only the page
   * list.
   */
  private String resolveFormat(ArchiveEntry entry) {
    String format;
    switch (entry.getFormat()) {
      case "pdf":
        format = "pdf";
        break;
      case "folio":
        format = "folio";
        break;
      case "hpub":
        format = "hpub";
        break;
      default:
        format = null;
        break;
    }
    return format;
  }

  /**
   * Uses the entry's own page indexes and file name, so a partial download recorded locally
   * filters pages the same way as a remotely fetched chunk.
   */
  private void loadAssets(ArchiveEntry entry) throws JSONException {
    List<IssueSummary> summaries = entry.getSummaries();
    applyAssets(resolveFormat(entry), summaries, entry.getPageIndexes(), entry.getFileName());
  }

  /**
   * Nothing on the issue changes unless both the publication list and the requested issue inside
   * it are valid. The publication id comes from the content repository looked up by publication
   * name, not from the remote issue. Integer.valueOf throws NumberFormatException for a
   * non-numeric issue id, and that exception propagates out of fetchIssue.
   */
  private void fetchRemoteIssue(String publicationName, String issueName, boolean refresh) throws ApiException, IOException {
    PublicationList list = ralsaviaService.fetchPublication(publicationName, issueName, refresh);
    if ((list != null) && list.isValid()) {
      PublicationIssue publicationIssue = list.getIssue(issueName);
      if (publicationIssue != null && publicationIssue.isValid()) {
        int index = contentProvider.getRepository().findIndex(publicationName);
        PublicationInfo info = contentProvider.getRepository().getPublication(index);

        issue.setPublicationId(info.getId());
        issue.setPublicationName(publicationIssue.getPublicationName());
        issue.setFormat(publicationIssue.getFormat());
        issue.setFileName(publicationIssue.getFileName());
        issue.setTitle(publicationIssue.getTitle());
        issue.setUrl(publicationIssue.getUrl());
        issue.setDate(formatDate(publicationIssue));
        issue.setPageIndexes(publicationIssue.getPageIndexes());
        issue.setVersion(publicationIssue.getVersion());
        issue.setCoverUrl(publicationIssue.getCoverUrl());
        issue.setIssueNumber(Integer.valueOf(publicationIssue.getIssueId()));
        issue.setKind(publicationIssue.getKind());
        issue.setSubtitle(publicationIssue.getTitle());

        loadPages(publicationIssue, refresh);
      }
    }
  }

  /**
   * A missing remote date is replaced by a fixed timestamp string, so setDate never receives null
   * from this path.
   */
  private String formatDate(PublicationIssue publicationIssue) {
    Date date = publicationIssue.getDate();
    return date != null ? StringUtils.format(date) : "1900-01-01 12:00:00";
  }

  /**
   * A format of "none" or a page chunk of -1 means the remote issue already carries its pages, so
   * they are applied directly; otherwise the chunk is fetched as summaries and run through
   * applyAssets.
   */
  private void loadPages(PublicationIssue publicationIssue, boolean refresh) throws ApiException, IOException {
    int pageChunk = publicationIssue.getPageChunk();
    String format = publicationIssue.getFormat();
    if ((format.equals("none")) || pageChunk == -1) {
      applyPageList(publicationIssue);
    } else {
      loadPageChunk(publicationIssue, format, pageChunk, refresh);
    }
  }

  /**
   * A null or empty chunk leaves the issue's pages and page list as they were.
   */
  private void loadPageChunk(PublicationIssue publicationIssue, String format, int pageChunk, boolean refresh) throws ApiException, IOException {
    String issueId = publicationIssue.getIssueId();
    List<IssueSummary> pages = ralsaviaService.fetchPages(issueId, pageChunk, refresh);
    if (pages != null && !pages.isEmpty()) {
      applyAssets(format, pages, publicationIssue.getPageIndexes(), publicationIssue.getFileName());
    }
  }

  /**
   * The page list is stored as a JSON array of each summary's string form before the format check,
   * so a null format still keeps it. For "pdf" pages are filtered by pageIndexes; for "folio" the
   * issue field itself is replaced by a PPIssueFolio built from it, so later isFolio checks and
   * callbacks see the new object; for "hpub" the content URL is the first page's URL, which exists
   * because summaries is non-empty and null indexes keep every page. Any other string does nothing
   * further.
   */
  private void applyAssets(String format, List<IssueSummary> summaries, List<Integer> pageIndexes, String fileName) {
    if (summaries != null && !summaries.isEmpty()) {
      JSONArray jsonPageList = new JSONArray();
      for (int i = 0; i < summaries.size(); i++) {
        jsonPageList.put(summaries.get(i).toString());
      }
      issue.setPageList(jsonPageList.toString());
      if (format == null) {
        return;
      }

      switch (format) {
        case "pdf": {
          List<IssuePage> pages = buildPages(summaries, pageIndexes);
          applyPages(issue, pages);
          break;
        }
        case "folio": {
          issue = new PPIssueFolio(issue);
          applyFolioAssets((PPIssueFolio) issue, fileName, summaries);
          break;
        }
        case "hpub": {
          List<IssuePage> pages = buildPages(summaries, null);
          issue.setContentUrl(pages.get(0).getUrl());
          break;
        }
      }
    }
  }

  private void applyPageList(PublicationIssue publicationIssue) {
    List<IssuePage> pages = publicationIssue.getPages();
    applyPages(issue, pages);
  }

  /**
   * Only "html" and "stack" summaries are used; with several html summaries the last one wins, and
   * a stack asset with a repeated name overwrites the earlier URL while LinkedHashMap keeps
   * first-insertion order. A missing size reads as 0. The base path is set even when no html asset
   * was found, in which case the html asset is set to null.
   */
  private void applyFolioAssets(PPIssueFolio folio, String fileName, List<IssueSummary> summaries) {
    FolioHtmlAsset htmlAsset = null;
    LinkedHashMap<String, String> stackAssets = new LinkedHashMap<>();

    for (int i = 0; i < summaries.size(); i++) {
      IssueSummary summary = summaries.get(i);
      String assetUrl = summary.getString("assetUrl");
      int assetSize = summary.getInt("assetSizeInBytes", 0);

      switch (summary.getType()) {
        case "html": {
          htmlAsset = new FolioHtmlAsset(assetSize, assetUrl);
          break;
        }
        case "stack": {
          String assetName = summary.getString("assetName");
          stackAssets.put(assetName, assetUrl);
          break;
        }
      }
    }

    folio.setBasePath(fileName);
    folio.setHtmlAsset(htmlAsset);
    folio.setStackAssets(stackAssets);
  }

  /**
   * Replaces any existing pages. The cover page is set only when the list has exactly one page;
   * with none or with two or more, setCoverPage is not called here.
   */
  private void applyPages(PPIssue issue, List<IssuePage> pages) {
    issue.getPages().clear();
    for (int i = 0; i < pages.size(); i++) {
      IssuePage page = pages.get(i);
      issue.addPage(page);
      if (i == 0 && pages.size() == 1) {
        issue.setCoverPage(page);
      }
    }
  }

  // For a partial download only the pages covering one of the requested page indexes are kept.
  private List<IssuePage> buildPages(List<IssueSummary> summaries, List<Integer> pageIndexes) {
    // j is the zero-based index of each summary's first page and advances by that summary's page
    // count: counts 2, 3 and 1 give starts 0, 2 and 5. A summary is kept unconditionally when the
    // issue is not a partial download or no indexes were given.
    List<IssuePage> pages = new ArrayList<>();
    for (int i = 0, j = 0, size = summaries.size(); i < size; i++) {
      IssueSummary summary = summaries.get(i);
      IssuePage page = new IssuePage(summary.getUrl(), j, summary.getTitle(), summary.getPageCount());
      if (!issue.isPartialDownload() || pageIndexes == null) {
        pages.add(page);
      } else if (isPageInRange(j, page, pageIndexes)) {
        pages.add(page);
      }
      // j advances even for skipped summaries, so later start indexes stay aligned with the full
      // issue.
      j += page.getPageCount();
    }
    return pages;
  }

  /**
   * pageIndexes are one-based, hence the i + 1 test: a summary starting at 2 with 3 pages covers
   * indexes 3, 4 and 5 and is kept if any of them is requested. A page count of 0 or less never
   * matches.
   */
  private boolean isPageInRange(int startIndex, IssuePage page, List<Integer> pageIndexes) {
    for (int i = startIndex; i < (page.getPageCount() + startIndex); i++) {
      if (pageIndexes.contains(i + 1)) {
        return true;
      }
    }
    return false;
  }

}
