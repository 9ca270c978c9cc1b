/*
 * Lists the saved adjustment schemes for the model and business model passed as custom parameters,
 * shows a text summary of each scheme's approval ranges, and returns the chosen schemes to the
 * parent. renderList clears the grid, loads matching schemes from cache and groups each scheme's
 * member rows under the node row they belong to. It then builds one range text per node through
 * ApproveAdjDimTypeEnum.getDimMemberRange and writes one grid row per scheme. afterCreateNewData
 * renders all schemes for the model pair, search narrows them by number, and the btnok operation
 * returns the selected schemes serialized to Base64.
 */
package kd.epm.eb.formplugin.centralapproval.approveplan;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.centralapproval.ApproveAdjDimTypeEnum;
import kd.epm.eb.common.centralapproval.entity.ApproveAdjMemberRangeDto;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.centralapproval.approveplan.helper.DynamicObjectParseHelper;

/**
 * 新建审批流-审批调整-选择方案
 */
public class ApprovePlanAdjSchemeListPlugin extends AbstractFormPlugin implements SearchEnterListener {

    /**
     * Scheme entity with the header fields model, businessmodel and number, plus the node entry
     * "entryentity" and the member entry "adjmemberentryentity".
     */
    private final static String EB_CENTRALADJSCHEMEENTITY = "eb_centraladjschemeentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Schemes are scoped to both the model and the business model. getModelId and
        // getBusinessModelId throw KDBizException if either parameter is not a Long.
        QFilter filter = new QFilter("model", QCP.equals, getModelId());
        filter.and("businessmodel",QCP.equals,getBusinessModelId());
        renderList(filter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering on the "searchap" control makes search run when the user presses Enter in
        // it.
        Search inputSearch = this.getControl("searchap");
        inputSearch.addEnterListener(this);
    }

