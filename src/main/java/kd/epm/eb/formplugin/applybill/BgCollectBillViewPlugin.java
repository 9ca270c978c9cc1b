/*
 * A read-only view of a collect bill, built on BgCollectBillPlugin. It hides the editing, saving,
 * submitting and workflow buttons and disables the entity field. Its rows come from every apply
 * bill of the current model and scheme, kept only where the row's organisation is the chosen
 * collect org or one of its descendants. getBillDataFromDB caches, in the page cache, the ids of
 * the apply bills that supplied rows. getRelationIds later adds those ids to the base relation
 * ids, so it only includes them once a load with a collect org has run.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.impl.Member;

import org.apache.commons.collections4.CollectionUtils;

public class BgCollectBillViewPlugin extends BgCollectBillPlugin {
    @Override
    protected void initBillBaseInfo() {
        super.initBillBaseInfo();
        // Runs after the base initialisation, so whatever setNewBillBaseInfo sets is applied on
        // top of the base bill info.
        setNewBillBaseInfo();
    }

    @Override
    protected void setButtonStatus(BillFieldStatus fieldStatus) {
        super.setButtonStatus(fieldStatus);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_newentry);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_deleteentry);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_saveentity);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_viewadj);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_export);
        // Besides the constant keys above, these literal keys also hide viewing and selecting
        // apply bills, submit, save and the workflow view.
        fieldStatus.addHideKeys(
                "btn_c_view"
                ,"btn_viewappbill"
                ,"btn_selappbill"
                ,"submit"
                ,"save"

                ,"view_workflow"
        );

    }

    /**
     * 从db获取数据
     */
    @Override
    protected Map<String, List<Object[]>> getBillDataFromDB(BgApplyENtryInfo bgApplyENtryInfo) {
        // With no collect org chosen, it calls getOrCacheAppShowInfo with an empty string and
        // returns an empty map, so the entry grids load no rows.
        DynamicObject collectOrg = (DynamicObject) this.getValue("collectorg", null);
        if(collectOrg == null){
            getOrCacheAppShowInfo("");
            return new HashMap<>(16);
        }
        Map<String, List<Object[]>>  rowDataMap = getCollectBillViewRowData(bgApplyENtryInfo);
        return rowDataMap;
    }

    @Override
    protected void setOtherControlStatus(BillFieldStatus fieldStatus) {
        super.setOtherControlStatus(fieldStatus);
        this.setEntityDisable(fieldStatus);
    }

    @Override
    protected boolean needCheckCollectOrg() {
        // Returns false, so the base class is told this view needs no collect-org check.
        return false;
    }

    /**
     *  获取所有申请单行数据
     */
    private Map<String, List<Object[]>> getCollectBillViewRowData(BgApplyENtryInfo bgApplyENtryInfo) {
        Map<String, List<Object[]>>  rowDataMap = new HashMap<>(16);

        Long schemeId =  this.getSchemeId();

        QFilter filter = new QFilter("model", "=", this.getModelId());
        filter.and("applyscheme", "=", schemeId);
        // Loads, through the cache, every apply bill whose model and apply scheme match the
        // current form; their bill numbers drive the batch row read below.
        Map<Object, DynamicObject> applyBillMap = BusinessDataServiceHelper.loadFromCache("eb_bgapplybill", filter.toArray());

        Set<Long> entityIds = new HashSet<>(16);
        DynamicObject org = (DynamicObject) this.getModel().getValue("collectorg");
        if(org == null){
            return rowDataMap;
        }
        String number = org.getString("number");

        // Finds the Entity member whose number matches the collect org, then gathers its id and
        // all descendant ids; if no member is found the id set stays empty.
        Member entity = this.getIModelCacheHelper().getMember("Entity", null, number);
        getEntityAllChildren(entityIds, entity);

        // Maps bill number to bill id; if two bills share a number, the one iterated last wins.
        Map<String,Long> billNumMapIds = new HashMap<>(16);
        for(Map.Entry<Object, DynamicObject> applyBillObject : applyBillMap.entrySet()){
            DynamicObject value = applyBillObject.getValue();
            billNumMapIds.put(value.getString("billnumber"),value.getLong("id"));
        }

            //已关联的申请单id
        Set<Long> refApplyBillIds = new HashSet<>(16);

        ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();

        // Only main entries are read, and each one adds a single key, its entity name, to the
        // result map.
        for(Map.Entry<String, EntryTemplateConfig> entry : bgApplyENtryInfo.getEntryTemplateConfig().entrySet()){
            String entityname = entry.getKey();
            if(!isMainEntry(entityname)){
                continue;
            }
            List<String> dimKeysList = entry.getValue().getDimKeysList();
            List<BaseColumn> columns = entry.getValue().getEntryColumns();
            // Columns whose key ends in "_text" are left out of the read and the org filter.
            List<BaseColumn> main_collect = columns.stream().filter(ee->!ee.getKey().endsWith("_text")).collect(Collectors.toList());

            // Reads the rows of this entry's table for all loaded bill numbers. filterDataByOrg
            // receives the org's entity ids and the dimension keys; its result is not kept, and
            // the same list is then scanned and stored.
            List<Object[]> collectBillData = ApplyTemplateUtils.getBatchBillData(bgApplyENtryInfo.getEntryTemplateConfig().get(entityname).getEntryTable(), billNumMapIds.keySet(), main_collect);
            ApplyTemplateUtils.filterDataByOrg(collectBillData, main_collect, entityIds, dimKeysList);

            for(Object[] rowData : collectBillData){
                // Each surviving row's bill number is mapped back to a bill id; unknown numbers
                // are skipped, and the set removes repeats across rows and entries.
                String billNum = billAggHelper.getBillNumberOnRow(rowData);
                Long billId = billNumMapIds.get(billNum);
                if(billId != null){
                    refApplyBillIds.add(billId);
                }
            }

            rowDataMap.put(entityname,collectBillData);


        }
        // The cache is written only when some id was found; otherwise any list cached by an
        // earlier load stays in place.
        if(refApplyBillIds.size() > 0){
            getOrCacheRefApplyBillIds(new ArrayList<>(refApplyBillIds));
        }
        return rowDataMap;
    }

    /**
     * Serves as both getter and setter. A null argument reads the JSON list from the page cache,
     * or returns an empty list when nothing is cached. A non-null list is stored as JSON and
     * returned unchanged.
     */
    private List<Long> getOrCacheRefApplyBillIds(List<Long> applyBillIds){
        if(applyBillIds == null){
            String cacheStr = this.getPageCache().get("RefApplyBillIds");
            if(StringUtils.isNotEmpty(cacheStr)){
                applyBillIds =  SerializationUtils.fromJsonString(cacheStr,List.class);
            } else {
                applyBillIds = new ArrayList<>(16);
            }
        } else {
            this.getPageCache().put("RefApplyBillIds", SerializationUtils.toJsonString(applyBillIds));
        }
        return applyBillIds;
    }

    @Override
    protected List<Long> getRelationIds() {
        // Appends the apply bill ids cached by the last row load; with nothing cached, the base
        // list is returned as is.
        List<Long> result =super.getRelationIds();
        List<Long> refApplyBillIds = getOrCacheRefApplyBillIds(null);
        result.addAll(refApplyBillIds);
        return result;
    }

    /**
     * Depth-first walk that adds a member's id before its children's. For example, org A with
     * children B and C, where B has child D, yields {A, B, D, C}. A null member or id ends that
     * branch.
     */
    private void getEntityAllChildren(Set<Long> entityIds, Member entity) {
        if (entity == null || entity.getId() == null) {
            return;
        }
        entityIds.add(entity.getId());
        List<Member> children = entity.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        for (Member child : children) {
            getEntityAllChildren(entityIds, child);
        }
    }

    @Override
    protected BaseShowParameter getStatsShowParameter() {
        // The statistics dialog opened from this view uses the COLLECTVIEWSTATISTICS form type.
        BaseShowParameter baseShowParameter = this.getCollectBillForm(ApplyBillType.COLLECTVIEWSTATISTICS);
        return baseShowParameter;
    }
}
