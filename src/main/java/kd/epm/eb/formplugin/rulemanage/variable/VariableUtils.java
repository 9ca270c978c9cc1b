/*
 * Builds the period breakdown under one year-offset variable: two half-years, each holding two
 * quarters, each holding three months, which makes 18 objects per parent. New objects are added to
 * the caller's set and are not saved here. setChildrens is the entry point; it calls the recursive
 * getChildrens for each missing half-year. getNumber, getName and getPeriodType map an index from
 * 1 to 18 to a code suffix, a localized name and a period type. Indices 1–12 are months, 13–16 are
 * quarters, and 17–18 are half-years.
 */
package kd.epm.eb.formplugin.rulemanage.variable;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;

public class VariableUtils {

    /**
     * 根据选择年变量信息获取新增当前变量对应下级变量
     * @param i 下级变量索引，从1-18
     * @param parentId 上级变量的主键
     * @param saves 被增加的变量对象集合
     * @param number 当前变量的父级变量
     * @param name 当前变量的名称
     * @param dimensionId 当前变量的维度id
     * @param modelid 模型id
     * @param userId 用户id
     */
    public static void getChildrens(int i,long parentId, Set<DynamicObject> saves, String number, ILocaleString name, String dimensionId, int offset, long modelid, long userId){
        long id = GlobalIdUtil.genGlobalLongId();
        DynamicObject object = getVariableDynamicObject(id,getNumber(number, i),
                getName(name, i), dimensionId, offset, getPeriodType(i), userId,modelid,parentId);
        saves.add(object);
        //递归构建下级：半年下为季度，季度下为月份
        if (i == 17) {
            for (int j = 13; j <= 14; j++) {
                getChildrens(j, id,saves,number,name,dimensionId, offset,modelid, userId);
            }
        } else if (i == 18) {
            for (int j = 15; j <= 16; j++) {
                getChildrens(j, id,saves,number,name,dimensionId, offset, modelid, userId);
            }
        } else if (i == 13) {
            for (int j = 1; j <= 3; j++) {
                getChildrens(j, id,saves,number,name,dimensionId, offset, modelid, userId);
            }
        } else if (i == 14) {
            for (int j = 4; j <= 6; j++) {
                getChildrens(j, id,saves,number,name,dimensionId, offset, modelid, userId);
            }
        } else if (i == 15) {
            for (int j = 7; j <= 9; j++) {
                getChildrens(j, id,saves,number,name,dimensionId, offset, modelid, userId);
            }
        } else if (i == 16) {
            for (int j = 10; j <= 12; j++) {
                getChildrens(j, id,saves,number,name,dimensionId, offset, modelid, userId);
            }
        }
    }

    /**
     * Only the half-year codes are checked against the store. If HF1 already exists, its whole
     * subtree is skipped; if it is missing, the full 1+2+6 subtree is built. dimensionId is parsed
     * with Long.valueOf, so it must be a numeric string.
     */
    public static void setChildrens(String number, ILocaleString name, String dimensionId,int offset, Set<DynamicObject> saves, long modelid, long userId, long parentId) {
        //如果变量已经存在下级变量则跳过生成,不存在则生成
        for (int i = 17; i < 19; i++) {
            if (!checkVariable(Long.valueOf(dimensionId),
                    getNumber(number, i), modelid)) {
                getChildrens(i,parentId, saves, number, name, dimensionId, offset, modelid, userId);
            }
        }
    }

    /**
     * 构建变量对象
     * @param id id
     * @param number 编码
     * @param name 名称
     * @param dimensionId 维度id
     * @param periodType 期间类型
     * @param userId 用户id
     * @param modelid 模型id
     * @param parentId 上级id
     * @return 变量对象
     */
    private static DynamicObject getVariableDynamicObject(Long id, String number, ILocaleString name, String dimensionId, int offset,
                                                          int periodType, long userId, long modelid, long parentId) {
        // Unlike the parent built in the plugin, dimension is set here from the string id and
        // model from the long id; period type and parentId come from the caller.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_periodvariable");
        dynamicObject.set("id", id);
        dynamicObject.set("number", number);
        dynamicObject.set("name", name);
        dynamicObject.set("dimension", dimensionId);
        dynamicObject.set("periodtype", periodType);
        dynamicObject.set("grouptype", 2);//动态
        dynamicObject.set("offset", offset);
        dynamicObject.set("createtime", new Date(System.currentTimeMillis()));
        dynamicObject.set("creater", userId);
        dynamicObject.set("model", modelid);
        dynamicObject.set("parentid", parentId);
        return dynamicObject;
    }

    /**
     * 查询变量是否存在
     * @param dimensionId 维度id
     * @param number 变量编码
     * @param modelId 模型id
     * @return 是否存在
     */
    private static Boolean checkVariable(Long dimensionId,String number,Long modelId) {
        // Here the model id is passed in explicitly; the plugin instead reads the model id from
        // its form model.
        return QueryServiceHelper.exists("eb_periodvariable",new QFilter("model", "=", modelId).and("dimension","=",dimensionId).and("number", "=", number).toArray());
    }

