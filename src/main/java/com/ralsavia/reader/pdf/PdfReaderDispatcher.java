/*
 * Routes reader activity, view, selection, annotation input and article-annotation events to one
 * process-wide PdfReaderDelegate held in a static field. setDelegate must run before any handle
 * method, because each one calls the delegate without a null check and throws NullPointerException
 * until it is set; a later setDelegate replaces the delegate for all callers.
 */
package com.ralsavia.reader.pdf;

import com.ralsavia.reader.pdf.annotations.article.ArticleAnnotationsActivity;
import com.ralsavia.reader.pdf.input.AnnotationInput;
import com.ralsavia.reader.pdf.input.SelectionInput;

public class PdfReaderDispatcher {

    private static PdfReaderDelegate delegate;

    public static void setDelegate(PdfReaderDelegate delegate) {
        PdfReaderDispatcher.delegate = delegate;
    }

    public static void handleReaderActivity(PPPdfReaderActivity activity) {
        delegate.handleReaderActivity(activity);
    }

    public static void handleAnnotationInput(AnnotationInput input) {
        delegate.handleAnnotationInput(input);
    }

    public static void handleReaderView(PPReaderView view) {
        delegate.handleReaderView(view);
    }

    public static void handleSelectionInput(SelectionInput input) {
        delegate.handleSelectionInput(input);
    }

    public static void handleArticleAnnotations(ArticleAnnotationsActivity activity) {
        delegate.handleArticleAnnotations(activity);
    }

}
