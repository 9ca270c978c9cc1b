/*
 * Shared constants and lookups for approval-bill forms. It resolves dimension scopes to model
 * members, normalises dimension numbers, loads a model's dimension list and reads the current
 * workflow node name. getListMemberFromScope builds on getListMember, and
 * setDimensionF7DefaultselectValue builds on getIntiDimension. The class keeps no state beyond its
 * static constants.
 */
package kd.epm.eb.formplugin.approveBill;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ApproveBill.ApproveTempPojo;

public class ApproveCommon {

    public static final String CON_PRE = "dim_";
    public static final String CON_CTL_MODEL = "modelid";
    public static final String CON_FORMID_APPROVEBILL = "eb_approvebill";

    public static final List<String> Alldimsion = Lists.newArrayList("dim_entity", "dim_datatype");

    public static final String CON_PERIODID = "periodid";
    public static final String CON_DATATYPEID = "dataTypeId";
    public static final String CON_VERSIONID = "versionid";

    private static final String CON_NUMBER = "number";


    /**
     * Maps the members from getListMember to their ids, in the same order. Duplicates across scope
     * entries are kept.
     */
    public static List<Long> getListMemberFromScope(List<ApproveTempPojo> map, Long orgViewId, Long lngModelID) {
        List<Member> members=getListMember(map,orgViewId,lngModelID);
        List<Long> ids=new ArrayList<>(members.size());
        for(Member member:members) {
            ids.add(member.getId());
        }
        return ids;
    }

    /**
     * For each scope entry, queries the model cache by dimension, dimension number and scope, and
     * appends any members found. Results are not deduplicated, and an empty input list gives an
     * empty result.
     */
    public static List<Member> getListMember(List<ApproveTempPojo> map, Long orgViewId, Long lngModelID) {
        // A view id of 0 is treated the same as no view.
        if (orgViewId != null && orgViewId.compareTo(0L)==0) {
            orgViewId = null;
        }
        List<Member> memberList=new ArrayList<>(16);
        for (ApproveTempPojo approveTempPojo : map) {
            Model model = ModelCacheContext.getOrCreate(lngModelID).getModelobj();
            String dimKey=approveTempPojo.getDimension();
            // A non-entity dimension entry is looked up without the view; entity entries keep it.
            Long entryViewId=orgViewId;
            // The comparison ignores case. A "ENTITY" entry keeps the organization view, while an
            // "Account" entry is looked up with a null view.
            if(!dimKey.equalsIgnoreCase(SysDimensionEnum.Entity.getNumber())) {
                entryViewId=null;
            }
            List<Member> members=ModelCacheServiceHelper.getMember(model,approveTempPojo.getDimension(),entryViewId,approveTempPojo.getDimNumber(),approveTempPojo.getScope() );
            if(members!=null&&!members.isEmpty()) {
                if(members.size()>0) {
                    memberList.addAll(members);
                }
            }
        }
        return memberList;
    }

    /**
     * Compares text, ignoring case, with eight system dimension numbers and returns the enum's own
     * spelling, so "ENTITY" and "entity" give the same value. Any other text gives null, and text
     * must not be null.
     */
    public static String getDimNumber(String text) {
        if (text.equalsIgnoreCase(SysDimensionEnum.Entity.getNumber())) {
            return SysDimensionEnum.Entity.getNumber();
        } else if (text.equalsIgnoreCase(SysDimensionEnum.Account.getNumber())) {
            return SysDimensionEnum.Account.getNumber();
        } else if (text.equalsIgnoreCase(SysDimensionEnum.AuditTrail.getNumber())) {
            return SysDimensionEnum.AuditTrail.getNumber();
        } else if (text.equalsIgnoreCase(SysDimensionEnum.ChangeType.getNumber())) {
            return SysDimensionEnum.ChangeType.getNumber();
        } else if (text.equalsIgnoreCase(SysDimensionEnum.InternalCompany.getNumber())) {
            return SysDimensionEnum.InternalCompany.getNumber();
        } else if (text.equalsIgnoreCase(SysDimensionEnum.Scenario.getNumber())) {
            return SysDimensionEnum.Scenario.getNumber();
        } else if (text.equalsIgnoreCase(SysDimensionEnum.Process.getNumber())) {
            return SysDimensionEnum.Process.getNumber();
        }else if (text.equalsIgnoreCase(SysDimensionEnum.DataType.getNumber())) {
            return SysDimensionEnum.DataType.getNumber();
        }
        return null;
    }

    /**
     * Returns every dimension of the model, ordered by dseq, with the listed fields only.
     */
    public static DynamicObjectCollection getIntiDimension(Long modelId) {
        String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,dseq";
        QFilter fmodelid = new QFilter("model", "=", modelId);
        QFilter[] filters = {fmodelid};
        return QueryServiceHelper.query("epm_dimension",
                selectFields, filters, "dseq");
    }

    /**
     * modelId must parse as a long. The method returns the full dimension collection, not only the
     * entity and account rows it looks for.
     */
    public static DynamicObjectCollection setDimensionF7DefaultselectValue(String modelId) {
        //只取 entity 和 account 两个维度
        List<String> f7SelectDimsion = Lists.newArrayList("entity", "account");
        DynamicObjectCollection docs = getIntiDimension(Long.parseLong(modelId));
        String[] defaultDimesion = new String[f7SelectDimsion.size()];

        int i = 0;
        for (DynamicObject doc : docs) {
            // Numbers are lower-cased before matching, so "Entity" or "ACCOUNT" count as matches.
            if (f7SelectDimsion.contains(doc.getString(CON_NUMBER).toLowerCase())) {
                defaultDimesion[i] = doc.getString("id"); //记录选中的维度
                i++;
            }
        }
        if (defaultDimesion.length == 0) {
            throw new KDBizException(ResManager.loadKDString("没有相关维度，请确认是否选择“体系”。", "ApproveCommon_0", "epm-eb-formplugin", new Object[0]));
        }
        return docs;
    }

    /**
     * 传入主键id 返回当前审批流节点名
     */
    public static String getCurrentNodeName(String pkId) {
        // Asks the workflow service for the bill's process statuses and returns the first
        // non-empty current node name. If the map is empty or null, it returns "". If every status
        // has an empty name, the last one checked is returned.
        Map<String, List<BizProcessStatus>> map = WorkflowServiceHelper.getBizProcessStatus(new String[]{pkId});
        if (map != null && map.size() != 0) {

            String currentNodeName = "";
            List<BizProcessStatus> processStatuses = map.get(pkId);
            for (BizProcessStatus processStatus : processStatuses) {
                currentNodeName = processStatus.getCurrentNodeName();
                if (!currentNodeName.isEmpty()) {
                    break;
                }
            }
            return currentNodeName;
        } else {
            return "";
        }
    }
}
