// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DynamicEntryEntityPojo {

    public DynamicEntryEntityPojo() {
    }

    public void setRowMapList(List rowMapList) {
    }

    public void setParamMap(Object stringMap) {
    }

    public void setStylePojo(StylePojo stylePojo) {
    }

    public void setHeaderMap(Map headerMap) {
    }

    public void setHyperLinkHeaderStringSet(HashSet hashSet) {
    }

    public void setClassNameString(String name) {
    }

    public void setMustSelectBoolean(boolean flag) {
    }

    public List<Integer> getOutputSelectRowIndexIntegerList() {
        return null;
    }

    public void setMultiBoolean(boolean flag) {
    }

    public List<Map<String, String>> getRowMapList() {
        return null;
    }

    public void setPageTitleString(Object string) {
    }

    public Collection<?> getHyperLinkHeaderStringSet() {
        return null;
    }

    public void setOutputSelectRowIndexIntegerList(Object object) {
    }

    public Object getMustSelectBoolean() {
        return null;
    }

    public List<Integer> getInputSelectRowIndexIntegerList() {
        return null;
    }

    public Object getOnlyCloseButtonBoolean() {
        return null;
    }

    public Object getMultiBoolean() {
        return null;
    }

    public Map<String, String> getHeaderMap() {
        return null;
    }

    public String getClassNameString() {
        return null;
    }
}
