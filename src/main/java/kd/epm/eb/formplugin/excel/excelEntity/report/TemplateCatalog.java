/*
 * Describes one node of a template catalog tree: its number, long number, name, parent, id, a desq
 * value, the templates filed under it and its child catalogs. Most fields are typed Object or a
 * raw List, so each setter keeps whatever it receives unchanged.
 */
package kd.epm.eb.formplugin.excel.excelEntity.report;

import java.util.ArrayList;
import java.util.List;

public class TemplateCatalog {

    private Object number;

    private String longNumber;

    private Object name;

    private Object parentId;

    private List templates;

    private Long id;

    private Object desq;

    private Object childerns;

    public TemplateCatalog() {
    }

    /**
     * Writes number, not longNumber, despite the parameter's name.
     */
    public void setNumber(Object longNumber) {
        this.number = longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public void setName(Object text) {
        this.name = text;
    }

    public void setParentId(Object parentId) {
        this.parentId = parentId;
    }

    /**
     * Both overloads write templates; Java picks the ArrayList one when the argument's static type
     * is ArrayList and this one for any other List.
     */
    public void setTemplates(List excelReportList) {
        this.templates = excelReportList;
    }

    public void setTemplates(ArrayList templates) {
        this.templates = templates;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setDesq(Object desq) {
        this.desq = desq;
    }

    public Long getId() {
        return id;
    }

    public void setChilderns(Object childCatalog) {
        this.childerns = childCatalog;
    }

    public Object getNumber() {
        return number;
    }

    public Object getName() {
        return name;
    }

    public Object getParentId() {
        return parentId;
    }

    public List getTemplates() {
        return templates;
    }

    public Object getDesq() {
        return desq;
    }

    public Object getChilderns() {
        return childerns;
    }
}
