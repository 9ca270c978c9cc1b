// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class CommonComponentModelPojo {

    private String insideHtmlString;
    private String prefabricatedValueString;
    private StylePojo rootStylePojo;
    private String injectCssString;
    private String vueHtmlString;
    private EventPojo eventPojo;

    public CommonComponentModelPojo() {
    }

    public CommonComponentModelPojo setInsideHtmlString(String htmlString) {
        this.insideHtmlString = htmlString;
        return this;
    }

    public CommonComponentModelPojo setPrefabricatedValueString(String color) {
        this.prefabricatedValueString = color;
        return this;
    }

    public CommonComponentModelPojo setRootStylePojo(StylePojo colorRootStylePojo) {
        this.rootStylePojo = colorRootStylePojo;
        return this;
    }

    public String getPrefabricatedValueString() {
        return prefabricatedValueString;
    }

    public CommonComponentModelPojo setInjectCssString(String injectCssString) {
        this.injectCssString = injectCssString;
        return this;
    }

    public CommonComponentModelPojo setVueHtmlString(String vueHtmlString) {
        this.vueHtmlString = vueHtmlString;
        return this;
    }

    public CommonComponentModelPojo setEventPojo(EventPojo eventPojo) {
        this.eventPojo = eventPojo;
        return this;
    }
    public String getInsideHtmlString() {
        return insideHtmlString;
    }

    public StylePojo getRootStylePojo() {
        return rootStylePojo;
    }

    public String getInjectCssString() {
        return injectCssString;
    }

    public String getVueHtmlString() {
        return vueHtmlString;
    }

    public EventPojo getEventPojo() {
        return eventPojo;
    }

}
