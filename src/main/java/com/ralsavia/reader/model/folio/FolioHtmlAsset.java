package com.ralsavia.reader.model.folio;

/**
 * The HTML asset of a folio issue, made from its size in bytes and its URL; nothing reads them.
 */
public class FolioHtmlAsset {

    public FolioHtmlAsset(int size, String url) {
    }
}
