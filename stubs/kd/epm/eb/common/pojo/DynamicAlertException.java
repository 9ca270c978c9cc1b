// Stand-in, not the real class: only what this project calls; carries the alert to show.
package kd.epm.eb.common.pojo;

public class DynamicAlertException extends RuntimeException {

    private DynamicAlertPojo dynamicAlertPojo;

    public DynamicAlertException() {
    }

    public DynamicAlertException(DynamicAlertPojo dynamicAlertPojo) {
        super(dynamicAlertPojo == null ? null : dynamicAlertPojo.getMessageString());
        this.dynamicAlertPojo = dynamicAlertPojo;
    }

    public DynamicAlertPojo getDynamicAlertPojo() {
        return dynamicAlertPojo;
    }
}
