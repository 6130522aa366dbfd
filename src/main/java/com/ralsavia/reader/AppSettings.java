package com.ralsavia.reader;

/**
 * The app's settings object, injected into ReaderApp by ReaderMembersInjector.
 */
public class AppSettings {
}
