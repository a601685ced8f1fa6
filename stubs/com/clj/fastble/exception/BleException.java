/** Stand-in for FastBle's BleException (library not served): why a connect, notify, indicate or write failed. */
package com.clj.fastble.exception;

public class BleException extends Exception {
    public BleException(String description) {
        super(description);
    }
}
