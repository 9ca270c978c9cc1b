// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
// getAllSubIds gives (or adds to a set, for several models) the ids of a model's sub-models at every level (epm_model records whose parentnumber is the
// shownumber of their main model), queryLevel the model's level (0 for a model with neither a main nor a sub-model).
package kd.epm.eb.common.sonmodel;

import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;

public class BgmdMainSubControlHelper {

    public static BgmdMainSubControlHelper getInstance() {
        return new BgmdMainSubControlHelper();
    }

    public Set<Long> getAllSubIds(Long modelId) {
        Set<Long> ids = new java.util.LinkedHashSet<>();
        DynamicObject model = kd.bos.runner.Store.byId("epm_model", modelId);
        if (model != null && model.getString("shownumber") != null && !model.getString("shownumber").isEmpty()) {
            for (DynamicObject sub : kd.bos.runner.Store.find("epm_model", new QFilter("parentnumber", "=", model.getString("shownumber")), null, 0)) {
                if (sub.getLong("id") == modelId) {
                    continue;
                }
                ids.add(sub.getLong("id"));
                ids.addAll(getAllSubIds(sub.getLong("id")));
            }
        }
        return ids;
    }

    public void updateSubSign(String dataMeta, String sign, Set ids) {
    }

    public void checkIsDeleteBySyncStatus(DynamicObject dyna) {
    }

    public boolean validateDimControl(Long id, String dimNumber, Long memberId) {
        return false;
    }

    public void setDefaultValueWhenCopy(DynamicObject scheme_copy) {
    }

    public void cacheFocusBizRuleRowInfo(String idString, String numberString, IPageCache pageCache) {
    }

    public int queryLevel(Long modelId) {
        DynamicObject model = kd.bos.runner.Store.byId("epm_model", modelId);
        boolean inMainSub = model != null && (model.getString("parentnumber") != null && !model.getString("parentnumber").isEmpty()
                || !getAllSubIds(modelId).isEmpty());
        return inMainSub ? model.getInt("level") : 0; // a model with no main or sub-model took no part in main/sub work
    }

    public String getFocusBizRuleRowNumber(IPageCache pageCache) {
        return null;
    }

    public Object getFocusBizRuleRowId(IPageCache pageCache) {
        return null;
    }

    public void getAllSubIds(Set allSubIds, Set selectIds) {
        for (Object id : selectIds) {
            allSubIds.addAll(getAllSubIds((Long) id));
        }
    }

    public int queryLevel(long modelId) {
        return queryLevel(Long.valueOf(modelId));
    }

    public void sendMessage(IFormView view, long modelId, Set userIds, Object title, Object content) {
    }

    public Set<Long> getMainModel(Set saveModel) {
        return null;
    }

    public Set<Long> checkMainSubModelHasSub(Set parentModelIds) {
        return null;
    }

    public void updateMainSubModelLevel(Set ids, int level) {
    }

    public DynamicObject getMainModel(Long modelId) { // the epm_model whose shownumber is the model's parentnumber
        DynamicObject model = kd.bos.runner.Store.byId("epm_model", modelId);
        String parent = model == null ? null : model.getString("parentnumber");
        java.util.List<DynamicObject> found = parent == null || parent.isEmpty() ? java.util.List.of()
                : kd.bos.runner.Store.find("epm_model", new QFilter("shownumber", "=", parent), null, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    public List<DynamicObject> getAllGrandSonModel(Set allIds) { // the epm_model records of the sub-models of those models
        java.util.List<DynamicObject> subs = new java.util.ArrayList<>();
        for (Object id : allIds) {
            getAllSubIds((Long) id).forEach(sub -> subs.add(kd.bos.runner.Store.byId("epm_model", sub)));
        }
        return subs;
    }

    public int checkModelType(Long modelId) {
        return 0;
    }

    public boolean checkAllMainSubNumber(QFilter qFilter, Object modelId, Object dataMete, Set numbers) {
        return false;
    }

    public Boolean canDoOperation(ControlParam controlParam) {
        return null;
    }

    public boolean checkAllMainSubNumber(Long modelId, String dataMeta, Set numbers) {
        return false;
    }

    public String getDateMete(String baseName) {
        return null;
    }

    public Set<Long> getDataIdsByNumber(String dataMete, Set mainNumber, Set subIds, QFilter qFilter, String dimensionNumber) {
        return null;
    }

    public Set<Long> getDataIdsFromSub(String dataMete, Set mainNumber, Set subIds, String dimensionNumber) {
        return null;
    }

    public Set<Long> getDataIdsByIds(String dataMete, Set ids, Set subIds) {
        return null;
    }

    public void updateSubMainNumber(String dataMete, Set ids, String number) {
    }

    public Object getMainModelName(Long modelid) {
        return null;
    }

    public boolean checkTemplateNewDimIsCollect(Long modelId, Long id) {
        return false;
    }
}
