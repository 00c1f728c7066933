// Stand-in for the host API: the outcome of an operation: success, the ids it succeeded on, its errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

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

    public String getMessage() {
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

    /** Records an error and marks the operation failed. */
    public void addError(String message) {
        errors.add(new OperateInfo(message));
        success = false;
        this.message = this.message == null ? message : this.message + "; " + message;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", pkIds=" + successPkIds + (errors.isEmpty() ? "" : ", errors=" + errors) + "}";
    }
}
