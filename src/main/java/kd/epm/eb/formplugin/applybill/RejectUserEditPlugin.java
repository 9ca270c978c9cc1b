/*
 * Edits who a reject adjustment goes to and which entity and account members it covers. All chosen
 * members are kept as one JSON list of RejectMember in "memberjson", each tagged with its
 * dimension number, and two read-only text fields show them per dimension. Clicking either text
 * field opens a range F7 prefilled with that dimension's saved members. The close callback then
 * replaces only that dimension's entries and rewrites its text. Opening a saved record rebuilds
 * both texts from the JSON, a new record requires a modelId custom parameter, and save is blocked
 * until the reject user is filled.
 */
package kd.epm.eb.formplugin.applybill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.business.rejectbill.entity.RejectMember;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * Description 驳回调整调整人表单插件
 */

public class RejectUserEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {



    /** model包含的字段key */
    private static final String MODEL_KEY = "model";
    /** entitiytext包含的字段key */
    private static final String ENTITYTEXT_KEY = "entitiytext";
    /** accounttext包含的字段key */
    private static final String ACCOUNTTEXT_KEY = "accounttext";
    /** memberjson包含的字段key */
    private static final String MEMBERJSON_KEY = "memberjson";
    /** rejectuser包含的字段key */
    private static final String REJECTUSER_KEY = "rejectuser";



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The two text fields get click listeners so click() can open the member F7 for them.
        super.addClickListeners(new String[]{ENTITYTEXT_KEY, ACCOUNTTEXT_KEY});
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        Long id = (Long) this.getModel().getValue("id");
        // A positive id means an existing record is being opened, so the display texts are rebuilt
        // from the stored JSON instead of setting the model.
        if(id != null && id > 0) {// 以查看方式查看单据的时候
            String rejectMemberJson = (String) this.getModel().getValue(MEMBERJSON_KEY);
            List<RejectMember> rejectMembers = StringUtils.isBlank(rejectMemberJson) ? new ArrayList<RejectMember>(10) : JSON.parseArray(rejectMemberJson, RejectMember.class);
            // Grouping by dimension number leaves no key for a dimension with no members, so get
            // returns null there; getMemberTxt turns that into an empty string.
            Map<String, List<RejectMember>> dimMemberScope = rejectMembers.stream().collect(Collectors.groupingBy(RejectMember::getDimNumber));
            // 回填所属主体
            List<RejectMember> entityMembers = dimMemberScope.get(SysDimensionEnum.Entity.getNumber());
            this.getModel().setValue(ENTITYTEXT_KEY, getMemberTxt(entityMembers));
            // 回填所属科目
            List<RejectMember> accMembers = dimMemberScope.get(SysDimensionEnum.Account.getNumber());
            this.getModel().setValue(ACCOUNTTEXT_KEY, getMemberTxt(accMembers));

        } else {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object modelId = formShowParameter.getCustomParam("modelId");
            // A missing or empty modelId parameter stops the form from initializing with a
            // business exception.
            if(IDUtils.isEmptyLong(IDUtils.toLong(modelId))) {
                throw new KDBizException(ResManager.loadKDString("请先选择体系。", "", ""));
            }
            this.getModel().setValue(MODEL_KEY, modelId);
        }
    }



    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();

        // Keys other than the two text fields fall through with no action.
        switch (key) {
            case ENTITYTEXT_KEY:
                this.openMemberF7(SysDimensionEnum.Entity.getNumber(), key);
                break;

            case ACCOUNTTEXT_KEY:
                this.openMemberF7(SysDimensionEnum.Account.getNumber(), key);
                break;
        }
    }



    private void openMemberF7(String dimNumber, String key) {
        RangeF7Param f7Param = new RangeF7Param();
        f7Param.setShowView(false);

        String rejectMemberJson = (String) this.getModel().getValue(MEMBERJSON_KEY);
        List<RejectMember> rejectMembers;
        if(StringUtils.isBlank(rejectMemberJson)) {
            rejectMembers = new ArrayList<>(10);
        } else {
            rejectMembers = JSON.parseArray(rejectMemberJson, RejectMember.class);
        }
        List<MemberCondition> conList = new ArrayList<>();

        // Only entries of the clicked dimension become preselected conditions; the range int is
        // passed as its string form.
        rejectMembers.stream().filter(e -> e.getDimNumber().equals(SysDimensionEnum.getEnumByNumber(dimNumber).getNumber())).forEach(e -> conList.add(new MemberCondition(e.getMemberNumber(), e.getMemberName(), "",  e.getMemberRange() + "")));
        f7Param.setCon_list(conList);

        // The field key is the action id, so closedCallBack knows which dimension the returned
        // rows belong to.
        f7Param.setCloseCallBack(new CloseCallBack(this, key));
        f7Param.setNeedPermCheck(false);
        CustomF7utils.openCustomF7Range(getModelId(), dimNumber, 0L, this.getView(), f7Param);
    }



    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operation;
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOperate = (FormOperate)args.getSource();
            operation = formOperate.getOperateKey();
            // Only the save operation is checked; an empty reject user throws and aborts the save.
            if ("save".equals(operation)) {
                Object rejectuser = this.getValue(REJECTUSER_KEY, null);
                if (rejectuser == null) {
                    throw new KDBizException(ResManager.loadKDString("请填写驳回调整人。", "RejectUserEditPlugin_1", "epm-eb-formplugin", new Object[]{}));
                }
            }
        }
    }



    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();

        switch (key) {
            case ENTITYTEXT_KEY:
                // A null result, such as a closed F7 with no selection, is ignored by
                // setMemberJson, leaving both fields unchanged.
                DynamicObjectCollection entityRows = (DynamicObjectCollection)closedCallBackEvent.getReturnData();
                this.setMemberJson(entityRows, ENTITYTEXT_KEY);

                break;

            case ACCOUNTTEXT_KEY:
                DynamicObjectCollection accRows = (DynamicObjectCollection)closedCallBackEvent.getReturnData();
                this.setMemberJson(accRows, ACCOUNTTEXT_KEY);
                break;
        }
    }



    private void setMemberJson(DynamicObjectCollection memberRows, String key) {
        if(memberRows != null) {
            String dimNumber;
            // Any key other than the entity field is treated as the account dimension.
            if(StringUtils.equals(key, ENTITYTEXT_KEY)) {
                dimNumber = SysDimensionEnum.Entity.getNumber();
            } else {
                dimNumber = SysDimensionEnum.Account.getNumber();
            }

            String rejectMemberJson = (String) this.getModel().getValue(MEMBERJSON_KEY);
            List<RejectMember> rejectMembers;
            if(StringUtils.isBlank(rejectMemberJson)) {
                rejectMembers = new ArrayList<>(10);
            } else {
                rejectMembers = JSON.parseArray(rejectMemberJson, RejectMember.class);
            }
            //把之前的相同 维度成员 给删除掉
            rejectMembers = rejectMembers.stream().filter(e -> !dimNumber.equals(e.getDimNumber()))
                    .collect(Collectors.toList());

            List<RejectMember> members = new ArrayList<RejectMember>(memberRows.size());
            for (DynamicObject row : memberRows) {
                String number = row.getString("number");
                String name = row.getString("name");
                // The F7 row's "scope" value is stored as the member range and later named through
                // RangeEnum.
                int range = row.getInt("scope");


                RejectMember rm = new RejectMember(dimNumber, number, name, range);
                members.add(rm);
            }
            // Only this dimension's text field is rewritten; the other dimension's text stays as
            // it was.
            this.getModel().setValue(key, getMemberTxt(members));

            rejectMembers.addAll(members);
            this.getModel().setValue(MEMBERJSON_KEY, JSON.toJSONString(rejectMembers));
        }
    }



    @Override
    public Long getModelId() {
        DynamicObject modelObj = (DynamicObject) getModel().getValue(MODEL_KEY);
        if (modelObj != null) {
            return modelObj.getLong("id");
        }
        return 0L;
    }



    /**
     * Builds "name[range name]" for each member, joined with commas, e.g. two members give
     * "A[x],B[y]"; a null or empty list gives an empty string.
     */
    private String getMemberTxt(List<RejectMember> rejectMembers) {
        List<String> txtList = new ArrayList<>(10);
        // 某一维度未选成员时分组结果为空
        if (rejectMembers == null) {
            return StringUtils.join(txtList, ",");
        }
        for (RejectMember rm : rejectMembers) {
            String memberText = rm.getMemberName() + "[" + RangeEnum.getRangeByVal(rm.getMemberRange()).getName() + "]";
            txtList.add(memberText);
        }
        return StringUtils.join(txtList, ",");
    }
}
