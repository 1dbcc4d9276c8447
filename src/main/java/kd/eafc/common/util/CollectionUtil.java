/*
 * Converts string collections into a fastjson array or into a list of Long ids.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

/**
 * 集合工具
 */
public class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * 转为 JSON 数组
     */
    public static JSONArray convertToJsonArray(Collection<String> values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            // Null input yields an empty array rather than null.
            array.addAll(values);
        }
        return array;
    }

    /**
     * 字符串 ID 转为 Long，空白项跳过
     */
    public static List<Long> convertToLongList(List<String> values) {
        List<Long> list = new ArrayList<>();
        if (values == null) {
            return list;
        }
        for (String value : values) {
            if (StringUtil.isNotBlank(value)) {
                // Values are trimmed before parsing, and a non-numeric value throws
                // NumberFormatException.
                list.add(Long.valueOf(value.trim()));
            }
        }
        return list;
    }
}
