/** Stand-in for FastBle's BleScanRuleConfig (library not served): service UUID and name filters plus the scan timeout. */
package com.clj.fastble.scan;

import java.util.UUID;

/**
 * matches() belongs to this stub alone, and BleManager calls it on each scan tick. FastBle applies
 * these filters inside its own scanner instead.
 */
public class BleScanRuleConfig {
    private UUID[] serviceUuids;
    private String[] deviceNames;
    private boolean fuzzy;
    private long scanTimeOut = 10000;

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    /** Whether an advertisement with this name and service UUID passes the filters. */
    public boolean matches(String name, String serviceUuid) {
        if (serviceUuids != null && serviceUuids.length > 0) {
            boolean found = false;
            for (UUID uuid : serviceUuids) {
                found |= uuid.toString().equalsIgnoreCase(serviceUuid);
            }
            if (!found) return false;
        }
        if (deviceNames != null && deviceNames.length > 0) {
            for (String n : deviceNames) {
                if (name != null && (fuzzy ? name.contains(n) : name.equals(n))) return true;
            }
            return false;
        }
        return true;
    }

    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setServiceUuids(UUID[] uuids) {
            config.serviceUuids = uuids;
            return this;
        }

        public Builder setDeviceName(boolean fuzzy, String... names) {
            config.fuzzy = fuzzy;
            config.deviceNames = names;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
