package com.ralsavia.paperlitsp.presentation.view.model;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.ralsavia.android.otdergi.R;
import com.ralsavia.paperlitcore.configuration.AppConfiguration;
import com.ralsavia.paperlitsp.di.injector.FragmentInjector;
import com.ralsavia.reader.util.StringUtils;
import com.ralsavia.reader.util.logging.AppLogger;
import com.ralsavia.reader.util.ui.BrowserIconLoader;

import java.util.Calendar;

import javax.inject.Inject;

public class CreditsModel extends ViewModel {

    /**
     * Filled by FragmentInjector.inject in the constructor; every load method depends on these
     * fields.
     */
    @Inject
    BrowserIconLoader imageLoader;

    @Inject
    Context context;

    @Inject
    AppConfiguration configuration;

    private MutableLiveData<BitmapDrawable> logo = new MutableLiveData<>();
    /**
     * Public and without a getter, unlike the other holders, so callers read or observe it
     * directly.
     */
    public MutableLiveData<String> versionText = new MutableLiveData<>();
    private MutableLiveData<String> copyrightText = new MutableLiveData<>();
    private MutableLiveData<String> deviceId = new MutableLiveData<>();
    private MutableLiveData<String> legalText = new MutableLiveData<>();

    /**
     * Injection must come first, because each load step reads context, configuration or
     * imageLoader. LiveData.setValue requires the main thread, so the model has to be constructed
     * there.
     */
    public CreditsModel() {
        FragmentInjector.inject(this);
        loadLogo();
        loadAppVersion();
        loadCopyright();
        loadDeviceId();
        loadLegalText();
    }

    private void loadLegalText() {
        // Joins the two resource strings with a slash; for example, "Privacy" and "Terms" give
        // "Privacy/Terms".
        String text = context.getString(R.string.sp_read_privacy_policy)
                + "/" + context.getString(R.string.sp_terms_of_use);
        legalText.setValue(text);
    }

    private void loadDeviceId() {
        // The device id is formatted into the resource string as its only argument.
        String deviceIdText = context.getResources().getString(R.string.sp_device_id,
                StringUtils.getDeviceId(context));
        deviceId.setValue(deviceIdText);
    }

    private void loadCopyright() {
        StringBuilder builder = new StringBuilder();
        String copyrightHolder = configuration.getCopyrightHolder();
        if (!TextUtils.isEmpty(copyrightHolder)) {
            // The year is read from the device calendar when the model is built, and it is passed
            // to the resource pattern as the first argument with the holder second.
            int year = Calendar.getInstance().get(Calendar.YEAR);
            builder.append(
                    String.format(context.getResources().getString(R.string.sp_copyright),
                            year, copyrightHolder)
            );
        }
        copyrightText.setValue(builder.toString());
    }

    private void loadAppVersion() {
        StringBuilder builder = new StringBuilder();
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            String version = info.versionName;
            builder.append(
                    String.format(context.getResources().getString(R.string.sp_app_version),
                            version));
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.e("Exception setting the app version on credits page: " + e.getMessage());
        }
        versionText.setValue(builder.toString());
    }

    private void loadLogo() {
        // The logo is loaded synchronously in the constructor and stored as whatever the loader
        // returns.
        logo.setValue(imageLoader.loadDrawable("newsstand-header-logo", -1));
    }

    /**
     * Returns the value as a snapshot, not the LiveData, so callers see it as it was at the time
     * of the call.
     */
    public BitmapDrawable getLogo() {
        return logo.getValue();
    }

    public String getCopyrightText() {
        return copyrightText.getValue();
    }

    public String getDeviceId() {
        return deviceId.getValue();
    }

    public String getLegalText() {
        return legalText.getValue();
    }
}
