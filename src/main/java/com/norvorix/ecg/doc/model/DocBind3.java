/*
 * Two-field record pairing an id with a medicalAdvice text, both plain Strings.
 */
package com.norvorix.ecg.doc.model;

public class DocBind3 {

    public String id;
    public String medicalAdvice;
}
