/*
 * Drives the form that adds or edits one member of a dimension, along with its custom-property
 * tab. When the form opens, the model is filled either from the caller's custom parameters (new
 * member) or from the stored view-member record (existing member), and fields are locked or hidden
 * according to dimension, application type and member source. The chosen custom-property values
 * live in the page cache under "selectedProperties" as a Base64-serialized map:
 * loadCustomPropertySelected builds it, entryRowClick and RemoveClick change it, and
 * saveCustomProperty copies it back into "propertyentry" before saving. Before save, permission is
 * checked, number and shownumber fill each other, and view ids are passed to the operation. After
 * a successful save the form switches to edit status or reopens for "add continue", then writes an
 * operation log and evicts the model cache.
 */
package kd.epm.eb.formplugin.memberedit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CloseCallBackUtil;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.dimension.action.ActionFactory;
import kd.epm.eb.formplugin.dimension.action.IAction;
import kd.epm.eb.model.utils.DimMemberNumberUtil;
import kd.epm.eb.olap.service.view.ViewMemberManager;

/**
 * 成员基本信息编辑界面
 */
public class DimensionMemberBaseEdit extends AbstractBasePlugin implements ClickListener, BeforeF7SelectListener, TreeNodeClickListener, RowClickEventListener, F7SelectedListRemoveListener {


    /**
     * 使用常量
     */
    protected static final String DIMENSIONID = "dimensionId";
    protected static final String DIMENSIONNUMBER = "dimensionNumber";
    protected static final String DIMENSIONNAME = "dimensionName";

    protected static final String MEMBERKEY = "memberKey";
    protected static final String MODEL = "model";
    /* 自定义属性页签 */
    protected static final String customProperty = "customproperty";
    /* 自定义属性值列表 */
    protected static final String entry_customvalues = "customvalues";
    /* 自定义属性分类 */
    protected static final String tree_customtree = "customtree";
    /* 已选择自定义属性值 */
    protected static final String customselected = "customselected";
    /* 页面缓存已选择自定义属性 */
    protected static final String cache_selectedProperties = "selectedProperties";

    /**
     * Hooks the custom-property tree to treeNodeClick here rather than in registerListener, so
     * clicks on a property category always reload its value grid.
     */
    @Override
    public void initialize() {
        super.initialize();
        //初始化树节点点击事件
        TreeView treeView = this.getControl(tree_customtree);
        treeView.addTreeNodeClickListener(this);
    }

    /**
     * Runs only for a new member. initbefore must come first because it writes "model" and
     * "dimension" into the model. getDimensionNumber and getDimensionName read the "dimension"
     * object, and hiddenElements and initCustomProperty depend on those.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        try {
            super.afterCreateNewData(e);

            // The parent comes from the caller's parameters and is fixed for this form, so it is
            // made read-only before anything else is filled.
            this.getView().setEnable(Boolean.FALSE, "parent");

            initbefore();
            hiddenElements();//隐藏控件
            initCustomProperty();
            initIsAllChild();
            // Resets the changed flag so that the defaults written by the init steps are not
            // treated as user edits.
            this.getModel().setDataChanged(false);

            // 自动编码实现
            String dimensionNumber = getDimensionNumber();
            Long modelId = getModelId();
            DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
            // Asks for an automatic code built from the model cache, the dimension number and the
            // chosen parent. When one comes back it becomes the member number and the number field
            // is locked; an empty result leaves number free for the user to type.
            String number = DimMemberNumberUtil.getCodeNumber(ModelCacheContext.getOrCreate(modelId), dimensionNumber, parent, true);
            if (StringUtils.isNotEmpty(number)) {
                this.getModel().setValue("number", number);
                this.getView().setEnable(Boolean.valueOf(false), new String[] {"number"});
            }
        } catch (KDBizException comE) {

            throw comE;
        } catch (final Exception e2) {

            log.error((Throwable)e2);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75",
                    "epm-eb-formplugin", new Object[] { RequestContext.get().getTraceId() }));
        }
    }

    /**
     * "showchildren" is visible only when three conditions all hold: the dimension uses views and
     * the app is not EB, the form is in EDIT status, and the caller passed isAllChild as true.
     * Every other case hides it.
     */
    private void initIsAllChild() {
        if (View.NoViewDimNums.contains(getDimensionNumber())||isEB()) {
            this.getView().setVisible(false, "showchildren");

            return;
        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT != status) {
            this.getView().setVisible(false, "showchildren");
            return;
        }
        Boolean isAllChild = (Boolean) this.getView().getFormShowParameter().getCustomParam("isAllChild");
        // The custom parameter is unboxed directly, so in edit mode the caller must supply
        // isAllChild whenever the dimension uses views.
        if (isAllChild) {
            this.getView().setVisible(true, "showchildren");
        } else {
            this.getView().setVisible(false, "showchildren");
        }
    }

