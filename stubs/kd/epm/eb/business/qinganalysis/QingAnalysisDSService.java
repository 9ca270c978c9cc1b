// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; save keeps a data source as an
// `eb_qinganalysisds` store record (its values; a new one gets a new id, a saved one keeps its creator and create time) and
// returns its id, load gives it back; publishCheck gives a saved one's data model (null when none), updateStatus and queryStatus
// set and read the records' status, copy saves a new record with a data source's values, delete deletes the records.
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
        return kd.bos.runner.Store.query("eb_qinganalysisds", "id, status", new kd.bos.orm.query.QFilter("id", "in", ids), null, -1);
    }

    public DsDataModel publishCheck(Long id, IFormView view) {
        QingAnalysisDS ds = load(id);
        return ds == null || ds.getData() == null ? null : com.alibaba.fastjson.JSON.parseObject(ds.getData(), DsDataModel.class);
    }

    public void delete(List ids) {
        kd.bos.runner.Store.delete("eb_qinganalysisds", ids);
    }

    /** A new record with the data source's values (saved, not published); its id. */
    public long copy(Long id) {
        QingAnalysisDS ds = load(id);
        if (ds == null) {
            return 0L;
        }
        ds.getValues().remove("id");
        ds.getValues().put("status", QingAnalysisDSConstants.Status.SAVE.getValue());
        return save(ds);
    }

    public void updateStatus(Object status, List ids) {
        for (Object id : ids) {
            kd.bos.dataentity.entity.DynamicObject o = kd.bos.runner.Store.byId("eb_qinganalysisds", id);
            if (o != null) {
                o.set("status", status instanceof QingAnalysisDSConstants.Status ? ((QingAnalysisDSConstants.Status) status).getValue() : status);
                kd.bos.runner.Store.save(o);
            }
        }
    }

    public QingAnalysisDS load(Long id) {
        kd.bos.dataentity.entity.DynamicObject o = kd.bos.runner.Store.byId("eb_qinganalysisds", id);
        if (o == null) {
            return null;
        }
        QingAnalysisDS model = new QingAnalysisDS();
        model.getValues().putAll(o.getValues());
        return model;
    }

    public Long save(QingAnalysisDS model) {
        Object id = model.getValues().get("id");
        kd.bos.dataentity.entity.DynamicObject o = id == null ? null : kd.bos.runner.Store.byId("eb_qinganalysisds", id);
        if (o == null) {
            o = kd.bos.runner.Store.newObject("eb_qinganalysisds");
            o.set("id", kd.bos.runner.Store.newId());
        } else {
            model.getValues().remove("creatorid");
            model.getValues().remove("createtime");
        }
        for (java.util.Map.Entry<String, Object> e : model.getValues().entrySet()) {
            if (!"id".equals(e.getKey()) && !"datamodel".equals(e.getKey())) {
                o.set(e.getKey(), e.getValue());
            }
        }
        kd.bos.runner.Store.save(o);
        return o.getLong("id");
    }

    public DsDataModel checkFieldIsComplete(Long modelId, DsDataModel dataModel, IFormView view) {
        return null;
    }
}
