/*
 * Holds fileName as raw bytes in an array that starts at 8 bytes. Assigning a different array
 * changes the length.
 */
package com.norvorix.ecg.doc.model;

public class FileNameResponse {

    public byte[] fileName = new byte[8];
}
