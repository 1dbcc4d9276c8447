package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: a record handed to a validator, with its position in the
 * operation.
 */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int dataEntityIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    /** The bill number ({@code billno}, else {@code number}), or null. */
    public String getBillNo() {
        if (dataEntity.containsProperty("billno")) {
            return dataEntity.getString("billno");
        }
        return dataEntity.containsProperty("number") ? dataEntity.getString("number") : null;
    }
}
