package com.ralsavia.reader.util;

/**
 * Helper handed out by ReaderContext.getAppHelper().
 */
public class AppHelper {
}
