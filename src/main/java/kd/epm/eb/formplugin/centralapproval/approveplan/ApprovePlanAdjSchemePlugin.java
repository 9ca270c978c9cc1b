/*
 * Saves a new adjustment scheme from the dimension rows and member rows passed in as the Base64
 * custom parameters "adjdims" and "adjmembers", under the name and number typed on the form.
 * afterCreateNewData stops the form from opening without dimension rows. On btnok,
 * beforeDoOperation checks that both fields are filled, validates the number and name formats, and
 * rejects a number already used in the same model and business model. It then copies each
 * dimension row into the node entry and each member row into the member entry, and saves. Node
 * rows keep rowid and member rows keep relationrowid, so a list of schemes can regroup members
 * under their node.
 */
package kd.epm.eb.formplugin.centralapproval.approveplan;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.centralapproval.entity.ApproveAdjScheme;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 新建审批流-审批调整-生成方案
 */
public class ApprovePlanAdjSchemePlugin extends AbstractFormPlugin {
    /**
     * Same scheme entity that the scheme list reads, with the same entry names.
     */
    private final static String EB_CENTRALADJSCHEMEENTITY = "eb_centraladjschemeentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        List<DynamicObject> adjDimList = this.getAdjDimList();
        // Throwing here ends form creation when the "adjdims" parameter is missing or deserializes
        // to an empty list.
        if (CollectionUtils.isEmpty(adjDimList)) {
            throw new KDBizException(ResManager.loadKDString("请选择要生成方案的审批调整维度记录。",
                    "ApprovePlanAdjSchemePlugin_01", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        //确定
        if (StringUtils.equals(operateKey, "btnok")){
            Object number = this.getModel().getValue("number");
            Object name = this.getModel().getValue("name");
            // Only null is checked here. A missing required field throws, while format errors
            // below cancel the operation softly.
            if(number == null || name == null){
                throw new KDBizException(ResManager.loadKDString("请填写必填项。",
                        "ApprovePlanAdjSchemePlugin_02", "epm-eb-formplugin", new Object[0]));
            }else{
                if(!CheckStringsUtil.checkAllowNumStart(number.toString())){
                    // A bad number shows a tip for 5000 ms and cancels the operation instead of
                    // throwing, so the user can correct it in place.
                    this.getView().showTipNotification(ResManager.loadKDString("编码只能由半角数字和半角字母组成，请修改后重试。", "ApprovePlanAdjSchemePlugin_03", "epm-eb-formplugin", new Object[0]), Integer.valueOf(5000));
                    args.setCancel(true);
                    return;
                }
                if(!checkName(name.toString())){
                    this.getView().showTipNotification(ResManager.loadKDString("请输入中文、英文或数字作为名称。",
                            "ApprovePlanAdjSchemePlugin_04", "epm-eb-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            // The duplicate check runs after the format checks, so only well-formed numbers reach
            // the query.
            if(this.numberIsRepeat(number.toString())){
                throw new KDBizException(ResManager.loadKDString("编码已存在。",
                        "ApprovePlanAdjSchemePlugin_05", "epm-eb-formplugin", new Object[0]));
            }
            // Header values are collected here and copied onto the dynamic object before saving.
            // The model getters throw if their parameters are not Longs.
            ApproveAdjScheme approveAdjScheme = new ApproveAdjScheme();
            approveAdjScheme.setName(name.toString());
            approveAdjScheme.setNumber(number.toString());
            approveAdjScheme.setBusinessModelId(getBusinessModelId());
            approveAdjScheme.setModelId(getModelId());
            // Both lists are deserialized again from the parameters, not reused from
            // afterCreateNewData.
            List<DynamicObject> adjDimList = this.getAdjDimList();
            List<DynamicObject> adjMembers = this.getAdjMembers();
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(EB_CENTRALADJSCHEMEENTITY);
            //子单据体-提交范围节点
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            //成员单据体
            DynamicObjectCollection adjmemberentryentity = dynamicObject.getDynamicObjectCollection("adjmemberentryentity");
            //构造单据体
            for (DynamicObject object : adjDimList) {
                // Each dimension row's fields are copied unchanged. rowid is what ties a node to
                // its member rows.
                DynamicObject entity = entryentity.addNew();
                entity.set("dimension", object.get("dimension"));
                entity.set("dimmemlevel", object.get("dimmemlevel"));
                entity.set("dimensionnum", object.get("dimensionnum"));
                entity.set("dimensionid", object.get("dimensionid"));
                entity.set("rangetype", object.get("rangetype"));
                entity.set("dimtype", object.get("dimtype"));
                entity.set("basedataid", object.get("basedataid"));
                entity.set("orgreferencefield", object.get("orgreferencefield"));
                entity.set("rowid", object.get("rowid"));
            }
            for (DynamicObject adjMember : adjMembers) {
                DynamicObject entity = adjmemberentryentity.addNew();
                entity.set("basedatatype",adjMember.getString("basedatatype"));
                // Only the member's id is stored, so every passed member row must carry a non-null
                // memberid object.
                entity.set("memberid",adjMember.getDynamicObject("memberid").getLong("id"));
                entity.set("relationrowid",adjMember.getString("relationrowid"));
            }
            dynamicObject.set("name", approveAdjScheme.getName());
            dynamicObject.set("number", approveAdjScheme.getNumber());
            dynamicObject.set("businessmodel", approveAdjScheme.getBusinessModelId());
            dynamicObject.set("model", approveAdjScheme.getModelId());
            // The save happens inside beforeDoOperation. Nothing is returned to the parent, and
            // the view stays open with a success notice.
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "ApprovePlanAdjSchemePlugin_06", "epm-eb-formplugin", new Object[0]));
        }
    }

    //包括汉字的字母数字
    private boolean checkName(String name){
        // Allows 1 to 50 characters that are ASCII letters, digits or CJK ideographs from U+4E00
        // to U+9FA5. For example "方案A1" passes, "Plan 1" fails on the space, and a 51-character
        // name fails.
        String regex = "^[a-zA-Z0-9\\u4E00-\\u9FA5]{1,50}$";
        boolean ismatch = Pattern.matches(regex, name);
        if(!ismatch){
            return false;
        }
        return true;
    }

    /**
     * 获取已经被选择的维度
     */
    private List<DynamicObject> getAdjDimList() {
        Object adjDims = this.getView().getFormShowParameter().getCustomParam("adjdims");
        if(adjDims == null){
            return new ArrayList<>(0);
        }
        // The parameter must be the Base64 text of a serialized list of DynamicObject; the cast is
        // unchecked.
        return (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(adjDims.toString());
    }

    private List<DynamicObject> getAdjMembers(){
        Object adjmembers = this.getView().getFormShowParameter().getCustomParam("adjmembers");
        if(adjmembers == null){
            return new ArrayList<>(0);
        }
        return (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(adjmembers.toString());
    }

    private boolean numberIsRepeat(String number){
        // An empty number is reported as not repeated, so no query runs for it.
        if(StringUtils.isEmpty(number)){
            return false;
        }
        QFilter filter = new QFilter("model", QCP.equals, getModelId());
        filter.and("businessmodel",QCP.equals,getBusinessModelId());
        filter.and("number", QCP.equals, number);
        // Uniqueness is scoped to the model pair, so the same number may exist under another
        // business model.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(EB_CENTRALADJSCHEMEENTITY, filter.toArray());
        return dynamicObject != null;
    }

    private Long getBusinessModelId(){
        Object businessModelId = this.getView().getFormShowParameter().getCustomParam("businessModelId");
        // A missing parameter, or one that is not a Long, stops the save with a KDBizException.
        if(!(businessModelId instanceof Long)){
            throw new KDBizException(ResManager.loadKDString("请选择业务模型。",
                    "ApprovePlanAdjSchemePlugin_07", "epm-eb-formplugin", new Object[0]));
        }
        return Long.parseLong(businessModelId.toString());
    }

    @Override
    public Long getModelId() {
        Object modelId = this.getView().getFormShowParameter().getCustomParam("modelId");
        if(!(modelId instanceof Long)){
            throw new KDBizException(ResManager.loadKDString("请选择体系。",
                    "ApprovePlanAdjSchemePlugin_08", "epm-eb-formplugin", new Object[0]));
        }
        return Long.parseLong(modelId.toString());
    }
}
