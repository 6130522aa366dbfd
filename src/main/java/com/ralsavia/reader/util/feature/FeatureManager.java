package com.ralsavia.reader.util.feature;

/**
 * Feature manager handed out by ReaderContext.getFeatureManager().
 */
public class FeatureManager {
}
