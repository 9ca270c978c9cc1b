/*
 * Builds one spreadsheet per budget decomposition scheme and records an operation-log entry for
 * each. For every scheme a list of string rows is filled in order: a head marker, a row of column
 * titles and a row of values taken from a fixed key list, then a step marker. After that, each
 * step stored as JSON in rowsdata adds a number/name row, a row of column titles, one row per
 * decomposition line and an end marker. Org members are resolved through the model's entity
 * dimension under the view bound to the scheme's control range. Users are loaded in one batch
 * query per step.
 */
package kd.epm.eb.formplugin.decomposescheme;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.applybill.DecpRowData;
import kd.epm.eb.common.applybill.DecpStepData;
import kd.epm.eb.common.applybill.DecpStepManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;

/**
 * 预算分解方案导出工具类
 */
public class BgSplitSchemeUtil {

    /**
     * Each marker is written alone in a one-cell row by addSign, separating the head section, the
     * step section and the end of every step.
     */
    public final static String head_sign = "SCHEME_HEAD";
    public final static String step_sign = "SCHEME_STEPS";
    public final static String stepEnd_sign = "SCHEME_STEPEND";

    /**
     * This order fixes the head section's column order, and each key must be a property of the
     * scheme's entity type because export_head reads its metadata directly.
     */
    private final static String[] head_keys = new String[]{
            "number",
            "name",
            "model",
            "enable",
            "explain",
            "bizctrlrange",
            "creator",
            "createtime",
            "modifier",
            "modifytime"
    };

    /**
     * Each scheme gets a fresh row list written as its own file, so N schemes give N writeExcel
     * calls and N log entries; an empty array does nothing.
     */
    public static void exportSchemes(DynamicObject[] schemeObjs, IFormView formView) {
        for (DynamicObject object : schemeObjs) {
            List<List<String>> data = new ArrayList<>();
            // 分解方案
            export_head(data, object);
            // 分解步骤
            export_step(data, object);
            // 导出文件名称
            String fileName = getFileName(object);
            WriteExcelUtil.writeExcel(formView, data, fileName);
            MultiLangEnumBridge opName = new MultiLangEnumBridge("导出", "BgSplitSchemeUtil_11", "epm-eb-formplugin");
            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("编号：%1$s，导出成功。", "BgSplitSchemeUtil_12", "epm-eb-formplugin");
            // The log entry is written after the file, and the scheme's number fills the %1$s
            // placeholder of the description.
            OperationLogUtil.log(formView.getFormShowParameter().getAppId(),object.getDataEntityType().getName(),null,
                    "export",opName,opDescription,new String[]{object.getString("number")});
        }
    }

    /**
     * 导出文件名: 分解方案_名称(编号).xlsx
     */
    private static String getFileName(DynamicObject object) {
        String number = object.getString("number");
        String name = object.getString("name");
        // Example: name "Annual" and number "S01" give "分解方案_Annual(S01).xlsx".
        return ResManager.loadResFormat("分解方案_%1(%2).xlsx", "BgSplitSchemeUtil_1_repair", "epm-eb-formplugin",
                name, number);
    }

