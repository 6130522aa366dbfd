/*
 * Callbacks that ConnectivityMonitor fires on every connectivity broadcast, one call per change,
 * carrying the type name.
 */
package com.ralsavia.paperlitsp.util.network;

/**
 * Told about connectivity changes. The argument is the connection type name, e.g. "WIFI" or
 * "MOBILE" ("NONE" when no network was ever seen).
 */
public interface ConnectivityListener {

    void onConnected(String type);

    void onDisconnected(String type);
}
