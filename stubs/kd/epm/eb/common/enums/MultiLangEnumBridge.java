// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public class MultiLangEnumBridge {

    public MultiLangEnumBridge() {
    }

    private String text;

    /**
     * Ignores resourceId and systemType; the real class loads localized text by them.
     */
    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.text = description;
    }

    public String loadKDString() {
        return text;
    }
}
