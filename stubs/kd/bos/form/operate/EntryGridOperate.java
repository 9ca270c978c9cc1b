// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.operate;

public class EntryGridOperate extends FormOperate {

    public String getOperateKey() {
        return null;
    }
}
