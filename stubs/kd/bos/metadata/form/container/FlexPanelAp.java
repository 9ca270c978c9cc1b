// Stand-in, not the real class: only what this project calls, with plain defaults; createControl gives a map of its key and its
// items' controls (labels and flex panels); its runtime control a container of its key.
package kd.bos.metadata.form.container;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

/**
 * Only setKey stores anything; the other setters ignore their arguments and getStyle returns null,
 * whereas the platform's panel keeps these layout settings.
 */
public class FlexPanelAp extends kd.bos.metadata.form.ContainerAp<Object> {

    public FlexPanelAp() {
    }

    private Object key;

    public Map<String, Object> createControl() {
        Map<String, Object> control = new java.util.LinkedHashMap<>();
        control.put("key", getKey());
        // Other child types map to null and are dropped, so a panel whose only child is a plain
        // ControlAp gives an empty items list.
        control.put("items", getItems().stream().map(i -> i instanceof FlexPanelAp ? ((FlexPanelAp) i).createControl()
                : i instanceof kd.bos.metadata.form.control.LabelAp ? ((kd.bos.metadata.form.control.LabelAp) i).createControl() : null)
                .filter(java.util.Objects::nonNull).collect(java.util.stream.Collectors.toList()));
        return control;
    }

    public Object buildRuntimeControl() {
        kd.bos.form.container.Container panel = new kd.bos.form.container.Container(); // its items' controls: none built here
        panel.setKey(key == null ? null : String.valueOf(key));
        return panel;
    }

    public String getKey() {
        return key == null ? null : key.toString();
    }

    public void setGrow(int value) {
    }

    public void setShrink(int value) {
    }

    public void setDirection(String direction) {
    }

    public void setWrap(boolean wrap) {
    }

    public void setOverflow(String overflow) {
    }

    public void setJustifyContent(String justifyContent) {
    }

    public void setAlignItems(String alignItems) {
    }

    public void setWidth(Object localeString) {
    }

    public void setHeight(LocaleString height) {
    }

    public void setStyle(Style cardStyle) {
    }

    public void setId(String id) {
    }

    public void setHideTitle(boolean hideTitle) {
    }

    public void setLazyLoad(boolean lazyLoad) {
    }

    public void setKey(Object simpleUuidIdString) {
        this.key = simpleUuidIdString;
    }

    public void setAlignContent(String alignContent) {
    }

    public Style getStyle() {
        return null;
    }

    public void setCustomeStyles(String customeStyles) {
    }

    public void setHidden(boolean hidden) {
    }

    public void setBackColor(String color) {
    }

    public void setRadius(String radius) {
    }

    public void setClickable(boolean clickable) {
    }

    public void setName(LocaleString name) {
    }

    public void setCtlTips(Tips t) {
    }
}
