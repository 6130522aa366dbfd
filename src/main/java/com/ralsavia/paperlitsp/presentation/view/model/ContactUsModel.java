/*
 * Holds four observable text values for a contact screen (email, phone, postal address and
 * website) in a lifecycle-aware view model. Each holder starts with no value, and nothing here
 * fills them.
 */
package com.ralsavia.paperlitsp.presentation.view.model;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

public class ContactUsModel extends ViewModel {

    /**
     * Each holder starts empty, so observers see nothing until a caller sets a value.
     */
    private MutableLiveData<String> emailAddress = new MutableLiveData<>();
    private MutableLiveData<String> phoneNumber = new MutableLiveData<>();
    private MutableLiveData<String> postalAddress = new MutableLiveData<>();
    private MutableLiveData<String> websiteUrl = new MutableLiveData<>();

    /**
     * The mutable holder itself is returned, so callers can both observe it and set its value.
     */
    public MutableLiveData<String> getEmailAddress() {
        return emailAddress;
    }

    public MutableLiveData<String> getPhoneNumber() {
        return phoneNumber;
    }

    public MutableLiveData<String> getPostalAddress() {
        return postalAddress;
    }

    public MutableLiveData<String> getWebsiteUrl() {
        return websiteUrl;
    }
}
