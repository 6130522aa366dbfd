package com.ralsavia.reader.pdf.input;

/**
 * Text-selection input of the reader's pages.
 */
public class SelectionInput {
}
