/*
 * Enum with two constants naming the archive targets a caller can choose between.
 */
package com.ralsavia.reader.model.archive;

/**
 * Where downloaded issues are archived: only on the device, or also on the remote archive.
 */
public enum ArchiveType {
    LOCAL_ARCHIVE,
    REMOTE_ARCHIVE
}
