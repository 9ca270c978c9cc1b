/*
 * Copies the report templates selected in a list. It first collects every existing name and number
 * within the model, then clones each selected record and gives it a unique name and number ending
 * in "copy". If any generated number already exists in the store, the whole batch is rejected.
 * Otherwise related records from the subclass and then the clones are saved in one transaction.
 * Subclasses hook in through getCloneObjOtherFields, beforeSave, getOtherSaveData and
 * quoteAfterSave. The paras map must carry "model" and "formId", and gets "cloneObjNumbers"
 * written back.
 */
package kd.epm.eb.formplugin.analysereport.webOffice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 复制报告模板的基类
 */
public class AnalyseTmpCopyBase {

    /** 复制时名称、编码超过该长度则截断后再加copy后缀 */
    private static final int MAX_NUMBER_COUNT = 46;

    /**
     * 参数中表单标识的键
     */
    private static final String KEY_FORMID = "formId";
    protected static final String KEY_MODEL = "model";


    /**
     * Returns silently when no row is selected; paras must hold a numeric "model", since
     * Long.valueOf throws otherwise.
     */
    public void copyData(BillList list, Map<String, String> paras) {
        if (list.getSelectedRows() == null || list.getSelectedRows().size() == 0) {
            return;
        }
        // Both sets are seeded with the model's existing values so generated copies avoid them.
        Set<String> numberset = new HashSet<>(16);
        Set<String> nameset = new HashSet<>(16);

        QFilter modelqfilter = new QFilter("model", "=", Long.valueOf(paras.get("model")));
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet alldata = QueryServiceHelper.queryDataSet(this.getClass().getName(), paras.get(KEY_FORMID), "name, number",
                new QFilter[]{modelqfilter}, null)) {
            while (alldata.hasNext()) {
                Row row = alldata.next();
                numberset.add(row.getString("number"));
                nameset.add(row.getString("name"));
            }
        }

