/*
 * Supplies the list page and F7 picker for budget models (table epm_model), as a plugin on the
 * list control "billlistap". setFilter narrows rows to the models the current user may see,
 * according to the application and the page that opened the list. beforePackageData and a wrapped
 * ListDataProvider add computed values to each page of rows. Toolbar clicks pass through
 * beforeItemClick, which checks the selection and model-manager rights, before itemClick opens the
 * matching form. Those modal forms report back through closedCallBack, where the action id given
 * to each CloseCallBack picks the refresh or follow-up step.
 */
package kd.epm.eb.formplugin.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.DimensionView.ViewMemberUpgradeService;
import kd.epm.eb.business.language.LanguageUpgradeService;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.adminmode.CurrentModeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 预算模型列表插件
 */
public class BgmdModelList extends AbstractListPlugin implements ClickListener, SetFilterListener , CreateListDataProviderListener {

    /**
     * Bill numbers of permission-assignment pages that open this list. For these pages setFilter
     * drops the default application filter and does not add the user's role models to the allowed
     * ids.
     */
    private static final List<String> newEbPermPage = new ArrayList<String>(Arrays.asList("epm_roleorguser",
                    "epm_roleuserorg","eb_perm_user_assignrole","perm_userassignrole_multi","perm_roleassignuser_multi","perm_roleassignusrgrp_mul"));

    /**
     * Registers this plugin with the list control so that createListDataProvider is called and the
     * list's data provider is replaced.
     */
    @Override
    public void initialize() {
        BillList billList = this.getControl("billlistap");
        billList.addCreateListDataProviderListener(this);
    }

