package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Stand-in for the host platform: a validator of an operation; the records that get an error
 * message are left out of the operation.
 */
public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private String entityKey;
    private OperateOption option = OperateOption.create();
    private final List<IOperateInfo> errors = new ArrayList<>();
    private final List<ExtendedDataEntity> failed = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new OperateErrorInfo(message, dataEntity == null ? null : dataEntity.getBillPkId()));
        if (dataEntity != null) {
            failed.add(dataEntity);
        }
    }

    /** Stand-in internal: the messages added. */
    public List<IOperateInfo> getErrors() {
        return errors;
    }

    /** Stand-in internal: the records that got a message. */
    public List<ExtendedDataEntity> getFailed() {
        return failed;
    }
}
