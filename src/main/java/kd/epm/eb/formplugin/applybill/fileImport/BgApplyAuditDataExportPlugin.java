package kd.epm.eb.formplugin.applybill.fileImport;

import java.util.Map;
import kd.bos.form.IFormView;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;

public class BgApplyAuditDataExportPlugin {

    public static BgApplyAuditDataExportPlugin getInstance() {
        return null;
    }

    public void colExport(Object object, Map templateIds, Long modelId, IFormView view, String billNumber, Map enableCols, Map entityUnitSet, Object object2, boolean flag, SchemeAssignDimGroup schemeAssignDimGroup, Map rowDimMemberMap, Object object3, Map otherDimMemberMap) {
    }
}
