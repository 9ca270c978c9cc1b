/*
 * Backs a model-scoped list page: it fills the model filter with the models the current user may
 * use and keeps the chosen model id in the page cache. A single resolved model is stored under
 * KEY_MODEL_ID, and a filter that matches several models is stored as a JSON list under
 * KEY_MODEL_IDS. The filter-init, search-click and new-data events write these keys, and
 * getModelId reads them back. The "new" operation is cancelled or stopped with an error unless
 * exactly one model is resolved.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

public class EbShareDimensionList2Plugin extends AbstractListPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // Both keys are cleared so a selection left from an earlier initialisation cannot leak
        // into the default chosen below.
        getPageCache().remove("KEY_MODEL_ID");
        getPageCache().remove("KEY_MODEL_IDS");

        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Throws NoSuchElementException if the filter container has no column for
        // model.shownumber.
        CommonFilterColumn filterColumn = (CommonFilterColumn) commonFilterColumns.stream().filter(c -> c.getFieldName().equals("model.shownumber")).findFirst().get();
        // fill the model combo with the models the user may see
        List<QFilter> modelQFilters=new ArrayList<>(16);
        // Passing TRUE adds the per-user permission, enabled and status conditions on top of the
        // base model filter.
        modelQFilters.addAll(getModelFilter(Boolean.TRUE));
        DynamicObjectCollection col = QueryServiceHelper.query("model","epm_model","id,name",
                modelQFilters.toArray(new QFilter[]{}),null);
        filterColumn.getComboItems().clear();
        List<ComboItem> comboItems=new ArrayList<>(16);
        col.forEach(e->{
            comboItems.add(new ComboItem(new LocaleString(e.getString("name")),e.getString("id")));
        });
        filterColumn.setComboItems(comboItems);

        // The key was removed at the top of this method, so the default normally comes from the
        // model the user last saved as selected.
        Long modelid = IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID"));
        if(IDUtils.isNull(modelid)){
            modelid=UserSelectUtils.getUserSelectModelId(getView());
        }
        // A default is set only when the model cache can still load the model, so a saved id for a
        // removed model leaves the combo without a default.
        if(isExistModel(modelid)){
            filterColumn.setDefaultValue(modelid.toString());
            this.getPageCache().put("KEY_MODEL_ID", modelid.toString());
        }
    }

    /**
     * Starts from the view's base model filter and, when isModelList is true, narrows it to ids
     * the user is entitled to.
     */
    private List<QFilter> getModelFilter(Boolean isModelList) {
        List<QFilter> modelQFilters=ModelUtil.getModelFilter(this.getView());
        if(isModelList){
            long userId = UserUtils.getUserId();
            ApplicationTypeEnum application= ModelUtil.queryApp(this.getView());
            // The linked set drops ids that appear in both the limited list and the managed list
            // and keeps their insertion order.
            Set<Long> ids = Sets.newLinkedHashSet();
            Set<Long> limitedIds;
            limitedIds = MemberPermHelper.getLimitedModelListByUser(application);
            Set<Long> manageModelIds = FunPermissionHelper.getRoleModel(userId,"epm_model",application);
            ids.addAll(limitedIds);
            ids.addAll(manageModelIds);
            String billEntity = ((ListView) this.getView()).getBillFormId();
            PermissionService permissionService = (PermissionService) ServiceFactory.getService(PermissionService.class);
            // restrict to the models the user holds this permission item on
            HasPermDimObjResult hasPermDimObjResult = permissionService.getHasPermDimObjs(userId, application.getAppnum(), billEntity,
                    "47150e89000000ac");
            // Without permission on all objects, only the intersection is kept; for example,
            // candidate ids {1,2,3} and permitted ids {2,3,4} leave {2,3}.
            if (!hasPermDimObjResult.hasAllDimObjPerm()) {
                ids.retainAll(hasPermDimObjResult.getHasPermDimObjs());
            }
            modelQFilters.add(new QFilter("id", "in",ids));
            modelQFilters.add(new QFilter("enable","=","1")); //启用
            modelQFilters.add(new QFilter("status","=","C"));
        }
        return modelQFilters;
    }

    /**
     * Returns true only when the id is non-null and the model cache yields both a helper and a
     * Model object.
     */
    private boolean isExistModel(Long modelId){
        if(IDUtils.isNull(modelId)){
            return Boolean.FALSE;
        }
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        if(orCreate==null){
            return Boolean.FALSE;
        }
        Model model = orCreate.getModelobj();
        if(model==null){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        if ("model.shownumber".equals(args.getFieldName())) {
            // F7 selection gets only the base filter, without the per-user id restriction applied
            // to the combo.
            args.setCustomQFilters(getModelFilter(Boolean.FALSE));
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        List<QFilter> qFilters = args.getFilterParameter().getQFilters();

        // Clearing both keys first means a search without a resolvable model condition drops the
        // previous choice, unless the main-org fallback below sets one.
        getPageCache().remove("KEY_MODEL_ID");
        getPageCache().remove("KEY_MODEL_IDS");
        if (qFilters != null) {
            boolean isModelFilter = false;
            List<QFilter> modelFilters = new ArrayList<>(qFilters.size());
            for (QFilter qfilter : qFilters) {
                if (qfilter.getProperty().startsWith("model.")) {
                    // The "model." prefix is stripped so that a condition such as model.shownumber
                    // becomes shownumber and can be run directly against epm_model.
                    modelFilters.add(new QFilter(qfilter.getProperty().replaceFirst("model.", ""), qfilter.getCP(), qfilter.getValue()));
                }
            }
            if (!modelFilters.isEmpty()) {
                // A limit of two is enough to tell "exactly one model" apart from "several".
                List<Object> pks = QueryServiceHelper.queryPrimaryKeys("epm_model", modelFilters.toArray(new QFilter[]{}), null, 2);
                if (pks != null) {
                    // When exactly one model matches, it becomes the current model and is saved as
                    // the user's selection.
                    if (pks.size() == 1) {
                        Long modelId = IDUtils.toLong(pks.get(0));
                        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
                        UserSelectUtils.saveUserSelectModelId(getView(), modelId);
                        isModelFilter = true;
                    } else if (pks.size() > 1) {
                        // When several models match, they are only recorded, so getModelId can
                        // report that the filter is ambiguous.
                        this.getPageCache().put("KEY_MODEL_IDS", JSONUtils.toString(pks));
                    }
                }
            }
            // If the model conditions did not resolve a single model, the first selected main-org
            // id from the search event is used as the model id.
            if (!isModelFilter) {
                SearchClickEvent searchClickEvent = args.getSearchClickEvent();
                if (searchClickEvent.getSelectMainOrgIds() != null && searchClickEvent.getSelectMainOrgIds().size() > 0) {
                    // The cast assumes the selected main-org ids hold Long values.
                    Long modelId = (Long) searchClickEvent.getSelectMainOrgIds().get(0);
                    this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
                    UserSelectUtils.saveUserSelectModelId(getView(), modelId);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        // Hyperlink clicks on the bill list are routed to this plugin.
        BillList billList = (BillList) this.getControl("billlistap");
        billList.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Zero counts as "no model" for IDUtils.isNull, so a failed lookup falls into the tip
        // branch below.
        Long modelId = 0L;
        try {
            modelId = UserSelectUtils.getUserSelectModelId(getView());
        } catch (Exception ee) {
            getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请新增体系。",
                    "EbDataUploadSchemeListPlugin_0", "epm-eb-formplugin"));
        }
        if (IDUtils.isNull(modelId)) {
            getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请新增体系。",
                    "EbDataUploadSchemeListPlugin_0", "epm-eb-formplugin"));
        } else {
            // Seeds the page cache before any search, so "new" can proceed with the user's saved
            // model.
            getPageCache().put("KEY_MODEL_ID", modelId.toString());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the "new" operation is checked; every other operation passes straight through.
        String opType = ((FormOperate) args.getSource()).getType();
        if ("new".equals(opType)) {
            toNew(args);
        }
    }

    private void toNew(BeforeDoOperationEventArgs args) {
        Long modelId = this.getModelId();
        // Treats both null and 0 as "no model".
        if (modelId != null && modelId != 0) {
            return;
        }
        getView().showTipNotification(ResManager.loadKDString("请选择体系。", "EbShareDimensionList2Plugin_0", "epm-eb-formplugin"));
        // Cancelling the operation keeps the new form from opening without a model.
        args.setCancel(true);
    }

    @Override
    public Long getModelId() {
        // A cached single id is returned directly; if it cannot be parsed, a business exception
        // asks the user to choose a model.
        String strModelId = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(strModelId)) {
            try {
                return Long.valueOf(strModelId);
            } catch (Exception ee) {
                throw new KDBizException(ResManager.loadKDString("请先选择体系", "EbShareDimensionList2Plugin_1", "epm-eb-formplugin"));
            }
        } else {
            // With no single id cached, a recorded multi-match raises a message that the filter
            // matched several models.
            String strModelIds = this.getPageCache().get("KEY_MODEL_IDS");
            if (StringUtils.isNotEmpty(strModelIds)) {
                throw new KDBizException(ResManager.loadKDString("当前过滤条件匹配到多个体系，请选择一个体系。",
                        "EbShareDimensionList2Plugin_2", "epm-eb-formplugin"));
            }
        }
        // Reached when neither key is set, so callers never receive null from this method.
        throw new KDBizException(ResManager.loadKDString("请先选择体系", "EbShareDimensionList2Plugin_1", "epm-eb-formplugin"));
    }
}
