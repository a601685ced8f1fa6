package com.norvorix.ecg4gheart.util;

/**
 * Languages the app can switch to, each with the language code stored under the ACache key
 * "language" and compared with Locale.getLanguage().
 */
public enum LanguageType {
    CHINESE("zh"),
    ENGLISH("en"),
    THAILAND("th"),
    JAPAN("ja"),
    SPAIN("es");

    private final String language;

    LanguageType(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }
}
