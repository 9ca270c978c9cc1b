// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DynamicEntryEntityPojo {

    public DynamicEntryEntityPojo() {
    }

    public DynamicEntryEntityPojo setRowMapList(List rowMapList) {
        return this;
    }

    public DynamicEntryEntityPojo setParamMap(Object stringMap) {
        return this;
    }

    public DynamicEntryEntityPojo setStylePojo(StylePojo stylePojo) {
        return this;
    }

    public DynamicEntryEntityPojo setHeaderMap(Map headerMap) {
        return this;
    }

    public DynamicEntryEntityPojo setHyperLinkHeaderStringSet(HashSet hashSet) {
        return this;
    }

    public DynamicEntryEntityPojo setClassNameString(String name) {
        return this;
    }

    public DynamicEntryEntityPojo setMustSelectBoolean(boolean flag) {
        return this;
    }

    public List<Integer> getOutputSelectRowIndexIntegerList() {
        return null;
    }

    public DynamicEntryEntityPojo setMultiBoolean(boolean flag) {
        return this;
    }

    public List<Map<String, String>> getRowMapList() {
        return null;
    }

    public DynamicEntryEntityPojo setPageTitleString(Object string) {
        return this;
    }

    public Collection<?> getHyperLinkHeaderStringSet() {
        return null;
    }

    public DynamicEntryEntityPojo setOutputSelectRowIndexIntegerList(Object object) {
        return this;
    }

    public Boolean getMustSelectBoolean() {
        return null;
    }

    public List<Integer> getInputSelectRowIndexIntegerList() {
        return null;
    }

    public Boolean getOnlyCloseButtonBoolean() {
        return null;
    }

    public Boolean getMultiBoolean() {
        return null;
    }

    public Map<String, String> getHeaderMap() {
        return null;
    }

    public String getClassNameString() {
        return null;
    }
}
