/*
 * Plain holder for two public string fields, click and fileName, with no behaviour.
 */
package com.norvorix.ecg.doc.model;

public class ApiRequest {

    public String click;
    public String fileName;

}