        Map<Object, DynamicObject> dynas = list.getModel()
                .loadReferenceDataBatch(list.getEntityType(), list.getSelectedRows().getPrimaryKeyValues());
        // The set removes duplicate records before cloning.
        Set<DynamicObject> dynamicObjects = new HashSet<>(dynas.values());
        if (dynas != null) {
            copyData(dynamicObjects, nameset, numberset, paras);
        }
    }


    private void copyData(Set<DynamicObject> dynamics, Set<String> nameset, Set<String> numberset, Map<String, String> paras) {
        if (dynamics == null || dynamics.size() == 0) {
            return;
        }
        List<String> numberlist = new ArrayList<>(dynamics.size());
        Collection<DynamicObject> tosaveebobjs = new ArrayList<>(dynamics.size());
        Map<String, String> valuesMap = new HashMap<>(16);
        for (DynamicObject dynamic : dynamics) {
            // Works on a clone so the loaded source record stays unchanged; the source is still
            // passed to beforeSave and the hooks.
            DynamicObject cloneobj = (DynamicObject) OrmUtils.clone(dynamic, true, true);
            String temp_name = cloneobj.getString("name");
            // Long names are cut before the suffix, e.g. a 50-char name becomes its first 45 chars
            // plus "copy" (49 chars), while "Sales" becomes "Salescopy".
            String name = temp_name.length() > MAX_NUMBER_COUNT ? temp_name.substring(0, MAX_NUMBER_COUNT -1) + "copy" : temp_name + "copy";
            cloneobj.set("name", getCopyName(name, nameset, 1));
            // Adding the chosen name reserves it, so the next clone in the same batch cannot get
            // the same one.
            nameset.add(cloneobj.getString("name"));

            String temp_number = cloneobj.getString("number");
            String number = temp_number.length() > MAX_NUMBER_COUNT ? temp_number.substring(0, MAX_NUMBER_COUNT -1) + "copy" : temp_number + "copy";
            cloneobj.set("number", getCopyName(number, numberset, 1));
            numberset.add(cloneobj.getString("number"));

            numberlist.add(cloneobj.getString("number"));

            getCloneObjOtherFields(cloneobj);

            // A clone rejected by beforeSave is skipped, but its name and number stay reserved and
            // its number is still checked in queryNumberRepeat.
            if (!beforeSave(dynamic, cloneobj)) {
                continue;
            }
            // Maps source id to clone id; subclasses use it to re-point related data and
            // references.
            valuesMap.put(dynamic.getString("id"), cloneobj.getString("id"));

            tosaveebobjs.add(cloneobj);
        }
        /** 复制的编码有在库的，需报错提示 */
        queryNumberRepeat(numberlist.toArray(new String[0]), paras);

        // A null result from the subclass aborts the copy without saving; the default empty list
        // saves only the clones.
        List<Collection<DynamicObject>> saveDys = getOtherSaveData(dynamics, valuesMap);
        if (saveDys == null) {
            return;
        }
        // Written as List.toString, e.g. "[T01copy, T02copy]".
        paras.put("cloneObjNumbers", tosaveebobjs.stream().map(obj -> obj.getString("number")).collect(Collectors.toList()).toString());
        // The clones are added last, so related collections are saved before them.
        saveDys.add(tosaveebobjs);
        saveData(saveDys, dynamics, valuesMap, paras);
    }

    /**
     * Checks numbers only, not names, within the same model; all collisions are listed
     * comma-separated in one exception.
     */
    private void queryNumberRepeat(String[] numbers, Map<String, String> paras) {
        QFilter qmodel = new QFilter("model", "=", Long.valueOf(paras.get("model")));
        QFilter qfnumber = new QFilter("number", "in", numbers);
        DynamicObjectCollection numberCol = QueryServiceHelper.query(paras.get(KEY_FORMID), "number", new QFilter[]{qmodel, qfnumber});
        if (numberCol != null && numberCol.size() > 0) {
            List<String> tip = new ArrayList<>(16);
            for (DynamicObject num : numberCol) {
                tip.add(num.getString("number"));
            }
            throw new KDBizException(ResManager.loadResFormat("请修改编码，避免复制时产生重复编码：%1。",
                    "AnalyseTmpCopyBase_0", "epm-eb-formplugin", new Object[]{String.join(",", tip)}));
        }
    }


    /**
     * 返回克隆对象名称，已存在时追加序号
     */
    private String getCopyName(String name, Set<String> nameset, int i) {
        // Retries recursively with a growing index until the name is free, e.g. "Salescopy" taken
        // gives "Salescopy1", and if that is taken too the trailing digit is replaced, giving
        // "Salescopy2".
        if (nameset.contains(name)) {
            // Names over 46 chars are cut to 39 chars and given "copy" plus the index.
            if (name.length() > MAX_NUMBER_COUNT) {
                name = name.substring(0, MAX_NUMBER_COUNT - 7);
                name = name + "copy" + i;
            } else {
                char ss = name.charAt(name.length() - 1);
                try {
                    Integer.parseInt(String.valueOf(ss));
                    name = name.substring(0, name.length() - 1) + i;
                } catch (NumberFormatException e) {
                    name = name + i;
                }
            }
            return getCopyName(name, nameset, i + 1);
        }
        return name;
    }

    /**
     * TX.required joins or opens a transaction; any failure marks it for rollback and is rethrown
     * as KDBizException with the same message.
     */
    private void saveData(List<Collection<DynamicObject>> saveDys, Set<DynamicObject> dynamics, Map<String, String> valuesMap, Map<String, String> params) {
        TXHandle tx = TX.required();
        try {
            //总体流程，先保存本身的数据，在根据引用关系进行保存
            if (saveDys.size() > 0) {
                for (Collection<DynamicObject> saveDy : saveDys) {
                    SaveServiceHelper.save(saveDy.toArray(new DynamicObject[0]));
                }
            }
            // Reference handling runs inside the same transaction, so if it fails the saves are
            // rolled back too.
            this.quoteAfterSave(dynamics, valuesMap, params);
        } catch (Exception e) {
            tx.markRollback();
            throw new KDBizException(e.getMessage());
        } finally {
            tx.close();
        }

    }

    /**
     * 保存之后的引用处理--子类实现
     */
    protected void quoteAfterSave(Set<DynamicObject> dynamics, Map<String, String> map, Map<String, String> valuesMap) {
    }

    /**
     * 获取其他相关的报告表数据--子类实现
     */
    protected List<Collection<DynamicObject>> getOtherSaveData(Set<DynamicObject> dynamics, Map<String, String> valuesMap) {
        // The default adds no related data.
        return new ArrayList<>(16);
    }

    /**
     * 保存前设置其他clone字段--子类实现
     * @param cloneobj
     */
    protected void getCloneObjOtherFields(DynamicObject cloneobj) {
    }

    /**
     * The default accepts every clone.
     */
    protected boolean beforeSave(DynamicObject sourceObj, DynamicObject cloneobj) {
        return true;
    }
}
