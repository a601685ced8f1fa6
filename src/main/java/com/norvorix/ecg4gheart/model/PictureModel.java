/*
 * Serializable picture reference: an id plus the stored path.
 */
package com.norvorix.ecg4gheart.model;

import java.io.Serializable;

public class PictureModel implements Serializable {
    public int id;
    //相对路径
    public String picAddress;

}
