// Stand-in, not the real class: only what this project calls; a toolbar item of a form's metadata, keeping its key.
package kd.bos.metadata.form.control;

public class BarItemAp extends kd.bos.metadata.form.ControlAp {

    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }
}