    private void renderList(QFilter filter) {
        // Clearing first stops repeated renders (the first load, then each search) from appending
        // duplicate rows.
        this.getModel().deleteEntryData("entryentity");
        // One grid row is created per loaded scheme, so an empty result leaves the grid empty.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(EB_CENTRALADJSCHEMEENTITY, filter.toArray());

        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            DynamicObject value = entry.getValue();
            //调整方案id
            Long schemeId = value.getLong("id");
            DynamicObjectCollection entryentity1 = value.getDynamicObjectCollection("entryentity");
            //调整方案-可调整成员范围节点
            Map<String,List<Map<String, String>>> maps = new HashMap<>(16);
            //调整方案子单据体
            DynamicObjectCollection adjmemberentryentity = value.getDynamicObjectCollection("adjmemberentryentity");
            for (DynamicObject dynamicObject : adjmemberentryentity) {
                //可调成员范围编辑行id
                String relationrowid = dynamicObject.getString("relationrowid");
                // Member rows are grouped by relationrowid, which matches a node's rowid. For
                // example, two members with "r1" and one with "r2" give r1 → 2 maps and r2 → 1
                // map.
                List<Map<String, String>> members = maps.computeIfAbsent(relationrowid, t-> new ArrayList<Map<String, String>>(16));
                Map<String, String> member = new HashMap<>(16);
                // Each member becomes a map with id, basedataid (taken from basedatatype) and
                // name, the shape handed to setMembers below.
                member.put("id", dynamicObject.getDynamicObject("memberid").getString("id"));
                member.put("basedataid", dynamicObject.getString("basedatatype"));
                member.put("name",dynamicObject.getDynamicObject("memberid").getString("name"));
                members.add(member);
            }
            //具体方案节点
            List<String> approveRanges = new ArrayList<>(16);
            //方案节点
            for (DynamicObject dynamicObject : entryentity1) {
                //成员层级
                String dimmemlevel = dynamicObject.getString("dimmemlevel");
                String orgreferencefield = dynamicObject.getString("orgreferencefield");
                //方案节点行id
                String rowid = dynamicObject.getString("rowid");
                // A node with no member rows gets null here, and that null is passed on to
                // setMembers.
                List<Map<String, String>> members = maps.get(rowid);
                //范围类型
                String rangetype = dynamicObject.getString("rangetype");
                //维度类型
                String dimtype = dynamicObject.getString("dimtype");

                // The stored string codes for range type and dimension type are turned into enums
                // for the range builder.
                ApproveAdjDimTypeEnum.RangeTypeEnum typeByValue = ApproveAdjDimTypeEnum.RangeTypeEnum.getTypeByValue(rangetype);
                ApproveAdjDimTypeEnum dimTypeEnum = ApproveAdjDimTypeEnum.getTypeByValue(dimtype);

                ApproveAdjMemberRangeDto approveAdjMemberRangeDto = new ApproveAdjMemberRangeDto();
                approveAdjMemberRangeDto.setMembers(members);
                approveAdjMemberRangeDto.setRangeType(typeByValue);
                approveAdjMemberRangeDto.setDimType(dimTypeEnum);
                approveAdjMemberRangeDto.setOrgReferenceField(orgreferencefield);
                // Bill type and bill type name come from custom parameters and are empty strings
                // when absent.
                approveAdjMemberRangeDto.setBillType(this.getBillType());
                approveAdjMemberRangeDto.setBillTypeName(this.getBillTypeName());
                approveAdjMemberRangeDto.setDimMemLevel(dimmemlevel);
                //获取维度名称、编码
                DynamicObject dimension = dynamicObject.getDynamicObject("dimensionid");
                String dimName = dimension.getString("name");
                String dimNumber = dimension.getString("number");
                approveAdjMemberRangeDto.setDimName(dimName);
                approveAdjMemberRangeDto.setDimNum(dimNumber);
                // The same bill type is used for every node, so this lookup returns data for the
                // same input on each pass.
                List<Map<String, String>> budgetEntityBaseEntityData = DynamicObjectParseHelper.getBudgetEntityBaseEntityData(this.getBillType());
                approveAdjMemberRangeDto.setBudgetEntityBaseEntityData(budgetEntityBaseEntityData);
                // Each node adds one range text. These are joined with ";" below, so a scheme
                // whose nodes give "A" and "B" shows "A;B".
                String dimmemrange = ApproveAdjDimTypeEnum.getDimMemberRange(approveAdjMemberRangeDto,true);
                approveRanges.add(dimmemrange);
            }
            int row = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("scheme", schemeId,row);
            this.getModel().setValue("approverange", String.join(";",approveRanges),row);
        }
    }

    private String getBillType() {
        Object billType = this.getView().getFormShowParameter().getCustomParam("billType");
        if(billType != null){
            return billType.toString();
        }
        return "";
    }

    private String getBillTypeName() {
        Object billTypeName = this.getView().getFormShowParameter().getCustomParam("billTypeName");
        if(billTypeName != null){
            return billTypeName.toString();
        }
        return "";
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();

        String operateKey = source.getOperateKey();
        //确定
        if (StringUtils.equals(operateKey, "btnok")){
            //获取选中行
            EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
            // An empty selection throws KDBizException, which stops the operation and shows the
            // message.
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择要导入的方案。",
                    "ApprovePlanAdjSchemeListPlugin_01", "epm-eb-formplugin", new Object[0]));
            }
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            List<DynamicObject> returnData = new ArrayList<>(16);
            for (int selectRow : selectRows) {
                // The selected indices are positions in the grid's entry, so they index the entry
                // collection directly.
                DynamicObject dynamicObject = entryentity.get(selectRow);
                // The scheme object referenced by the row is returned, not the grid row itself,
                // and the list reaches the parent as a Base64 string.
                returnData.add(dynamicObject.getDynamicObject("scheme"));
            }
            //返回选中的调整方案
            this.getView().returnDataToParent(SerializationUtils.serializeToBase64(returnData));
            this.getView().close();
        }
    }

    private Long getBusinessModelId(){
        Object businessModelId = this.getView().getFormShowParameter().getCustomParam("businessModelId");
        // The instanceof test also rejects null and non-Long numbers such as Integer. After it
        // passes, parseLong of toString just gives back the same value.
        if(!(businessModelId instanceof Long)){
            throw new KDBizException(ResManager.loadKDString("请选择业务模型。",
                    "ApprovePlanAdjSchemeListPlugin_02", "epm-eb-formplugin", new Object[0]));
        }
        return Long.parseLong(businessModelId.toString());
    }

    @Override
    public Long getModelId() {
        Object modelId = this.getView().getFormShowParameter().getCustomParam("modelId");
        if(!(modelId instanceof Long)){
            throw new KDBizException(ResManager.loadKDString("请选择体系。",
                    "ApprovePlanAdjSchemeListPlugin_03", "epm-eb-formplugin", new Object[0]));
        }
        return Long.parseLong(modelId.toString());
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String searchValue = searchEnterEvent.getText();
        QFilter filter = new QFilter("model", QCP.equals, getModelId());
        filter.and("businessmodel",QCP.equals,getBusinessModelId());
        // The search text may match anywhere in the number because "%" is added on both sides.
        // Empty text gives "%%", which matches every number in the model pair.
        filter.and("number", QCP.like, "%" + searchValue + "%");
        renderList(filter);
    }
}
