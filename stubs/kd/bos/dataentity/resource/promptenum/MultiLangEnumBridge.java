// Stand-in, not the real class: a text with its resource key; loadKDString returns the text.
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
    private String description;

    public String toString() {
        return description;
    }

    public MultiLangEnumBridge(String description, String resourceId, String component) {
        this.description = description;
    }

    public MultiLangEnumBridge() {
    }

    /**
     * Returns the text as given, untranslated.
     */
    public String loadKDString() {
        return description;
    }

    public void setDescription(Object description) {
        this.description = description == null ? null : description.toString();
    }
}
