/*
 * Version-check result with a version string, a url and an upGradation flag that defaults to
 * false; toString prints all three.
 */
package com.norvorix.ecg4gheart.model;

public class VersionInfo {
    public String version;
    public String url;
    public boolean upGradation = false;
    @Override
    public String toString() {
        return "VersionInfo{" +
                "url='" + url + '\'' +
                ", version='" + version + '\'' +
                ", upGradation=" + upGradation +
                '}';
    }
}
