package kd.epm.eb.formplugin.excel.excelEntity.reportQuery;

/**
 * The answer of a solution save or delete sent back to the Excel add-in: whether it worked, the
 * message when it did not, and the saved solution's id.
 */
public class ExcelApiOutput {

    private boolean success;

    private Object message;

    private Long solutionId;

    /**
     * Defaults to failure: success is false, and the message and id are null.
     */
    public ExcelApiOutput() {
    }

    public ExcelApiOutput(boolean success, Object message) {
        this.success = success;
        this.message = message;
    }

    /**
     * Always marks success and leaves the message null, so a solution id is only ever paired with
     * success.
     */
    public ExcelApiOutput(Long solutionId) {
        this.success = true;
        this.solutionId = solutionId;
    }

    /**
     * Leaves the message and solution id null.
     */
    public ExcelApiOutput(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getMessage() {
        return message;
    }

    public Long getSolutionId() {
        return solutionId;
    }
}
