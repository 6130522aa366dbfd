/*
 * Extends a copied PPIssue with folio data that is set after construction: a base path, an HTML
 * asset and ordered stack assets. Both paths it builds are relative to ImageLoader's directory for
 * this issue, so basePath must be set before either path is asked for.
 */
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
    private FolioHtmlAsset htmlAsset;
    /**
     * LinkedHashMap keeps the stacks in insertion order.
     */
    private LinkedHashMap<String, String> stackAssets = new LinkedHashMap<>();

    public PPIssueFolio(PPIssue issue) {
        super(issue);
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setHtmlAsset(FolioHtmlAsset htmlAsset) {
        this.htmlAsset = htmlAsset;
    }

    /**
     * Stack names in order, each with its asset URL.
     */
    public void setStackAssets(LinkedHashMap<String, String> stackAssets) {
        this.stackAssets = stackAssets;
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
        // The check lastIndexOf('.') > 0 keeps whole a name that starts with its only dot, such as
        // ".folio", while "a.b.folio" becomes "a.b".
        if (folder != null && folder.lastIndexOf('.') > 0) {
            folder = folder.substring(0, folder.lastIndexOf('.'));
        }
        return String.format("%s/%s", ImageLoader.getInstance().getIssueDir(this), folder);
    }
}
