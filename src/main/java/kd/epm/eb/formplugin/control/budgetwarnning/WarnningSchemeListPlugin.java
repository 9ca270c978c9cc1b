/*
 * Manages the list of control warning schemes (entity bgc_controlwarnningscheme) and takes over
 * its toolbar operations and row data. A wrapped data provider fills an extra text column,
 * showwarnningentity, for each page of rows from a cached load of the schemes' warning entities.
 * Enable and disable load the selected schemes, set their status, save them and write a log.
 * Delete removes only disabled schemes, reports refused ones, refreshes the grid and then cancels
 * the framework's own delete. The list filter narrows rows by the model and business model ids in
 * the page cache, and shows nothing when the cache marks that there are no models.
 */
package kd.epm.eb.formplugin.control.budgetwarnning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.control.ModelFilterContainerPlugin;
import kd.epm.eb.model.utils.ModelUtil;

public class WarnningSchemeListPlugin extends ModelFilterContainerPlugin {


    private static final String MODEL_CACHE = "MODEL_CACHE";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getControl("billlistap");
        billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
        this.addItemClickListeners("toolbarap");

    }

    /**
     * 点击工具栏按钮前的逻辑
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        BillList billList = this.getControl("billlistap");
        if ("modify".equals(evt.getItemKey())) {
            if (billList.getSelectedRows().size() != 1) {
                throw new KDBizException(ResManager.loadKDString("请选择一行数据进行编辑。", "WarnningSchemeListPlugin_2",
                        "epm-eb-formplugin",
                        new Object[0]));
            }
        }
    }

    /**
     * 打开表单的前置
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();

        // 如果是新版预算启动打开，则标记新版参数
        if ("eb".equals(formShowParameter.getAppId()) && ModelUtil.isNewEb()) {
            formShowParameter.setCustomParam("newEbForm", "true");
        }

    }


    /**
     * 操作前的逻辑
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Enable and disable share this path, and status becomes true only for the key enable.
        // Unlike delete, this branch does not cancel args.
        if (Arrays.asList("enable", "disable").contains(formOperate.getOperateKey())) {
            List<Object> ids = args.getListSelectedData().stream().map(k -> k.getPrimaryKeyValue()).collect(Collectors.toList());
            DynamicObject[] schemes = BusinessDataServiceHelper.load(ids.toArray(new Long[0]), MetadataServiceHelper.getDataEntityType("bgc_controlwarnningscheme"));
            for (DynamicObject scheme : schemes) {
                scheme.set("status", "enable".equals(formOperate.getOperateKey()));
            }
            SaveServiceHelper.save(schemes);
            // Joins the scheme numbers with commas, for example S01,S02, to fill %1$s in the log
            // description.
            String numberString = Arrays.stream(schemes).map(k -> k.getString("number")).collect(Collectors.joining(","));
            MultiLangEnumBridge opName = new MultiLangEnumBridge("修改"
                    , "OperationLogUtil_1101", "epm-eb-common");
            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("编号“%1$s”，修改成功。"
                    , "OperationLogUtil_1104", "epm-eb-common");
            this.writeLog(null, formOperate.getOperateKey(), opName, opDescription, new String[]{numberString});
        } else if ("delete".equals(formOperate.getOperateKey())) {
            List<Object> ids = args.getListSelectedData().stream().map(k -> k.getPrimaryKeyValue()).collect(Collectors.toList());
            DynamicObject[] schemes = BusinessDataServiceHelper.load(ids.toArray(new Long[0]), MetadataServiceHelper.getDataEntityType("bgc_controlwarnningscheme"));
            List<String> errInfos = new ArrayList<>(schemes.length);
            List<Long> sucessObj = new ArrayList<>(schemes.length);
            for (DynamicObject scheme : schemes) {
                // Enabled schemes are never deleted; each one adds a message with its number, and
                // only disabled ids are collected.
                if (scheme.getBoolean("status")) {
                    errInfos.add(ResManager.loadResFormat("%1方案删除失败，启用的方案不允许删除。", "WarnningSchemeListPlugin_0", "epm-eb-formplugin",
                            new Object[]{scheme.getString("number")}));
                } else {
                    sucessObj.add(scheme.getLong("id"));
                }

            }
            // The delete and the grid refresh happen only when at least one scheme is deletable;
            // refreshData also clears the selection.
            if (sucessObj.size() > 0) {
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("bgc_controlwarnningscheme"), sucessObj.toArray());
                this.refreshData();
            }
            // Counts come from the selected-row total minus the refusals. For example, 5 selected
            // with 2 enabled gives totals 5, 3 and 2, and the same three numbers go into the log.
            if (errInfos.size() > 0) {
                String title;
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("共%1$s张条数据，成功%2$s条，失败%3$s条"
                        , "DimensionMateRuleListPlugin_24", "epm-eb-formplugin");
                title = ResManager.loadResFormat("共%1$s张条数据，成功%2$s条，失败%3$s条", "DimensionMateRuleListPlugin_24",
                        "epm-eb-formplugin", new Object[]{args.getListSelectedData().size(),
                                args.getListSelectedData().size() - errInfos.size(),
                                errInfos.size()});
                CommonServiceHelper.showErrorInfoFormWithTitle(this.getView(), errInfos,
                        ResManager.loadKDString("提交结果", "DimensionMateRuleListPlugin_25", "epm-eb-formplugin",
                                new Object[0]), title);
                this.writeLog("delete", new MultiLangEnumBridge("删除", "DimensionMateRuleListPlugin_15",
                                "epm-eb-formplugin"), opDesc,
                        new String[]{args.getListSelectedData().size() + "",
                                args.getListSelectedData().size() - errInfos.size() + "",
                                errInfos.size() + ""});
            } else {
                // Reached only when no scheme was refused, which includes a selection where
                // nothing was loaded.
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "WarnningSchemeListPlugin_1",
                        "epm-eb-formplugin", new Object[0]));
                MultiLangEnumBridge opName = new MultiLangEnumBridge("删除"
                        , "OperationLogUtil_1201", "epm-eb-common");
                MultiLangEnumBridge opDescription = new MultiLangEnumBridge("删除成功。"
                        , "OperationLogUtil_1202", "epm-eb-common");
                this.writeLog(null, formOperate.getOperateKey(), opName, opDescription, null);
            }
            // Deletion has already been done above, so cancelling keeps the framework's delete
            // operation from running as well.
            args.setCancel(true);
        }

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection allRows = super.getData(start, limit);
                Set<Long> ids = allRows.stream().map(k -> k.getLong("id")).collect(Collectors.toSet());
                // Runs one cached load per page, limited to that page's ids and to the fields
                // needed for the label.
                Map<Object, DynamicObject> cacheDatas = BusinessDataServiceHelper.loadFromCache(
                        "bgc_controlwarnningscheme",
                        "id,warnningentity,warnningentity.entity,warnningentity.entity.name,warnningentity.range",
                        new QFilter[]{new QFilter("id", "in", ids)});
                // Maps each scheme id to labels of the form entity name, underscore, range name,
                // joined by commas; range is stored as text and parsed with Integer.parseInt
                // before the RangeEnum lookup.
                Map<Long, String> warnningEntityNms = cacheDatas.values().stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> {
                    return v.getDynamicObjectCollection("warnningentity").stream().map(k -> k.getString("entity.name") + "_" + RangeEnum.getRangeByVal(Integer.parseInt(k.getString("range"))).getName()).collect(Collectors.joining(","));
                }));

                for (DynamicObject row : allRows) {
                    // Adds the text property only when the row's type lacks it, so later rows do
                    // not add it a second time.
                    if (!row.getDataEntityType().getProperties().containsKey("showwarnningentity")) {
                        TextProp showEntity = new TextProp();
                        showEntity.setName("showwarnningentity");
                        row.getDataEntityType().getProperties().add(showEntity);
                    }
                    // A row whose id is missing from the cached result gets null in this column.
                    row.set("showwarnningentity", warnningEntityNms.get(row.getLong("id")));
                }
                return allRows;

            }
        });
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (this.getPageCache().get("schemeQfilter") != null) {
            if (this.getPageCache().get("KEY_MODEL_ID") != null) {
                e.getQFilters().add(new QFilter("model.id", "=", IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID"))));
            }
            Long businessModel = IDUtils.toLong(this.getPageCache().get("KEY_BUSMODEL_ID"));
            if (IDUtils.isNotEmptyLong(businessModel)) {
                e.getQFilters().add(new QFilter("businessmodel.id", "=", businessModel));
            }
        }


        // 不存在模型权限时不能看到任何数据
        if (this.getPageCache().get("noneModels") != null) {
            // The condition 1 = -1 matches no row, so the list stays empty.
            e.getQFilters().add(new QFilter("1", "=", -1));
        }
    }

    /**
     * Clears the selection before reloading so the deleted rows do not stay selected.
     */
    protected void refreshData() {
        BillList billList = this.getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }


    @Override
    public String getBizEntityNumber() {
        return "bgc_controlwarnningscheme";
    }
}
