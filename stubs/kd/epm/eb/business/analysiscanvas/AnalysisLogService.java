// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.analysiscanvas;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;

public class AnalysisLogService {

    public static AnalysisLogService getInstance() {
        return new AnalysisLogService();
    }

    public void writeOperateLog(IFormView view, String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDesc, Object params) {
    }
}