    /**
     * Works with billListHyperLinkClick, which also ignores clicks when the form is the F7 picker.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String formId = formShowParameter.getFormId();
        // In the F7 picker the number column must only select a row, so it is listed as a no-link
        // key and is not drawn as a hyperlink.
        if ("bos_listf7".equals(formId)) {
            e.getNoLinkKey().add("shownumber");
        }
    }

    /**
     * Sets the permcontrol column on each row of the current page, using the set of models the
     * user manages in the current application.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e){
        super.beforePackageData(e);

        Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser(ModelUtil.queryApp(getView()));
        for(DynamicObject object:e.getPageData()){
            // Set.add returns true only when the id was not in the set yet, so a row whose id is
            // missing from the managed set gets "2", and a row already in it gets "1". The add
            // also grows the set, so the same id appearing again on the page gets "1".
            if (manageModelIds.add(object.getLong("id"))) {
                object.set("permcontrol", "2");
            } else {
                object.set("permcontrol", "1");
            }
        }
    }

    /**
     * Relabels combo items shown in the list filter panel for two columns. Items with other values
     * keep their names, and columns other than these two are left unchanged.
     */
    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);

        String listFieldKey=args.getListFieldKey();
        // Returns early for every other column, so the two-branch check below handles only
        // reporttype and currentmode.
        if(!"reporttype".equals(listFieldKey)
                && !"currentmode".equals(listFieldKey)){
            return;
        }
        // Only the item whose value equals the BG application index is renamed. The other report
        // types keep their metadata names.
        if("reporttype".equals(listFieldKey)) {
            List<ValueMapItem> comboItems = args.getComboItems();
            for (ValueMapItem comboItem : comboItems) {
                String value = comboItem.getValue();
                if (ApplicationTypeEnum.BG.getIndex().equals(value)) {
                    comboItem.setName(
                            new LocaleString(ResManager.loadKDString("新费用预算", "BgmdModelList_0",
                                    "epm-eb-formplugin")));
                }
            }
        }else if("currentmode".equals(listFieldKey)){
            // 当前模式 管理员 运维中  缺省为常规模式
            List<ValueMapItem> comboItems = args.getComboItems();
            // The normal-mode item gets the "default" label. convertCurrentMode maps a filter on
            // this value to the value actually stored.
            for (ValueMapItem comboItem : comboItems) {
                String value = comboItem.getValue();
                if (CurrentModeEnum.NORMAL.getIndex().equals(value)) {
                    comboItem.setName(
                            new LocaleString(ResManager.loadKDString("缺省", "EbModelList_15",
                                    "epm-eb-formplugin")));
                }
            }
        }
    }

    /**
     * Decides whether the list opens in the new-EB form style by setting the newEbForm custom
     * parameter on the show parameter before the controls are built.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        ListShowParameter listShowParameter = (ListShowParameter) e.getSource();
        String appId = listShowParameter.getAppId();
        String formId = listShowParameter.getFormId();
        String type = (String) listShowParameter.getCustomParam("modelType");
        // A caller can choose the style directly with the modelType parameter: "old" leaves
        // newEbForm unset and "new" sets it. Only when the parameter is absent does the style come
        // from the checks below.
        if ("old".equals(type)) {
            return;
        }
        if ("new".equals(type)) {
            listShowParameter.setCustomParam("newEbForm", "true");
            return;
        }

        // The choice is only made for the standard list form. Other form ids, such as the F7
        // picker, keep whatever parameters they were opened with.
        if (!"bos_list".equals(formId)) {
            // 不是模型列表
            return;
        }

        // Under the BGMD application newEbForm is never set here.
        ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByNumber(appId);
        if (ApplicationTypeEnum.BGMD == app) {
            return;
        }

        // 默认的情况
        QFilter qFilter = new QFilter("ReportType", QCP.equals, "4");
        // Loads only the ReportType column of models whose report type is "4" or "6". The loop
        // below then needs just the value of each row.
        qFilter.or("ReportType", QCP.equals, "6");
        DynamicObjectCollection models = QueryServiceHelper.query("epm_model",
                "ReportType", new QFilter[]{qFilter});
        // When neither report type exists there are no models to go by, so the new style is the
        // default.
        if (models.size() == 0) {
            // 没预算体系 默认新eb页面
            listShowParameter.setCustomParam("newEbForm", "true");
            return;
        }
        // The new style is chosen as soon as any loaded model has the BG application's report
        // type. If none has it, newEbForm stays unset.
        boolean isNewEb = false;
        for (DynamicObject model : models) {
            String reportType = model.getString("ReportType");
            if (ApplicationTypeEnum.BG.getIndex().equals(reportType)) {
                isNewEb = true;
                break;
            }
        }

        if (isNewEb) {
            listShowParameter.setCustomParam("newEbForm", "true");
        }
    }

    /**
     * Builds the query filters for the list in this order: it rewrites currentmode values, lets
     * the base class add its filters, adds an application filter, and then limits rows by model id
     * according to the parent page.
     */
    @Override
    public void setFilter(SetFilterEvent e) {

        // Both top-level filters and their nested filters are scanned, because a currentmode
        // condition from the filter panel can appear at either level. Only list values are
        // converted.
        List<QFilter> qFilters = e.getQFilters();
        if (qFilters != null) {
            for (QFilter qFilter : qFilters) {
                // After a top-level currentmode filter is converted, the loop skips its nests and
                // moves to the next filter.
                if ("currentmode".equals(qFilter.getProperty())) {
                    if(qFilter.getValue() != null && qFilter.getValue() instanceof ArrayList){
                        convertCurrentMode(qFilter);
                    }
                    continue;
                }
                List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                if(nests != null && nests.size() > 0){
                    for(QFilter.QFilterNest nest:nests){
                        QFilter filter = nest.getFilter();
                        if ("currentmode".equals(filter.getProperty())) {
                            if(filter.getValue() != null && filter.getValue() instanceof ArrayList){
                                convertCurrentMode(filter);
                            }
                        }
                    }
                }
            }
        }

        // The base filters are added after the currentmode values are rewritten, and before the
        // checks below that may return early.
        super.setFilter(e);

        // A caller can turn off all the model-limiting filters below, through a custom parameter
        // on this form or an entry in the parent page's cache.
        if (noNeedDefaultQFilter()) {
            return;
        }

        // qcf is kept in a variable so that the branches below can remove it again when a
        // different report-type rule replaces it.
        QFilter qcf = null;
        // An explicit special_appId parameter filters directly by that ReportType value, and
        // bypasses the filter ModelUtil derives from the view.
        Object appId = this.getView().getFormShowParameter().getCustomParam("special_appId");
        if(appId == null) {
            qcf = ModelUtil.getModelQfilterByApp(this.getView());
        }else{
            qcf = new QFilter("ReportType", QCP.equals, appId.toString());
        }

        // getParentBillNumber throws KDBizException when the parent view is missing, so this list
        // needs a parent page unless noNeedDefaultQFilter returned early.
        e.getQFilters().add(qcf);

        // The application computed here decides which permission sets are read in both branches
        // below.
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        String billNumber = getParentBillNumber();
        // On the data-permission assignment page the allowed ids come from the permission models
        // of the parent view's entity plus the models the user manages in any application. Role
        // models are not added.
        if ("epm_user_assignperm".equals(billNumber)) {//数据权限分配主体选择模型过滤
            IFormView view = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            e.getQFilters().remove(qcf);
            // The report-type restriction is added only when the parent page's cache says the
            // control being filled is epm_model. Otherwise the removed application filter is not
            // replaced, and the id filter alone limits the rows.
            if("epm_model".equals(view.getPageCache().get("FormShowParam_CtrlType_EntityNum")))
            {
                e.getQFilters().add(new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.BGMD.getIndex()).or(
                        new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.EB.getIndex())
                        ).or(new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.BG.getIndex())));
            }
            // Permission models for the parent view's entity, merged with all models the user
            // manages, form the id whitelist.
            Set<Long> ids=
                    FunPermissionHelper.getEffectiveByPermModel(this.getView().getParentView().getEntityId(), application);
            Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();
            ids.addAll(manageModelIds);
            // The whitelist is a plain IN filter. If the set is empty, the list shows no models.
            e.getQFilters().add(new QFilter("id", QCP.in, ids));
        }else{
            // Calls getParentBillNumber again, so this equals billNumber. It is the entity whose
            // permission models are read.
            String entityId = getParentBillNumber();
            Set<Long> ids = FunPermissionHelper.getEffectiveByPermModel(entityId, application);
            Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser(application);//授权类型中的模型管理员
            Set<Long> perRoleIds;
            // The two app home pages read role models without the extra bill number and permission
            // item arguments. Every other parent passes its bill number and a fixed permission
            // item id.
            if("bgmd_apphome".equals(billNumber) || "eb_apphome".equals(billNumber)){
                perRoleIds = FunPermissionHelper.getRoleModel(UserUtils.getUserId(),"epm_model",application);
            }else{
                perRoleIds = FunPermissionHelper.getRoleModel(UserUtils.getUserId(),"epm_model",application,billNumber,"47150e89000000ac");
            }

            // Models the user manages are always allowed in this branch, whatever the parent page.
            ids.addAll(manageModelIds);
            // Permission-assignment pages and the code-rule condition page swap the application
            // filter for a report-type filter when the control is epm_model. They get no
            // role-model ids.
            if (newEbPermPage.contains(billNumber) || "bos_coderule_condition".equals(billNumber)) {
                IFormView view = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
                e.getQFilters().remove(qcf);
                if("epm_model".equals(view.getPageCache().get("FormShowParam_CtrlType_EntityNum")))
                {
                    // Whether any ancestor page is a new-EB form decides the report types. With
                    // one, BGMD and BG models are shown, otherwise BGMD and EB models.
                    if(isRoleNewEbForm(view)){
                        e.getQFilters().add(new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.BGMD.getIndex()).or(
                            new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.BG.getIndex())));
                    }else{
                        e.getQFilters().add(new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.BGMD.getIndex()).or(
                            new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.EB.getIndex())));
                    }
                }
            }else{
                // On ordinary parent pages, models the user can reach through roles are allowed as
                // well.
                ids.addAll(perRoleIds);
            }

            e.getQFilters().add(new QFilter("id", QCP.in, ids));
        }

    }

    /**
     * Rewrites the value list of a currentmode IN filter so that the normal-mode index becomes a
     * single space character. Example: [NORMAL] becomes the set {' '}, and [NORMAL, X] becomes ['
     * ', X]. The filter object is changed in place.
     */
    private void convertCurrentMode(QFilter filter){
        // 当前模式 管理员 运维中  缺省为常规模式
        ArrayList arrayList = (ArrayList) filter.getValue();
        // A one-item list that is not the normal index, and an empty list, are left untouched.
        if(arrayList.size() == 1 && arrayList.get(0).equals(CurrentModeEnum.NORMAL.getIndex())){
            filter.__setValue(Collections.singleton(Character.valueOf(' ')));
        }else if(arrayList.size() > 1){
            // In lists of two or more items, elements that are not Strings are not copied, so they
            // drop out of the filter.
            ArrayList<Object> arrayList1 = new ArrayList<>(2);
            for (Object o : arrayList) {
                if(o instanceof String){
                    if(CurrentModeEnum.NORMAL.getIndex().equals((String)o)){
                        arrayList1.add(Character.valueOf(' '));
                    }else{
                        arrayList1.add(o);
                    }
                }
            }
            filter.__setValue(arrayList1);
        }
    }

    /**
     * Walks up the chain of parent pages and returns true if any of them is a new-EB form. It
     * returns false once the chain ends, when getViewNoPlugin gives null.
     */
    private boolean isRoleNewEbForm(IFormView view) {
        if (view == null) {
            return false;
        }

        // The current view is checked first, and the method recurses to its parent only when this
        // view is not a new-EB form.
        boolean newEbForm = NewEbAppUtil.isNewEbForm(view);
        if (!newEbForm) {
            String parentPageId = view.getFormShowParameter().getParentPageId();
            IFormView parentView = view.getViewNoPlugin(parentPageId);
            newEbForm = isRoleNewEbForm(parentView);
        }

        return newEbForm;
    }

    /**
     * Gives the form id that identifies the page which opened this list. setFilter uses it to pick
     * permission rules.
     */
    private String getParentBillNumber(){
        IFormView view = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if(view == null){
            // A list opened with no reachable parent page cannot be filtered, so the query stops
            // with an exception.
            throw new KDBizException("view is null.");
        }

        String source = view.getEntityId();
        // For the three list-style parents the entity id is a generic list form, so the bill form
        // id shown in that list is used instead.
        if(view instanceof ListView && "bos_list".equals(source)) {
            source = ((ListView)view).getBillFormId();
        } else if(view instanceof ListView && "bos_templatetreelist".equals(source)){
            source = ((ListView)view).getBillFormId();
        } else if(view instanceof ListView && "bos_treelist".equals(source)){
            source = ((ListView)view).getBillFormId();
        }

        // The rule-editing page is treated as its rule list page, so both get the same permission
        // lookups.
        if("eb_adddimmaterule".equals(source)){//新eb的条件取数公式新建和修改界面
            source = "eb_dimmaterulelist";
        }

        return source;
    }

    /**
     * Returns true when either this form's custom parameters or the parent page's cache contains
     * noNeedDefaultQFilter. Unlike getParentBillNumber, it accepts a missing parent view.
     */
    private boolean noNeedDefaultQFilter(){

        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        return this.getView().getFormShowParameter().getCustomParam("noNeedDefaultQFilter") != null
                || (parentView != null && parentView.getPageCache().get("noNeedDefaultQFilter") != null);
    }

    /**
     * Checks button clicks before itemClick runs. A cancelled event stops itemClick, and an
     * exception ends the click with an error.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        String key=evt.getItemKey();

        // The selection is read once here and used for every check below.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // 下述按钮点击时不需要选择数据
        if(!"import".equals(key) && !"tblnew".equals(key) && !"tblrefresh".equals(key)
                && !"tblclose".equals(key)
                && !"btn_close".equals(key)
                && !"testrollback".equals(key)
                && !"btneasupgrade".equals(key)
                && !"btn_executelog".equals(key) && !"btn_executeplan".equals(key)
                && !"btnviewupgrade".equals(key)
                && selectedRows.size() < 1){
            // Every button outside the exempt list needs at least one selected row. This covers
            // the admin-mode, query, delete and language-upgrade buttons.
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条执行数据。", "BgmdModelList_1", "epm-eb-formplugin"));
            evt.setCancel(true);
            return;
        }
        // Admin-mode and maintenance buttons require that the user manage every selected model.
        // The first model the user does not manage throws instead of showing a tip.
        if ("btn_openadmin".equals(key) || "btn_closeadmin".equals(key) || "btn_announcement".equals(key)
                || "btn_mntscheme".equals(key)
                || "btn_executelog".equals(key) || "btn_executeplan".equals(key)) {
            if (selectedRows == null || selectedRows.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "BgmdModelList_7", "epm-eb-formplugin"));
                evt.setCancel(true);
                return;
            }
            // The managed set here is not limited to one application, unlike the one built in
            // beforePackageData.
            Set<Long> ids = MemberPermHelper.getLimitedModelListByUser();
            // Primary keys are compared as Objects, so the set lookup only matches when the key
            // type is Long.
            for (Object id : selectedRows.getPrimaryKeyValues()) {
                if (!ids.contains(id)) {
                    throw new KDBizException(ResManager.loadKDString("仅体系管理员允许执行该操作。", "BgmdModelList_17", "epm-eb-formplugin"));
                }
            }
        }

        // Only the first selected row is checked. itemClick then rejects selections of more than
        // one row.
        if ("btn_openadmin".equals(key)) {
            ListSelectedRow listSelectedRow = selectedRows.get(0);
            Long modelId = (Long) listSelectedRow.getPrimaryKeyValue();
            // A model that already has an execution plan in status "1" or "2" cannot enter admin
            // mode again. A model whose current mode is already admin is rejected next.
            if (queryExecutePlan(modelId)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前体系已存在运维方案执行计划，无法重复启用管理员模式。", "BgmdModelList_15", "epm-eb-formplugin"));
                evt.setCancel(true);
            }else if(queryModelCurrentMode(modelId)){
                // This branch is reached only when no such plan exists and the model's current
                // mode is ADMIN.
                this.getView().showTipNotification(ResManager.loadKDString("当前体系运维中，暂不可选。", "BgmdModelList_16", "epm-eb-formplugin"));
                evt.setCancel(true);
            }
        } else if ("btn_closeadmin".equals(key)) {
            // Closing admin mode needs the first selected model to be in admin mode now, as
            // AdminModelUtil reports.
            ListSelectedRow listSelectedRow = selectedRows.get(0);
            Long modelId = (Long) listSelectedRow.getPrimaryKeyValue();
            if (!AdminModelUtil.isAdminMode(modelId)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前体系不是管理员模式状态", "BgmdModelList_18", "epm-eb-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Returns true if eb_mnt_executeplan holds any row for this model whose status is "1" or "2".
     */
    private boolean queryExecutePlan(Long modelid) {
        QFilter filter = new QFilter("model", "=", modelid);
        QFilter filter1 = new QFilter("status", "in", new String[] {"1", "2"});
        return QueryServiceHelper.exists("eb_mnt_executeplan", new QFilter[] {filter, filter1});
    }

    /**
     * Reads the model's currentmode through the cached loader. A missing model or any mode other
     * than ADMIN gives false.
     */
    private boolean queryModelCurrentMode(Long modelId){

        DynamicObject dynamicObject = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model", "currentmode");
        if (dynamicObject != null && CurrentModeEnum.ADMIN.getIndex().equals(dynamicObject.getString("currentmode")) ) {
            return true;
        }

        return false;
    }

	/**
	 * Handles toolbar buttons after beforeItemClick has passed them. Most branches open a form,
	 * and the CloseCallBack action ids set here are handled in closedCallBack.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		String key=evt.getItemKey();
        // Opens an empty model form as a modal dialog. The "modelnew" callback opens the new
        // model's home page once the dialog returns data.
        if("tblnew".equals(key)){

            BaseShowParameter param = new BaseShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("epm_model");
            param.setStatus(OperationStatus.ADDNEW);
            final CloseCallBack closeCallBack = new CloseCallBack(this, "modelnew");
            param.setCloseCallBack(closeCallBack);
            // Under the eb application the dialog gets a fixed caption. Other applications keep
            // the form's own caption.
            if(isEb()){
                param.setCaption(ResManager.loadKDString("费用预算体系", "BgmdModelList_12", "epm-eb-formplugin"));
            }
            getView().showForm(param);
        } else if ("distribute".equals(key)) {
            // Assigning model administrators works on exactly one row. Zero or several rows only
            // show a tip.
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行管理员指定。", "BgmdModelList_2", "epm-eb-formplugin"));
                return;
            }

            ListSelectedRow selectedRow = selectedRows.get(0);
            // IDUtils.toLong converts the key, where other branches cast it to Long.
            Long modelId = IDUtils.toLong(selectedRow.getPrimaryKeyValue());
            this.openModelPermPage(modelId, selectedRow.getName());
        } else if ("bar_modifier".equals(key)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.size() != 1) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择一行记录进行修改。", "TargetSchemeDimMapperListPlugin_2", "epm-eb-formplugin"));
                return;
            }
            ListSelectedRow selectedRow = selectedRows.get(0);
            // Editing opens the selected model in EDIT status, and its close triggers a list
            // refresh through "modifierclose".
            Object modelId = selectedRow.getPrimaryKeyValue();
            final CloseCallBack close = new CloseCallBack(this, "modifierclose");
            BaseShowParameter param = new BaseShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("epm_model");
            param.setPkId(modelId);
            param.setStatus(OperationStatus.EDIT);
            param.setCloseCallBack(close);
            getView().showForm(param);
        }
        else if("btnquerydata".equals(key) || "btndeletedata".equals(key)) {
             // Querying or deleting data needs exactly one selected model that the current user
             // manages. Otherwise a tip is shown and no page opens.
             BillList billList = this.getControl("billlistap");
             ListSelectedRowCollection selectedRows = billList.getSelectedRows();
             if (selectedRows.size() != 1) {
                 this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "BgmdModelList_7", "epm-eb-formplugin"));
                 return;
             }
             ListSelectedRow listSelectedRow = selectedRows.get(0);
             Long modelId = (Long)listSelectedRow.getPrimaryKeyValue();
             Set<Long> ids = MemberPermHelper.getLimitedModelListByUser();
             if(!ids.contains(modelId)) {
                 this.getView().showTipNotification(ResManager.loadResFormat("用户非%1体系的管理员。", "BgmdModelList_11", "epm-eb-formplugin", listSelectedRow.getName()));
                 return;
             }
            openQueryData(key, modelId);
         } else if("btneasupgrade".equals(key)) {
            // Not blocked by an empty selection in beforeItemClick, because this key is on the
            // exempt list.
            openEASUpgradePage();
         } else if("btn_openadmin".equals(key)){
            // Opens the announcement form for the selected model. Its close callback reuses this
            // button's key, which tells closedCallBack to refresh the list.
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Only more than one row is rejected here. An empty selection was already cancelled in
            // beforeItemClick, so get(0) below has a row.
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "BgmdModelList_7", "epm-eb-formplugin"));
                return;
            }
            // The key is cast to Long directly, so the list's primary keys are expected to be Long
            // values.
            ListSelectedRow listSelectedRow = selectedRows.get(0);
            Long modelId = (Long)listSelectedRow.getPrimaryKeyValue();
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_announcement");
            formShowParameter.setParentPageId(getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("modelid", modelId);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_openadmin"));
            getView().showForm(formShowParameter);
        } else if ("btn_executelog".equals(key) || "btn_executeplan".equals(key)) {
             // 打开运维明细页面
            FormShowParameter formShowParameter = new FormShowParameter();

             // A single selected model is passed as the "model" parameter. With no selection the
             // log or plan list opens without it.
             BillList billList = this.getControl("billlistap");
             ListSelectedRowCollection selectedRows = billList.getSelectedRows();
             if(selectedRows.size() > 0){
                 if (selectedRows.size() > 1) {
                     this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "BgmdModelList_7", "epm-eb-formplugin"));
                     return;
                 }
                 ListSelectedRow listSelectedRow = selectedRows.get(0);
                 Long modelId = (Long)listSelectedRow.getPrimaryKeyValue();
                 formShowParameter.setCustomParam("model", modelId);
             }
            // The same show parameter serves both buttons. Only the target list form differs.
            formShowParameter.setFormId("btn_executelog".equals(key)?"eb_mnt_executeloglist":"eb_mnt_executeplanlist");
            formShowParameter.setParentPageId(getView().getPageId());
            // Opens in a new main tab rather than as a modal, so there is no close callback and no
            // refresh afterwards.
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setShowTitle(true);
            getView().showForm(formShowParameter);
         } else if ("btn_closeadmin".equals(key)){
             // Works like btn_openadmin but opens the close-admin-mode form. The callback key
             // passed is "btn_closeadmin".
             BillList billList = this.getControl("billlistap");
             ListSelectedRowCollection selectedRows = billList.getSelectedRows();
             // An empty selection was cancelled in beforeItemClick, so this check only rejects
             // multiple rows.
             if (selectedRows.size() > 1) {
                 this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "BgmdModelList_7", "epm-eb-formplugin"));
                 return;
             }
             ListSelectedRow listSelectedRow = selectedRows.get(0);
             Long modelId = (Long)listSelectedRow.getPrimaryKeyValue();
             FormShowParameter formShowParameter = new FormShowParameter();
             formShowParameter.setFormId("eb_closeadminmode");
             formShowParameter.setParentPageId(getView().getPageId());
             formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
             formShowParameter.setCustomParam("modelid", modelId);
             formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
             getView().showForm(formShowParameter);
         } else if ("btnviewupgrade".equals(key)) {
             // View-member upgrade accepts any number of selected models. They are passed on
             // together in one call.
             BillList billList = this.getControl("billlistap");
             ListSelectedRowCollection selectedRows = billList.getSelectedRows();
             int size = selectedRows.size();
             if (size == 0) {
                 getView().showTipNotification(ResManager.loadKDString("请选择要升级的体系。", "BgmdModelList_23", "epm-eb-formplugin"));
                 return;
             }

             // Primary keys are cast to Long, so ClassCastException would stop the loop on a key
             // of another type.
             List<Long> modelIds = new ArrayList<>(16);
             for (ListSelectedRow selectedRow : selectedRows) {
                 modelIds.add((Long) selectedRow.getPrimaryKeyValue());
             }
             ViewMemberUpgradeService.viewMemberUpgradeByPage(modelIds, getView());
         } else if ("btnupgradelang".equals(key)) {
             // The control lookup is null-checked only in this branch. If the control is missing,
             // the click does nothing.
             BillList billList = this.getControl("billlistap");
             if(billList != null){
                 ListSelectedRowCollection models = billList.getSelectedRows();
                 // beforeItemClick already cancels this key when nothing is selected, so this tip
                 // is only a second guard.
                 if(models.isEmpty()){
                     getView().showTipNotification(ResManager.loadKDString("请选择要升级的体系。", "BgmdModelList_23", "epm-eb-formplugin"));
                     return;
                 }

                 // Each model is upgraded in turn. A failure is logged and the remaining models are
                 // still upgraded; the success tip is shown only when every model succeeds.
                 boolean allSuccess = true;
                 // Each model is upgraded in its own try block, so one model's exception does not
                 // stop the others.
                 for(ListSelectedRow _model : models){
                     Long _modelId = (Long)_model.getPrimaryKeyValue();
                     try{
                         //升级体系语言维度及多语言数据
                         loopInvoke(_modelId);
                     }catch(Exception ex){
                         // Any failure switches the final message to the error notification.
                         allSuccess = false;
                         loggerv.error("upgrade-error:", CommonServiceHelper.getStackTraceStr(ex));
                     }
                 }
                 // The success notification passes 2000 as the last argument of loadKDString,
                 // together with the text.
                 if(allSuccess){
                     getView().showSuccessNotification(
                             ResManager.loadKDString("体系多语言数据升级完成。", "BgmdModelList_24", "epm-eb-formplugin", 2000));
                 }else{
                     getView().showErrorNotification(
                             ResManager.loadKDString("部分体系多语言数据升级失败，请查看日志。", "BgmdModelList_25", "epm-eb-formplugin"));
                 }
             }
         }
	}

    /**
     * Upgrades the language data of one model in two steps. A remote service call runs first, then
     * LanguageUpgradeService is run for a single-element set of that model.
     */
    private void loopInvoke(Long _modelId) {
        // The remote call takes the model id as a string and three null arguments. If it throws,
        // the second step is skipped and the caller logs the failure.
        DispatchServiceHelper.invokeBizService("epm","eb","LanguageDimUpgradeService", "beforeExecuteSqlWithResult", new Object[]{IDUtils.toString(_modelId), null, null, null});
        LanguageUpgradeService.get().upgrade(CollectionUtils.asSet(_modelId));
    }

    /**
     * Replaces the list's data provider so that each page of rows also shows the names of the
     * model's administrators, written into the "currency" field.
     */
    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs arg0) {
        // The anonymous provider keeps the base loading logic and only changes the rows after they
        // are loaded.
        arg0.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // A null or empty page is returned as it is, so no permission query runs for it.
                DynamicObjectCollection allRows = super.getData(start, limit);
                if (allRows == null || allRows.isEmpty()) {
                    return allRows;
                }

                // The rows are changed on a clone, and the clone is returned in place of the
                // loaded page.
                DynamicObjectCollection clone = (DynamicObjectCollection)allRows.clone();
                // One query for all model ids on the page avoids a query per row.
                List<Long> modelIds = allRows.stream().map(e -> e.getLong("id")).collect(Collectors.toList());

                // Only permission records for the models on this page are loaded, together with
                // their entry users.
                QFilter qcfPerm = new QFilter("model", QCP.in, modelIds);
                // Only the model reference and the entry users are loaded, which is all the name
                // join below reads.
                DynamicObject[] perms = BusinessDataServiceHelper.load("epm_modelperm",
                    "model, modelpermentry, modelpermentry.eusers", new QFilter[] {qcfPerm});
                // Each row searches the loaded records in a linear scan, and only the first record
                // for its model is used.
                for (DynamicObject row : clone) {
                    Long modelId = row.getLong("id");

                    // The match compares on long values, so a model id and a model.id with equal
                    // values but different boxed objects still match.
                    Optional<DynamicObject> model =
                        Arrays.stream(perms).filter(e -> modelId.longValue() == e.getLong("model.id")).findFirst();
                    if (model.isPresent()) {
                        DynamicObject dynamicObject = model.get();
                        DynamicObjectCollection modelPermEntry =
                            dynamicObject.getDynamicObjectCollection("modelpermentry");
                        // Joins the users of all entries in order. Example: entries for users Ann
                        // and Bob give "Ann,Bob", and a record with no entries gives an empty
                        // string.
                        String permUserNames = (String)modelPermEntry.stream().map(e -> e.getString("eusers.name"))
                            .collect(Collectors.joining(","));
                        row.set("currency", permUserNames);
                    } else {
                        // A model without a permission record shows an empty column instead of
                        // stale data.
                        row.set("currency", null);
                    }
                }
                return clone;
            }
        });
    }

    /**
     * 体系权限
     */
    private void openModelPermPage(Long modelId, String modelName) {
        // Only a manager of this model may assign its administrators. Other users get a tip and no
        // form opens.
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();//模型管理员
        if (!modelIds.contains(modelId)) {
            this.getView().showTipNotification(ResManager.loadResFormat("当前用户不是%1的体系管理员，不允许指定该体系的管理员。",
                "BgmdModelList_3", "epm-eb-formplugin", modelName));
            return;
        }
        // The formId entry is what createFormShowParameter uses to build the parameter, in both
        // branches.
        Map<String, Object> openParameter = new HashMap<>();
        openParameter.put("formId", "epm_modelperm");
        QFilter qcfPerm = new QFilter("model", QCP.equals, modelId);

        FormShowParameter showParameter = null;
        // Opens a new permission record bound to the model when none exists, otherwise the
        // existing record in EDIT status, found by its id.
        if (!QueryServiceHelper.exists("epm_modelperm", new QFilter[] {qcfPerm})) {
            showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.setCustomParam("model", modelId);
            showParameter.setStatus(OperationStatus.ADDNEW);
        } else {
            // queryOne takes the first matching record's id. If a model had several, the others
            // would not be opened.
            DynamicObject perm =
                QueryServiceHelper.queryOne("epm_modelperm", "id", new QFilter[] {qcfPerm});
            openParameter.put("pkId", perm.getString("id"));
            showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("modelName", modelName);
            showParameter.setCustomParam("modelId", String.valueOf(modelId));
        }
        showParameter.setCaption(ResManager.loadKDString("体系管理员", "BgmdModelList_5", "epm-eb-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The "distribute" callback clears the selection and refreshes the list once the dialog
        // closes.
        final CloseCallBack closeCallBack = new CloseCallBack(this, "distribute");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }
    
	/**
	 * Opens the upgrade-record list in a new tab, but only for users who may create models.
	 */
	@SuppressWarnings("deprecation")
    private void openEASUpgradePage()
	{		  
	    /**
	     * 是否有体系功能的新增权限 ，如果没有则阻塞
	     */
	    int is = checkItemPermission(UserUtils.getUserId(), 0L, this.getBizAppId(), "epm_model", "47156aff000000ac");
      	// checkItemPermission returns 0 when the user lacks the create permission item on
      	// epm_model in this app. The exception then stops the click with a message.
      	if(is == 0)
      	{
        	throw new KDBizException(ResManager.loadKDString("您没有体系新增权限，不可进行EAS升级星瀚操作！", "BgmdModelList_19", "epm-eb-formplugin"));
      	}

        // A list show parameter is used so that the bill form id can name the record entity shown
        // by the list form.
        ListShowParameter fsp = new ListShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setStatus(OperationStatus.EDIT);
        fsp.setFormId("eb_easupgrade");

        fsp.setBillFormId("eb_easupgrade_record");
        // The page id is derived from this list's page id, so every open from the same list page
        // targets the same page id.
        fsp.setPageId(fsp.getFormId() + "_" + this.getView().getPageId());
        fsp.setShowTitle(true);

        this.getView().showForm((FormShowParameter) fsp);
	}
	
    /**
     * 打开数据查询或数据删除页面
     */
	private void openQueryData(String key,Long modelId) {
		// Opens the data analysis page or the data delete page for one model. The key picks the
		// form.
		FormShowParameter formShow = new FormShowParameter();
		// Only btnquerydata and btndeletedata reach this method, because itemClick calls it only
		// in that branch.
		if("btnquerydata".equals(key)) {
			formShow.setFormId("epm_dataanalyse");
		}else if("btndeletedata".equals(key)) {
			formShow.setFormId("eb_datadelete");
		}
        formShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShow.setCustomParam("MODELID", modelId);
        // Including the model id in the page id gives each model its own tab, for each list page.
        formShow.setPageId(formShow.getFormId() + "_" + modelId + "_" + this.getView().getPageId());
        getView().showForm(formShow);
	}
	

    /**
     * Handles clicks on hyperlink columns. The number column opens the model's home page, and any
     * other link column opens the administrator assignment dialog.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

    	// In the F7 picker hyperlink clicks are ignored, which matches packageData removing the
    	// link there.
    	String formid = this.getView().getFormShowParameter().getFormId();
		if (!formid.equals("bos_listf7")) {// 非F7选择界面才可以点击字段
			// The focused row is loaded again instead of read from the grid, so a model deleted
			// since the last refresh is reported instead of opened.
			BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
			DynamicObject dyna = (DynamicObject) list.getModel().loadReferenceData(list.getEntityType(),
					list.getFocusRowPkId());
			if(dyna == null){
                throw new KDBizException(ResManager.loadKDString("体系不存在，请刷新后操作。", "BgmdModelList_20", "epm-eb-formplugin"));
            }

            // The model's id is read from the loaded record and used for both link types.
            Long pkid = dyna.getLong("id");

			// Both branches cancel the event after handling it, so the list's default action for
			// the hyperlink is not run.
			if ("shownumber".equals(args.getFieldName())) {
				// 模型首页
                IFormView mainPageView = this.getView().getMainView();
                // The home page id is this list's page id joined with the model id, so each model
                // gets at most one open home tab per list.
                String pageId = this.getView().getPageId() + pkid;
                // Without a main view the page counts as not open, and a new one is opened.
                IFormView toshowform = mainPageView == null ? null : mainPageView.getView(pageId);
                // 判断该体系首页是否已打开，同一体系表号，只打开一个菜单
                if (toshowform == null) {
                    // 打开页面
                    Map<String, Object> openParameter = new HashMap<String, Object>(16);
                    // 动态表单数据
                    openParameter.put("formId", "epm_modelindexview");
                    // The model id is also passed as pkId and as KEY_MODEL_ID, so the home page
                    // can read it from any of these.
                    openParameter.put("pkId", pkid.toString());

                    FormShowParameter param = FormShowParameter.createFormShowParameter(openParameter);
                    // KEY_MODEL_ID takes the grid's focused key, while pkId takes the id read from
                    // the reloaded record.
                    param.setCustomParam("KEY_MODEL_ID", list.getFocusRowPkId());
                    param.setCustomParam("pkId", pkid);
                    param.setFormId("epm_modelindexview");
                    // Needs a parent view: the page id of the list's parent is set as the parent
                    // page of the new tab.
                    param.setParentPageId(this.getView().getParentView().getPageId());
                    // The fixed page id is what lets a later click find this tab through
                    // mainPageView.getView.
                    param.setPageId(pageId);
                    param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    param.setCustomParam("parentpageid", this.getView().getParentView().getPageId());
                    param.setCaption(
                            isEb() ? ResManager.loadKDString("费用预算体系首页", "BgmdModelList_8", "epm-eb-formplugin")
                                    : ResManager.loadKDString("预算体系首页", "BgmdModelList_9", "epm-eb-formplugin"));
                    // The tab opens in the main window's sub-tab container named "_submaintab_".
                    param.getOpenStyle().setTargetKey("_submaintab_");
                    param.setStatus(OperationStatus.VIEW);
                    // The report type from getReportType tells the home page which budget variant
                    // it belongs to.
                    param.setCustomParam("reporttype", this.getReportType());
                    this.getView().showForm(param);
                    args.setCancel(true);
                } else {
                    // A home page that is already open is brought to the front and refreshed
                    // through sendFormAction instead of being opened again.
                    toshowform.activate();
                    this.getView().sendFormAction(toshowform);
                    args.setCancel(true);
                }
            }else{
                // Any other link column opens the administrator dialog. openModelPermPage first
                // checks that the user manages the model.
                this.openModelPermPage(pkid, dyna.getString("name"));
                args.setCancel(true);
            }

        }
    }

    /**
     * Dispatches on the action id that itemClick or openModelPermPage gave to the CloseCallBack.
     * Unknown ids are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        // A null action id would make the string switch throw NullPointerException.
        String actionId = e.getActionId();
        // The cast to IListView relies on this plugin being attached to a list form.
        IListView listView = (IListView)this.getView();
        switch (actionId) {
            // 新增模型
            case "modelnew": {

                // Empty return data means the new-model dialog closed without saving, so no
                // refresh and no home page follow.
                if (ObjectUtils.isEmpty(e.getReturnData())) {
					return;// 返回空，说明没有保存
                }

                // 清楚选中
                listView.clearSelection();
                // 刷新列表界面
                listView.refresh();
                // 新增跳转首页，直接打开新的tab页

                FormShowParameter param = new FormShowParameter();
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.getOpenStyle().setTargetKey("_submaintab_");
                param.setFormId("epm_modelindexview");
                param.setStatus(OperationStatus.VIEW);
                // The dialog's return data is passed on as KEY_MODEL_ID, the model the new home
                // page shows.
                param.setCustomParam("KEY_MODEL_ID", e.getReturnData());
                param.setCustomParam("reporttype", this.getReportType());
                // The parent page id is passed only when a parent view exists, otherwise the
                // parameter is null.
                param.setCustomParam("view", getView().getParentView() != null ? getView().getParentView().getPageId() : null);
                getView().showForm(param);
                break;

            }
            // The three dialogs that change model data clear the selection and refresh. The
            // admin-mode dialogs only refresh.
            case "distribute": {
                listView.clearSelection();
                listView.refresh();
                break;
            }
            // 修改体系
            case "modifierclose": {
                listView.clearSelection();
                listView.refresh();
                break;
            }
            // 声明管理员模式
            case "btn_openadmin": {
                // The selection stays, so the same model can still be acted on after the
                // admin-mode form closes.
                listView.refresh();
                break;
            }
            case "btn_closeadmin": {
                listView.refresh();
                break;
            }
            default:
                break;
        }

    }

    /**
     * Returns false to the base class's isCheckModel hook for every call.
     */
    @Override
    public boolean isCheckModel() {
        return false;
    }

    /**
     * Handles only results of Donothing-type operations. The results of other operation types are
     * left to the base class.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Every other operation type returns here, after the base class has run.
        if (!(e.getSource() instanceof Donothing)) {
            return;
        }

        // Success needs both a passed validation and a successful operation result.
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess() && e.getOperationResult().isSuccess();
        if (issuccess) {
			// The first successful primary key becomes this view's return data.
			// getSuccessPkIds().get(0) needs at least one key.
			this.getView().setReturnData(e.getOperationResult().getSuccessPkIds().get(0));
			// 清楚选中
			IListView listView = (IListView)this.getView();
			listView.clearSelection();
			// 刷新列表界面
			listView.refresh();
            // Only the modeldel operation shows a success message. Other successful Donothing
            // operations just refresh the list.
            if ("modeldel".equals(e.getOperateKey())) {
                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("体系删除成功", "BgmdModelList_10", "epm-eb-formplugin"));
			}
        } else {
            // When error or validation details exist, the list is only cleared and refreshed and
            // no message is shown here. Otherwise the overall message is shown as an error.
            List<IOperateInfo> errorInfos = e.getOperationResult().getAllErrorOrValidateInfo();
			// This early return skips the error notification below.
			if (errorInfos.size() > 0) {
				IListView listView = (IListView)this.getView();
				listView.clearSelection();
				// 刷新列表界面
				listView.refresh();
				return;
			}
			// Reached only on failure with no detailed error info, so the overall result message
			// is the only feedback.
			this.getView().showErrorNotification(e.getOperationResult().getMessage());
		}
    }

    /**
     * 判断现阶段应用是否是EB
     */
    protected boolean isEb(){
        // Compares the app id from this form's show parameter with "eb". A null app id gives
        // false.
        return "eb".equals(this.getView().getFormShowParameter().getAppId());
    }

    /**
     * Maps the current application to a report-type code. Not eb gives "7", eb with a new-EB form
     * gives "6", and eb without it keeps the default "4".
     */
    private String getReportType(){
        // "4" stays only for the eb application when isNewEbForm is false.
        String reportType = "4";
        if(isEb()){
            if(isNewEbForm()){
                reportType = "6";
            }
        }else {
            reportType = "7";
        }

        return reportType;
    }

    /**
     * Single and double clicks both run the same admin-mode check.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        // The base handler runs before the check, so it still sees rows that this plugin then
        // cancels.
        handleListRowClickEvent(evt);
    }

    /**
     * Double clicks go through the same check, so a blocked model cannot be opened by
     * double-clicking either.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        handleListRowClickEvent(evt);
    }

    /**
     * Under the BGM and BGRP applications, a model in admin mode cannot be selected by users who
     * do not manage it.
     */
    private void handleListRowClickEvent(ListRowClickEvent evt){
        BillList billList = this.getControl("billlistap");
        Object pk = null;
        // The assignment inside the condition reads the focused row's key. Without a control or a
        // focused row nothing is checked.
        if(billList!= null && (pk = billList.getFocusRowPkId()) != null) {
            // 体系处于管理员模式且当前用户不是体系管理员时，当前体系不可选
            if((ApplicationTypeEnum.BGM.getAppnum().equals(getBizAppId())
                    || ApplicationTypeEnum.BGRP.getAppnum().equals(getBizAppId()))
                    && AdminModelUtil.isAdminMode(IDUtils.toLong(pk)) && !MemberPermHelper.isModelManager(IDUtils.toLong(pk))) {
                // The selection is cleared and the event cancelled, so the row stays unselected
                // after the tip.
                this.getView().showTipNotification(ResManager.loadKDString("当前体系运维中，暂不可选。", "BgmdModelList_16", "epm-eb-formplugin"));
                billList.clearSelection();
                evt.setCancel(true);
            }
        }
    }

}