    /**
     * 获取下级变量的number
     * @param number 当前变量的父级变量
     * @param i 索引
     * @return 下级变量的number
     */
    private static String getNumber(String number, int i) {
        // For example, "@LastY03" with i=14 gives "@LastY03.Q2". Any index outside 1–18 throws
        // KDBizException.
        switch (i) {
            case 1:
                return number + ".M01";
            case 2:
                return number + ".M02";
            case 3:
                return number + ".M03";
            case 4:
                return number + ".M04";
            case 5:
                return number + ".M05";
            case 6:
                return number + ".M06";
            case 7:
                return number + ".M07";
            case 8:
                return number + ".M08";
            case 9:
                return number + ".M09";
            case 10:
                return number + ".M10";
            case 11:
                return number + ".M11";
            case 12:
                return number + ".M12";
            case 13:
                return number + ".Q1";
            case 14:
                return number + ".Q2";
            case 15:
                return number + ".Q3";
            case 16:
                return number + ".Q4";
            case 17:
                return number + ".HF1";
            case 18:
                return number + ".HF2";
            default:
                throw new KDBizException(ResManager.loadKDString("输入参数有误", "VariableManagerList_01", "epm-eb-formplugin"));
        }
    }

    /**
     * 获取变量名称
     * @param name 当前变量的名称
     * @param i 索引
     * @return 下级变量的名称
     */
    private static ILocaleString getName(ILocaleString name, int i) {
        // The suffix is the localized period word for the index, such as the text for "1st
        // quarter" when i=13. Invalid indices throw, just as in getNumber.
        ILocaleString suffix;
        switch (i) {
            case 1:
                suffix = ResManager.getLocaleString("1月",  "VariableUtils_6", "epm-eb-formplugin");
                break;
            case 2:
                suffix = ResManager.getLocaleString("2月",  "VariableUtils_7", "epm-eb-formplugin");
                break;
            case 3:
                suffix = ResManager.getLocaleString("3月",  "VariableUtils_8", "epm-eb-formplugin");
                break;
            case 4:
                suffix = ResManager.getLocaleString("4月",  "VariableUtils_9", "epm-eb-formplugin");
                break;
            case 5:
                suffix = ResManager.getLocaleString("5月",  "VariableUtils_10", "epm-eb-formplugin");
                break;
            case 6:
                suffix = ResManager.getLocaleString("6月",  "VariableUtils_11", "epm-eb-formplugin");
                break;
            case 7:
                suffix = ResManager.getLocaleString("7月",  "VariableUtils_12", "epm-eb-formplugin");
                break;
            case 8:
                suffix = ResManager.getLocaleString("8月",  "VariableUtils_13", "epm-eb-formplugin");
                break;
            case 9:
                suffix = ResManager.getLocaleString("9月",  "VariableUtils_14", "epm-eb-formplugin");
                break;
            case 10:
                suffix = ResManager.getLocaleString("10月",  "VariableUtils_15", "epm-eb-formplugin");
                break;
            case 11:
                suffix = ResManager.getLocaleString("11月",  "VariableUtils_16", "epm-eb-formplugin");
                break;
            case 12:
                suffix = ResManager.getLocaleString("12月",  "VariableUtils_17", "epm-eb-formplugin");
                break;
            case 13:
                suffix = ResManager.getLocaleString("1季度",  "VariableUtils_18", "epm-eb-formplugin");
                break;
            case 14:
                suffix = ResManager.getLocaleString("2季度",  "VariableUtils_19", "epm-eb-formplugin");
                break;
            case 15:
                suffix = ResManager.getLocaleString("3季度",  "VariableUtils_20", "epm-eb-formplugin");
                break;
            case 16:
                suffix = ResManager.getLocaleString("4季度",  "VariableUtils_21", "epm-eb-formplugin");
                break;
            case 17:
                suffix = ResManager.getLocaleString("上半年",  "VariableUtils_22", "epm-eb-formplugin");
                break;
            case 18:
                suffix = ResManager.getLocaleString("下半年",  "VariableUtils_23", "epm-eb-formplugin");
                break;
            default:
                throw new KDBizException(ResManager.loadKDString("输入参数有误", "VariableManagerList_01", "epm-eb-formplugin"));
        }

        // Only languages present in the "%1%2" template are filled. Each one joins the parent name
        // and the suffix; for example, the backward-offset-3-year name plus the first-half suffix.
        // If either part is empty for a language, that language's name is set to an empty string.
        ILocaleString nameLocal = ResManager.getLocaleString("%1%2",  "VariableUtils_4", "epm-eb-formplugin");//获取国际化对象
        for (Map.Entry<String, String> entry : nameLocal.entrySet()) {
            String lang = entry.getKey();
            String preName = name.get(lang);
            String suffixName = suffix.get(lang);
            String value = entry.getValue();

            if (!StringUtils.isEmpty(preName)&&!StringUtils.isEmpty(suffixName)) {
                value = value.replaceFirst("%1",preName).replaceFirst("%2",suffixName);
            }else{
                value = "";
            }
            nameLocal.setItem(lang, value);
        }
        return  nameLocal;
    }

    /**
     * 根据年下级变量顺序获取下级变量类型
     * @param i 索引从1-18
     * @return 下级变量类型
     */
    private static int getPeriodType(int i) {
        // The ranges match the index layout used by getNumber and getName, so a change to the
        // index layout must change all three methods together.
        if (i > 0 && i <= 12) {
            return 3;    // 年下级变量月份的期间类型为3（月）
        } else if (i > 12 && i <= 16) {
            return 2;     // 季度的期间类型为2（季度）
        } else if (i > 16 && i <= 18) {
            return 1;       //上、下半年的期间类型为1（半年度）
        }else {
            return 4;       //非法
        }
    }
}
