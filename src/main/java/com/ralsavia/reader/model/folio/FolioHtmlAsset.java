/*
 * Immutable pair of an asset size in bytes and its URL, fixed at construction.
 */
package com.ralsavia.reader.model.folio;

/**
 * The HTML asset of a folio issue: its size in bytes and its URL.
 */
public class FolioHtmlAsset {

    private final int size;
    private final String url;

    public FolioHtmlAsset(int size, String url) {
        this.size = size;
        this.url = url;
    }
}
