package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for the host platform: the outcome of an operation, its errors and the ids of the
 * records it was carried out on.
 */
public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The message, or the error messages joined when none was set. */
    public String getMessage() {
        if (message == null && !errors.isEmpty()) {
            return errors.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
        }
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** Adds an error; the result is then unsuccessful. */
    public void addErrorInfo(IOperateInfo info) {
        errors.add(info);
        success = false;
    }
}
