// Stand-in, not the real class: only what this project calls; keeps an import template's name, sheet title and notes,
// its columns (by column index) and the drop-down values of columns.
package kd.epm.eb.common.utils.fileImport.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportEntity implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Header> sheetHeaderMap = new LinkedHashMap<>();
    private Map<Integer, String[]> comboBoxList = new LinkedHashMap<>();
    private String sheetNotes;
    private String sheetTitle;
    private String templateName;

    public ImportEntity() {
    }

    public void setSheetHeaderMap(Map headerMap) {
        this.sheetHeaderMap = headerMap;
    }

    public void setSheetNotes(Object sheetNotes) {
        this.sheetNotes = sheetNotes == null ? null : sheetNotes.toString();
    }

    public String getSheetNotes() {
        return sheetNotes;
    }

    public void setSheetTitle(Object sheetTitle) {
        this.sheetTitle = sheetTitle == null ? null : sheetTitle.toString();
    }

    public Map<String, Header> getSheetHeaderMap() {
        return sheetHeaderMap;
    }

    public void setComboBoxList(Map comboList) {
        this.comboBoxList = comboList;
    }

    public void setTemplateName(Object templateName) {
        this.templateName = templateName == null ? null : templateName.toString();
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getSheetName() {
        return sheetTitle;
    }

    public Map<Integer, String[]> getComboBoxList() {
        return comboBoxList;
    }
}
