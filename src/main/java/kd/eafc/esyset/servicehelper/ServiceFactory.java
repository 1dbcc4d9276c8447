/*
 * Resolves a service name to a shared instance. A static table maps each known name to an
 * implementation class name, and getService asks the TypesContainer for the singleton registered
 * under that class name.
 */
package kd.eafc.esyset.servicehelper;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class ServiceFactory {
    private static final Map<String, String> serviceMap = Maps.newHashMapWithExpectedSize(1);

    static {
        serviceMap.put("PermissionUpgradeService",
                "kd.eafc.syset.upgrade.service.PermissionUpgradeService");
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // A name missing from the table fails with a localized business exception that quotes the
        // requested name.
        if (className == null) {
            throw new KDBizException(String
                    .format(ResManager.loadKDString("[%s]对应的服务实现未找到", "ServiceFactory_0", "eafc-syset", new Object[0]), serviceName));
        } else {
            return TypesContainer.getOrRegisterSingletonInstance(className);
        }
    }
}
