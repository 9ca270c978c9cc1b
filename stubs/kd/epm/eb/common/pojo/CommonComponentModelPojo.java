// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class CommonComponentModelPojo {

    public CommonComponentModelPojo() {
    }

    public void setInsideHtmlString(String htmlString) {
    }

    public void setPrefabricatedValueString(String color) {
    }

    public void setRootStylePojo(StylePojo colorRootStylePojo) {
    }

    public Object getPrefabricatedValueString() {
        return null;
    }

    public void setInjectCssString(Object injectCssString) {
    }

    public void setVueHtmlString(Object string) {
    }

    public void setEventPojo(EventPojo eventPojo) {
    }
}
