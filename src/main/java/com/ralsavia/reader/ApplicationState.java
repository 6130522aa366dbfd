/*
 * Builds a process-wide JSON snapshot of device and app facts once and keeps it in a static
 * singleton. create fills it with device ids, OS and hardware details, package name and version,
 * locale, time zone, screen density and scale, device class and a WebView user agent. getInstance
 * returns that instance afterwards, and null before the first create. putState, removeState and
 * setBundleId change it in place. getFullState renders it to text, parses a fresh copy and adds
 * per-call values (timestamp, current screen size, user details) without storing them back.
 */
package com.ralsavia.reader;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralsavia.reader.model.User;
import com.ralsavia.reader.util.JsonState;
import com.ralsavia.reader.util.StringUtils;
import com.ralsavia.reader.util.logging.AppLogger;
import com.ralsavia.reader.util.debug.ReaderChecks;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the device and application state as JSON.
 */
public class ApplicationState extends JsonState {
   
   /**
    * Kept so getFullState can reach the window service and, when it is a ReaderApp, the folio id
    * and current user.
    */
   private final Application application;
   /**
    * Written only from the synchronized create path, through both the constructor and the
    * assignment there.
    */
   private static ApplicationState mInstance = null;
   
   private ApplicationState(Application app) {
      application = app;
      mInstance = this;
   }
   
   /**
    * Only the first call builds the state; later calls ignore all three arguments and return the
    * existing instance. The instance is published before it is filled, so a JSONException midway
    * leaves only the keys put so far, and later calls return that partial state.
    */
   public static synchronized ApplicationState create(Application app, DisplayMetrics metrics, Display display) {
      
      if(mInstance == null) {
      
         mInstance = new ApplicationState(app);
   
         try {
            // get the device unique identifier
            String deviceId = StringUtils.getDeviceId(app);
            // add the the device id
            mInstance.put("uniqueIdentifier", deviceId);
            // The same id goes under two keys, so readers of either name see one value.
            mInstance.put("deviceId", deviceId);
            // put the drm
            mInstance.put("drm", "v2");
            // add the name
            mInstance.put("name", "");
            // put the system name
            mInstance.put("systemName", "Android");
            // put the system version
            mInstance.put("systemVersion", Build.VERSION.RELEASE);
            // put the model
            mInstance.put("model", Build.MODEL);
            // put the device type
            mInstance.put("deviceType", (Build.MANUFACTURER + " " + Build.DEVICE).toLowerCase());
            // put the manufacturer
            mInstance.put("manufacturer", Build.MANUFACTURER);
            // put the build fingerprint
            mInstance.put("fingerprint", Build.FINGERPRINT);
            // get package info
            PackageInfo pinfo = StringUtils.getPackageInfo(app);
            // do some checks
            ReaderChecks.verify(pinfo);
            // The bundle keys are set only when package info was found; setBundleId can overwrite
            // bundleId later.
            if(pinfo != null) {
               // put the bundle id
               mInstance.put("bundleId", pinfo.packageName);
               // put the bundle version
               mInstance.put("bundleVersion", pinfo.versionName);
               // put the bundle code
               mInstance.put("bundleCode", Integer.toString(pinfo.versionCode));
            }
            // put the hash of the device id
            mInstance.put("hash", StringUtils.hash(deviceId));
            // get the language
            mInstance.put("language", Locale.getDefault().getLanguage());
            // put the timezone
            mInstance.put("timeZone", TimeZone.getDefault().getDisplayName() + " (" + TimeZone.getDefault().getID() + ")");
            // put the folio version
            mInstance.put("folioVersion", "29.0.0");
            // put the screen dpi
            mInstance.put("screenDpi", String.valueOf(metrics.densityDpi));
            // put the screen scale
            float screenScaleValue = (float) Math.min(display.getWidth(), display.getHeight()) / (float) metrics.densityDpi;
            // The shorter side is used, so rotation does not change the value. Example: 1080 x
            // 2340 at 420 dpi gives 1080 / 420 ≈ 2.571, times 100 ≈ 257.1, which the "###" pattern
            // formats with no decimals as "257".
            DecimalFormat df = new DecimalFormat("###");
            mInstance.put("screenScale", df.format((screenScaleValue * 100.0f)));
            mInstance.put("email", "");

            // Any display type other than phone is reported as tablet, and the same word fills
            // both deviceClass and target.
            String deviceClass = StringUtils.getDisplayType(app) == ReaderApp.DisplayType.DISPLAY_PHONE ? "phone" : "tablet";
            // put the deviceClass
            mInstance.put("deviceClass", deviceClass);
            // put the target
            mInstance.put("target", deviceClass);
            
            StringBuffer customAgent = new StringBuffer();
            // WebSettings.getDefaultUserAgent exists from API 17 on; on older releases a WebView
            // is created only to read its user agent string.
            String defaultAgent = android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN ?
               WebSettings.getDefaultUserAgent(app) : new WebView(app).getSettings().getUserAgentString();
            // The parts are joined with no separators, giving "<default agent>(compatible;
            // Ralsavia)/<app_name><versionName>".
            customAgent.append(defaultAgent)
               .append("(compatible; Ralsavia)/")
               .append(app.getString(com.ralsavia.paperlitcore.R.string.app_name))
               .append(pinfo.versionName);
            
            mInstance.put("webViewUserAgent", customAgent.toString());
         } 
         catch(JSONException ex) {
            ex.printStackTrace();
         }
      }
      
      return mInstance;
   }
   
