// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class CommonComponentModelPojo {

    public CommonComponentModelPojo() {
    }

    public CommonComponentModelPojo setInsideHtmlString(String htmlString) {
        return this;
    }

    public CommonComponentModelPojo setPrefabricatedValueString(String color) {
        return this;
    }

    public CommonComponentModelPojo setRootStylePojo(StylePojo colorRootStylePojo) {
        return this;
    }

    public String getPrefabricatedValueString() {
        return null;
    }

    public CommonComponentModelPojo setInjectCssString(Object injectCssString) {
        return this;
    }

    public CommonComponentModelPojo setVueHtmlString(Object string) {
        return this;
    }

    public CommonComponentModelPojo setEventPojo(EventPojo eventPojo) {
        return this;
    }
}
