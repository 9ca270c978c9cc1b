// Stand-in, not the real class: only what this project calls, with plain defaults; getAllDimension gives the model's dimensions in the store,
// getAllBusmodelandDataset maps the model's data sets (eb_dataset) to their business models; getModel, getAllDimNumber and
// getMemberByNumber read the model, its dimension numbers and a dimension's member from the store; getMetaDataFieldDefaultValue
// gives the caller's fallback (no form metadata here); isBgmdModel/isBgModel: the model's record has the BGMD/BG app's reporttype;
// hasBusinessModel: the model is one of those two (the models with business models).
package kd.epm.eb.common.utils;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

public class CommonUtils {

    public static boolean approveAdjust(Long modelId) {
        return false;
    }

    public static boolean btnReCalcVisible(Long modelId) {
        return false;
    }

    public static boolean approveEditNoLeafCell(Long modelId) {
        return false;
    }

    public static int getVersionContrastLoog() {
        return 0;
    }

    public static int getVersionContrastMaxToken() {
        return 0;
    }

    public static boolean lastSelectPageMem(Long modelId) {
        return false;
    }

    public static boolean isBgModel(Long modelId) {
        return kd.epm.eb.model.utils.ModelUtil.isBGModel(modelId);
    }

    public static AdjustParam getAdjustParam(Long modelId) {
        return null;
    }

    public static boolean applybillruleswitch(Long modelId) {
        return false;
    }

    public static boolean exportFormatValue(long modelId) {
        return false;
    }

    public static Object getReportColorType(Object modelId) {
        return null;
    }

    public static boolean checkVBudDataPerm(Long modelId, boolean flag) {
        return false;
    }

    /** The model of that number (epm_model), or null. */
    public static BizModel getModel(String modelNumber) {
        List<kd.bos.dataentity.entity.DynamicObject> models = kd.bos.runner.Store.find("epm_model", new kd.bos.orm.query.QFilter("number", "=", modelNumber), null, 1);
        return models.isEmpty() ? null : new BizModel(models.get(0));
    }

    public static List<String> getAllDimNumber(Object id) {
        List<String> numbers = new java.util.ArrayList<>();
        kd.bos.runner.Store.find("epm_dimension", new kd.bos.orm.query.QFilter("model", "=", id), "dseq", 0).forEach(d -> numbers.add(d.getString("number")));
        return numbers;
    }

    /** The member of that number in the dimension's member tree, or null. */
    public static Member getMemberByNumber(Dimension dimension, Object id, String dimNumber) {
        List<kd.bos.dataentity.entity.DynamicObject> found = kd.bos.runner.Store.find(dimension.getMemberModel(), new kd.bos.orm.query.QFilter("model", "=", id)
                .and(new kd.bos.orm.query.QFilter("dimension", "=", dimension.getId())).and(new kd.bos.orm.query.QFilter("number", "=", dimNumber)), null, 1);
        if (found.isEmpty()) {
            return null;
        }
        Member member = new Member();
        member.setId(found.get(0).getLong("id"));
        member.setNumber(found.get(0).getString("number"));
        member.setName(found.get(0).getString("name"));
        member.setLongNumber(found.get(0).getString("longnumber"));
        member.setLeaf(found.get(0).getBoolean("isleaf"));
        return member;
    }

    public static Object getMetaDataFieldDefaultValue(String formId, String fieldKey, Supplier fallback) {
        return fallback.get(); // the runner keeps no form metadata: the caller's fallback
    }

    public static boolean isBgmdModel(Object id) {
        kd.bos.dataentity.entity.DynamicObject model = id == null ? null : kd.bos.runner.Store.byId("epm_model", id);
        return model != null && kd.epm.eb.common.enums.ApplicationTypeEnum.BGMD.getIndex().equals(model.getString("reporttype"));
    }

    public static Map<Long, Long> getAllBusmodelandDataset(Long modelId) {
        Map<Long, Long> datasetBizModelMap = new java.util.HashMap<>();
        kd.bos.runner.Store.find("eb_dataset", new kd.bos.orm.query.QFilter("model", "=", modelId), null, 0)
                .forEach(o -> datasetBizModelMap.put(o.getLong("id"), o.getLong("businessmodel")));
        return datasetBizModelMap;
    }

    public static List<Dimension> getAllDimension(Long modelId) {
        List<Dimension> dims = new java.util.ArrayList<>();
        kd.bos.runner.Store.find("epm_dimension", new kd.bos.orm.query.QFilter("model", "=", modelId), "dseq", 0).forEach(o -> dims.add(Dimension.loadFromDynamicobject(o)));
        return dims;
    }

    public static boolean hasBusinessModel(Object modelId) {
        return isBgmdModel(modelId) || kd.epm.eb.model.utils.ModelUtil.isBGModel(modelId);
    }

    public static long getBussnessModel(Long modelId) {
        return 0L;
    }

    public static boolean integraitonFilterswitch(Object modelId) {
        return false;
    }

    public static boolean applybillruleswitch(long modelId) {
        return false;
    }
}
