/*
 * Switches the app's display language by mapping a language string to a Locale and applying it to
 * Resources. Below Android 7.0 the Resources configuration is changed in place. From 7.0 on, each
 * screen must wrap its base context with attachBaseContext to pick up the locale. changeLanguage
 * stores the string under the "language" key in ACache on every version.
 */
package com.norvorix.ecg4gheart.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.norvorix.ecg4gheart.BaseApp;

import java.util.Locale;

/**
 * 语言切换管理工具类
 */
public class LanguageUtil {

    private static final String TAG = "LanguageUtil";

    /**
     * 在Android N以下版本的处理办法
     */
    public static void changeAppLanguage(Context context, String language) {
        // A null or empty string leaves the configuration unchanged.
        if (TextUtils.isEmpty(language)) {
            return;
        }
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        //App语言
        Locale locale = getLocaleByLanguage(language);
        configuration.setLocale(locale);
        DisplayMetrics dm = resources.getDisplayMetrics();
        // updateConfiguration changes these Resources in place, so later lookups through them use
        // the new locale without recreating the context.
        resources.updateConfiguration(configuration, dm);
    }

    /**
     * 通过语言类型获取Locale对象
     */
    public static Locale getLocaleByLanguage(String language) {
        // Any string that matches no LanguageType falls through to simplified Chinese, and a null
        // string throws NullPointerException at equals.
        Locale locale = Locale.SIMPLIFIED_CHINESE;
        Locale locale1 = Locale.getDefault();
        if (language.equals(LanguageType.CHINESE.getLanguage())) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (language.equals(LanguageType.ENGLISH.getLanguage())) {
            locale = Locale.ENGLISH;
        } else if (language.equals(LanguageType.THAILAND.getLanguage())) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if (language.equals(LanguageType.JAPAN.getLanguage())) {
            locale = Locale.JAPAN;
        } else if (language.equals(LanguageType.SPAIN.getLanguage())) {
            // Uses the string itself as a language tag; forLanguageTag needs API 21, and below
            // that the simplified Chinese default stays.
            if (Build.VERSION.SDK_INT >= 21) {
                locale = Locale.forLanguageTag(language);
            }
        }
        return locale;
    }

    public static Context attachBaseContext(Context context, String language) {
        // Below 7.0 the context is returned unchanged, and the in-place update from
        // changeAppLanguage is relied on instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResources(context, language);
        }
        return context;
    }

    /**
     * 在Android N和以上版本的处理办法
     */
    private static Context updateResources(Context context, String language) {
        Resources resources = context.getResources();
        Locale locale = getLocaleByLanguage(language);

        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        // A one-entry LocaleList keeps the locale list and the primary locale in agreement.
        // createConfigurationContext returns a new context, which the caller must use, for example
        // from Activity.attachBaseContext.
        configuration.setLocales(new LocaleList(locale));

        return context.createConfigurationContext(configuration);
    }

    /**
     * @Description: 切换app语言
     */
    public static void changeLanguage(Context context, String language) {
        //for android < 7.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Below 7.0 the application's Resources are updated at once; on newer versions nothing
            // changes until a context is rebuilt through attachBaseContext.
            changeAppLanguage(BaseApp.getInstance(), language);
        }
        //for android >= 7.0
        ACache.get(BaseApp.getInstance()).put("language", language);
    }

}
