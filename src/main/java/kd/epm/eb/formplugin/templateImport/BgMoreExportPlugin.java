/*
 * Lets the user pick up to ten budget templates from a list and opens the export form for them.
 * When the form is created, the bill list "billlistap" is filtered by the model and template type
 * passed in by the caller, by a single template id if one was given, and by status "1". Toggling
 * the "enable" field removes or restores that status filter. Clicking "btn_export" checks the
 * selection, writes an operation log entry and opens "eb_newexport" inside "flexpanelap1". When
 * that form closes with action "close", this view closes too.
 */
package kd.epm.eb.formplugin.templateImport;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.lang3.StringUtils;

public class BgMoreExportPlugin extends AbstractListPlugin {


    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the export button gets a click listener, so click() below handles just that key.
        this.addClickListeners(new String[]{"btn_export"});
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        BillList billlistap = (BillList) getView().getControl("billlistap");
        // The template type is compared as its string form, so type 1 becomes "1"; model and type
        // come from the caller's custom parameters and default to 0.
        QFilter filter = new QFilter("model", "=", getModelId()).and("templatetype", "=", String.valueOf(getTempateType()));
        FilterParameter fp = new FilterParameter();
        Long templateId = getTemplateId();
        // A template id of 0 means none was passed, so the list is not narrowed to one template.
        if (templateId != 0) {
            filter.and("id", "=", templateId);
        }
        List<QFilter> qFilters = fp.getQFilters();
        qFilters.add(filter);
        // The status filter is kept as its own QFilter so that propertyChanged can find it by
        // property name and remove it.
        QFilter filter1 = new QFilter("status", "=", "1");
        qFilters.add(filter1);
        billlistap.setFilterParameter(fp);
    }




    /**
     * Reacts only to the "enable" field; the new value must be a non-null Boolean, since it is
     * cast and unboxed directly.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        IDataEntityProperty property = e.getProperty();
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        String name = property.getName();
        if (StringUtils.equals(name,"enable")){
            BillList billlistap = (BillList) getView().getControl("billlistap");
            FilterParameter filterParameter = billlistap.getFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // Unchecking removes the first "status" filter, so rows of every status are listed;
            // checking adds a new status = "1" filter. The loop breaks right after the removal, so
            // the iterator is not advanced again over the changed list.
            if (!(Boolean)newValue){
                for (QFilter next : qFilters) {
                    String prop = next.getProperty();
                    if (StringUtils.equals(prop,"status")){
                        qFilters.remove(next);
                        break;
                    }
                }
            }else {
                QFilter filter = new QFilter("status", "=", "1");
                qFilters.add(filter);
            }
            // The edited parameter is set back and the list refreshed so the new filter set takes
            // effect at once.
            billlistap.setFilterParameter(filterParameter);
            billlistap.refresh();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_export":
                openPage();
                break;
        }
    }

    private void openPage() {
        BillList billlistap = (BillList) getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        // Export needs between 1 and 10 selected rows; anything else stops with a business
        // exception and the form is not opened.
        if (selectedRows.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请至少选择一行数据。", "BgMoreExportPlugin_0", "epm-eb-formplugin"));
        }
        if (selectedRows.size()>10){
            throw new KDBizException(ResManager.loadKDString("最多允许导出10行。", "BgMoreExportPlugin_1", "epm-eb-formplugin"));
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        List<Long> templateId = getTemplateId(selectedRows);
        // Template type 0 sends the id list as-is under "templateIds" with more = "1". Any other
        // type sends it Base64-serialized under "templateId" with more = 2 as an integer. The
        // target form therefore has to read whichever key matches the type.
        if (isBcm()) {
            formShowParameter.setCustomParam("templateIds", templateId);
            formShowParameter.setCustomParam("more", "1");
        } else {
            formShowParameter.setCustomParam("templateId", SerializationUtils.serializeToBase64(templateId));
            formShowParameter.setCustomParam("more", 2);
        }

        formShowParameter.setCustomParam("pageDomain", getPageDomain());
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setFormId("eb_newexport");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap1");
        // The "close" action id is matched in closedCallBack, which then closes this list as well.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "close"));

        // 记操作日志
        MultiLangEnumBridge opName = new MultiLangEnumBridge("模板导出", "BgMoreExportPlugin_2", "epm-eb-formplugin");
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("导出ID：%1$s。", "BgMoreExportPlugin_3", "epm-eb-formplugin");
        // The logged description holds the list's toString form; for ids 101 and 102 that is
        // "[101, 102]", since joining a single element returns it unchanged.
        OperationLogUtil.log(getView().getFormShowParameter().getAppId(), getView().getFormShowParameter().getFormId(), null,
                "export", opName, opDescription, new String[]{String.join(",", templateId.toString())});
        getView().showForm(formShowParameter);
    }

    private Object getPageDomain() {
        return getView().getFormShowParameter().getCustomParam("pageDomain");
    }

    /**
     * Adds a model and template-type condition to the list's data-permission filters. Only the
     * first array slot is filled and used.
     */
    public void setListFilter() {//设置模板的权限范围
        BillList billlistap = (BillList) getView().getControl("billlistap");
        QFilter[] filter = new QFilter[2];
        filter[0] = new QFilter("model", "=", getModelId()).
                and("templatetype", "=", getTempateType());
        billlistap.getDataPermQFilters().add(filter[0]);
    }

    /**
     * 判断是否是新报表模板
     *
     * @return
     */
    public boolean isBcm() {

        // Type 0 counts as the new report template and also covers a missing "type" parameter,
        // because getTempateType defaults to 0.
        if (getTempateType() == 0) {
            return true;
        }

        return false;
    }

    /**
     * 查询多组织（报表）模板
     *
     * @param listTemplateBgList
     * @return
     */
    public DynamicObject[] getListTemplateDynamicObject(List<Long> listTemplateBgList) {
        String entityId = "eb_templateentity_bg";
        // Loads full "eb_templateentity_bg" objects for the given ids using that entity's runtime
        // metadata.
        DynamicObject[] dimensionDyObjArray = BusinessDataServiceHelper.load(listTemplateBgList.toArray(), MetadataServiceHelper.getDataEntityType(entityId));
        return dimensionDyObjArray;
    }

    public List<Long> getTemplateId(ListSelectedRowCollection selectedRows) {
        List<Long> ids = new ArrayList<>(16);

        for (ListSelectedRow listSelectedRow : selectedRows) {
            // Primary keys are converted through their string form, so each must be a numeric id
            // or parseLong throws.
            ids.add(Long.parseLong(listSelectedRow.getPrimaryKeyValue().toString()));
        }
        return ids;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the callback registered in openPage closes this view; other action ids are ignored.
        if (actionId.equals("close")) {
            getView().close();
        }
    }


    public Long getModelId() {
        // The parameter must hold a Long, since it is cast directly; when it is absent, 0 is
        // returned.
        if (getView().getFormShowParameter().getCustomParam("modelId") != null) {
            return (Long) getView().getFormShowParameter().getCustomParam("modelId");
        }
        return 0L;
    }

    public Integer getTempateType() {
        // Same pattern for the template type, cast to Integer; when it is absent, 0 is returned.
        if (getView().getFormShowParameter().getCustomParam("type") != null) {
            return (Integer) getView().getFormShowParameter().getCustomParam("type");
        }
        return 0;
    }

    public Long getTemplateId() {
        // Returns 0 when no single template was passed, which afterCreateNewData treats as no id
        // filter.
        if (getView().getFormShowParameter().getCustomParam("templateId") != null) {
            return (Long) getView().getFormShowParameter().getCustomParam("templateId");
        }
        return 0L;
    }
}