   /**
    * Used when the inherited rendering yields null: rebuilds a JSONObject from getValues() and
    * renders that, logging the raw map. If that also throws, null is returned, which getFullState
    * then rejects.
    */
   @Override
   public String toString() {
      String result = super.toString();
      if (result == null) {
         try {
            Map mapobj = getValues();
            Log.w("Ralsavia", "PPApplicationState.toString - super.toString returns null, trying to recover.\ncurrent state:\n" + mapobj.toString());
            result = new JSONObject(mapobj).toString();
         }
         catch (JSONException ex) {
            Log.w("Ralsavia", "PPApplicationState.toString - super.toString returns null, recover fails.");
         }
      }
      return result;
   }
   
   
   public JSONObject getFullState() {
      String state = toString();
      // junit Assert throws AssertionFailedError when the state text is null; the message carries
      // the key count and names.
      Assert.assertNotNull("The state is corrupted. "  + "Number of state elements: " + length() + "\n keys: " + names(), state);
      JSONObject result = null;
      try {
         // Parsing the text gives a separate object, so values added below never reach the
         // singleton and are recomputed each call. A parse failure returns null, while a later
         // failure returns the partly filled copy.
         result = new JSONObject(state);
         // add a timestamp in millisecs
         result.put("timestamp", Long.toString(System.currentTimeMillis()));
         // get the screen info
         WindowManager wm = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
         Display display = wm.getDefaultDisplay();
         // add screen width/height
         result.put("screenWidth", Integer.toString(display.getWidth()));
         result.put("screenHeight", Integer.toString(display.getHeight()));
         //try to rebuild reader related data
         if (application instanceof ReaderApp) {
            ReaderApp readerApp = (ReaderApp) application;
            result.put("connectionType", readerApp.getFolioId());
            User user = readerApp.getReaderUser();
            if (user != null) {
               result.put("userId", user.getId());
               result.put("userEmail", user.getEmail());
            }
            else {
               // Without a user object, the stored uniqueIdentifier is reported as userId and no
               // userEmail key is added.
               result.put("userId", getString("uniqueIdentifier"));
            }
         }
      }
      catch (JSONException e) {
         AppLogger.error("unable to return the full state " + e.getMessage());
      }
      return result;
   }
   
   /**
    * Returns null until create has run once.
    */
   public static ApplicationState getInstance() {
      return mInstance;
   }

   /**
    * JSONException is printed and swallowed, so callers get no signal that the key was not stored.
    */
   public void putState(String key, Object value) {
      try {
         put(key, value);
      } 
      catch (JSONException e) {
         e.printStackTrace();
      }
   }
   
   public Object removeState(String key) {
      return remove(key);
   }
   
   public void setBundleId(String bundleId) {
      putState("bundleId", bundleId);
   }
}
