/*
 * Splits a central-approval apply bill when a workflow node fires, grouping the work under the
 * review schemes named in the node's plugin parameters. The main bill is loaded from the business
 * key and its apply templates are found from its report entity, scheme and model. The first
 * template's dataset gives the business model, which selects the entity dimension view. The main
 * bill is saved as not approved and holding sub-items before any scheme lookup. It is then handed
 * to CentralAppBillService with the matching scheme IDs, or with an empty set when the node has no
 * parameters.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.AppBillSubStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 拆单任务：按归口方案拆分中央审批申请单据。
 */
public class CentralSplitBillWorkPlugin implements IWorkflowPlugin {
    private static final Log log = LogFactory.getLog(CentralSplitBillWorkPlugin.class);

    /**
     * Workflow entry point; all the work happens in centralSplitBill.
     */
    @Override
    public void notify(AgentExecution agentExecution) {
        centralSplitBill(agentExecution);
    }

    /**
     * 中央审批拆单节点业务处理
     */
    private void centralSplitBill(final AgentExecution execution) {
        // The business key is the main bill's ID, and a blank key ends the step without error or
        // split.
        String businessKey = execution.getBusinessKey();// 手工申请单据id
        if (StringUtils.isEmpty(businessKey)) {
            return;
        }
        // The node number is passed on to splitBillHandle so the split can be tied to this node.
        String auditNode = execution.getCurrentFlowElement().getNumber();//当前审批节点
        // 初始化主中央申请单据
        ApproveBill mainApproveBill = ApproveBillUtil.getInstance().getApproveBill(
                new QFilter("id", "=", IDUtils.toLong(businessKey))); //主表单据
        // A key that matches no bill also returns quietly rather than throwing.
        if(mainApproveBill == null){
            return;
        }
        // Templates are found from the bill's report entity, report scheme and model, so a bill
        // whose organisation has no template fails just below.
        Set<Long> tempIds = BgApplyBillUtils.getInstance()
                .getTemplateByOrg(mainApproveBill.getReportEntity(), mainApproveBill.getReportScheme(),
                        mainApproveBill.getModel());
        String mainBillNo = mainApproveBill.getBillNo();
        Map<Object, DynamicObject> templateDataMap = BusinessDataServiceHelper.loadFromCache(tempIds.toArray(), "eb_applytemplate"); //模板

        List<DynamicObject> templateDatas = new ArrayList<>(templateDataMap.values());
        if(templateDatas.isEmpty()){
            log.error(this.getClass().getName()+"splitBill==>"+mainBillNo+"模板为空");
            throw new KDBizException(ResManager.loadKDString("找不到对应的模板，请检查。","CentralSplitBillWorkPlugin_1","epm-eb-formplugin",new Object[0]));
        }
        // Stays 0 when the first template has no dataset, and is then used as the business model
        // for the view lookup.
        Long bizModelId = 0L;
        DynamicObject dataset = templateDatas.get(0).getDynamicObject("dataset");
        if(dataset != null){
            bizModelId = dataset.getLong("businessmodel.id");
        }
        Map<String, Object> paramMap = execution.getCurrentWFPluginParams();
        // The main bill is marked not approved with sub-items and saved at this point, so the save
        // holds even if the scheme lookup below throws.
        mainApproveBill.setSubStatusEnum(AppBillSubStatusEnum.NO_APPROVE);
        mainApproveBill.setHasSubitems(true);
        ApproveBillUtil.getInstance().save(Collections.singletonList(mainApproveBill));

        // Only the parameter values are read, each cast to String as a scheme number, so a
        // non-string value fails with ClassCastException and the keys are ignored.
        if (CollectionUtils.isNotEmpty(paramMap)) {
            Set<String> schemaNumbers = new HashSet<>(paramMap.size());
            for (Object number : paramMap.values()) {
                schemaNumbers.add((String) number);
            }
            // 中央归口方案中的核算对象是实体成员ID
            QFilter qFilter = new QFilter("centralrange.model", "=", mainApproveBill.getModel());
            qFilter.and(new QFilter("number", "in", schemaNumbers));
            // Only schemes of the bill's model whose number is in the parameter values are loaded,
            // with each one's accounting entity.
            DynamicObject[]  centralSchemaArr = BusinessDataServiceHelper.load("eb_centralrelscheme","id,entity.id",qFilter.toArray());
            Map<Long, Long> centralSchemaMap = new HashMap<>(centralSchemaArr.length);
            for(DynamicObject centralSchema : centralSchemaArr){
                Long centralSchemaId = centralSchema.getLong("id");
                Long entityId = centralSchema.getLong("entity.id");
                centralSchemaMap.put(centralSchemaId, entityId);
            }

            // Parameters were set but none matched a scheme of this model, so the split stops here
            // instead of running with no schemes.
            if (CollectionUtils.isEmpty(centralSchemaMap)) {
                throw new KDBizException(ResManager.loadKDString("找不到对应的归口方案，请检查归口方案编码配置是否正确。",
                        "CentralSplitBillWorkPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(mainApproveBill.getModel());
            // Dimension views are looked up for the business model taken from the template's
            // dataset.
            Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(bizModelId);
            // 归口方案的核算对象实体可能是实体节点，需要根据归口方案的范围过滤
            //实体
            Long dimViewId = dimViewMap.get(SysDimensionEnum.Entity.getNumber());
            Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), dimViewId, mainApproveBill.getReportEntity());
            // Members returned by getParents for the bill's report entity in that view, and only
            // their IDs are compared below.
            List<Member> memberList = modelCacheHelper.getParents(dimViewId,entityMember,true);
            List<Long> memberIds =  memberList.stream().map(member -> member.getId()).collect(Collectors.toList());
            Set<Long> centralSchemaIds = new HashSet<>(centralSchemaMap.size());
            for (Map.Entry<Long, Long> entry : centralSchemaMap.entrySet()) {
                Long centralSchemaId = entry.getKey();
                Long budgetOrgId = entry.getValue();
                //方案的核算组织是当前单据的上级组织
                if (memberIds.contains(budgetOrgId)) {
                    centralSchemaIds.add(centralSchemaId);
                }
            }
            CentralAppBillService.getInstance().splitBillHandle(mainApproveBill, centralSchemaIds, auditNode);
        } else {
            // No plugin parameters means no scheme filter, and an empty set is passed.
            CentralAppBillService.getInstance().splitBillHandle(mainApproveBill, new HashSet<>(16), auditNode);
        }
    }

}
