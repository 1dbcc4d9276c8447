/*
 * Only MetadataService is served; any other interface throws here, whereas the platform's factory
 * supplies many host services.
 */
package kd.bos.service;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.service.metadata.MetadataService;
import kd.bos.stub.Meta;

/**
 * Stand-in for the host platform: the host services by interface; the metadata service answers
 * from the metadata files.
 */
public class ServiceFactory {

    private ServiceFactory() {
    }

    public static Object getService(Class<?> serviceClass) {
        if (serviceClass == MetadataService.class) {
            return (MetadataService) (entityNumber, operationKey) -> {
                Meta meta = Meta.get(entityNumber);
                Meta.Op op = meta == null ? null : meta.operations.get(operationKey);
                if (op == null) {
                    return null;
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("key", op.key);
                m.put("type", op.type);
                m.put("plugins", op.plugins);
                m.put("validators", op.validators);
                return JSON.toJSONString(m);
            };
        }
        throw new IllegalArgumentException("服务不存在: " + serviceClass.getName());
    }
}