    // 分解步骤
    private static void export_step(List<List<String>> data, DynamicObject object) {
        // The step marker is written even when rowsdata is empty, so a scheme without steps still
        // has this row as its last one.
        addSign(data, step_sign);
        String rowsdataStr = object.getString("rowsdata");
        if (StringUtils.isNotEmpty(rowsdataStr)) {
            Long modelId = object.getLong("model.id");
            IModelCacheHelper iModelCacheHelper = ModelCacheContext.getOrCreate(modelId);

            Long bizCtrlRangeId = object.getLong("bizctrlrange.id");
            // The entity view comes from the control range's view map keyed by the entity
            // dimension number, and it scopes the member lookup in addStepRowInfo.
            Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(bizCtrlRangeId);
            Long viewId = viewIds.get(SysDimensionEnum.Entity.getNumber());
            Dimension dimension = iModelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());

            DecpStepManager decpStepManager = SerializationUtils.fromJsonString(rowsdataStr, DecpStepManager.class);
            List<DecpStepData> stepDataList = decpStepManager.getStepDataList();
            for (DecpStepData stepData : stepDataList) {
                addStepBaseInfo(data, stepData);
                List<DecpRowData> rowDataList = stepData.getRowDataList();
                addStepRowInfo(data, rowDataList, dimension, viewId);
                // Closes each step's block so the lines of one step are not mixed with the next
                // step's number/name row.
                addSign(data, stepEnd_sign);
            }
        }
    }

    /**
     * Writes two rows per step: the step number and name, then seven titles matching the seven
     * cells that addStepRowInfo writes per line.
     */
    private static void addStepBaseInfo(List<List<String>> data, DecpStepData stepData) {
        List<String> row = new ArrayList<>();
        row.add(stepData.getNumber());
        row.add(stepData.getName());
        data.add(row);//base info

        row = new ArrayList<>();
        row.add(ResManager.loadKDString("下达组织(编码)", "BgSplitSchemeUtil_2", "epm-eb-formplugin"));
        row.add(ResManager.loadKDString("下达组织(名称)", "BgSplitSchemeUtil_3", "epm-eb-formplugin"));
        row.add(ResManager.loadKDString("分解组织(编码)", "BgSplitSchemeUtil_4", "epm-eb-formplugin"));
        row.add(ResManager.loadKDString("分解组织(名称)", "BgSplitSchemeUtil_5", "epm-eb-formplugin"));
        row.add(ResManager.loadKDString("分解负责人(工号)", "BgSplitSchemeUtil_6", "epm-eb-formplugin"));
        row.add(ResManager.loadKDString("分解负责人(名称)", "BgSplitSchemeUtil_7", "epm-eb-formplugin"));
        row.add(ResManager.loadKDString("有下一步分解", "BgSplitSchemeUtil_8", "epm-eb-formplugin"));

        data.add(row);
    }

    private static void addStepRowInfo(List<List<String>> data, List<DecpRowData> rowDataList, Dimension dimension, Long viewId) {
        // The first pass gathers every org and user id across the step's lines, so each lookup
        // runs once per step instead of once per line.
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> userIds = new HashSet<>(16);
        for (DecpRowData rowData : rowDataList) {
            orgIds.add(rowData.getDecpOrgId());
            orgIds.add(rowData.getOrderOrgId());
            userIds.addAll(rowData.getChargePersonsId());
        }
        // Members are keyed by id so each line can fetch its issuing and decomposing org from one
        // map.
        Map<Long, Member> orgMembs = dimension.getMember(viewId, orgIds)
                .stream().collect(Collectors.toMap(Member::getId, m -> m));
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_user",
                "id,number,name", new QFilter[]{new QFilter("id", "in", userIds)});
        for (DecpRowData rowData : rowDataList) {
            List<String> row = new ArrayList<>(7);
            // The issuing org fills the first two cells and the decomposing org the next two,
            // matching the title row. An id with no member gives two null cells.
            Member member = orgMembs.get(rowData.getOrderOrgId());
            addObjNameAndNum(row, member);
            member = orgMembs.get(rowData.getDecpOrgId());
            addObjNameAndNum(row, member);
            // Charge-person ids with no loaded user are skipped, so the joined cells list only the
            // users that were found.
            List<DynamicObject> users = new ArrayList<>(rowData.getChargePersonsId().size());
            rowData.getChargePersonsId().forEach(uId -> {
                DynamicObject userObj = objectDynamicObjectMap.get(uId);
                if (userObj != null) {
                    users.add(userObj);
                }
            });
            addObjNameAndNum(row, users);
            // The last column holds "true" or "false".
            row.add(String.valueOf(rowData.isHasNextStep()));
            data.add(row);
        }
    }

    /**
     * Always appends exactly two cells, number then name, so every call keeps the row's column
     * count fixed whatever the input type. Lists are recognised only as ArrayList, and any other
     * type adds two nulls.
     */
    private static void addObjNameAndNum(List<String> row, Object val) {
        if (val == null) {
            row.add(null);
            row.add(null);
        } else if (val instanceof Member) {
            row.add(((Member) val).getNumber());
            row.add(((Member) val).getName());
        } else if (val instanceof DynamicObject) {
            row.add(((DynamicObject) val).getString("number"));
            row.add(((DynamicObject) val).getString("name"));
        } else if (val instanceof ArrayList) {
            List<DynamicObject> objects = (List<DynamicObject>) val;
            StringBuilder nameSB = new StringBuilder(), numberSB = new StringBuilder();
            for (DynamicObject obj : objects) {
                // Example: users (U1, Alice) and (U2, Bob) give "U1,U2" and "Alice,Bob", while an
                // empty list gives two empty strings rather than nulls.
                numberSB.append(obj.getString("number")).append(',');
                nameSB.append(obj.getString("name")).append(',');
            }
            // Checking one builder is enough because both get one comma per object, and this
            // removes the trailing comma from each.
            if (nameSB.length() > 0) {
                nameSB.deleteCharAt(nameSB.length() - 1);
                numberSB.deleteCharAt(numberSB.length() - 1);
            }

            row.add(numberSB.toString());
            row.add(nameSB.toString());
        } else {
            row.add(null);
            row.add(null);
        }
    }

    private static void addSign(List<List<String>> data, String sign) {
        List<String> row = new ArrayList<>();
        row.add(sign);
        data.add(row);
    }

    // 分解方案
    private static void export_head(List<List<String>> data, DynamicObject object) {
        addSign(data, head_sign);

        // Fills two parallel rows, one of column titles and one of values, so title i always
        // describes value i.
        DynamicObjectType objectType = object.getDynamicObjectType();
        List<String> propNameRow = new ArrayList<>();
        List<String> propValRow = new ArrayList<>();
        for (String key : head_keys) {
            DynamicProperty property = objectType.getProperty(key);
            Object o = object.get(property);
            String propName = property.getDisplayName().getLocaleValue();
            // A base-data property takes two columns, code and name, read through the property's
            // number and display fields; any other property takes one column with its toString
            // value, so the ten keys can produce more than ten columns.
            if (property instanceof BasedataProp) {
                String numberKey = ((BasedataProp) property).getNumberProp();
                String nameKey = ((BasedataProp) property).getDisplayProp();
                // For the model column, the code is read from shownumber instead of the property's
                // configured number field.
                if (key.equals("model")) {
                    numberKey = "shownumber";
                }
                propNameRow.add(ResManager.loadResFormat("%1(编码)", "BgSplitSchemeUtil_9_repair", "epm-eb-formplugin", propName));
                propNameRow.add(ResManager.loadResFormat("%1(名称)", "BgSplitSchemeUtil_10_repair", "epm-eb-formplugin", propName));

                DynamicObject val = (DynamicObject) o;
                // An unset reference still adds two null cells so the values stay aligned with the
                // two titles added above.
                if (val == null) {
                    propValRow.add(null);
                    propValRow.add(null);
                } else {
                    propValRow.add(val.getString(numberKey));
                    propValRow.add(val.getString(nameKey));
                }

            } else {
                propNameRow.add(propName);
                if (o == null) {
                    propValRow.add(null);
                } else {
                    propValRow.add(o.toString());
                }
            }

        }

        // The title row and the value row follow the head marker directly, ahead of the step
        // marker.
        data.add(propNameRow);
        data.add(propValRow);
    }
}
