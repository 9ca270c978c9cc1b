// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; getConfigCols gives the columns of the edit settings;
// getCenAppInfosByEntity: the apply bills (billtype APPLY) of the scheme that the organisation's direct children reported (or the
// chosen ones), with those children and the templates given, under a chain of no nodes (that holds no bills);
// getAllApplyBillNumbers the apply bills that collect bills collect so; getCentralAppChains the bill paths of a chain.
package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applybill.AdjustShowTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.centralapproval.CustomSelectGroup;

public class CentralAppBillService {

    public static CentralAppBillService getInstance() {
        return new CentralAppBillService();
    }

    public CentralAppChain getCentralAppChainByBills(String applyBillNumber, Long modelId) {
        return null;
    }

    public Set<String> getCentralAppChainsBillSet(CentralAppChain centralAppChain) {
        return new java.util.LinkedHashSet<>(); // the chains here hold no bills
    }

    public Set<String> getAllApplyBillNumbers(Set billNumbers) {
        // the apply bills that each collect bill collects (as getCenAppInfosByEntity finds them for its collect organisation)
        Set<String> applyBills = new java.util.LinkedHashSet<>();
        for (Object number : billNumbers) {
            for (DynamicObject bill : kd.bos.runner.Store.find("eb_bgapplybill", new QFilter("billnumber", "=", number), null, 1)) {
                if (ApplyBillType.COLLECY.getNumber().equals(bill.getString("billtype")) && bill.getDynamicObject("collectorg") != null) {
                    applyBills.addAll(getCenAppInfosByEntity(bill, bill.getDynamicObject("collectorg").getLong("id"), null, bill.getDynamicObject("model").getLong("id"), null,
                            false, null, bill.getDynamicObject("applyscheme").getLong("id"), false).getReportBillNos());
                }
            }
        }
        return applyBills;
    }

    public void setEntryEntityField(ApproveBillEntry e, Set centralEntities, IModelCacheHelper modelCacheHelper, boolean flag, Map dimViewMap) {
    }

    public void setBillNo(ApproveBillEntry e, Set sourceBillNos, boolean isCollectAudit) {
    }

    public boolean isModelAdmin(Long modelId) {
        return false;
    }

    public void stopWorkFlowProcess(List billIds) {
    }

    public void deleteBillAndReferences(Set billIds, Set billNos, Set refBillNums, Long modelId, boolean isDelete) {
    }

    public List<ApprovePlan> getPlanByCenApproveBill(Set templates, Set entities, String planNums, Long model) {
        return null;
    }

    public List<List<String>> getCentralAppChains(CentralAppChain centralAppChainByBills) {
        // each head bill with the bills its relation leads to, one after another
        List<List<String>> chains = new ArrayList<>();
        List<String> heads = centralAppChainByBills == null ? null : centralAppChainByBills.getHeadElements();
        for (String head : heads == null ? new ArrayList<String>() : heads) {
            List<String> path = new ArrayList<>();
            for (Object node = head; node != null && !path.contains(node.toString());
                    node = centralAppChainByBills.getElementRelation() == null ? null : centralAppChainByBills.getElementRelation().get(node.toString())) {
                path.add(node.toString());
            }
            chains.add(path);
        }
        return chains;
    }

    public void showOperationResult(String opName, Map successInfos, Map errMessages, IFormView view, String pluginName) {
    }

    public List<Object> getIdList(QFilter qFilter, String billFormId, Object object) {
        return null;
    }


    public String checkBeforeRevoke(Map bills) {
        return null;
    }

    public void viewWorkFlow(String billNo, String billType, IFormView view) {
    }

    public List<String> getConfigCols(Map colTypes, List types) {
        List<String> keys = new java.util.ArrayList<>();
        for (Object type : types) {
            getConfigCols(colTypes, (ColCfgPropEnum) type).stream().filter(k -> !keys.contains(k)).forEach(keys::add);
        }
        return keys;
    }

