package com.ralsavia.paperlitsp.presentation.view.model;

import static org.junit.Assert.assertEquals;

import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CreditsModelTest {

    @Test
    public void creditsModelHoldsTheCreditsTexts() {
        CreditsModel model = new ViewModelProvider(new ViewModelStore(), new ViewModelProvider.NewInstanceFactory())
                .get(CreditsModel.class);
        assertEquals("Privacy policy/Terms of use", model.getLegalText());
        assertEquals("Device ID: " + StringUtils.getDeviceId(ReaderApp.getInstance()), model.getDeviceId());
        // The year comes from the current calendar, so the expected text follows the clock and not
        // a fixed year.
        assertEquals("\u00A9 " + Calendar.getInstance().get(Calendar.YEAR) + " Otdergi Publishing", model.getCopyrightText());
        // versionText is read as a field's value, not through a getter.
        assertEquals("Version 1.0", model.versionText.getValue());
        assertEquals(96, model.getLogo().getBitmap().getWidth());
    }
}
