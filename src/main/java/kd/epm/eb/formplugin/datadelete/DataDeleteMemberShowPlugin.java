/*
 * Fills the read-only "text" field of a data-deletion approval form with a description of the
 * chosen members. It reads the model id, view id, dimension number, a JSON member scope (a list of
 * member conditions) and a JSON list of member numbers from the form's custom parameters. For each
 * condition it writes the condition's number and name, its range name unless the range is ONLY,
 * and the dimension view's name. It then lists the members that the model cache expands from that
 * condition, keeping only those present in the JSON number list. Nothing is written when the model
 * id or dimension number is missing or the scope list is empty.
 */
package kd.epm.eb.formplugin.datadelete;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * 数据删除审批单显示成员
 */
public class DataDeleteMemberShowPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long modelId = (Long) formShowParameter.getCustomParam("model");
        // The view id goes through IDUtils.toLong while the model id is cast directly, so only the
        // model id must already be a Long.
        Long viewId = IDUtils.toLong(formShowParameter.getCustomParam("viewId"));
        String dimNumber = (String)formShowParameter.getCustomParam("dimNumber");
        if(IDUtils.isNotNull(modelId)&& StringUtils.isNotEmpty(dimNumber)){
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            String memberscope = (String)formShowParameter.getCustomParam("memberscope");
            String membersjson = (String)formShowParameter.getCustomParam("membersjson");
            // The member scope is a JSON array deserialized into conditions, each with a number,
            // name and range index held as a string.
            List<MemberCondition> memberConditionList = JSONArray.parseArray(memberscope, MemberCondition.class);
            // The member JSON is a list of member numbers; it acts only as a filter on the
            // expanded members below.
            List<String> members = (List<String>) JSON.parse(membersjson);
            if(CollectionUtils.isNotEmpty(memberConditionList)){
                IDataModel model = getModel();
                StringBuilder sb = new StringBuilder();
                for (MemberCondition memberCondition : memberConditionList) {
                    sb.append(memberCondition.getNumber()).append(" ").append(memberCondition.getName());
                    int range = Integer.parseInt(memberCondition.getRange());
                    // A range other than ONLY adds a possessive word and the range's name after
                    // the condition, so an ONLY condition reads just "number name".
                    if(range!=RangeEnum.ONLY.getIndex())
                        sb.append(ResManager.loadKDString("的","DataDelete_16","epm-eb-formplugin")).append(RangeEnum.getRangeByVal(range).getName());
                    if (IDUtils.isNotNull(viewId)){
                        // The dimension view is loaded again for every condition, and its name is
                        // appended in parentheses after the condition text.
                        DynamicObject dimView = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
                        if (dimView!=null){
                            sb.append(" (").append(dimView.getString("name")).append(")");
                        }
                    }
                    sb.append(" : ");
                    // The model cache expands the condition's member number under its range within
                    // the given dimension and view.
                    List<Member> memberList = modelCache.getMember(dimNumber, viewId, memberCondition.getNumber(), Integer.parseInt(memberCondition.getRange()));
                    for (Member member : memberList){
                        // Each expanded member that is also in the JSON list is written as "number
                        // name; ".
                        if(members.contains(member.getNumber()))
                            sb.append(member.getNumber()).append(" ").append(member.getName()).append("; ");
                    }
                    // Adds a line break and a blank line so each condition starts its own
                    // paragraph.
                    sb.append("\r\n\n");
                }
                model.setValue("text",sb.toString());
            }
        }
    }
}
