/** Stand-in for Udesk's UdeskConfig (SDK not served): the customer-service chat settings. */
package cn.udesk.config;

import java.util.Map;

public class UdeskConfig {
    public Map<String, String> defaultUserInfo;
    public boolean usePhoto;
    public int titlebarBgResId;
    public String customerUrl;

    public static class Builder {
        private final UdeskConfig config = new UdeskConfig();

        public Builder setDefaultUserInfo(Map<String, String> userInfo) {
            config.defaultUserInfo = userInfo;
            return this;
        }

        public Builder setUsephoto(boolean usePhoto) {
            config.usePhoto = usePhoto;
            return this;
        }

        public Builder setUdeskTitlebarBgResId(int resId) {
            config.titlebarBgResId = resId;
            return this;
        }

        public Builder setCustomerUrl(String url) {
            config.customerUrl = url;
            return this;
        }

        public UdeskConfig build() {
            return config;
        }
    }
}
