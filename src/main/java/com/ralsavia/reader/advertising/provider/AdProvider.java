package com.ralsavia.reader.advertising.provider;

/**
 * Provider of the app's advertising, handed out by ReaderContext.getAdProvider().
 */
public class AdProvider {
}
