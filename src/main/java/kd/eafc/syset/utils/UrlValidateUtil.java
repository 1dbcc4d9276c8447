package kd.eafc.syset.utils;

import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.StringUtil;

public class UrlValidateUtil {

    /**
     * 地址验证
     * @param url 被验证地址
     * @param configKey 参数配置中允许地址的键
     */
    public static boolean validateUrl(String url,String configKey){
        if (StringUtil.isEmpty(url)||StringUtil.isEmpty(configKey)){
            return true;
        }
        String configValue = ConfigHelper.getValue(configKey);
        if (StringUtil.isEmpty(configValue)){
            return true;
        }
        return configValue.contains(url);
    }
}
