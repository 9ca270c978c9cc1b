/*
 * Picks the import or export starter object for a bill from the category value the client puts in
 * customParams. When the category is absent or not recognized, it falls back to the plain bill
 * starter. Import matches three category strings and accepts a null map. Export matches two, and
 * for the adjustment case it also passes the map's "dataModel" entry to the starter.
 */
package kd.epm.eb.formplugin.billimpexp.util;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.formplugin.bgadjust.impexp.AdjustEntryExportStart;
import kd.epm.eb.formplugin.bgadjust.impexp.AdjustEntryImportStart;
import kd.epm.eb.formplugin.billimpexp.star.BillExportStart;
import kd.epm.eb.formplugin.billimpexp.star.BillImportStart;
import kd.epm.eb.formplugin.billimpexp.star.EntryExportStart;
import kd.epm.eb.formplugin.billimpexp.star.EntryImportStart;
import kd.epm.eb.formplugin.taskflow.TaskTransformRelationImportStart;

/**
 * 单据导入导出星型模式工厂
 * <p>
 * 注意：获取方法如果增加。需要根据customParams判断是否是特殊的
 */
public class BillImpExpStarFactory {

    // 根据客户端填充的参数来定义返回的导入对象
    public static BillImportStart getImportStart(String billKey, Map<String, Object> customParams) {
        // 需要判断单据类型
        if (customParams != null) {
            Object importCategory = customParams.get("importCategory");
            // A missing key gives the string "null", which matches no branch, so the call falls
            // through to the default BillImportStart.
            String paramVal = String.valueOf(importCategory);
            if ("adjustEntryEntity".equals(paramVal)) {
                // 调整单需要特殊处理
                return new AdjustEntryImportStart(billKey);
            } else if ("EntryEntity".equals(paramVal)) {
                return new EntryImportStart(billKey);
            } else if ("TaskTransformRelationEntryEntity".equals(paramVal)) {
                // 任务流程转换关系
                return new TaskTransformRelationImportStart(billKey);
            }
        }
        // Reached for a null map, a missing category or any unlisted value.
        return new BillImportStart(billKey);
    }

    // 根据客户端填充的参数来定义返回的导出对象
    public static BillExportStart getExportStart(String billKey, Map<String, Object> customParams) {

        // Unlike getImportStart, customParams is read here without a null check, so callers must
        // pass a map.
        Object exportCategory = customParams.get("exportCategory");
        String paramVal = String.valueOf(exportCategory);
        if ("adjustEntryEntity".equals(paramVal)) {
            // Only the adjustment export needs the form's data model; the cast assumes the
            // "dataModel" entry is an IDataModel or null.
            IDataModel dataModel = (IDataModel)customParams.get("dataModel");
            return new AdjustEntryExportStart(billKey, dataModel);
        } else if ("EntryEntity".equals(paramVal)) {
            return new EntryExportStart(billKey);
        }
        return new BillExportStart(billKey);
    }

}
