/*
 * Reads an XML resource that lists security programs and keeps the entries that match this device
 * and, when a package is named, are installed. loadSecurityPrograms walks the parser to the root
 * tag and passes the attribute view of each SecurityProgram element to parseSecurityProgram. That
 * method reads the styled attributes, applies the brand and manufacturer filters, looks the
 * package up among the installed packages, and builds a SecurityProgram with an intent that opens
 * it. The constructor keeps only the application context, which serves resources, styling and
 * package queries.
 */
package com.elvavik.camera.security;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;

import com.elvavik.camera.R;
import com.elvavik.camera.core.CameraImpl;
import com.elvavik.camera.log.LogcatLogger;
import com.elvavik.library.log.Logger;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class SecurityProgramLoader {

    private static final String TAG = "a";
    private Logger logger = LogcatLogger.getInstance();
    private Context context;

    public SecurityProgramLoader(Context context) {
        // Only the application context is kept, so an activity passed in is not retained here.
        this.context = context.getApplicationContext();
    }

    private CameraImpl.SecurityProgram parseSecurityProgram(AttributeSet attrs) {
        // attrs reflects the parser's current element, so this must be called while the parser is
        // on a SecurityProgram start tag.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraSecurityProgram);
        String name = a.getString(R.styleable.CameraSecurityProgram_name);
        String packageName = a.getString(R.styleable.CameraSecurityProgram_packageName);
        String brand = a.getString(R.styleable.CameraSecurityProgram_brand);
        String manufacturer = a.getString(R.styleable.CameraSecurityProgram_manufacturer);
        String type = a.getString(R.styleable.CameraSecurityProgram_type);
        String value = a.getString(R.styleable.CameraSecurityProgram_value);

        // An empty brand or manufacturer matches any device. The brand is compared with
        // Build.BRAND, and both comparisons ignore case.
        boolean match = TextUtils.isEmpty(brand) || Build.BRAND.equalsIgnoreCase(brand);
        if (!TextUtils.isEmpty(manufacturer)) {
            match = match && Build.MANUFACTURER.equalsIgnoreCase(manufacturer);
        }
        CameraImpl.SecurityProgram securityProgram = null;
        // Scans every installed package for an exact, case-sensitive name. If the device filter
        // failed, nothing matches and null is returned.
        if (!TextUtils.isEmpty(packageName)) {
            PackageManager packageManager = context.getPackageManager();
            List<PackageInfo> packages = packageManager.getInstalledPackages(0);
            for (PackageInfo packageInfo : packages) {
                if (packageName.equals(packageInfo.packageName) && match) {
                    if (TextUtils.isEmpty(name)) {
                        // A missing name falls back to the installed app's label.
                        name = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                    }
                    int versionCode = packageInfo.versionCode;
                    String versionName = packageInfo.versionName;
                    Intent intent = packageManager.getLaunchIntentForPackage(packageInfo.packageName);
                    // Without a launch intent, the fallback opens the details settings of the
                    // matched package.
                    if (intent == null) {
                        intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + packageInfo.packageName));
                    }
                    securityProgram = new CameraImpl.SecurityProgram(name, intent, versionCode, 
                            versionName, packageName, brand, manufacturer, type, value);
                    break;
                }
            }
        } else {
            // With no package name, a matching entry opens this app's own details settings, with
            // version code 0 and no version name.
            if (match) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                securityProgram = new CameraImpl.SecurityProgram(name, intent, 0,
                        null, packageName, brand, manufacturer, type, value);
            }
        }
        a.recycle();
        return securityProgram;
    }

    public List<CameraImpl.SecurityProgram> loadSecurityPrograms(int xmlId) {
        // 0 is never a valid resource id, so null is returned at once.
        if (xmlId == 0) {
            return null;
        }
        try (XmlResourceParser parser = context.getResources().getXml(xmlId)) {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            int type;
            // Skips every event before the first start tag, which is then taken as the root.
            while ((type = parser.next()) != XmlPullParser.START_TAG &&
                    type != XmlPullParser.END_DOCUMENT) {
            }

            String rootTag = parser.getName();
            // Any other root, or a document with no start tag (getName is null at END_DOCUMENT),
            // falls through to return null rather than an empty list.
            if ("SecurityPrograms".equals(rootTag)) {
                List<CameraImpl.SecurityProgram> securityPrograms = new ArrayList<>();
                while (((type = parser.next()) != XmlPullParser.END_DOCUMENT)) {
                    if (type == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        // Elements with this name are parsed at any depth and other tags are
                        // ignored. Entries that fail the device filter, or whose package is not
                        // installed, are left out.
                        if (name.equals("SecurityProgram")) {
                            CameraImpl.SecurityProgram securityProgram = parseSecurityProgram(attrs);
                            if (securityProgram != null) {
                                securityPrograms.add(securityProgram);
                            }
                        }
                    }
                }
                return securityPrograms;
            }
        } catch (Exception e) {
            // Any failure, a missing resource included, is logged and ends in the null return
            // below.
            e.printStackTrace();
            logger.log("Failed to find doubtful security guards:/n ", Logger.LogLevel.ERROR, e);
        }
        return null;
    }
}
