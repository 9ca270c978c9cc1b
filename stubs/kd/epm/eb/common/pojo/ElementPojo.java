// Stand-in, not the real class: only what this project calls, a plain data holder (with its tag, for ElementUtils).
package kd.epm.eb.common.pojo;

import java.util.ArrayList;
import java.util.List;

public class ElementPojo {
    private Boolean singleBoolean;

    private List classStringList;
    private ElementPojo parentElementPojo;
    private String uniqueKeyString;
    private String valueString;
    private Object attributeMap;
    private List elementPojoList;
    private Object stylePojo;

    public ElementPojo setClassStringList(ArrayList classStringList) {
        return this;
    }

    public ElementPojo setParentElementPojo(ElementPojo zeroElementPojo) {
        this.parentElementPojo = zeroElementPojo;
        return this;
    }

    public ElementPojo setUniqueKeyString(String uniqueKeyString) {
        this.uniqueKeyString = uniqueKeyString;
        return this;
    }

    public ElementPojo setValueString(String groupName) {
        this.valueString = groupName;
        return this;
    }

    public ElementPojo setClassStringList(List classStringList) {
        this.classStringList = classStringList;
        return this;
    }

    public ElementPojo setAttributeMap(Object attributeMap) {
        this.attributeMap = attributeMap;
        return this;
    }

    public List getElementPojoList() {
        return elementPojoList;
    }

    public ElementPojo setStylePojo(Object stylePojo) {
        this.stylePojo = stylePojo;
        return this;
    }

    public ElementPojo setElementPojoList(List elementPojoList) {
        this.elementPojoList = elementPojoList;
        return this;
    }
    public List getClassStringList() {
        return classStringList;
    }

    public ElementPojo getParentElementPojo() {
        return parentElementPojo;
    }

    public String getUniqueKeyString() {
        return uniqueKeyString;
    }

    public String getValueString() {
        return valueString;
    }

    public Object getAttributeMap() {
        return attributeMap;
    }

    public Object getStylePojo() {
        return stylePojo;
    }

    public ElementPojo setSingleBoolean(Boolean singleBoolean) {
        this.singleBoolean = singleBoolean;
        return this;
    }

    private String tagString;

    public String getTagString() {
        return tagString;
    }

    public ElementPojo setTagString(String tagString) {
        this.tagString = tagString;
        return this;
    }

    public Boolean getSingleBoolean() {
        return singleBoolean;
    }
}
