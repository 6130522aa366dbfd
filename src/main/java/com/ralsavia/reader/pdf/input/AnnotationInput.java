package com.ralsavia.reader.pdf.input;

/**
 * Annotation input of the reader's pages.
 */
public class AnnotationInput {
}
