package kd.bos.entity.operate.result;

/**
 * Stand-in for the host platform: an error of an operation (a validator's message or a failure).
 */
public class OperateErrorInfo implements IOperateInfo {

    private final String message;
    private final Object pkValue;

    public OperateErrorInfo(String message, Object pkValue) {
        this.message = message;
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String toString() {
        return message;
    }
}
