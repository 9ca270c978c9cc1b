// Stand-in, not the real class: the forecast engine's service as the sidebar calls it by name (registered in
// DispatchServiceHelper): predict records the request (eb_predictrecord: the guide, model, data set, scheme, process,
// canvas, sand box, status "running") and returns the record's id; no forecast is computed.
package kd.epm.eb.business.forecast;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;

public class PredictService {

    public long predict(Object predictGuide, Object modelId, Object datasetId, Object schemeId, Object processId, Object canvasId, Object sandboxId) {
        DynamicObject record = Store.newObject("eb_predictrecord");
        record.set("predictguide", predictGuide);
        record.set("model", modelId);
        record.set("dataset", datasetId);
        record.set("scheme", schemeId);
        record.set("process", processId);
        record.set("canvas", canvasId);
        record.set("sandbox", sandboxId);
        record.set("status", "running");
        record.set("creator", kd.bos.context.RequestContext.get().getCurrUserId());
        record.set("createtime", new java.util.Date());
        Store.save(record);
        return record.getLong("id");
    }
}
