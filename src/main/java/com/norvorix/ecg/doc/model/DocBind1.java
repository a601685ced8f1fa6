/*
 * Serializable holder for a single list of user id strings.
 */
package com.norvorix.ecg.doc.model;

import java.io.Serializable;
import java.util.List;

public class DocBind1 implements Serializable{

    public List<String> userIdList;
}
