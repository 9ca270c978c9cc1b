// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DynamicEntryEntityPojo {

    private List<Map<String, String>> rowMapList;
    private Map<String, String> paramMap;
    private StylePojo stylePojo;
    private Map<String, String> headerMap;
    private Collection<?> hyperLinkHeaderStringSet;
    private String classNameString;
    private Boolean mustSelectBoolean;
    private List<Integer> outputSelectRowIndexIntegerList;
    private Boolean multiBoolean;
    private String pageTitleString;
    private List<Integer> inputSelectRowIndexIntegerList;
    private Boolean onlyCloseButtonBoolean;

    public DynamicEntryEntityPojo() {
    }

    public DynamicEntryEntityPojo setRowMapList(List<Map<String, String>> rowMapList) {
        this.rowMapList = (List<Map<String, String>>) (Object) rowMapList;
        return this;
    }

    public DynamicEntryEntityPojo setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
        return this;
    }

    public DynamicEntryEntityPojo setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
        return this;
    }

    public DynamicEntryEntityPojo setHeaderMap(Map<String, String> headerMap) {
        this.headerMap = (Map<String, String>) (Object) headerMap;
        return this;
    }

    public DynamicEntryEntityPojo setHyperLinkHeaderStringSet(Collection<?> hyperLinkHeaderStringSet) {
        this.hyperLinkHeaderStringSet = (Collection<?>) (Object) hyperLinkHeaderStringSet;
        return this;
    }

    public DynamicEntryEntityPojo setClassNameString(String name) {
        this.classNameString = name;
        return this;
    }

    public DynamicEntryEntityPojo setMustSelectBoolean(Boolean mustSelectBoolean) {
        this.mustSelectBoolean = mustSelectBoolean;
        return this;
    }

    public List<Integer> getOutputSelectRowIndexIntegerList() {
        return outputSelectRowIndexIntegerList;
    }

    public DynamicEntryEntityPojo setMultiBoolean(Boolean multiBoolean) {
        this.multiBoolean = multiBoolean;
        return this;
    }

    public List<Map<String, String>> getRowMapList() {
        return rowMapList;
    }

    public DynamicEntryEntityPojo setPageTitleString(String pageTitleString) {
        this.pageTitleString = pageTitleString;
        return this;
    }

    public Collection<?> getHyperLinkHeaderStringSet() {
        return hyperLinkHeaderStringSet;
    }

    public DynamicEntryEntityPojo setOutputSelectRowIndexIntegerList(List<Integer> outputSelectRowIndexIntegerList) {
        this.outputSelectRowIndexIntegerList = outputSelectRowIndexIntegerList;
        return this;
    }

    public Boolean getMustSelectBoolean() {
        return mustSelectBoolean;
    }

    public List<Integer> getInputSelectRowIndexIntegerList() {
        return inputSelectRowIndexIntegerList;
    }

    public Boolean getOnlyCloseButtonBoolean() {
        return onlyCloseButtonBoolean;
    }

    public Boolean getMultiBoolean() {
        return multiBoolean;
    }

    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    public String getClassNameString() {
        return classNameString;
    }
    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public String getPageTitleString() {
        return pageTitleString;
    }

    public DynamicEntryEntityPojo setOnlyCloseButtonBoolean(Boolean onlyCloseButtonBoolean) {
        this.onlyCloseButtonBoolean = onlyCloseButtonBoolean;
        return this;
    }
}
