// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public class MultiLangEnumBridge {

    public MultiLangEnumBridge() {
    }

    private String text;

    public MultiLangEnumBridge(String string, String string2, String string3) {
        this.text = string;
    }

    public String loadKDString() {
        return text;
    }
}
