// Stand-in, not the real class: a text with its resource key; loadKDString returns the text.
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
    private String description;

    public String toString() {
        return description;
    }

    public MultiLangEnumBridge(String string, String string2, String string3) {
        this.description = string;
    }

    public MultiLangEnumBridge() {
    }

    public String loadKDString() {
        return description;
    }

    public void setDescription(Object object) {
        this.description = object == null ? null : object.toString();
    }
}
