/*
 * A static check that an address appears in an allow list read from configuration by key; it
 * passes whenever the address, the key or the configured value is empty.
 */
package kd.eafc.syset.utils;

import java.util.Arrays;

import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.StringUtil;

public class UrlValidateUtil {

    /**
     * 地址验证
     * @param url 被验证地址
     * @param configKey 参数配置中允许地址的键
     * 允许地址以逗号、分号或空白分隔，被验证地址须与其中之一完全相同
     */
    public static boolean validateUrl(String url,String configKey){
        if (StringUtil.isEmpty(url)||StringUtil.isEmpty(configKey)){
            return true;
        }
        String configValue = ConfigHelper.getValue(configKey);
        if (StringUtil.isEmpty(configValue)){
            return true;
        }
        // For the configured value "a.com, b.com;c.com" the list is a.com, b.com and c.com, so
        // "b.com" passes and "b.com/" fails.
        return Arrays.asList(configValue.split("[,;\\s]+")).contains(url);
    }
}
