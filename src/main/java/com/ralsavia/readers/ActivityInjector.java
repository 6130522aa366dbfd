/*
 * Static injection helpers that set a tracker, annotation store and search helper on a
 * PPPdfReaderActivity through its setters. Each call takes exactly one instance from its Provider
 * and does not keep it. The helpers are independent and can run in any order.
 */
package com.ralsavia.readers;

import com.ralsavia.reader.helpers.SearchHelper;
import com.ralsavia.reader.pdf.PPPdfReaderActivity;
import com.ralsavia.reader.tracking.ReaderTracker;
import com.ralsavia.reader.utils.services.AnnotationStore;

import javax.inject.Provider;

/**
 * Sets the reader activity's members that are not visible from its own package's injector.
 */
public final class ActivityInjector {

    private ActivityInjector() {
    }

    public static void injectReaderTracker(PPPdfReaderActivity instance, Provider<ReaderTracker> readerTrackerProvider) {
        instance.setReaderTracker(readerTrackerProvider.get());
    }

    public static void injectAnnotationStore(PPPdfReaderActivity instance, Provider<AnnotationStore> annotationStoreProvider) {
        instance.setAnnotationStore(annotationStoreProvider.get());
    }

    public static void injectSearchHelper(PPPdfReaderActivity instance, Provider<SearchHelper> searchHelperProvider) {
        instance.setSearchHelper(searchHelperProvider.get());
    }
}
