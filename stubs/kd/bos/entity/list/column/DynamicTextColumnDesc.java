// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.list.column;

public class DynamicTextColumnDesc {

    public String getKey() {
        return null;
    }

    public void setFormatExpression(String poll) {
    }
}
