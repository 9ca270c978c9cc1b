// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; a canvas
// collected under a category is a store record (entity eb_analysiscanvas_collect, the stand-in's name: cate, canvasid).
package kd.epm.eb.business.analysiscanvas;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AnalysisCanvasCollectService {

    private static final String ENTITY = "eb_analysiscanvas_collect";

    public static AnalysisCanvasCollectService getInstance() {
        return new AnalysisCanvasCollectService();
    }

    public void save(Long cateId, List canvasIds) {
        for (Object canvasId : canvasIds) {
            DynamicObject row = kd.bos.runner.Store.newObject(ENTITY);
            row.set("cate", cateId);
            row.set("canvasid", canvasId);
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    public void delete(List childrenIds, List canvasIds) {
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("cate", "in", childrenIds), new QFilter("canvasid", "in", canvasIds)});
    }

    public List<Long> queryCanvasIdByCate(List childrenIds) {
        return kd.bos.servicehelper.QueryServiceHelper.query(ENTITY, "canvasid", new QFilter[]{new QFilter("cate", "in", childrenIds)})
                .stream().map(r -> r.getLong("canvasid")).distinct().collect(java.util.stream.Collectors.toList());
    }

    public void deleteByCanvas(Long canvasId) {
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("canvasid", "=", canvasId)});
    }
}
