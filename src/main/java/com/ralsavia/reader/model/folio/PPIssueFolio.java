package com.ralsavia.reader.model.folio;

import com.ralsavia.reader.model.issue.PPIssue;
import com.ralsavia.reader.util.loader.ImageLoader;

import java.util.LinkedHashMap;

/**
 * A folio-format issue. Its bundle (the downloaded file named by the base path) and the folder it
 * is unpacked into both live in the issue's directory.
 */
public class PPIssueFolio extends PPIssue {

    private String basePath;

    public PPIssueFolio(PPIssue issue) {
        super(issue);
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    // IssueLoader also hands over the HTML asset and the stack assets; nothing reads them back.

    public void setHtmlAsset(FolioHtmlAsset htmlAsset) {
    }

    public void setStackAssets(LinkedHashMap<String, String> stackAssets) {
    }

    /**
     * For example, base path "news.folio" gives "<issue dir>/news.folio".
     */
    public String getBundlePath() {
        return String.format("%s/%s", ImageLoader.getInstance().getIssueDir(this), basePath);
    }

    /**
     * The bundle path without its extension: "news.folio" is unpacked into "<issue dir>/news".
     */
    public String getFolderPath() {
        String folder = basePath;
        if (folder != null && folder.lastIndexOf('.') > 0) {
            folder = folder.substring(0, folder.lastIndexOf('.'));
        }
        return String.format("%s/%s", ImageLoader.getInstance().getIssueDir(this), folder);
    }
}
