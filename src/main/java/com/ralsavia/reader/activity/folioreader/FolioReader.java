package com.ralsavia.reader.activity.folioreader;

/**
 * The reader of folio issues, handed to the ReaderContext.
 */
public interface FolioReader {
}
