/*
 * Body pairing a nested head of app_key and session with a family name and icon.
 */
package com.norvorix.ecg.doc.model;

public class FamilyAddBean {



    public Head head;

    public String familyName;
    public String familyIcon;

    public static class Head{
        public String app_key;
        public String session;
    }
}
