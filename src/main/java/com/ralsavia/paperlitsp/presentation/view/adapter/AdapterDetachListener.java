/*
 * A callback that an issue adapter runs once after clear() has emptied it.
 */
package com.ralsavia.paperlitsp.presentation.view.adapter;

/**
 * Fired once after an adapter's clear(), when the cleared rows are gone.
 */
public interface AdapterDetachListener {

    void onDetach();
}
