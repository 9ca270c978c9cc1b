// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.qinganalysis;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDS;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;

public class QingAnalysisDSService {

    public static QingAnalysisDSService getInstance() {
        return new QingAnalysisDSService();
    }

    public DynamicObjectCollection queryStatus(List ids) {
        return null;
    }

    public DsDataModel publishCheck(Long id, IFormView view) {
        return null;
    }

    public void delete(List ids) {
    }

    public long copy(Long id) {
        return 0L;
    }

    public void updateStatus(Object object, List ids) {
    }

    public QingAnalysisDS load(Long id) {
        return null;
    }

    public Long save(QingAnalysisDS model) {
        return null;
    }

    public DsDataModel checkFieldIsComplete(Long modelId, DsDataModel dataModel, IFormView view) {
        return null;
    }
}
