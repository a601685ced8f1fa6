/*
 * Minimal result holder with only code and msg, not the resultCode and resultMsg pair used by the
 * other response classes.
 */
package com.norvorix.ecg.doc.model;

public class DocBind8 {

    public String code;
    public String msg;
}
