package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Operations;
import kd.bos.stub.Store;

/**
 * Stand-in for the host platform: runs an entity's operation with its plug-ins and validators.
 */
public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        return Operations.execute(operationKey, entityNumber, dataEntities, option);
    }

    /** Loads the records with these ids and runs the operation on them. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
                                                 OperateOption option) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.load(entityNumber, pk);
            if (o != null) {
                list.add(o);
            }
        }
        return Operations.execute(operationKey, entityNumber, list.toArray(new DynamicObject[0]), option);
    }
}
