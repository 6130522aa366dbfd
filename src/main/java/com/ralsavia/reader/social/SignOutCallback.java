package com.ralsavia.reader.social;

/**
 * Marks a party that signs users out. The signed-out state reaches the callbacks registered with
 * the provider.
 */
public interface SignOutCallback {
}
