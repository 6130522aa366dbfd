package com.ralsavia.reader.utils.services;

/**
 * Annotation store injected into the PDF reader activity.
 */
public class AnnotationStore {
}
