/*
 * Same head of app_key and session as FamilyAddBean but with a single username field. The two Head
 * classes are distinct types.
 */
package com.norvorix.ecg.doc.model;

public class FamilyAddBean1 {

    public Head head;
    public String username;
    public static class Head{
        public String app_key;
        public String session;
    }
}
