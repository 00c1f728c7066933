/*
 * Holds the outcome flag and the error messages of one difference allocation step.
 */
package kd.fi.calx.algox.diff;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 差异分摊步骤的执行结果。
 * A new result counts as successful with no errors; a failing step sets success to false and
 * leaves its messages in the error list.
 */
public class DiffAllocResultInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 是否成功
     */
    private boolean success = true;

    /**
     * 错误信息
     */
    private List<String> error = new ArrayList<>(16);

    public DiffAllocResultInfo() {
        super();
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Returns the live list, so a step can append messages without calling setError; the flag has
     * to be cleared separately.
     */
    public List<String> getError() {
        return error;
    }

    public void setError(List<String> error) {
        this.error = error;
    }
}
