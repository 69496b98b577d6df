// Stand-in for the Sinovoice SDK's InitParam: named parameters written out as "k=v,k=v".
package com.sinovoice.hcicloudsdk.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class InitParam {

    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public void addParam(String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    public String getStringConfig() {
        StringBuilder config = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            config.append(config.length() == 0 ? "" : ",").append(e.getKey()).append('=').append(e.getValue());
        }
        return config.toString();
    }
}
