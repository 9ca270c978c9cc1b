/*
 * Drives the floating-member settings of a member F7 dialog. It loads the F7 parameter from the
 * page cache and fills the "chkfloat" and "chkaddnew" checkboxes and the "parent" field from it.
 * It then shows, hides, enables or disables the scope and add-new controls as those checkboxes
 * change. It checks the selection when "btn_sure" is pressed, and it limits the "parent" picker to
 * the members already selected. The F7 parameter, model cache helper and property cache are held
 * in fields, so later calls in the same plugin instance reuse them. The cache holders' static
 * remove methods are called when the form is destroyed.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.memberf7.newf7.face.IMemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;

import org.jetbrains.annotations.NotNull;

public class MemberFloatF7 extends AbstractFormPlugin implements BeforeF7SelectListener,IMemberF7Parameter, ISelectedF7Cache {


    /**
     * 用于缓存页面参数
     */
    private MemberF7Parameter f7Parameter = null;
    /**
     * Returns the held parameter unless the page cache has a version string that differs from it.
     * In that case, or when nothing is held yet, it reloads from the page cache or creates an
     * empty parameter, then runs check() and loadData() on it. A version that is not numeric makes
     * Long.valueOf throw.
     */
    public MemberF7Parameter getF7Parameter() {
        if (f7Parameter != null) {
            String version = getF7ParamVersion(getPageCache());
            if (version != null && Long.valueOf(version).compareTo(f7Parameter.getVersion()) != 0) {
                f7Parameter = null;
            }
        }
        if (f7Parameter == null) {
            f7Parameter = getF7FromCache(getPageCache());
            if (f7Parameter == null) {
                f7Parameter = new MemberF7Parameter();
            }
            f7Parameter.check();
            f7Parameter.loadData();
        }
        return f7Parameter;
    }


    /**
     * 用于缓存模型
     */
    private IModelCacheHelper modelCacheHelper =null;
    /**
     * The modelId is used only on the first call or when reBuilder is true; later calls with
     * another id return the helper already held.
     */
    @Override
    public IModelCacheHelper getModelCache(@NotNull Long modelId , boolean reBuilder) {
        if (modelCacheHelper == null || reBuilder) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }


    private MemberPropCache propCache = null;
    /**
     * Like getModelCache, the first modelId fixes the cache, and later ids are ignored.
     */
    protected MemberPropCache getPropCache(@NotNull Long modelId){
        if (propCache == null) {
            propCache = MemberPropCacheService.getOrCreate(modelId);
        }
        return propCache;
    }


    @Override
    public void initialize() {
        super.initialize();
        // The field is set directly here, without the version check; the next getF7Parameter call
        // still compares versions and may reload it.
        f7Parameter = loadF7Parameter(getView(), getPageCache());

        // "btn_sure" and "btn_remove" are checked in beforeClick, and "btn_clearselected" is
        // handled in click.
        this.addClickListeners(new String[]{"btn_sure"});
        this.addClickListeners(new String[]{"btn_remove", "btn_clearselected"});

        BasedataEdit parent = (BasedataEdit) this.getControl("parent");
        // The "parent" control may be absent from the form, so the listener is only added when it
        // exists.
        if (parent != null) {
            parent.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        MemberF7Parameter f7Param = this.getF7Parameter();
        if(null != f7Param){
            // 是否是自定义维度
            boolean isCusDim = "epm_userdefinedmembertree".equals(f7Param.baseEntityNumber()) ;
            //1、是否允许按层级范围获取浮动成员
            getModel().getDataEntity().set("chkfloat", Boolean.valueOf(f7Param.isFloat()));
            //2、允许添加新成员
            getModel().getDataEntity().set("chkaddnew", Boolean.valueOf(f7Param.isFloatAddNew()));
            //3、上级成员
            if(f7Param.isFloatAddNew() && isCusDim) {
                // "parent" is prefilled only when adding new members is on and the base entity is
                // "epm_userdefinedmembertree".
                getModel().setValue("parent", f7Param.getFloatParentId());
            }
            // 浮动相关隐藏显示
            visibleScope(f7Param.isFloat());
            // 是否是明细行 不是明细行，不支持新增成员
            List<String> cusRange = f7Param.getCusRange();
            // A non-empty cusRange marks a detail row, and only detail rows may add new members.
            boolean detailRow = CollectionUtils.isNotEmpty(cusRange);
            // "chkaddnew" is shown only when floating is on, the dimension is the user-defined
            // tree and the row is a detail row; "parent" stays disabled unless add-new was already
            // on.
            visibleAddNew(f7Param.isFloat() && isCusDim && detailRow, f7Param.isFloatAddNew());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyKey = e.getProperty().getName();
        switch (propertyKey) {
            case "chkfloat":
                this.propertyChanged_chk_float(e);
                break;
            case "chkaddnew":
                this.propertyChanged_chk_addNew(e);
                break;
            default:
                break;
        }
    }

    /**
     * 是否按层级范围获取浮动成员
     * @param e 事件参数
     */
    protected void propertyChanged_chk_float(PropertyChangedArgs e) {
        // Turning floating on or off invalidates the earlier range, so the range and the selected
        // ids are cleared. The parameter is written back to the page cache so that later reloads
        // do not restore the old ids.
        F7CommonUtils.get().clearMemberRange(this.getView(), this.getModel(), this.getPageCache());

        // 删除选择的成员
        MemberF7Parameter f7Param = this.getF7Parameter();
        f7Param.setSelectIds(new ArrayList<>());
        this.cacheF7Parameter(this.getPageCache(), f7Param);

        // 切换浮动相关控件
        boolean selected = (boolean)e.getChangeSet()[0].getNewValue();
        if(selected) {
            this.enableFloat();
        } else {
            this.disabledFloat();
        }
    }

    /**
     * "parent" is shown disabled here and only becomes editable once "chkaddnew" is ticked.
     */
    protected void enableFloat() {
        // 是否是自定义维度
        MemberF7Parameter f7Param = this.getF7Parameter();
        boolean isCusDim = "epm_userdefinedmembertree".equals(f7Param.baseEntityNumber()) ;

        visibleScope(true);

        // 是否是明细行 不是明细行，不支持新增成员
        boolean detailRow = CollectionUtils.isNotEmpty(f7Param.getCusRange());
        visibleAddNew(isCusDim && detailRow, false);
    }

    /**
     * Resets the add-new flag, sets the scope back to RangeEnum.ONLY (stored as its index string)
     * and clears the parent before hiding both control groups.
     */
    protected void disabledFloat() {
        this.getModel().setValue("chkaddnew", Boolean.FALSE);
        this.getModel().setValue("showscope", String.valueOf(RangeEnum.ONLY.getIndex()));
        this.getModel().setValue("parent", null);

        visibleScope(false);
        visibleAddNew(false, false);
    }

    protected void propertyChanged_chk_addNew(PropertyChangedArgs e) {
        boolean selected = (boolean)e.getChangeSet()[0].getNewValue();
        // Unticking add-new also clears "parent", so no stale parent is left in the model.
        this.enabledAddNew(selected);
        if(!selected) {
            this.getModel().setValue("parent", null);
        }
    }

    protected void enabledAddNew(boolean isEnable){
        this.getView().setEnable(isEnable, "parent");
    }
    /**
     * "chkaddnew" and "parent" share visibility, but only "chkaddnew" follows it for enablement;
     * "parent" is enabled by isFloatAddNew alone.
     */
    protected void visibleAddNew(boolean isShow, boolean isFloatAddNew){
        this.getView().setVisible(isShow, "chkaddnew", "parent");
        this.getView().setEnable(isShow, "chkaddnew");
        this.getView().setEnable(isFloatAddNew, "parent");
    }

    protected void visibleScope(boolean isShow){
        this.getView().setVisible(isShow, "showscope", "scope");
        this.getView().setEnable(isShow, "showscope", "scope");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propertyKey = evt.getProperty().getName();
        switch (propertyKey) {
            case "parent":
                beforeF7Select_parent(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String clickKey = ((Control)evt.getSource()).getKey();

        // Three checks run in order, and the first failure cancels the click and stops: a missing
        // parent while add-new is ticked, several fixed members in a float setting, and a non-leaf
        // member without the all-detail scope.
        if ("btn_sure".equals(clickKey)) {

            Boolean isFloatAddNew = (Boolean)this.getModel().getValue("chkaddnew");
            DynamicObject parent = (DynamicObject)this.getModel().getValue("parent");
            if(isFloatAddNew && parent==null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择新增成员的上级成员。",
                                "MemberFloatF7_0", "epm-eb-formplugin"), 1500);

                evt.setCancel(true);
                return;
            }

            //不允许勾选多个成员
            Map<String, Map<String, String>> selected = this.getSelectedIdsFromCache(this.getPageCache());
            IDataModel dataModel = this.getModel();
            boolean isFloat = (boolean) dataModel.getValue("chkfloat");
            // This applies only when the parent view is "eb_floatsetting" and "chkfloat" is
            // unticked. For example, two selected entries there block the confirm, while one
            // passes.
            if (isFloatSetting() && !isFloat && selected != null && selected.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("分区已设置浮动成员，不允许选择多个固定成员。",
                        "MultiMemberRangeF7Plugin_15", "epm-eb-formplugin"));

                evt.setCancel(true);
                return;
            }

            if(null != selected && !selected.isEmpty()){
                MemberF7Parameter f7Param = this.getF7Parameter();
                IModelCacheHelper modelCacheHelper = this.getModelCache(f7Param.getModelId());
                Dimension dimension = modelCacheHelper.getDimension(f7Param.getDimensionId());
                for (Map.Entry<String, Map<String, String>> entry : selected.entrySet()) {
                    Map<String, String> memberVal = entry.getValue();
                    String ty = memberVal.get("ty");
                    // 选择的成员是成员
                    if ("A".equals(ty)) {
                        // Only entries whose "ty" is "A" are checked. Each one is looked up by its
                        // "nu" value in the parameter's view; an entry that finds no member is
                        // skipped by the check below.
                        Member member = dimension.getMember(f7Param.getViewId(), memberVal.get("nu"));
                        String scopeVal = memberVal.get("sc");
                        // A missing "sc" value counts as RangeEnum.ONLY. A present value must
                        // parse as an int, or Integer.parseInt throws.
                        RangeEnum scope = scopeVal != null ? RangeEnum.getRangeByVal(Integer.parseInt(scopeVal)) : RangeEnum.ONLY;
                        if (isFloatSetting()) {
                            // 添加了明细行时，非明细成员只能选择所有下级_仅明细
                            List<String> cusRange = this.getF7Parameter().getCusRange();
                            // For example, in a float setting with detail rows, a non-leaf member
                            // picked with scope ONLY is rejected. The same member with ALL_DETAIL
                            // passes, and leaf members pass with any scope.
                            if (CollectionUtils.isNotEmpty(cusRange) && member != null && !member.isLeaf() && RangeEnum.ALL_DETAIL != scope) {
                                getView().showTipNotification(ResManager.loadKDString("非明细成员的成员范围仅支持选择所有下级_仅明细。",
                                        "MultiMemberRangeF7Plugin_21", "epm-eb-formplugin"));

                                evt.setCancel(true);
                                return;
                            }
                        }
                    }
                }
            }

        } else if ("btn_remove".equals(clickKey)) {
            this.beforeClick_remove(evt);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control)evt.getSource()).getKey();

        switch (clickKey) {
            case "btn_clearselected":
                this.click_clearSelected(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 在删除时，判定当前成员是否与上级成员相同，若相同，则清空该上级成员
     * @param evt 点击事件参数
     */
    protected void beforeClick_remove(BeforeClickEvent evt) {
        DynamicObject parent = (DynamicObject)this.getModel().getValue("parent");
        if (parent != null) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
            int[] rows = entryGrid.getSelectRows();
            if (rows != null && rows.length > 0) {
                // Parent ids are compared with each selected row's "memberid". The first match
                // clears "parent" and stops the loop. For example, parent id 100 and selected rows
                // 2 and 5, where row 5 holds member 100, clear the parent.
                for(int rowIndex : rows) {
                    DynamicObject member = (DynamicObject)this.getModel().getEntryRowEntity("entryentity", rowIndex);
                    if (member != null) {
                        long parentId = parent.getLong("id");
                        long memberId = member.getLong("memberid");
                        if (parentId == memberId) {
                            this.getModel().setValue("parent", null);
                            break;
                        }
                    }
                }
            }
        }
    }

    protected void click_clearSelected(EventObject evt) {
        // Clearing the selected list leaves no member for the parent to match, so the parent is
        // cleared too.
        this.getModel().setValue("parent", null);
    }

    private boolean isFloatSetting()
    {
        // A float setting is recognised only by the parent view's entity id being
        // "eb_floatsetting".
        IFormView view =getView().getParentView();
        return ("eb_floatsetting".equals(view.getEntityId()));
    }


    /**
     * 上级成员仅支持选择用户定义对应维度下的成员（不支持不区分成员），且必须与现有勾选的成员标识相同
     * @param evt F7选择前事件参数
     */
    protected void beforeF7Select_parent(BeforeF7SelectEvent evt) {
        MemberF7Parameter f7Param = this.getF7Parameter();
        DynamicObject dimension = NewF7Utils.getDimension(f7Param.getDimensionId());
        // The excluded member's number is the dimension's short number plus "None". For example,
        // short number "D1" gives "D1None".
        String noneMember = dimension.getString("shortnumber") + "None";

        Map<String, Map<String, String>> selected = this.getSelectedIdsFromCache(this.getPageCache());
        // Only "nu" values of entries whose "ty" is "A" are gathered. A HashSet collapses
        // duplicate numbers.
        Set<String> memberNums = new HashSet<>(selected.size());
        for (Map<String, String> select : selected.values()) {
            String selType = select.get("ty");
            if ("A".equals(selType)) {
                memberNums.add(select.get("nu"));
            }
        }

        memberNums.remove(noneMember);
        // If the only selected member was the excluded one, or nothing of type "A" was selected,
        // the picker is cancelled with a tip instead of opening.
        if (memberNums.isEmpty()) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个维度成员（不包含不区分成员）。",
                    "MemberFloatF7_1", "epm-eb-formplugin"));
            return;
        }

        // A new single-select F7 on the same dimension inherits the business model and view.
        // Dataset ids are copied only when the current parameter has some.
        MemberF7Parameter newF7 = NewF7Utils.singleF7(f7Param.getModelId(),
                dimension, ListSelectedRow.class.getName());
        newF7.setBusModelId(f7Param.getBusModelId());
        newF7.setViewId(f7Param.getViewId());
        if(CollectionUtils.isNotEmpty(f7Param.getDatasetIds())) {
            newF7.setDatasetIds(f7Param.getDatasetIds());
        }

        // Both conditions are ANDed into the new F7's filter, so only the gathered numbers can be
        // picked, and the excluded member stays out.
        QFBuilder builder = new QFBuilder();
        builder.add("number", "in", memberNums);
        builder.add("number", "!=", noneMember);
        newF7.addCustomCommFilter(builder.toFilter());

        // 打开新的F7
        NewF7Utils.openF7(evt, newF7);
    }

    @Override
    public void destory() {
        super.destory();
        // Calls the static remove methods of both cache holders when the form is destroyed.
        ModelCacheContext.remove();
        MemberPropCacheService.remove();
    }
}