    /**
     * Runs for an existing member. Unlike afterCreateNewData it also overlays the view-member
     * values and fills empty defaults, and only then clears the changed flag, so those fills do
     * not count as edits.
     */
    @Override
    public void afterLoadData(EventObject e) {
        try {
            super.afterLoadData(e);
            hiddenElements();//隐藏控件
            initCustomProperty();
            initIsAllChild();
            initIndividuationField();
            autoFillValueWhenEdit();
            this.getModel().setDataChanged(false);
        } catch (KDBizException comE) {

            throw comE;
        } catch (final Exception e2) {

            log.error((Throwable)e2);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75",
                    "epm-eb-formplugin", new Object[] { RequestContext.get().getTraceId() }));
        }
    }

    /**
     * For dimensions that have views (and when the app is not EB), the displayed values come from
     * the eb_viewmember record named by the viewMemberId custom parameter rather than from the
     * base member. The view-member id is also stored in the page cache, where getViewMemberId
     * looks first.
     */
    private void initIndividuationField() {

        Dimension dimension = getIModelCacheHelper().getDimension(getDimensionId());
        if (!View.NoViewDimNums.contains(dimension.getNumber()) && !isEB()) {
            // The custom parameter is cast straight to a long, so the caller must pass
            // viewMemberId for view dimensions.
            long viewMemberId = (long) this.getView().getFormShowParameter().getCustomParam("viewMemberId");

            this.getView().getPageCache().put("viewMemberId", String.valueOf(viewMemberId));
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(viewMemberId, "eb_viewmember");
            long parentViewId = dynamicObject.getLong("parent.id");
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentViewId, "eb_viewmember");
            String aggoprt = dynamicObject.getString("aggoprt");

            // The view tree links view members, while the form's parent field holds a base member,
            // so the parent view member's memberid is what gets written to "parent".
            Long parentId = parent.getLong("memberid");


            // Referenced members get their identity fields locked through setEnable. When the
            // member is an inner reference and its parent is one too, the else-if re-tests this
            // member's own source, which holds here, so aggregation is locked as well.
            if (ViewMemberSourceEnum.INNER_REF.getIndex().equals(dynamicObject.getString("membersource"))) {

                if (!ViewMemberSourceEnum.INNER_REF.getIndex().equals(parent.getString("membersource"))) {

                    setEnable(ViewMemberSourceEnum.INNER_REF);
                } else if (ViewMemberSourceEnum.INNER_REF.getIndex().equals(dynamicObject.getString("membersource"))) {
                    setEnable(ViewMemberSourceEnum.INNER_REF);
                    this.getView().setEnable(Boolean.FALSE, "aggoprt");
                } else if (ViewMemberSourceEnum.PRESET.getIndex().equals(dynamicObject.getString("membersource"))) {
                    setEnable(ViewMemberSourceEnum.INNER_REF);
                    this.getView().setEnable(Boolean.FALSE, new String[]{"aggoprt", "baritemaddlevel", "bar_save"});
                }
            }//关联内部的
            else if (ViewMemberSourceEnum.OUTER_REF.getIndex().equals(dynamicObject.getString("membersource"))) {
                setEnable(ViewMemberSourceEnum.OUTER_REF);
            }


            // These values overwrite what was loaded from the base member, so the form shows the
            // view-specific name, codes, position in the tree and aggregation setting.
            this.getModel().setValue("name", dynamicObject.getString("name"));
            this.getModel().setValue("shownumber", dynamicObject.getString("shownumber"));
            this.getModel().setValue("isleaf", dynamicObject.getString("isleaf"));
            this.getModel().setValue("level", dynamicObject.getString("level")); //层级
            this.getModel().setValue("dseq", dynamicObject.getString("dseq")); //显示序号
            this.getModel().setValue("longnumber", dynamicObject.getString("longnumber")); //最长编码
            this.getModel().setValue("parent", parentId);//上级成员
            this.getModel().setValue("aggoprt", aggoprt);//是否汇总

            // Only the Entity dimension carries the merge-organisation flag, so it is copied just
            // for that dimension.
            if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                this.getModel().setValue("mergernode", Boolean.valueOf(dynamicObject.getBoolean("mergernode")));   //合并组织
            }
            this.getModel().setValue("disable", Boolean.valueOf(dynamicObject.getBoolean("disable")));   //是否禁用
            this.getModel().setValue("showchildren", Boolean.valueOf(dynamicObject.getBoolean("showchildren")));   //是否显示下级
        }

        // In EB the display code is not editable, whatever the dimension.
        if (isEB()) {
            this.getView().setEnable(Boolean.FALSE, "shownumber");

        }

    }

    /**
     * Locks the identity fields of a referenced member (number, display code, name, short name,
     * description) and keeps aggregation editable. Inner references also lock "disable", and on
     * the Entity dimension they lock currency, merge flag, owner, executor and the custom-property
     * tab. Outer references on Entity lock the same Entity fields except "mergernode".
     */
    private void setEnable(ViewMemberSourceEnum viewMemberSourceEnum) {
        this.getView().setEnable(Boolean.FALSE, "number");

        this.getView().setEnable(Boolean.TRUE, "aggoprt");

        this.getView().setEnable(Boolean.FALSE, "shownumber");

        this.getView().setEnable(Boolean.FALSE, new String[]{"name", "simplename", "description"});

        if (viewMemberSourceEnum == ViewMemberSourceEnum.INNER_REF) {
            this.getView().setEnable(Boolean.FALSE, "disable");//禁用字段不可编辑
            if (kd.epm.eb.common.enums.SysDimensionEnum.Entity.getNumber().equals(getDimensionNumber())) {
                this.getView().setEnable(Boolean.FALSE, "currency", "mergernode", "owner", "executor", "customproperty");
            }
        } else if (viewMemberSourceEnum == ViewMemberSourceEnum.OUTER_REF) {
            if (kd.epm.eb.common.enums.SysDimensionEnum.Entity.getNumber().equals(getDimensionNumber())) {
                this.getView().setEnable(Boolean.FALSE, "currency", "owner", "executor", "customproperty");
            }
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        try {
            super.afterBindData(e);
            OperationStatus os = this.getView().getFormShowParameter().getStatus();
            if (OperationStatus.EDIT.equals(os)) {
                // Once a member exists its number cannot be changed from this form.
                this.getView().setEnable(Boolean.FALSE, new String[] { "number" });
            }
            String dimensionNumber = getDimensionNumber();

            // AuditTrail keeps aggregation editable only under BGMD. Entity always keeps it
            // editable.
            boolean bgmdAuditTrailAggFlag = "AuditTrail".equals(dimensionNumber) && isBGMD();
            boolean entityAggFlag =kd.epm.eb.common.enums.SysDimensionEnum.Entity.getNumber().equals(dimensionNumber);
            //平台预置的维度禁用是否汇总，Account、ChangeType、Entity及BGMD的AuditTrail除外
            if (!"Account".equals(dimensionNumber)&&!"ChangeType".equals(dimensionNumber) && (!bgmdAuditTrailAggFlag)&&!entityAggFlag && isSysDim()) {

                this.getView().setEnable(Boolean.FALSE, new String[] { "aggoprt" });
            }

            // focusNode is set by loadCustomPropertyTree during data loading. Focusing it again
            // after binding makes the client show the first category as selected.
            if (focusNode != null) {
                TreeView treeView = this.getControl(tree_customtree);
                treeView.focusNode(focusNode);
            }
            this.getView().setEnable(Boolean.FALSE, "parent");//上级禁用
            // "disable" is hidden only for preset dimensions outside Entity, Account, DataType,
            // Version and InternalCompany. It stays visible for those five and for every
            // user-defined dimension.
            if (!kd.epm.eb.common.enums.SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)
                    && !kd.epm.eb.common.enums.SysDimensionEnum.Account.getNumber().equals(dimensionNumber)
                    && !kd.epm.eb.common.enums.SysDimensionEnum.DataType.getNumber().equals(dimensionNumber)
                    && !kd.epm.eb.common.enums.SysDimensionEnum.Version.getNumber().equals(dimensionNumber)
                    && !kd.epm.eb.common.enums.SysDimensionEnum.InternalCompany.getNumber().equals(dimensionNumber)
                    && isSysDim()) {
                this.getView().setVisible(Boolean.FALSE, "disable");//禁用字段不可见
            } else {
                this.getView().setVisible(Boolean.TRUE, "disable");//禁用字段可见
            }

            // The disable value is unboxed directly. Disable date and disabler are shown only
            // while the member is disabled.
            Boolean disable = (Boolean) this.getModel().getValue("disable");//按是否禁用显示禁用日期、禁用人
            if (disable) {
                this.getView().setVisible(Boolean.TRUE, "disabledate", "disabler");
            } else {
                this.getView().setVisible(Boolean.FALSE, "disabledate", "disabler");
            }
            // Clears the changed flag again because enabling and focusing above can touch the
            // model.
            this.getModel().setDataChanged(false);
        } catch (KDBizException comE) {

            throw comE;
        } catch (final Exception e2) {

            log.error((Throwable)e2);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75",
                    "epm-eb-formplugin", new Object[] { RequestContext.get().getTraceId() }));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Both toolbars report to itemClick, where "bar_close" closes the form.
        this.addItemClickListeners(new String[] {"advcontoolbarap1","tbmain"});//工具条项

        BasedataEdit basedataEdit = this.getControl("parent");
        // The parent control may be missing from a layout, so the F7 listener is attached only
        // when it exists.
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }

        F7SelectedList selectedList = this.getControl(customselected);
        selectedList.addF7SelectedListRemoveListener(this);
        // The same handler serves single remove and remove-all; RemoveClick tells them apart by a
        // null parameter.
        selectedList.addF7SelectedListRemoveAllListener(this);

        EntryGrid entryGrid = this.getControl(entry_customvalues);
        // Clicking a row in the custom-value grid selects that value for the focused property (see
        // entryRowClick).
        entryGrid.addRowClickListener(this);

        this.addClickListeners(new String[] {"btn_setproperty"});


    }

    /**
     * 属性改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            super.propertyChanged(e);
            // Reacts only to "parent" and "disable"; every other property goes to the superclass
            // alone.
            String key = e.getProperty().getName();
            if ("parent".equals(key)) {
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("parent");
                if (dynamicObject != null) {
                    // A child sits one level below its parent; for example, choosing a parent at
                    // level 3 sets this member's level to 4. A cleared parent leaves the level
                    // unchanged.
                    int level = dynamicObject.getInt("level");
                    this.getModel().setValue("level", Integer.valueOf(level + 1));
                }
            }
            else if ("disable".equals(key)) {
                Boolean disable = (Boolean)this.getModel().getValue("disable");
                // Switching disable on stamps the current time and user. Switching it off only
                // hides the two fields and keeps their old values.
                if (disable) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"disabledate","disabler"});
                    this.getModel().setValue("disabledate", TimeServiceHelper.now());
                    this.getModel().setValue("disabler", UserUtils.getUserId());
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"disabledate","disabler"});
                }
            }

        } catch (KDBizException comE) {

            throw comE;
        } catch (final Exception e2) {

            log.error((Throwable)e2);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75",
                    "epm-eb-formplugin", new Object[] { RequestContext.get().getTraceId() }));
        }
    }

    /**
     * 按钮点击事件
     */
    @Override
    public void click(EventObject evt) {
        try {
            super.click(evt);
            String key = ((Control) evt.getSource()).getKey();
            // Only the "btn_setproperty" button is handled; it opens the custom-property
            // maintenance dialog.
            if ("btn_setproperty".equals(key)) {
                defendCustomProperty();
            }
        } catch (KDBizException comE) {

            throw comE;
        } catch (final Exception e2) {

            log.error((Throwable)e2);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75",
                    "epm-eb-formplugin", new Object[] { RequestContext.get().getTraceId() }));
        }
    }

    /**
     * 工具条点击事件监听
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            super.itemClick(evt);

            String key = evt.getItemKey();
            ((ClientViewProxy) this.getView().getService(IClientViewProxy.class)).removeAction("showConfirm");
            if ("bar_close".equals(key)) {
                this.getView().close();
            }
        } catch (KDBizException comE) {

            throw comE;
        } catch (final Exception e2) {

            log.error((Throwable)e2);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75",
                    "epm-eb-formplugin", new Object[] { RequestContext.get().getTraceId() }));
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        try {
            super.beforeDoOperation(args);
            // checkEbMembPerm returns an empty string when the action is allowed. A non-empty
            // message shows a tip and cancels, but the method carries on preparing the operation
            // instead of returning.
            String error = checkEbMembPerm(args.getSource());
            if (!error.equals("")) {
                this.getView().showTipNotification(error);
                args.setCancel(true);
            }
            String operateKey = ((FormOperate) args.getSource()).getOperateKey();
            if ("save".equals(operateKey) || "addcontinue".equals(operateKey)) {
                // The raw number and display code are cached before they fill each other, so
                // afterDoOperation can restore them if validation fails. Example: number empty and
                // shownumber "A01" sends number "A01", and a failed save puts number back to
                // empty.
                this.getPageCache().put("currNumber", (String) this.getModel().getValue("number"));
                this.getPageCache().put("showNumber", (String) this.getModel().getValue("shownumber"));

                if (StringUtils.isEmpty((String) this.getModel().getValue("number"))){
                    this.getModel().setValue("number",  this.getModel().getValue("shownumber")) ;

                }
                if (StringUtils.isEmpty((String) this.getModel().getValue("shownumber"))){
                    this.getModel().setValue("shownumber",  this.getModel().getValue("number")) ;

                }
                ((FormOperate) args.getSource()).getOption().setVariableValue("viewId", getViewId().toString());
//                如果是新增则单独处理
                if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
                    // In add mode the caller must pass "id", because toString is called on it
                    // directly.
                    Object id = this.getView().getFormShowParameter().getCustomParam("id");
                    ((FormOperate) args.getSource()).getOption().setVariableValue("viewMemberId", id.toString());
                }else {
                    if (getViewMemberId() != null) {
                        ((FormOperate) args.getSource()).getOption().setVariableValue("viewMemberId", String.valueOf(getViewMemberId()));
                    }
                }

                DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");

                //如果上级成员被删除，给出友好提示
                if (parent == null || !QueryServiceHelper.exists(getBizEntityNumber(), parent.getLong("id"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("上级成员不存在，请检查。",
                            "DimensionMemberSaveValidator_12", "epm-eb-cube", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                // The display sequence is computed only for new members; edits keep their stored
                // dseq.
                if (OperationStatus.EDIT != status) {
                    int dseq;
                    /**
                     * 要计算出dSeq
                     */
                    if (isEB() || View.NoViewDimNums.contains(getDimensionNumber())){
                         dseq = DimensionServiceHelper.getDSeq(getParentId(), getTreeModelType());
                    } else {
                        dseq=DimensionServiceHelper.getDSeq(getParentId(),  "eb_viewmember",getViewId()) ;
                    }
                    this.getModel().setValue("dseq", dseq);

                }

            }

            /**
             * 自定义属性
             */
            DynamicObjectCollection rows = this.getModel().getEntryEntity(entry_customvalues);
            rows.forEach(row -> {
                row.getDataEntityState().setBizChanged(2, true);
            });
            this.getModel().updateEntryCache(rows);

            // BGMD copies the cached custom-property selection into "propertyentry". For other
            // apps the save is cancelled when the model's cube data source is offline.
            if (isBGMD()) {
                saveCustomProperty();//保存自定义属性
            } else {
                long modelId = getModelId();
                if (!OlapServiceHelper.checkIsOnlineByCube(modelId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据源链接不可用。", "DimensionMemberBaseEdit_6",
                            "epm-eb-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
            // Every operation that reaches this point writes status "C" and enable "1" into the
            // model.
            this.getModel().setValue("status", "C");
            this.getModel().setValue("enable", "1"); // 自定义的都是启用

        } catch (KDBizException comE) {

            throw comE;
        } catch (final Exception e2) {

            log.error((Throwable)e2);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75",
                    "epm-eb-formplugin", new Object[] { RequestContext.get().getTraceId() }));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        try {
            super.afterDoOperation(e);
            // With no operation result there is nothing to react to.
            if (e.getOperationResult() == null) {
                return;
            }
            String operateKey = e.getOperateKey();
            // On failed validation of a save, number and display code go back to what the user had
            // before beforeDoOperation filled them from each other.
            if (!e.getOperationResult().getValidateResult().isSuccess()) {

                if ("save".equals(operateKey)) {
                    this.getModel().setValue("number", (String) this.getPageCache().get("currNumber"));
                    this.getModel().setValue("shownumber", (String) this.getPageCache().get("showNumber"));
                }
                return;
            }
            // Only "save" and "addcontinue" reach the shared tail below. Other operation keys
            // return here.
            switch (operateKey) {
                case "save":
                    // After saving, the custom-property tree and the selected list are rebuilt
                    // from stored data.
                    if (isBGMD() && hasCustomProperty()) {
                        loadCustomPropertyTree();
                        loadCustomPropertySelected();
                    }
                    if (isEB()) {
                        this.getView().setEnable(Boolean.FALSE, "shownumber");

                    }

                    // For view dimensions the operation's message carries the saved view-member
                    // id. Caching it lets getViewMemberId find the new id on later saves.
                    if (e.getOperationResult().isSuccess() && !View.NoViewDimNums.contains(getDimensionNumber()) && !isEB()) {
                        String message = e.getOperationResult().getMessage();

                        if (StringUtils.isNotEmpty(message)) {
                            this.getView().getPageCache().put("viewMemberId", message);
                        }

                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功",
                                "DimensionMemberBaseEdit_9", "epm-eb-formplugin", new Object[0]));

                    }

                // "save" falls through from the case above to this break, so both keys continue
                // with the shared steps.
                case "addcontinue":
                    break;
                default:
                    return;
            }
            // A save keeps the form open in EDIT status with number locked. "addcontinue" instead
            // opens a fresh add form and closes this one.
            if ("save".equals(operateKey)) {
                this.getView().setEnable(Boolean.FALSE, new String[] { "number" });
                this.getPageCache().put("addcontinue", "0");
                this.getView().setStatus(OperationStatus.EDIT);
                IDataModel iDataModel = this.getModel();
                iDataModel.setDataChanged(false);

            } else {
                openNewPage();
            }

            // May update the parent's sub-member flag, because a parent that was a leaf now has a
            // child.
            mainSubUpdate();


            // Logs one entry per successful save or add-continue, naming the dimension and the
            // member number.
            String number = this.getModel().getValue("number").toString();
            MultiLangEnumBridge opName = new MultiLangEnumBridge("新增或修改成员", "DimensionMemberBaseEdit_0", "epm-eb-formplugin");
            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("已新增或修改维度“%1$s”的一个成员“%2$s”。", "DimensionMemberBaseEdit_1",
                    "epm-eb-formplugin");
            String[] opDescArgs = { getDimensionName(), number };
            writeLog(number, "save", opName, opDescription, opDescArgs);



            // Evicts the model cache so the next reader rebuilds it with the changed member.
            ModelCacheContext.removeModel(getModelId());



        } catch (KDBizException comE) {

            throw comE;
        } catch (final Exception e2) {

            log.error((Throwable)e2);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75",
                    "epm-eb-formplugin", new Object[] { RequestContext.get().getTraceId() }));
        }
    }

    private void mainSubUpdate() {
        // Runs only when a parent is set, that parent is still flagged as a leaf, and it has a
        // number. The parent number goes to updateSubSign with the "save" action; a parent id of 0
        // is skipped.
        if (this.getModel().getValue("parent") != null && ((DynamicObject)this.getModel().getValue("parent")).getBoolean("isleaf") && StringUtils.isNotEmpty(((DynamicObject)this.getModel().getValue("parent")).getString("number"))) {
            Long parentId = ((DynamicObject)this.getModel().getValue("parent")).getLong("id");
            if (parentId != 0L) {
                this.updateSubSign("save", ((DynamicObject)this.getModel().getValue("parent")).getString("number"), null);
            }
        }
    }


    /**
     *
     * 检查保存/添加子成员权限
     */
    private String checkEbMembPerm(Object operation) {
        // Only Save operations are checked. "addcontinue" is checked as ADDAGAIN against the
        // member id when there is no view member, otherwise against the parent. A save in EDIT
        // status is checked as EDIT against the view-member id, or against the member id when that
        // is missing or 0. Any other case returns an empty string, which callers read as allowed.
        if (operation instanceof Save) {
            //定义变量
            String operateKey = ((FormOperate) operation).getOperateKey();
            IDataModel dataModel = getModel();

            Long viewMemberId = getViewMemberId();
            long memberId;
            DimMembActionEnum actionEnum;
            //按钮类型
            if ("addcontinue".equals(operateKey)) {
                actionEnum = DimMembActionEnum.ADDAGAIN;
                //如果是添加子成员 获取上级成员
                if (viewMemberId == null || viewMemberId == 0L) {
                    memberId = Long.parseLong(dataModel.getValue("id").toString());
                } else {
                    memberId = ((DynamicObject) dataModel.getValue("parent")).getLong("id");
                }
            } else if ("save".equals(operateKey) && this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                actionEnum = DimMembActionEnum.EDIT;
                //如果是编辑 获取添加成员的id
                if (viewMemberId == null || 0L == getViewMemberId()) {
                    memberId = Long.parseLong(dataModel.getValue("id").toString());
                } else{
                    memberId = viewMemberId;
                }
            } else {
                return "";
            }

            long modelId = ((DynamicObject) dataModel.getValue("model")).getLong("id");
            long dimensionId = getDimensionId();

            DimManagerInfo dimInfo ;
            // EB and no-view dimensions are checked by base-member id. View dimensions are checked
            // by view-member id together with the view id.
            if (View.NoViewDimNums.contains(getDimensionNumber())||isEB()) {
                dimInfo = new DimManagerInfo(modelId, dimensionId, memberId);
            } else {
                dimInfo = new DimManagerInfo(getModelId(), dimensionId, getViewMemberId(), getViewId());
            }
            // The action built for "btn_editmember" runs its pre-check, and its result string is
            // the message returned to beforeDoOperation.
            IAction action = ActionFactory.getMemberPermAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo, "btn_editmember", actionEnum);
            action.beforeAction();
            return action.getResult();
        }
        return "";
    }

    /**
     * 关闭窗口弹出事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        try {
            // Before this form closes, the page named by the "parentpageid" parameter is refreshed
            // so it shows the saved member.
            super.beforeClosed(e);
            this.refreshEbTemplateListView();


        } catch (KDBizException comE) {

            throw comE;
        } catch (final Exception e2) {

            log.error((Throwable)e2);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75",
                    "epm-eb-formplugin", new Object[] { RequestContext.get().getTraceId() }));
        }
    }

    private void refreshEbTemplateListView() {
        CloseCallBackUtil.reSetParentView(this.getView(), (String) this.getView().getFormShowParameter().getCustomParam("parentpageid"));
    }

    /**
     * 初始化参数
     */
    public void initbefore() {
        // Seeds model, dimension, leaf flag, level and parent for a new member from the caller's
        // custom parameters.
        Long modelId = this.getModelId();
        long dimensionId = this.getDimensionId();
        this.getModel().setValue("model", modelId);
        this.getModel().setValue("dimension", Long.valueOf(dimensionId));
        // A new member has no children yet, so it starts as a leaf.
        this.getModel().setValue("isleaf", Integer.valueOf(1));
        int level = 1;

        // The level parameter arrives as a string; for example "3" gives level 3. When it is empty
        // the level stays 1.
        String _level = (String) this.getView().getFormShowParameter().getCustomParam("level");
        if (StringUtils.isNotEmpty(_level)) {
            level = Integer.parseInt(_level);
        }
        Dimension dimension = getIModelCacheHelper().getDimension(dimensionId);
        String openTarget = (String) this.getView().getFormShowParameter().getCustomParam("addcontinue");

        Object parentVidStr;
        Long parentVid;
        Long parentMemberId;
        // The meaning of "parentId" depends on the dimension. It is a base-member id for EB and
        // no-view dimensions, and a view-member id otherwise, in which case it is resolved through
        // eb_viewmember to the base member.
        if (View.NoViewDimNums.contains(dimension.getNumber())||isEB()) {
            parentMemberId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("parentId").toString());
        }else {
            //根据上级视图成员id找到成员id
            parentVidStr = this.getView().getFormShowParameter().getCustomParam("parentId");

            parentVid = IDUtils.toLong(parentVidStr);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(parentVid,"eb_viewmember");
            parentMemberId = dynamicObject.getLong("memberid");
        }


        // Any value other than "0" counts, including a missing parameter. openNewPage passes "1"
        // along with the previous member's serialized properties in "map".
        if (!"0".equals(openTarget)) {
            String map = (String) this.getView().getFormShowParameter().getCustomParam("map");
            if (map != null) {
                // The map holds every property of the previous member. The base
                // setContinueAddDefaultValue copies only "aggoprt" from it.
                Map<String, Object> temp = (Map)SerializationUtils.deSerializeFromBase64(map);
                setContinueAddDefaultValue(temp);
            }
        }
        // Level is written after parent, so the value from the level parameter (or 1) is the one
        // that stays.
        this.getModel().setValue("parent", parentMemberId);
        this.getModel().setValue("level", Integer.valueOf(level));


    }



    // 获取视图成员ID
    protected Long getViewMemberId() {

        // Resolution order: page cache (set on load or after save), then the viewMemberId
        // parameter, then the "id" parameter, and finally a lookup of the view member for this
        // base member's primary key in the current view.
        String viewMemberIdString = this.getView().getPageCache().get("viewMemberId");

        if(!StringUtils.isEmpty(viewMemberIdString)){
            return IDUtils.toLong(viewMemberIdString);
        }
        Object viewMemberId = this.getView().getFormShowParameter().getCustomParam("viewMemberId");
        if (viewMemberId != null) {
            return IDUtils.toLong(viewMemberId);
        }

        viewMemberId = this.getView().getFormShowParameter().getCustomParam("id");
        if (viewMemberId != null) {
            return IDUtils.toLong(viewMemberId);
        }

        return ViewMemberManager.getInstance().getViewMemberByDimMemberId(getModelId(), getDimensionId(),
                getViewId(), IDUtils.toLong(getModel().getDataEntity().getPkValue()));
    }

    /**
     * 获取上级 ID
     * 简单 eb 共用该 plugin
     */
    private Long getParentId() {
        // EB and no-view dimensions read the parent's id from the model. Other dimensions return
        // the "parentId" custom parameter cast to Long, which is a view-member id and must already
        // be a Long.
        if (isEB() || View.NoViewDimNums.contains(getDimensionNumber())) {
            return ((DynamicObject) this.getModel().getValue("parent")).getLong("id");
        } else {
            return (Long) this.getView().getFormShowParameter().getCustomParam("parentId");
        }
    }

    /**
     * 新增下一个
     */
    protected void openNewPage() {
        // Copies the value of every property of the current entity into a map. The map is
        // serialized to Base64 and passed as "map", which initbefore hands to
        // setContinueAddDefaultValue on the new page.
        DataEntityPropertyCollection procol = this.getModel().getDataEntityType().getProperties();
        DynamicObject dot = this.getModel().getDataEntity();
        Map<String, Object> teMap = new HashMap(16);
        for (IDataEntityProperty iDataEntityProperty : procol) {
            String name = iDataEntityProperty.getName();
            teMap.put(name, dot.get(name));
        }


        long dimensionid = getDimensionId();


        String dimensionName = getDimensionName();
        String memberKey = getTreeModelType();
        long modelId = getModelId();

        String pageId = (String) this.getView().getFormShowParameter().getCustomParam("pageid");
        String level = this.getModel().getValue("level").toString();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(memberKey);
        showParameter.setCustomParam("viewMemberId", getViewMemberId());
        // parentId and id both get the current parent, so the next member is added as a sibling
        // under the same parent.
        showParameter.setCustomParam("parentId", getParentId());
        showParameter.setCustomParam("id", getParentId());
        showParameter.setCustomParam("dimensionName", dimensionName);
        showParameter.setCustomParam("memberKey", memberKey);
        showParameter.setCustomParam("model", String.valueOf(modelId));
        showParameter.setCustomParam("dimensionId", dimensionid);
        showParameter.setCustomParam("dimensionNumber", getDimensionNumber());
        showParameter.setCustomParam("viewId", getViewId());
        showParameter.setCustomParam("isSysDim", isSysDim() ? "1" : "0");
        showParameter.setCustomParam("addcontinue", "1");
        showParameter.setCustomParam("map", SerializationUtils.serializeToBase64(teMap));

        // The account tree also gets the parent number, and under BGMD the dataset id, which
        // requires "dataset" to be set.
        if ("epm_accountmembertree".equals(memberKey)) {
            if (isBGMD()) {
                DynamicObject dataset = (DynamicObject) getModel().getValue("dataset");
                showParameter.setCustomParam("dataset", dataset.getString("id"));
            }
            showParameter.setCustomParam("parentNumber", getModel().getValue("number"));

        }
        showParameter.setCustomParam("pageid", pageId);
        showParameter.setParentPageId(pageId);
        showParameter.setCustomParam("level", level);


        // When the dimension has no name, the caption falls back to the preset dimension's Chinese
        // name looked up by tree key. requireNonNull throws if that key matches no preset
        // dimension.
        if (StringUtils.isEmpty(dimensionName)) {
            dimensionName = ((kd.epm.eb.common.enums.SysDimensionEnum) Objects.requireNonNull(kd.epm.eb.common.enums.SysDimensionEnum.getEnumByTreeNumber(memberKey)))
                    .getChineseName();
        }

        showParameter.setCaption(ResManager.loadResFormat("%1成员", "DimensionMemberBaseEdit_3",
                "epm-eb-formplugin", new Object[] { dimensionName }));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        // The new page reuses the caller's close callback, so the page that opened this form is
        // notified when the new page closes.
        showParameter.setCloseCallBack(this.getView().getFormShowParameter().getCloseCallBack());
        this.getView().showForm(showParameter);

        // This form closes right after the next one is shown, leaving one member form open per
        // tab.
        this.getView().close();
    }



        /**
         * 隐藏控件
         */
        private void hiddenElements() {//隐藏自定义属性
            // The custom-property tab always starts hidden; initCustomProperty shows it again when
            // the dimension has custom properties and the app is not EB.
            this.getView().setVisible(Boolean.FALSE, new String[] { customProperty });
            //隐藏存储类
            if (isBGMD()) {
                // BGMD members do not show the storage type field.
                this.getView().setVisible(Boolean.FALSE, "storagetype");
            }
            if (this.isEB()) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"number"}); // 编码不可以编辑
            }
        }

    /**
     * f7事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        try {
            // Only the "parent" field is handled. The setParentFilter hook runs first, then a
            // single-select member F7 for the current dimension replaces the default base-data
            // list.
            String key = evt.getProperty().getName();
            if ("parent".equals(key)) {
                setParentFilter(evt);

                if (evt.getSource() instanceof BasedataEdit) {
                    BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();

                    String controlKey = basedataEdit.getKey();
                    MemberF7Parameter f7Param = null;
                    Long modelId = getModelId();

                    // getCurrentDimNumber ignores the control key here and always returns the
                    // form's own dimension number.
                    f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, getCurrentDimNumber(controlKey)),
                            ListSelectedRow.class.getName());
                    NewF7Utils.openF7(evt, f7Param);
                }
            }
        } catch (KDBizException comE) {

            throw comE;
        } catch (final Exception e2) {

            log.error((Throwable) e2);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75",
                    "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        String dimNum = getDimensionNumber();
        return dimNum;
    }

    /**
     * Empty hook; subclasses can narrow the parent F7.
     */
    protected void setParentFilter(BeforeF7SelectEvent evt) {
    }

    /**
     * Receives the previous member's property map on "add continue"; the base version carries over
     * only the aggregation setting.
     */
    protected void setContinueAddDefaultValue(Map<String, Object> temp) {
        this.getModel().setValue("aggoprt", temp.get("aggoprt"));
    }

    /* 初始化自定义属性 */
    protected void initCustomProperty() {
        // EB and dimensions without custom properties keep the tab hidden and load nothing.
        if (isEB() || !hasCustomProperty()) {
            return;
        }

        this.getView().setVisible(Boolean.TRUE, new String[] { customProperty });
        //加载自定义属性
        loadCustomPropertyTree();
        //加载已选择值
        loadCustomPropertySelected();
    }

    //检查是否有自定义属性
    protected boolean hasCustomProperty() {
        return CustomPropertyUtils.hasCustomProperty(getDimensionNumber());
    }

    /* 树上第一个自定义属性 */
    private TreeNode focusNode = null;

    /**
     * Builds a one-level tree of the dimension's custom properties ordered by dseq under a root
     * node with id "root". It focuses the first one, remembers it in focusNode and loads that
     * property's values. When there are no properties it returns early, leaving the previous tree
     * and focusNode unchanged.
     */
    protected void loadCustomPropertyTree() {
        //加载当前维度的自定义属性，默认选中第一个
        QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
        qfBuilder.add("dimension", "=", getDimensionId());

        DynamicObjectCollection properties = QueryServiceHelper.query("eb_customproperty", "id,number,name", qfBuilder.toArray(), "dseq");
        if (properties.size() == 0) {
            return;
        }

        //创建树数据
        TreeNode root = new TreeNode("", "root", "");
        root.setIsOpened(true);
        for (DynamicObject property : properties) {
            root.addChild(new TreeNode("root", property.getString("id"), property.getString("name")));
        }

        //创建tree
        TreeView treeView = this.getControl(tree_customtree);
        treeView.deleteAllNodes();
        treeView.addNode(root);

        //focus第一个节点，并加载value
        focusNode = (TreeNode) root.getChildren().get(0);
        treeView.focusNode(focusNode);
        loadCustomPropertyValue(focusNode.getId());
    }

    //加载自定义属性值
    protected void loadCustomPropertyValue(String customPropertyId) {
        // Remembers the changed flag so that refilling the grid while browsing categories does not
        // mark the member as edited.
        boolean dataChanged = this.getModel().getDataChanged();
        //清空数据
        this.getModel().deleteEntryData(entry_customvalues);

        //查询自定义属性值
        QFBuilder qfBuilder = new QFBuilder("property", "=", Long.valueOf(customPropertyId));
        DynamicObjectCollection propertyValues = QueryServiceHelper.query("eb_custompropertyvalue", "id,name,number,property", qfBuilder.toArray());
        if (propertyValues.size() == 0) {
            return;
        }

        //创建行
        int[] rows = this.getModel().batchCreateNewEntryRow(entry_customvalues, propertyValues.size());
        for (int row : rows) {
            DynamicObject entryRow = this.getModel().getEntryRowEntity(entry_customvalues, row);
            entryRow.set("customnumber",  ((DynamicObject) propertyValues.get(row)).getString("number"));
            entryRow.set("customname",  ((DynamicObject) propertyValues.get(row)).getString("name"));
            entryRow.set("id",  ((DynamicObject) propertyValues.get(row)).getString("id"));
        }
        this.getView().updateView(entry_customvalues);
        this.getModel().setDataChanged(dataChanged);
    }

    //加载已选择自定义属性
    protected void loadCustomPropertySelected() {
        //初始化数据
        Map<String, List<String>> map = new LinkedHashMap<>(16);

        DynamicObjectCollection propertyentry = this.getModel().getEntryEntity("propertyentry");
        if (propertyentry != null && propertyentry.size() > 0) {
            for (DynamicObject value : propertyentry) {
                DynamicObject propertyvalue = value.getDynamicObject("propertyvalue");
                if (propertyvalue == null) {
                    continue;
                }

                List<String> list = new ArrayList<>(4);
                list.add(propertyvalue.getString("id"));
                String sb = propertyvalue.getString("property.name") + ':' + propertyvalue.getString("name");
                list.add(sb);
                map.put(propertyvalue.getString("property.id"), list);
            }
        }

        //设置f7 list内容
        setCustomselected(map);

        //把数据放入缓存
        this.getPageCache().put(cache_selectedProperties, SerializationUtils.serializeToBase64(map));
    }

    /**
     * Each list item's key is the property id and its text is the second element of the list, so a
     * remove event reports the property id.
     */
    protected void setCustomselected(Map<String, List<String>> map) {
        F7SelectedList f7List = this.getControl(customselected);
        f7List.removeAllItems();
        List<ValueTextItem> valueTextItems = new ArrayList<>(10);
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            List<String> value = entry.getValue();
            ValueTextItem item = new ValueTextItem(entry.getKey(), value.get(1));
            valueTextItems.add(item);
        }
        f7List.addItems(valueTextItems);
    }

    //保存自定义属性
    protected void saveCustomProperty() {
        // Replaces every row of "propertyentry" with one row per cached property. Each row gets
        // only the value id (element 0), in map order; for example, two entries fill rows 0 and 1.
        // An empty map leaves the entry empty.
        if (isEB() || !hasCustomProperty()) {
            return;
        }

        //获取数据
        Map<String, List<String>> selectedValues = (Map<String, List<String>>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(cache_selectedProperties));

        //清空数据
        this.getModel().deleteEntryData("propertyentry");
        if (selectedValues.size() == 0) {
            return;
        }

        //创建行
        this.getModel().batchCreateNewEntryRow("propertyentry", selectedValues.size());

        int row = 0;
        for (Map.Entry<String, List<String>> entry : selectedValues.entrySet()) {
            this.getModel().setValue("propertyvalue", Long.valueOf(entry.getValue().get(0)), row);
            row++;
        }
    }

    /**
     * 自定义属性树节点点击事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        try {
            TreeView tree = (TreeView) evt.getSource();
            String key = tree.getKey();
            // Ignores clicks that leave no focused node, and reloads values only for the
            // custom-property tree.
            String focusNodeId = tree.getTreeState().getFocusNodeId();
            if (focusNodeId == null) {
                return;
            }

            if (tree_customtree.equals(key)) {
                loadCustomPropertyValue(focusNodeId);
            }
        } catch (KDBizException comE) {

            throw comE;
        } catch (final Exception e2) {

            log.error((Throwable)e2);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75",
                    "epm-eb-formplugin", new Object[] { RequestContext.get().getTraceId() }));
        }
    }
    /**
     * 自定义属性值选择事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        try {
            EntryGrid entryGrid = (EntryGrid) evt.getSource();
            String key = entryGrid.getKey();
            int row = evt.getRow();
            // A negative row index means no data row was clicked.
            if (row < 0) {
                return;
            }

            if (entry_customvalues.equals(key)) {
                Dimension dimension = getIModelCacheHelper().getDimension(getDimensionId());

                // Values of inner- and outer-referenced view members cannot be changed here, so
                // clicks on them are ignored.
                if (!View.NoViewDimNums.contains(dimension.getNumber())&& !isEB()) {
                    // Cast to Long, so this parameter must be a Long when it is present.
                    Long viewMemberId = (Long) this.getView().getFormShowParameter().getCustomParam("viewMemberId");
                    if (viewMemberId != null) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(viewMemberId, "eb_viewmember");
                        if (org.apache.commons.lang3.StringUtils.equalsAny(dynamicObject.getString("membersource"),
                                ViewMemberSourceEnum.INNER_REF.getIndex(),
                                ViewMemberSourceEnum.OUTER_REF.getIndex())) {

                            return;
                        }
                    }
                }


                //取出缓存数据
                Map<String, List<String>> selected = (Map<String, List<String>>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(cache_selectedProperties));
                //获取当前行数据
                DynamicObject object = this.getModel().getEntryRowEntity(key, row);

                // The property a value belongs to is taken from the focused tree node; without a
                // focused node the user is asked to choose a category.
                Map<String, Object> focusNode = getFocusNodeProperties();
                if (focusNode == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择自定义属性分类。",
                            "DimensionMemberBaseEdit_8", "epm-eb-formplugin", new Object[0]));
                    return;
                }

                String propertyId = focusNode.get("id").toString();
                String propertyName = focusNode.get("text").toString();


                String customid = object.getString("id");

                //判断值决定从已选择map中移除还是添加
                List<String> values = selected.get(propertyId);
                // Each property holds at most one value. Clicking the value already chosen does
                // nothing, while clicking another value of the same property replaces it. For
                // example, with P1 holding v1, clicking v2 leaves P1 holding v2.
                if (values != null) { //已经存在
                    if (values.get(0).equals(customid)) { //选中相同行
                        return;
                    } else {
                        selected.remove(propertyId);
                    }
                }


                //添加数据
                List<String> newSelected = new ArrayList<>(4);
                newSelected.add(customid);

                // The display text follows the same "propertyName:valueName" form that
                // loadCustomPropertySelected builds.
                String sb = propertyName + ':' + object.getString("customname");
                newSelected.add(sb);

                selected.put(propertyId, newSelected);


                //重新构建f7 list内容
                setCustomselected(selected);

                //重新构建缓存数据
                this.getPageCache().put(cache_selectedProperties, SerializationUtils.serializeToBase64(selected));
            }

        } catch (KDBizException comE) {

            throw comE;
        } catch (final Exception e2) {

            log.error((Throwable)e2);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75",
                    "epm-eb-formplugin", new Object[] { RequestContext.get().getTraceId() }));
        }
    }

    private Map<String, Object> getFocusNodeProperties() {
        TreeView leftTree = (TreeView) getControl(tree_customtree);
        return leftTree.getTreeState().getFocusNode();
    }

    /**
     * remove事件
     */
    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        try {
            // A null parameter comes from remove-all and clears the whole selection. Otherwise the
            // parameter is the property id used as the item key in setCustomselected.
            Object param = evt.getParam();
            //取出缓存数据
            Map<String, List<String>> selected = (Map<String, List<String>>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(cache_selectedProperties));

            if (param == null) { //清空操作
                selected.clear();
            } else { //remove 这个key
                String removeIds = param.toString();
                selected.remove(removeIds);
            }

            //重新构建缓存数据
            this.getPageCache().put(cache_selectedProperties, SerializationUtils.serializeToBase64(selected));
        } catch (KDBizException comE) {

            throw comE;
        } catch (final Exception e2) {

            log.error((Throwable)e2);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75",
                    "epm-eb-formplugin", new Object[] { RequestContext.get().getTraceId() }));
        }
    }

    private void defendCustomProperty() {
        // Opens the maintenance dialog modally with the model, dimension, member and entity key.
        // The "defendCustomProperty" callback id makes closedCallBack reload the property tree
        // when the dialog closes.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_setcustomproperty");
        showParameter.setCustomParam("model", String.valueOf(getModelId()));
        showParameter.setCustomParam("dimensionId", getDimensionId());
        showParameter.setCustomParam("memberId", this.getModel().getValue("id"));
        showParameter.setCustomParam("dataMeta", getBizEntityNumber());
        showParameter.setCustomParam("membernumber", this.getModel().getValue("number"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "defendCustomProperty");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 对话页面返回事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        try {
            super.closedCallBack(evt);
            String actionId = evt.getActionId();
            // Only the property tree and its first category's values are reloaded; the cached
            // selection is left as it was.
            if ("defendCustomProperty".equals(actionId)) {
                loadCustomPropertyTree();
            }
        } catch (KDBizException comE) {

            throw comE;
        } catch (final Exception e2) {

            log.error((Throwable)e2);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75",
                    "epm-eb-formplugin", new Object[] { RequestContext.get().getTraceId() }));
        }
    }


    @Override
    public Long getModelId() {
        // Prefers the model's "model_id". When that is not set, the "model" parameter is used,
        // accepting either a String (parsed) or a Long.
        Long modelId = (Long)this.getModel().getValue("model_id");

        if (IDUtils.isNotNull(modelId)){
            return  modelId;
        }

        //获取菜单维度的时候 无成员id的时候返回 为字符串的模型id

        Object customParam = this.getView().getFormShowParameter().getCustomParam("model");
        if(customParam instanceof  String){
            return Long.valueOf(customParam.toString());
        }else {
            return (Long)customParam;
        }

    }

    protected Long getDimensionId() {

        // Prefers "dimension_id" from the model and otherwise parses the "dimensionId" parameter,
        // which must be present.
        Long dimensionId = (Long)this.getModel().getValue("dimension_id");
        if (IDUtils.isNotNull(dimensionId)){
            return  dimensionId;
        }


        Object customParam = this.getView().getFormShowParameter().getCustomParam("dimensionId");

        return Long.valueOf(customParam.toString());
    }

    protected String getDimensionName() {

        // The "dimension" object must already be set in the model; only an empty name falls back
        // to the "dimensionName" parameter.
        DynamicObject dimension = (DynamicObject)this.getModel().getValue("dimension");
        String dimensionName = dimension.getString("name");
        if (StringUtils.isNotEmpty(dimensionName)){
            return dimensionName;
        }
        return (String) this.getView().getFormShowParameter().getCustomParam("dimensionName");
    }

    protected String getDimensionNumber() {

        // Same rule as getDimensionName: the dimension object must exist, and an empty number
        // falls back to the "dimensionNumber" parameter.
        DynamicObject dimension = (DynamicObject)this.getModel().getValue("dimension");
        String dimensionNumber = dimension.getString("number");
        if (StringUtils.isNotEmpty(dimensionNumber)){
            return dimensionNumber;
        }
        return (String) this.getView().getFormShowParameter().getCustomParam("dimensionNumber");
    }

    protected Long getViewId() {
        // A missing "viewId" gives 0, and "0" is replaced by the dimension's base view. Any other
        // value is parsed; for example "123" gives 123.
        Object customParam = this.getView().getFormShowParameter().getCustomParam("viewId");
        if(customParam==null){
            return  0L;
        }
        String viewId=customParam.toString();

        if ("0".equals(viewId)) {
            return DimensionViewServiceHelper.getInstance().queryBaseViewId(getModelId(), getDimensionId());
        }
        return Long.valueOf(viewId);
    }

    /**
     * 是否系统预置维度
     * @return 是：true
     */
    protected boolean isSysDim() {
        // A dimension is preset when its number matches an entry of the common SysDimensionEnum.
        String dimensionNumber = getDimensionNumber();
        if (kd.epm.eb.common.enums.SysDimensionEnum.getEnumByNumber(dimensionNumber) != null) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    protected String getTreeModelType() {
        // Uses the "memberKey" parameter when given, otherwise the dimension's membermodel from
        // epm_dimension. The result may still be null when neither exists.
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("memberKey");
        if (StringUtils.isEmpty(entityNumber)) {
            long dimensionId = getDimensionId();
            DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id, membermodel", new QFilter[] { new QFilter("id", "=", Long.valueOf(dimensionId)) });
            if (dimension != null) {
                entityNumber = dimension.getString("membermodel");
            }
        }
        return entityNumber;
    }


    /**
     * Fills empty fields of a loaded member: storage type becomes "2", display code copies the
     * number, and on non-preset dimensions datatype becomes 0.
     */
    protected void autoFillValueWhenEdit() {
        IDataModel dataModel = this.getModel();
        Object storagetype = dataModel.getValue("storagetype");
        if (storagetype == null || StringUtils.isEmpty(storagetype.toString())) {  //存储类型为空时，默认为二级存储
            dataModel.setValue("storagetype", "2");
        }
        String shownumber = (String) dataModel.getValue("shownumber");   //显示编码为空时，默认自己填入
        if (StringUtils.isEmpty(shownumber)) {
            String number = (String) dataModel.getValue("number");
            dataModel.setValue("shownumber", number);
        }
        Dimension dimension = getIModelCacheHelper().getDimension(getDimensionId());      //非预置维度，成员时 默认值时数值类型
        if (!dimension.isPreset()) {
            String datatype = (String) dataModel.getValue("datatype");
            if (StringUtils.isEmpty(datatype)) {
                dataModel.setValue("datatype", Integer.valueOf(0));
            }
        }
    }

    //判断是BGMD
    protected boolean isBGMD() {
        // A new-EB model counts as BGMD even when the app id is EB, so isBGMD and isEB are never
        // true together.
        return ApplicationTypeEnum.BGMD.getAppnum().equals(getAppNum()) || NewEbAppUtil.isNewEbModel(getModelId());
    }

    protected boolean isEB() {
        // True only for the EB app on a model that is not a new-EB model. Example: app EB with a
        // new-EB model gives isEB false and isBGMD true, and another app on an old model gives
        // false for both.
        return ApplicationTypeEnum.EB.getAppnum().equals(getAppNum()) && !NewEbAppUtil.isNewEbModel(getModelId());
    }

    protected String getAppNum() {
        // The application is read from the form's show parameter, not from the model.
        return this.getView().getFormShowParameter().getAppId();
    }



}
