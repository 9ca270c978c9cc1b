// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission.pojo;

public class ShowConfirmInfo {

    public Object getMessage() {
        return null;
    }

    public Object getCallBackKey() {
        return null;
    }
}
