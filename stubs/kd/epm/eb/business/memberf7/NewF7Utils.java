// Stand-in, not the real class: only what this project calls, with plain defaults; singleF7 gives a single-select
// parameter holding the model and the dimension (a number, else an id), multipleF7 a multi-select one; openF7 (view, or a field's F7) opens the
// member F7 list page with it; getDimension(model, number) and getDimension(id) give the dimension record; multipleF8/openF8 do the same as
// multipleF7/openF7; returnData is what the F7 returns for the picked members.
package kd.epm.eb.business.memberf7;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

public class NewF7Utils {

    /** The field's F7 opens the member F7 list page with the parameter as JSON instead of the field's list. */
    public static void openF7(BeforeF7SelectEvent e, MemberF7Parameter f7Param) {
        e.getFormShowParameter().setFormId("epm_memberf7list");
        e.getFormShowParameter().setCustomParam("Member_F7_Param", com.alibaba.fastjson.JSON.toJSONString(f7Param));
    }

    public static MemberF7Parameter multipleF7(long modelId, Object dimension, String name) {
        return multipleF7(Long.valueOf(modelId), dimension, name);
    }

    public static MemberF7Parameter multipleF7(Long model, Object id) {
        MemberF7Parameter f7Param = singleF7(model, id);
        f7Param.setMultiSelect(true);
        return f7Param;
    }

    /** A multi-select parameter of the model and the dimension (its record, number or id); the name is the return class's. */
    public static MemberF7Parameter multipleF7(Long modelId, Object dimObj, String name) {
        MemberF7Parameter f7Param = multipleF7(modelId, dimObj instanceof DynamicObject ? ((DynamicObject) dimObj).getString("number") : dimObj);
        f7Param.setReturnClassName(name);
        return f7Param;
    }

    public static void dealSelectRows(ListShowParameter showParameter, BeforeF7SelectEvent event) {
    }

    public static MemberF7Parameter multipleF8(Long modelId, Object dimension, String name) {
        return multipleF7(modelId, dimension, name);
    }

    public static void openF8(Object view, MemberF7Parameter f8Param, CloseCallBack closeCallBack) {
        openF7(view, f8Param, closeCallBack);
    }

    public static DynamicObject getDimension(Object dimId) {
        return kd.bos.runner.Store.byId("epm_dimension", dimId);
    }

    public static String getDimNumber(String key) {
        return null;
    }

    public static Object closeCallBack(Object dataIntegrationBasePlugin, String actionId) {
        return null;
    }

    public static void openVirtualF74JC(Object view, MemberF7Parameter f7Param, CloseCallBack closeCallBack) {
    }

    public static Set<Long> transMemberNumber(String currentDimNumber, Object viewId, Set membNums, Object modelCacheHelper) {
        return null;
    }

    /** Opens the member F7 list page (epm_memberf7list) of the view with the parameter as JSON, closing back to the call-back. */
    public static void openF7(Object event, MemberF7Parameter f7Param, Object closeCallBack) {
        if (event instanceof kd.bos.form.IFormView) {
            kd.bos.form.FormShowParameter show = new kd.bos.form.FormShowParameter();
            show.setFormId("epm_memberf7list");
            show.setCustomParam("Member_F7_Param", com.alibaba.fastjson.JSON.toJSONString(f7Param));
            show.setCloseCallBack((CloseCallBack) closeCallBack);
            ((kd.bos.form.IFormView) event).showForm(show);
        }
    }

    /** The dimension record of the model with this number. */
    public static <T> T getDimension(Object modelId, Object dimNumber) {
        return (T) kd.bos.runner.Store.find("epm_dimension", new QFilter[] {new QFilter("model.id", "=", modelId), new QFilter("number", "=", dimNumber)}, null, 1)
                .stream().findFirst().orElse(null);
    }

    public static List<QFilter> filterF7Param(List qFilters) {
        return null;
    }

    /**
     * What a member F7 returns: a row per picked member (id, name, number) with its data (memberid, number, name, shownumber,
     * type: the member, variable or property code of its pick type A/B/C, viewid and dimNumber of the parameter) and the
     * caller's data params.
     */
    public static Object returnData(MemberF7Parameter f7Param, Map selectData, Map dataParams) {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        if (selectData == null) {
            return rows;
        }
        for (Object value : selectData.values()) {
            Map<String, String> picked = (Map<String, String>) value;
            kd.bos.entity.datamodel.ListSelectedRow row = new kd.bos.entity.datamodel.ListSelectedRow(Long.valueOf(picked.get("id")));
            row.setName(picked.get("na"));
            row.setNumber(picked.get("nu"));
            Map<String, Object> data = row.getDataMap();
            data.put("memberid", row.getPrimaryKeyValue());
            data.put("number", picked.get("nu"));
            data.put("name", picked.get("na"));
            data.put("shownumber", picked.get("snu") != null ? picked.get("snu") : picked.get("nu"));
            data.put("type", "B".equals(picked.get("ty")) ? kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum.Var.getIndex()
                    : "C".equals(picked.get("ty")) ? kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum.Property.getIndex()
                    : kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum.Member.getIndex());
            data.put("viewid", f7Param.getViewId());
            data.put("dimNumber", f7Param.getDimensionNumber());
            if (dataParams != null) {
                data.putAll(dataParams);
            }
            rows.add(row);
        }
        return rows;
    }

    /** A single-select parameter of the model and the dimension (its record, number or id); the name is the return class's. */
    public static MemberF7Parameter singleF7(Object modelId, Object dimension, String name) {
        MemberF7Parameter f7Param = singleF7(modelId instanceof Number ? ((Number) modelId).longValue() : null,
                dimension instanceof DynamicObject ? ((DynamicObject) dimension).getString("number") : dimension);
        f7Param.setReturnClassName(name);
        return f7Param;
    }

    public static Object returnVirtualData(MemberF7Parameter f7Param, Map selectData) {
        return null;
    }

    public static MemberF7Parameter multipleF8(Long modelId, Object dimension) {
        return null;
    }

    public static MemberF7Parameter singleF7(Long modelid, Object dimension) {
        MemberF7Parameter f7Param = new MemberF7Parameter();
        f7Param.setModelId(modelid);
        if (dimension instanceof String) {
            f7Param.setDimensionNumber(dimension);
        } else {
            f7Param.setDimensionId(dimension);
        }
        f7Param.setMultiSelect(false);
        return f7Param;
    }
}
