package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Operations;
import kd.bos.stub.Store;

/**
 * Stand-in for the host platform: saves records to the store directly ({@code save},
 * {@code update}) or through the entity's operation ({@code saveOperate}).
 */
public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Saves the records (new ids for records and rows without one) and returns them. */
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            Store.save(o);
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[] {dataEntity});
    }

    public static OperationResult saveOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                              OperateOption option) {
        return Operations.execute(operationKey, entityNumber, dataEntities, option);
    }
}
