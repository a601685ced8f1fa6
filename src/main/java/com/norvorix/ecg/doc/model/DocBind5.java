/*
 * Same shape as DocBind1, a single list of user id strings, but not Serializable.
 */
package com.norvorix.ecg.doc.model;

import java.util.List;

public class DocBind5 {

    public List<String> userIdList;
}
