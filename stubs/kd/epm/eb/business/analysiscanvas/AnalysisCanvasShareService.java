// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; shares are
// store records (entity eb_analysiscanvas_share: canvasid, sharers, receiver, look, status, reason).
package kd.epm.eb.business.analysiscanvas;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasShare;

public class AnalysisCanvasShareService {

    private static final String ENTITY = "eb_analysiscanvas_share";

    public static AnalysisCanvasShareService getInstance() {
        return new AnalysisCanvasShareService();
    }

    public void updateLookStatus(Long id) {
    }

    public void delete(Object[] pkArray) {
    }

    /** The canvas of the share record of the id. */
    public Long queryCanvasId(Long pkId) {
        DynamicObject row = kd.bos.runner.Store.byId(ENTITY, pkId);
        return row == null ? null : row.getLong("canvasid");
    }

    /** The canvases shared to the current user with success. */
    public List<Long> querySuccessShareIds() {
        return kd.bos.servicehelper.QueryServiceHelper.query(ENTITY, "canvasid", new QFilter[]{new QFilter("receiver", "=", kd.bos.context.RequestContext.get().getCurrUserId()),
                new QFilter("status", "=", AnalysisCanvasConstants.ShareStatus.SUCCESS.getValue())}).stream().map(r -> r.getLong("canvasid")).collect(java.util.stream.Collectors.toList());
    }

    public DynamicObjectCollection querySuccessReceiver(List canvasIds) {
        return kd.bos.servicehelper.QueryServiceHelper.query(ENTITY, "canvasid, receiver", new QFilter[]{new QFilter("canvasid", "in", canvasIds),
                new QFilter("status", "=", AnalysisCanvasConstants.ShareStatus.SUCCESS.getValue())});
    }

    public void save(List dataList) {
        for (Object o : dataList) {
            AnalysisCanvasShare share = (AnalysisCanvasShare) o;
            DynamicObject row = kd.bos.runner.Store.newObject(ENTITY);
            row.set("canvasid", share.getCanvasId());
            row.set("sharers", share.getSharers());
            row.set("receiver", share.getReceiver());
            row.set("look", share.getLook());
            row.set("status", share.getStatus());
            row.set("reason", share.getReason());
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }
}
