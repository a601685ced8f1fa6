/*
 * Pairs an error message with the file it concerns; both start null.
 */
package com.norvorix.ecg4gheart.event;

import java.io.File;

public class EventErrorMessage {
    public String errorMsg;
    public File file;
}
