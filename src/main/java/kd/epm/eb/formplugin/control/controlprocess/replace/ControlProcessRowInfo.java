/*
 * Holds one row of the control process chain: the bill and the application it pairs with,
 * write-off settings, a filter condition with its serialized form, a priority kept as a string
 * that defaults to "4", and a map of multi-valued cells keyed by entry field name. putInRow copies
 * the row into a display entry using names, and getShowByKey renders one column as text.
 * createSaveEntry turns the row into a persisted eb_bgcontrolprocess entry and checks that paired
 * cells are filled together. Being Serializable, a row travels inside a serialized
 * ControlProcessInfo through a page cache.
 */
package kd.epm.eb.formplugin.control.controlprocess.replace;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 控制处理链路行环
 *
 */
public class ControlProcessRowInfo implements Serializable {

    /**
     * 申请单信息
     */
    private BillObject application;

    /**
     * 单据信息
     */
    private BillObject bill;
    /**
     * 是否核销
     */
    private boolean writeOffs;

    /**
     * 核销字段id
     */
    private String writeOffsField = null;

    /**
     * 核销字段名称
     */
    private String writeOffsFieldName = null;
    /**
     * 核销方案Id
     */
    private Long writeoffscheme = null;

    /**
     * 核销方案Name
     */
    private String writeoffschemecn = null;

    /**
     * 应用条件
     */
    private String condition = null;

    /**
     * 条件过滤的值
     */
    private String serqfilter = null;

    /**
     * 优先级
     */
    private String priority = "4";

    /**
     * cells 记录属性，key值例如runoperation，value是存储的值
     */
    private Map<String, List<SimpleObject>> cells = new HashMap(16);

    private static final long serialVersionUID = -2584587462038912182L;

    public BillObject getApplication() {
        return application;
    }

    public void setApplication(BillObject application) {
        this.application = application;
    }

    public BillObject getBill() {
        return bill;
    }

    public void setBill(BillObject bill) {
        this.bill = bill;
    }

    public boolean isWriteOffs() {
        return writeOffs;
    }

    public void setWriteOffs(boolean writeOffs) {
        this.writeOffs = writeOffs;
    }

    public void setWriteOffsField(String writeOffsField) {
        this.writeOffsField = writeOffsField;
    }

    public String getWriteOffsField() {
        return this.writeOffsField;
    }

    public void setWriteOffsFieldName(String writeOffsFieldName) {
        this.writeOffsFieldName = writeOffsFieldName;
    }

    public String getWriteOffsFieldName() {
        return this.writeOffsFieldName;
    }

    public Long getWriteoffscheme() {
        return writeoffscheme;
    }

    public void setWriteoffscheme(Long writeoffscheme) {
        this.writeoffscheme = writeoffscheme;
    }

    public String getWriteoffschemecn() {
        return writeoffschemecn;
    }

    public void setWriteoffschemecn(String writeoffschemecn) {
        this.writeoffschemecn = writeoffschemecn;
    }

    /**
     * Replaces any earlier list under the same key; a null or empty list still stays in the map,
     * which makes needSave true, but putInRow, getShowByKey and createSaveEntry skip it.
     */
    public void setCell(String key, List<SimpleObject> value) {
        cells.put(key, value);
    }

