// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {

    public MultiLangEnumBridge(String string, String string2, String string3) {
    }

    public MultiLangEnumBridge() {
    }

    public Object loadKDString() {
        return null;
    }

    public void setDescription(Object object) {
    }
}
