/*
 * Reply carrying configuration as a list of key-value string pairs rather than fixed fields, so
 * finding a setting means scanning configInfoList for a matching configKey; nothing here removes
 * duplicate keys or checks that a key is present.
 */
package com.kk.kkpicbook.entity;

import java.util.List;

public class ConfigGsonBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private List<ConfigInfoListBean> configInfoList;

        public List<ConfigInfoListBean> getConfigInfoList() {
            return configInfoList;
        }

        public static class ConfigInfoListBean {

            private String configKey;
            private String configValue;

            public String getConfigKey() {
                return configKey;
            }

            public String getConfigValue() {
                return configValue;
            }
        }
    }
}