    public List<String> getConfigCols(Map colTypes, ColCfgPropEnum colCfgPropEnum) {
        // the columns whose edit setting is that one
        List<String> keys = new java.util.ArrayList<>();
        Object editTypes = colTypes == null ? null : colTypes.get(kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum.EDIT_TYPE);
        if (editTypes instanceof Map) {
            ((Map<?, ?>) editTypes).forEach((k, v) -> {
                if (colCfgPropEnum.equals(v)) {
                    keys.add(String.valueOf(k));
                }
            });
        }
        return keys;
    }

    public Set<String> getRefedBillNums(String applyBillNumber, Long modelId) {
        return new java.util.LinkedHashSet<>(); // no bill refers to others here (as getCenAppInfosByEntity's refed bills)
    }

    public CentralAppShowInfo createShowInfo(ApproveBill approveBill) {
        return null;
    }


    public CentralAppShowInfo getCenAppInfosByEntity(Object dataEntity, Long collectOrgId, List tempIds, Long modelId, Long bizCtrlRangeId, boolean flag, Set appBillIds, Long schemeId, boolean isNew) {
        Set<Long> children = new java.util.LinkedHashSet<>();
        kd.bos.runner.Store.find("epm_entitymembertree", new QFilter("parent", "=", collectOrgId), null, Integer.MAX_VALUE).forEach(m -> children.add(m.getLong("id")));
        QFilter bills = new QFilter("model", "=", modelId).and(new QFilter("applyscheme", "=", schemeId)).and(new QFilter("billtype", "=", ApplyBillType.APPLY.getNumber()))
                .and(new QFilter("org", "in", new ArrayList<>(children)));
        if (appBillIds != null) {
            bills = bills.and(new QFilter("id", "in", new ArrayList<Object>(appBillIds)));
        }
        Set<String> billNos = new java.util.LinkedHashSet<>();
        kd.bos.runner.Store.find("eb_bgapplybill", bills, null, Integer.MAX_VALUE).forEach(b -> billNos.add(b.getString("billnumber")));
        CentralAppShowInfo info = new CentralAppShowInfo();
        info.setReportBillNos(billNos);
        info.setRefedBillNos(new java.util.LinkedHashSet<>());
        info.setEntitySet(children);
        info.setTemplates(tempIds == null ? null : new java.util.LinkedHashSet<>(tempIds));
        info.setCentralAppChain(new CentralAppChain());
        return info;
    }


    public void getApproveBillStatusShowPage(Long orgId, List tempIds, Long bizCtrlRangeId, Long modelId, FormShowParameter formShowParameter, Long schemeId) {
    }

    public void getApproveBillSelShowPage(Long orgId, List tempIds, Long bizCtrlRangeId, Long modelId, FormShowParameter formShowParameter, Long schemeId) {
    }

    public List<String> getDealer(List processStatuses, String key) {
        return null;
    }

    public List<Long> getBillDealerIds(List processStatuses, String key) {
        return null;
    }

    public Set<String> getCurrentNodeNameOrId(Object object, String businessKey, Object object2, boolean flag) {
        return null;
    }

    public Map<String, Map<String, Object>> getCentralAppBillShowText(List approveBills) {
        return null;
    }

    public void splitBillHandle(ApproveBill mainApproveBill, Set centralSchemaIds, String auditNode) {
    }

    public void splitBillHandle(ApproveBill mainApproveBill, HashSet centralSchemaIds, String auditNode) {
    }

    public String getAuditBillType(List approveBillEntries) {
        return null;
    }

    public boolean checkExist(String entityName, String field, Object sourceBillId) {
        return false;
    }

    public void filterGroupItems(CustomSelectGroup group, Set approvePlans, Long modelId) {
    }

    public void dealRetEntity(Map retMap, Set schemeIds, Set templates, Long modelId) {
    }

    public FormShowParameter createApproverPage(String pkId) {
        return null;
    }

    public void showOperationResultForUnAudit(String operateName, String successInfo, Map errMessages, IFormView view, String pluginName) {
    }

    public String checkHasSplitBill(String billNo, Long modelId) {
        return null;
    }

    public Long getUserId() {
        return null;
    }

    public FormShowParameter getAdjustShowPage(String spBillNo, Object orgId, Object dims, long templateId, AdjustShowTypeEnum adjustShowType, ApplyBillType applyBillType, Object datasetId, Object modelId) {
        return null;
    }
}
