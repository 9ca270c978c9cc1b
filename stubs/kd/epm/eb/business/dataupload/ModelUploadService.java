// Stand-in, not the real class: only what this project calls; getInstance gives an instance. The upload of an
// `eb_modelupload` scheme (srcmodel, srcbiz, tarmodel, tarbiz) copies the cells of the source model's data set (that of the
// source business model) within the page's organisations ("org"), periods ("bp") and source version into the target
// model's data set under the target version, through the OLAP stand-in, and then puts the progress 100 into the page
// cache ("cache_progress"); checkCover: whether the target data set has cells in that range under the target version.
package kd.epm.eb.business.dataupload;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

public class ModelUploadService {

    public static ModelUploadService getInstance() {
        return new ModelUploadService();
    }

    public void executeUpload(long id, Map pageParam, Object pageCache, String schemeNumber) {
        DynamicObject scheme = Store.byId("eb_modelupload", id);
        Long tarModel = scheme.getLong("tarmodel");
        Long tarDataset = dataset(scheme.getLong("tarbiz"));
        for (DynamicObject cell : ShrekOlapServiceHelper.cells(scheme.getLong("srcmodel"), dataset(scheme.getLong("srcbiz")),
                range(pageParam, "srcVersion"))) {
            Map<String, Object> members = new LinkedHashMap<>(cell.getValues());
            Arrays.asList("id", "model", "dataset", "FMONEY").forEach(members::remove);
            members.put("Version", pageParam.get("tarVersion"));
            try (IShrekSave save = ShrekOlapServiceHelper.saveData(tarModel, tarDataset, members.keySet(), null)) {
                save.add(members.values().toArray(), cell.get("FMONEY"));
            }
        }
        ((IPageCache) pageCache).put("cache_progress", "100");
    }

    public void validRepeatRun(Long id) {
    }

    public boolean checkCover(Long id, Map pageParam) {
        DynamicObject scheme = Store.byId("eb_modelupload", id);
        return !ShrekOlapServiceHelper.cells(scheme.getLong("tarmodel"), dataset(scheme.getLong("tarbiz")), range(pageParam, "tarVersion")).isEmpty();
    }

    /** The organisations, periods and the version of the page's parameters. */
    private static Map<String, Object> range(Map pageParam, String version) {
        Map<String, Object> range = new LinkedHashMap<>();
        range.put("Entity", List.of(String.valueOf(pageParam.get("org")).split(",")));
        range.put("BudgetPeriod", List.of(String.valueOf(pageParam.get("bp")).split(",")));
        range.put("Version", List.of(String.valueOf(pageParam.get(version))));
        return range;
    }

    /** The data set of the business model. */
    private static Long dataset(Long businessModelId) {
        List<DynamicObject> sets = Store.find("eb_dataset", new QFilter("businessmodel", "=", businessModelId), "id", 0);
        return sets.isEmpty() ? null : sets.get(0).getLong("id");
    }
}
