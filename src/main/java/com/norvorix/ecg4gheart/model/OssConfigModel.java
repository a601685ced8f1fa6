/*
 * Serializable holder of access credentials: key id, key secret, security token and expiration
 * text.
 */
package com.norvorix.ecg4gheart.model;

import java.io.Serializable;

public class OssConfigModel implements Serializable {
    public String accessKeyId;
    public String accessKeySecret;
    public String securityToken;
    public String expiration;
}