    /**
     * Returns the live map rather than a copy, so callers that change it change this row.
     */
    public Map<String, List<SimpleObject>> getCells() {
        return cells;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getSerqfilter() {
        return serqfilter;
    }

    public void setSerqfilter(String serqfilter) {
        this.serqfilter = serqfilter;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    /**
     * Puts the caller's map in place as is; putInRow returns early when this map is null.
     */
    public void setCells(Map<String, List<SimpleObject>> cells) {
        this.cells = cells;
    }

    /**
     * Writes this row into an existing entry row for display; bill and application must be set,
     * since both are read to build eb_structofbill objects carrying id, name and number. Unlike
     * createSaveEntry, the writeoffsfield column here gets the field name, and cell columns get
     * names only.
     */
    public void putInRow(DynamicObject entryobj) {
        DynamicObject existbillobjobj = BusinessDataServiceHelper.newDynamicObject("eb_structofbill");
        existbillobjobj.set("id", bill.getId());
        existbillobjobj.set("name", bill.getName());
        existbillobjobj.set("number", bill.getNumber());
        entryobj.set("bill", existbillobjobj);

        DynamicObject existappobjobj = BusinessDataServiceHelper.newDynamicObject("eb_structofbill");
        existappobjobj.set("id", application.getId());
        existappobjobj.set("name", application.getName());
        existappobjobj.set("number", application.getNumber());
        entryobj.set("application", existappobjobj);

        entryobj.set("writeoffs", isWriteOffs());
        entryobj.set("writeoffsfield", this.getWriteOffsFieldName());
        entryobj.set("writeoffscheme", this.getWriteoffscheme());
        entryobj.set("writeoffschemecn", this.getWriteoffschemecn());
        entryobj.set("serqfilter", this.getSerqfilter());
        entryobj.set("condition", this.getCondition());
        entryobj.set("priority", this.getPriority());

        // The scalar columns are written before this return, so an entry still gets them when the
        // row has no cells map.
        if (cells == null) {
            return;
        }

        for (Map.Entry<String, List<SimpleObject>> entry : cells.entrySet()) {
            String key = entry.getKey();
            List<SimpleObject> value = entry.getValue();
            // A null or empty list leaves that column of the entry untouched rather than clearing
            // it.
            if (value != null && !value.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (SimpleObject simpleObject : value) {
                    String name = simpleObject.getName();
                    sb.append(name).append(",");
                }
                // Drops the trailing comma; the non-empty check above guarantees there is one, so
                // for names "a" and "b" the builder holds "a,b," and becomes "a,b".
                sb.setLength(sb.length() - 1);
                // The joined String value is stored here, as in createSaveEntry.
                entryobj.set(key, sb.toString());
            }
        }
    }

    public String getShowByKey(String key) {
        return getShowByKey(key, false);
    }

    /**
     * Gives the text shown for one column: writeoffschemecn and condition come from their own
     * fields, and every other key is looked up in cells with its items joined by commas, using
     * numbers when isNumber is true and names otherwise.
     */
    public String getShowByKey(String key, boolean isNumber) {
        if ("writeoffschemecn".equals(key)) {
            return this.writeoffschemecn;
        }
        if ("condition".equals(key)) {
            return this.condition;
        }
        List<SimpleObject> value = cells.get(key);
        if (value != null && !value.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (SimpleObject simpleObject : value) {
                String name = simpleObject.getName();
                if (isNumber) {
                    name = simpleObject.getNumber();
                }
                sb.append(name).append(",");
            }
            sb.setLength(sb.length() - 1);
            return sb.toString();
        }
        // Null both for a key absent from cells and for one mapped to a null or empty list.
        return null;
    }

    /**
     * Checks only that some key is present, so a row whose cells all hold empty lists still
     * reports true, while createSaveEntry then returns null for it.
     */
    public boolean needSave() {
        return !cells.isEmpty();
    }

    /**
     * Builds a new eb_bgcontrolprocess entry with a fresh global id, storing bill and application
     * by id, and the write-off field as its id plus its name in writeoffsfieldcn. The row argument
     * is used only in error messages. Returns null when no cell holds a non-empty list, so callers
     * must handle a missing entry.
     */
    public DynamicObject createSaveEntry(int row) {
        DynamicObject setting_entry = ORM.create().newDynamicObject("eb_bgcontrolprocess.entryentity");
        setting_entry.set("id", DBServiceHelper.genGlobalLongId());
        setting_entry.set("bill", bill.getId());
        setting_entry.set("application", application.getId());
        setting_entry.set("writeoffs", isWriteOffs());
        setting_entry.set("writeoffsfield", this.getWriteOffsField());
        setting_entry.set("writeoffsfieldcn", this.getWriteOffsFieldName());
        // Becomes true once any cell is written and decides between returning the entry and null.
        boolean isreallynew = false;
        for (Map.Entry<String, List<SimpleObject>> entry : cells.entrySet()) {
            String key = entry.getKey();
            List<SimpleObject> value = entry.getValue();
            if (value != null && !value.isEmpty()) {
                // For bills not flagged formouter, an operation and its value must be set
                // together: runoperation with runvalue, takeoperation with takevalue. Because
                // empty lists are skipped before this check, only the filled side of an incomplete
                // pair raises the error, naming the row and the bill; for example runoperation
                // with one item and an empty runvalue fails here.
                if (!bill.isFormouter()) {
                    switch (key) {
                        case "runoperation":
                            if (cells.get("runvalue") == null || cells.get("runvalue").isEmpty()) {
                                throw new KDBizException(ResManager.loadResFormat("第%1行“%2”执行取值不能为空。", "ControlProcessRowInfo_2", "epm-eb-formplugin", row, bill.getName()));
                            }
                            break;
                        case "runvalue":
                            if (cells.get("runoperation") == null || cells.get("runoperation").isEmpty()) {
                                throw new KDBizException(ResManager.loadResFormat("第%1行“%2”执行时机不能为空。", "ControlProcessRowInfo_3", "epm-eb-formplugin", row, bill.getName()));
                            }
                            break;
                        case "takeoperation":
                            if (cells.get("takevalue") == null || cells.get("takevalue").isEmpty()) {
                                throw new KDBizException(ResManager.loadResFormat("第%1行“%2”占用取值不能为空。", "ControlProcessRowInfo_4", "epm-eb-formplugin", row, bill.getName()));
                            }
                            break;
                        case "takevalue":
                            if (cells.get("takeoperation") == null || cells.get("takeoperation").isEmpty()) {
                                throw new KDBizException(ResManager.loadResFormat("第%1行“%2”占用时机不能为空。", "ControlProcessRowInfo_5", "epm-eb-formplugin", row, bill.getName()));
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Each cell yields two columns: the key holds item numbers joined by commas and
                // the key plus "cn" holds item names, so items numbered "x" and "y" named "X" and
                // "Y" store "x,y" and "X,Y".
                StringBuilder sb = new StringBuilder();
                StringBuilder sbname = new StringBuilder();
                for (SimpleObject simpleObject : value) {
                    sb.append(simpleObject.getNumber()).append(",");
                    sbname.append(simpleObject.getName()).append(",");
                }
                sb.setLength(sb.length() - 1);
                sbname.setLength(sbname.length() - 1);
                isreallynew = true;
                setting_entry.set(key, sb.toString());
                setting_entry.set(key + "cn", sbname.toString());
                // These scalar columns are set inside the loop, again for each filled cell with
                // the same values, so they reach the entry only when at least one cell is
                // non-empty.
                setting_entry.set("writeoffscheme", this.getWriteoffscheme());
                setting_entry.set("writeoffschemecn", this.getWriteoffschemecn());
                setting_entry.set("serqfilter", this.getSerqfilter());
                setting_entry.set("condition", this.getCondition());
                setting_entry.set("priority", this.getPriority());
            }
        }

        return isreallynew ? setting_entry : null;
    }


}
