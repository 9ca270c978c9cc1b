/*
 * Checks whether a dimension-member toolbar operation (add child, edit, delete, cut, paste, move
 * up or down) may run, chosen by the action's key. verification() dispatches to one overridable
 * verify method. Each method reads the selected dimension, member, view and model from the
 * DimManagerInfo given at construction and returns true when the operation may go ahead. Each
 * rejection goes through dealError, except the approval-adjustment check, which shows its message
 * directly. dealError throws KDBizException when the view's page id is "openapi" and otherwise
 * shows a tip, so the same rules serve both form and API callers. Subclasses add rules for one
 * dimension by overriding a verify method and chaining to super.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.BaseOperationAction;
import kd.epm.eb.formplugin.dimension.action.IAction;
import kd.epm.eb.model.utils.ModelUtil;

import org.jetbrains.annotations.NotNull;

public abstract class BaseMemberVerification implements IVerification {

    /**
     * Holds the dimension, member, view and model that every rule reads; fields are set once in
     * the constructor and never reassigned.
     */
    private final DimManagerInfo dimInfo;
    private final IAction action;
    private final IFormPlugin plugin;
    private final IFormView view;
    private final IPageCache pageCache;

    protected DimManagerInfo getDimInfo() {
        return dimInfo;
    }

    protected IAction getAction() {
        return action;
    }

    protected IFormPlugin getPlugin() {
        return plugin;
    }

    protected IFormView getView() {
        return view;
    }

    protected IPageCache getPageCache() {
        return pageCache;
    }

    public BaseMemberVerification(@NotNull DimManagerInfo dimInfo,
                                  @NotNull IAction action,
                                  @NotNull IFormPlugin plugin,
                                  @NotNull IFormView view,
                                  @NotNull IPageCache pageCache) {
        this.dimInfo = dimInfo;
        this.action = action;
        this.plugin = plugin;
        this.view = view;
        this.pageCache = pageCache;
    }

    @Override
    public boolean verification() {
        boolean verify;
        // Only the three member buttons map directly; every other key falls to verifyOther, which
        // returns true for keys it does not recognise.
        switch (action.getActionKey()) {
            case "btn_addmember":
                verify = verifyAddNew();
                break;
            case "btn_editmember":
                verify = verifyEdit();
                break;
            case "btn_delmember":
                verify = verifyDelete();
                break;
            default:
                verify = verifyOther();
        }
        return verify;
    }

    /**
     * Rejects the operation when the member's parent has a placeholder child numbered parentNumber
     * + "._inv" and getChildrenNotWithCosmic on the parent returns exactly one member, since
     * removing that member would leave the parent with no real children. Example: parent P with
     * children A and P._inv gives a list of size 1, so deleting or cutting A fails. A member
     * missing from the model cache passes. The message goes through showMessage, not dealError, so
     * this check never throws in the API case.
     */
    private boolean verifyCosmicMember() {
        DimManagerInfo dimInfo = getDimInfo();
        String dimensionNumber = dimInfo.getDimension().getNumber();
        long memberId = dimInfo.getMemberId();

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getDimInfo().getModel().getId());
        Member member = modelCache.getMember(dimensionNumber, dimInfo.getViewId(), memberId);
        if (member != null) {
            String parentNumber = member.getParentNumber();
            Member cosmicMember = modelCache.getMember(dimensionNumber, getDimInfo().getViewId(), parentNumber + "._inv");
            if (cosmicMember != null) {
                // The parent is read without a null check once its "._inv" child has been found.
                Member parentMember = modelCache.getMember(dimensionNumber, getDimInfo().getViewId(), parentNumber);
                List<Member> children = parentMember.getChildrenNotWithCosmic();
                if (children.size() == 1) {
                    getView().showMessage(ResManager.loadResFormat("%1的上级有未处理的审批调整记录，不允许变成明细成员，至少需有一个下级成员。", "DimMemBaseAction_56", "epm-eb-cube", member.getName()));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * First rejects the preset "no distinction" member, whose number is the dimension short number
     * plus "None" (short number "AC" gives "ACNone"). Then rejects a disabled member. The disabled
     * flag is read from eb_viewmember when a view is selected, otherwise from the dimension's
     * member model entity.
     */
    protected boolean verifyAddNew() {
        String memberNumber = getDimInfo().getMember().getNumber();
        String memberSource = getDimInfo().getMember().getMembersource();
        String noneNumber = getDimInfo().getDimension().getShortNumber() + "None";
        String entityNumber = IDUtils.isNotNull(getDimInfo().getViewId()) ? "eb_viewmember" : getDimInfo().getDimension().getMembermodel();
        if (MemberSourceEnum.PRESET.getIndex().equals(memberSource)
                && noneNumber.equals(memberNumber)) {
            dealError(ResManager.loadKDString("“不区分成员”不允许新增下级成员。", "DefinedDimensionAction_0", "epm-eb-cube"));
            return false;
        }
        QFilter qFilter = new QFilter("id", "=", getDimInfo().getMember().getId());
        // When no row matches the id, the disabled rule is skipped and the add passes.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityNumber, "disable", qFilter.toArray());
        if(dynamicObject!=null && dynamicObject.getBoolean("disable")){
            dealError(ResManager.loadKDString("禁用的成员不允许新增下级成员。", "DefinedDimensionAction_3", "epm-eb-cube"));
            return false;
        }
        return true;
    }

    protected boolean verifyEdit() {
        return true;
    }

    protected boolean verifyDelete() {
        // Level 1 or lower is treated as the tree root and can never be deleted.
        int level = getDimInfo().getMember().getLevel();

        if (level <= 1) {
            dealError(ResManager.loadKDString("不允许删除维度成员的根节点。", "DimMemBaseAction_2", "epm-eb-cube"));
            return false;
        }
        String memberSource = getDimInfo().getMember().getMembersource();
        String appIndex = ModelUtil.queryApp(getView()).getIndex();
        // Member source is compared against MemberSourceEnum for dimensions in View.NoViewDimNums
        // or in EB applications, and against ViewMemberSourceEnum otherwise, so the preset test
        // uses the enum that matches where the member is stored.
        if (View.NoViewDimNums.contains(getDimInfo().getDimension().getNumber()) || ApplicationTypeEnum.EB.getIndex().equals(appIndex)) {
            if (MemberSourceEnum.PRESET.getIndex().equals(memberSource)) {
                dealError(ResManager.loadKDString("不允许删除预置成员。", "DimMemBaseAction_3", "epm-eb-cube"));
                return false;
            }
        } else if (ViewMemberSourceEnum.PRESET.getIndex().equals(memberSource)) {
            dealError(ResManager.loadKDString("不允许删除预置成员。", "DimMemBaseAction_3", "epm-eb-cube"));
            return false;
        }
        // Non-preset, non-root members still face the approval-adjustment check before deletion is
        // allowed.
        return verifyCosmicMember();
    }

    protected boolean verifyOther() {
        boolean verify = true;
        // Only cut, paste and the two move keys have rules here; any other key keeps verify at
        // true.
        switch (getAction().getActionKey()) {
            case "btn_cut":
                verify = verifyCut();
                break;
            case "btn_paste":
                verify = verifyPaste();
                if (!verify) {
                    // A rejected paste also drops the cut member ids and cut view-member ids held
                    // in the page cache, ending the pending cut.
                    getPageCache().remove("cutMemberIds");
                    getPageCache().remove("cutViewMemberIds");
                }
                break;
            case "btn_downmove":
            case "btn_upmove":
                verify = verifyMove();
                break;
            default:
                break;
        }
        return verify;
    }

    protected boolean verifyCut() {
        // The approval-adjustment check runs first; when it fails, no preset or reference rule is
        // evaluated.
        boolean re = verifyCosmicMember();
        if (!re) {
            return false;
        }
        boolean hasView = IDUtils.isNotNull(getDimInfo().getViewId());

        // Preset members can never be cut. Referenced members can be cut only when their parent,
        // loaded from eb_viewmember, is not itself an inner referenced member. A parent that
        // cannot be loaded lets the cut pass.
        if (BaseOperationAction.checkPresetSource(hasView, getDimInfo().getDimension().getShortNumber(),
                getDimInfo().getDimension().getMembermodel(), getDimInfo().getMember().getNumber(),
                getDimInfo().getMember().getMembersource())) {
            dealError(ResManager.loadKDString("不允许剪切预置成员。", "DimMemBaseAction_6", "epm-eb-cube"));
            re = false;
        } else if (BaseOperationAction.checkRefSource(hasView, getDimInfo().getMember().getMembersource())) {
            // 引用成员，只有上级不是引用成员可以移动或剪切
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(getDimInfo().getMember().getParentId(),
                    "eb_viewmember", "id,membersource");
            if (parent != null && BaseOperationAction.checkInnerRefSource(true, parent.getString("membersource"))) {
                dealError(ResManager.loadKDString("引用成员不允许剪切。", "DimMemBaseAction_7", "epm-eb-cube"));
                re = false;
            }
        }
        return re;
    }

    /**
     * In the API case the error is thrown, so callers get an exception instead of a false return.
     */
    protected void dealError(String errorInfo) {
        //openapi api场景下
        if(OPENAPI.equals(getBizEntityNumber())){
            throw new KDBizException(errorInfo);
        }else{
            getView().showTipNotification(errorInfo);
        }
    }

    /**
     * The current member is the paste target. The rules run in order: an inner referenced target
     * is rejected; a level-2 preset target in a dimension whose member model has a user-defined
     * dimension is rejected; otherwise verifyPreset decides. Only after all three pass is the
     * target's disabled flag read.
     */
    protected boolean verifyPaste() {
        int level = getDimInfo().getMember().getLevel();
        String dimShortNumber = getDimInfo().getDimension().getShortNumber();
        String memberModel = getDimInfo().getDimension().getMembermodel();
        String memberSource = getDimInfo().getMember().getMembersource();
        boolean hasView = IDUtils.isNotNull(getDimInfo().getViewId());
        String entityNumber = hasView ? "eb_viewmember" : getDimInfo().getDimension().getMembermodel();

        if (BaseOperationAction.checkInnerRefSource(hasView, memberSource)) {
            // 引用成员下不允许粘贴下级
            dealError(ResManager.loadKDString("引用成员不允许粘贴下级。", "DimMemBaseAction_8", "epm-eb-cube"));
            return false;
        } else if (level == 2 && BaseOperationAction.checkPresetSource(hasView, dimShortNumber, memberModel,
                getDimInfo().getMember().getNumber(), memberSource) &&
                BgDimensionServiceHelper.hasUserDefinedDimension(getDimInfo().getDimension().getMembermodel())) {
            dealError(ResManager.loadKDString("“不区分成员”不允许新增下级。", "DefinedDimensionAction_2", "epm-eb-cube"));
            return false;
        } else {
            if (!verifyPreset(hasView)) {
                return false;
            }
        }
        QFilter qFilter = new QFilter("id", "=", getDimInfo().getMember().getId());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityNumber, "disable", qFilter.toArray());
        if(dynamicObject!=null && dynamicObject.getBoolean("disable")){
            dealError(ResManager.loadKDString("禁用的成员不允许新增下级成员。", "DefinedDimensionAction_3", "epm-eb-cube"));
            return false;
        }

        return true;
    }

    /**
     * Decides whether a preset target may receive pasted children. Members listed in PASTE_PRESET
     * for their dimension pass at once; for example, dimension "DataType" with member "Budget"
     * returns true. Other preset members pass only when their member model is in PASTE_DIM_ROOT
     * and the member is the dimension root. Every other preset member is rejected.
     */
    protected boolean verifyPreset(boolean hasView) {

        boolean re = true;
        Set<String> lawful = PASTE_PRESET.get(getDimInfo().getDimension().getNumber());
        if (lawful != null && lawful.contains(getDimInfo().getMember().getNumber())) {
            return true;
        }
        if (SysDimensionEnum.ChangeType.getNumber().equals(getDimInfo().getDimension().getNumber()) &&
                "ActualChanges".equals(getDimInfo().getMember().getNumber())) {
            dealError(ResManager.loadKDString("实际数初始化下级不允许新增下级。", "DimensionManagerList_64", "epm-eb-formplugin"));
            re = false;
        }
        String dimShortNumber = getDimInfo().getDimension().getShortNumber();
        String memberModel = getDimInfo().getDimension().getMembermodel();

        if (re && BaseOperationAction.checkPresetSource(hasView, dimShortNumber, memberModel,
                getDimInfo().getMember().getNumber(), getDimInfo().getMember().getMembersource())) {
            // The root number is the dimension number, or dimension number + "_" + view number
            // when a view is selected and its source is not "1". Example: dimension "Entity", view
            // "V1", source "2" gives "Entity_V1", so only a member numbered "Entity_V1" accepts
            // pasted children.
            if (checkLawfulDim(getDimInfo().getDimension().getMembermodel())) {
                String rootMemberNumber = getDimInfo().getDimension().getNumber();
                DynamicObject parent;
                if (IDUtils.isNotNull(getDimInfo().getViewId())) {
                    if (!"1".equals(getDimInfo().getView().getSource())) {
                        rootMemberNumber = getDimInfo().getDimension().getNumber() + "_" + getDimInfo().getView().getNumber();
                    }
                    // This loads the target member itself, named parent because it becomes the
                    // parent of the pasted members; it is read from cache and used without a null
                    // check.
                    parent = BusinessDataServiceHelper.loadSingleFromCache(getDimInfo().getMember().getId(),
                            "eb_viewmember", "id,number");
                } else {
                    parent = BusinessDataServiceHelper.loadSingleFromCache(getDimInfo().getMember().getId(),
                            getDimInfo().getDimension().getMembermodel(), "id,number");
                }
                if (StringUtils.notEquals(rootMemberNumber, parent.getString("number"))) {
                    dealError(ResManager.loadKDString("预置成员不允许新增下级成员。", "DimMemBaseAction_8_1", "epm-eb-cube"));
                    re = false;
                }
            } else {
                dealError(ResManager.loadKDString("预置成员不允许新增下级成员。", "DimMemBaseAction_8_1", "epm-eb-cube"));
                re = false;
            }
        }
        return re;
    }

    /**
     * Member tree models whose preset root member may receive pasted children.
     */
    private static final Set<String> PASTE_DIM_ROOT = new HashSet<>();

    static {
        PASTE_DIM_ROOT.add(SysDimensionEnum.Entity.getMemberTreemodel());
        PASTE_DIM_ROOT.add(SysDimensionEnum.ChangeType.getMemberTreemodel());
        PASTE_DIM_ROOT.add("epm_userdefinedmembertree");
    }

    private boolean checkLawfulDim(String entityModel) {
        return PASTE_DIM_ROOT.contains(entityModel);
    }

    /**
     * Keyed by dimension number; the listed member numbers skip all preset checks in verifyPreset.
     */
    private static final Map<String, Set<String>> PASTE_PRESET = new HashMap<>();

    static {

        PASTE_PRESET.put("Account", CollectionUtils.asSet("Account"));
        PASTE_PRESET.put("Version", CollectionUtils.asSet("Version"));
        PASTE_PRESET.put("DataType", CollectionUtils.asSet("Budget", "Actual"));
        PASTE_PRESET.put("ChangeType", CollectionUtils.asSet("ActualChanges"));
        PASTE_PRESET.put("AuditTrail", CollectionUtils.asSet("AuditTrail", "ATTotal", "EntityInput"));
    }

    /**
     * Preset members can never move. A referenced member can move only when its parent, read from
     * the eb_viewmember cache, is not an inner referenced member. A parent that cannot be loaded
     * lets the move pass.
     */
    protected boolean verifyMove() {
        String dimShortNumber = getDimInfo().getDimension().getShortNumber();
        String memberModel = getDimInfo().getDimension().getMembermodel();
        String memberSource = getDimInfo().getMember().getMembersource();
        if (BaseOperationAction.checkPresetSource(IDUtils.isNotNull(getDimInfo().getViewId()), dimShortNumber,
                memberModel, getDimInfo().getMember().getNumber(),
                memberSource)) {
            dealError(ResManager.loadKDString("不允许移动预置成员。", "DimMemBaseAction_4", "epm-eb-cube"));
            return false;
        }

        if (BaseOperationAction.checkRefSource(IDUtils.isNotNull(getDimInfo().getViewId()),
                getDimInfo().getMember().getMembersource())) {
            // 引用成员，只有上级不是引用成员可以移动或剪切
            DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(getDimInfo().getMember().getParentId(),
                    "eb_viewmember", "id, membersource");
            if (parent != null && BaseOperationAction.checkInnerRefSource(true, parent.getString("membersource"))) {
                dealError(ResManager.loadKDString("组内引用成员不允许移动。", "DimMemBaseAction_5", "epm-eb-cube"));
                return false;
            }
        }
        return true;
    }
    /**
     * Returns "openapi" when the page id is that value, otherwise the entity name of the form's
     * data model; dealError compares the result against OPENAPI to choose between throwing and
     * showing a tip.
     */
    protected String getBizEntityNumber(){
        if(OPENAPI.equals(getView().getPageId())){
            return OPENAPI;
        }
        return getView().getModel().getDataEntityType().getName();
    }
    protected static final String OPENAPI = "openapi";
}
