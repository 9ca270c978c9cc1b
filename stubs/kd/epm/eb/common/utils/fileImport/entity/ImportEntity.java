// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.fileImport.entity;

import java.util.Map;

public class ImportEntity {

    public ImportEntity() {
    }

    public void setSheetHeaderMap(Map headerMap) {
    }

    public void setSheetNotes(Object object) {
    }

    public void setSheetTitle(Object object) {
    }

    public Map<String, Header> getSheetHeaderMap() {
        return null;
    }

    public void setComboBoxList(Map comboList) {
    }

    public void setTemplateName(Object object) {
    }

    public String getTemplateName() {
        return null;
    }

    public String getSheetName() {
        return null;
    }

    public Map<Integer, String[]> getComboBoxList() {
        return null;
    }
}
