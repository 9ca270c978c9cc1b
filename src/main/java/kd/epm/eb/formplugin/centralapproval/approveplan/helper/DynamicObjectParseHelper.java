/*
 * Finds the fields of a form entity that point at one kind of base data and returns each field as
 * a single-entry map from field key to display name in the current locale. The two public methods
 * look for different base data: one looks for user base data and the other for the budget entity
 * member tree. Each builds an empty object of the entity only to read its property metadata. It
 * then hands the top-level properties to a recursive walker that also descends into entry
 * properties, so fields inside entries are collected alongside header fields, in property order.
 */
package kd.epm.eb.formplugin.centralapproval.approveplan.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

public class DynamicObjectParseHelper {
    /**
     * 根据实体标识 获取dy下 人员基础资料字段
     * @param baseEntityId 实体标识
     * @return 字段标识-》字段名称 列表
     */
    public static List<Map<String, String>> getBosUserBaseEntityData(String baseEntityId){

        // An empty list rather than null comes back for a blank id or an entity that cannot be
        // built, so callers can iterate without a null check.
        List<Map<String, String>> result = new ArrayList<>(16);

        if (StringUtils.isEmpty(baseEntityId)){
            return result;
        }
        DynamicObject dynamicObject  = BusinessDataServiceHelper.newDynamicObject(baseEntityId);
        if (dynamicObject == null){
            return result;
        }
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();

        // Only base data properties whose base entity id equals "bos_user" are collected.
        getBaseProps(result,"bos_user",properties);
        return result;
    }

    /**
     * 递归收集引用指定基础资料的字段（含分录下字段）
     * @param result 收集结果
     * @param formId 基础资料标识
     * @param properties 字段properties
     */
    private static void getBaseProps(List<Map<String, String>> result,String formId, DataEntityPropertyCollection properties){

        // Every matching field adds its own one-entry map, so the result keeps the property order
        // and does not merge fields into one map.
        for (IDataEntityProperty item : properties) {
            if (item instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp) item;
                String baseEntityId = basedataProp.getBaseEntityId();
                if (!StringUtils.equals(baseEntityId,formId)){
                    continue;
                }
                Map<String, String> map = new HashMap<>(16);
                String name = basedataProp.getName();
                LocaleString displayName = basedataProp.getDisplayName();
                String localeValue = displayName.getLocaleValue();
                map.put(name,localeValue);
                result.add(map);

            }
            // Entry properties are walked with the same result list, so matching fields in nested
            // entries at any depth are appended after their position in the parent's order.
            if (item instanceof EntryProp){
                EntryProp entryProp = (EntryProp) item;
                DynamicObjectType dynamicCollectionItemPropertyType = entryProp.getDynamicCollectionItemPropertyType();
                DataEntityPropertyCollection properties1 = dynamicCollectionItemPropertyType.getProperties();
                getBaseProps(result,formId,properties1);
            }
        }

    }

    /**
     * 根据实体标识 获取dy下 预算实体基础资料字段
     * @param baseEntityId 实体标识
     * @return 字段标识-》字段名称 列表
     */
    public static List<Map<String, String>> getBudgetEntityBaseEntityData(String baseEntityId){

        List<Map<String, String>> result = new ArrayList<>(16);

        if (StringUtils.isEmpty(baseEntityId)){
            return result;
        }
        // The id is lowercased before the object is built, so a caller passing "EB_Bill" looks up
        // "eb_bill".
        DynamicObject dynamicObject  = BusinessDataServiceHelper.newDynamicObject(baseEntityId.toLowerCase());
        if (dynamicObject == null){
            return result;
        }
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();

        // The same walker runs here, with the budget entity member tree as the target base data.
        getBaseProps(result,"epm_entitymembertree",properties);
        return result;
    }
}
