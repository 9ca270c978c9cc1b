/*
 * Lets the user pick up to five sandboxes of the current canvas, always keeping the base sandbox,
 * then builds a comparison table and opens it in a modal export form on the parent view. The
 * canvas id, "compareType" and item parameters come from the form's show parameters. When
 * "compareType" is "compareAll", a bill list of the canvas's records is also shown, and exactly
 * one row must be selected. afterCreateNewData fills the sandbox choices and caches the base
 * sandbox id, and propertyChanged uses that cached id to stop its removal. The OK click validates
 * the selection before building the table, and after opening the export form this view closes
 * itself.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasCompareService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CompareTable;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 比较配置
 */
public class AnalysisCanvasCompareConfigPlugin extends AbstractListPlugin implements ClickListener {


    /**
     * Model field key of the sandbox multi-select; its value is a comma-joined string of sandbox
     * ids.
     */
    private final static String SANDBOX = "sandbox";
    /**
     * Page cache key holding the base sandbox id as a string; it is written in afterCreateNewData
     * and read in propertyChanged.
     */
    private final static String BASE_SANDBOX_ID = "baseSandboxId";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册点击事件
        this.addClickListeners("btn_ok");

        /*
         * 端到端比较时，按当前画布过滤列表并按id排序
         */
        String compareType = (String) this.getView().getFormShowParameter().getCustomParam("compareType");
        // The filter listener runs on every list query, so the list only shows records whose
        // canvas equals the canvas id passed in the show parameters.
        if ("compareAll".equals(compareType)) {
            BillList billList = this.getControl("billlistap");
            // 自定义相关过滤条件
            billList.addSetFilterListener(setFilterEvent ->
                    setFilterEvent.getQFilters().add(new QFilter("canvas", "=", getCanvasId())));
            // 设置排序
            billList.setOrderBy("id");
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Every box of the canvas becomes one combo choice, labelled by its name, with its id as
        // the string value.
        List<AnalysisCanvasBox> canvasBoxList = AnalysisCanvasBoxService.getInstance().loadByCanvas(getCanvasId());

        // 添加数据到下拉框
        ComboEdit comboEdit = this.getControl("sandbox");
        List<ComboItem> data = new ArrayList<>();
        canvasBoxList.forEach(box -> data.add(new ComboItem(new LocaleString(box.getName()), box.getId().toString())));
        comboEdit.setComboItems(data);

      /*
        基准沙盘，默认选中
       */
        Optional<Long> baseBox = canvasBoxList.stream().filter(box -> "1".equals(box.getType()))
                .map(AnalysisCanvasBox::getId).findFirst();
        // The base box is the first box whose type is "1". If no box has that type, nothing is
        // cached or preselected, and propertyChanged then accepts any selection.
        if (baseBox.isPresent()) {
            String baseBoxId = String.valueOf(baseBox.get());
            // Cached before the value is set, so a property change raised by that setValue already
            // sees the base id and is accepted.
            this.getPageCache().put(BASE_SANDBOX_ID, baseBoxId);
            // 设置基准下拉框
            this.getModel().setValue(SANDBOX, baseBoxId);

        }

        String compareType = (String) this.getView().getFormShowParameter().getCustomParam("compareType");
        if ("compareAll".equals(compareType)) {
            // Clears any selection and reapplies the canvas filter and the id order before the
            // user starts.
            refreshBillList();
        }




    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (SANDBOX.equals(key)) {
            // Only the first entry of the change set is examined.
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            String old = (String) e.getChangeSet()[0].getOldValue();

            // The multi-select value is a comma-joined id string, so the base id must still appear
            // in it; any other change is reverted. This is a substring test, so a longer id that
            // contains the base id also passes. If no base box was cached, any selection is
            // accepted.
            String baseSandboxId = this.getPageCache().get(BASE_SANDBOX_ID);
            if (baseSandboxId == null || (newVal != null && newVal.contains(baseSandboxId))) {
                return;
            }

            // Restores the previous value, which still holds the base id, so if this revert raises
            // the event again the check above lets it through.
            this.getModel().setValue(SANDBOX, old);
            this.getView().showErrorNotification(ResManager.loadKDString("基准沙盘必填，不能取消勾选。"
                    , "AnalysisCanvasCompareConfigPlugin_5", "epm-eb-formplugin", new Object[0]));
        }
    }



    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();

        if ("btn_ok".equals(ctrlKey)) {

            // 校验勾选不能为空，且不能超过5个
            if (checkIsSelectData()) {
                // checkIsSelectData returns true when a check failed and its message has already
                // been shown, so nothing is opened.
                return;
            }

            // 打开比较结果页面
            openCompareExport();
        }
    }

    /**
     * 校验勾选不能为空，且不能超过5个；端到端比较时必须选中一行数据
     */
    private boolean checkIsSelectData() {
        //未选择沙盘
        if (this.getModel().getValue(SANDBOX) == null) {
            // Nothing is selected at all.
            this.getView().showErrorNotification(ResManager.loadKDString("请选择沙盘范围。"
                    , "AnalysisCanvasCompareConfigPlugin_2", "epm-eb-formplugin", new Object[0]));
            return true;
        }

        // 判断勾选不能超过5个
        List<Long> sandboxIds = Stream.of(this.getModel().getValue(SANDBOX).toString().split(",")).filter(StringUtils::isNotEmpty)
                .map(IDUtils::toLong).collect(Collectors.toList());
        // Empty pieces are dropped before counting, so "101,,102" counts as two ids; six or more
        // ids are rejected.
        if (sandboxIds.size() > 5) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择不超过5个沙盘范围。"
                    , "AnalysisCanvasCompareConfigPlugin_3", "epm-eb-formplugin", new Object[0]));
            return true;
        }

        String str = (String) this.getView().getFormShowParameter().getCustomParam("compareType");

        if ("compareAll".equals(str)) { //端-端比较时必须选中数据

            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();

            // Both zero rows and several rows fail here, since the compared record comes from the
            // list.
            if (selectedRows.size() != 1) { //只能选中一行
                this.getView().showErrorNotification(ResManager.loadKDString("请选择一行数据。"
                        , "AnalysisCanvasCompareConfigPlugin_1", "epm-eb-formplugin", new Object[0]));
                return true;
            }
        }

        // false means every check passed and the caller may go on.
        return false;
    }


    /**
     * Resets the bill list to the records of the current canvas, ordered by id, with no row
     * selected.
     */
    private void refreshBillList() {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        //清除billlist勾选
        billList.setClearSelection(true);
        //过滤界面
        billList.setFilter(new QFilter("canvas", "=", getCanvasId()));
        //排序
        billList.setOrderBy("id");
        //刷新
        billList.refresh();
    }

    /**
     * 打开比较结果页面
     */
    private void openCompareExport() {
        // Parsed the same way as in checkIsSelectData, which has already ensured the value is
        // non-null and holds at most five ids.
        List<Long> sandboxIds = Stream.of(this.getModel().getValue(SANDBOX).toString().split(",")).filter(StringUtils::isNotEmpty)
                .map(IDUtils::toLong).collect(Collectors.toList());
        CompareTable compareTable;
        try {
            String str = (String) this.getView().getFormShowParameter().getCustomParam("compareType");
            if ("compareAll".equals(str)) {
                // 端-端比较基准的是：BillList列表当前行
                BillList billList = this.getControl("billlistap");
                // The compared record is the list's focused row, taken by its primary key.
                Long compareId = IDUtils.toLong(billList.getFocusRowPkId());
                compareTable = AnalysisCanvasCompareService.getInstance().getCompareDataByAll(compareId, getCanvasId(), sandboxIds, this.getView());
            } else {
                // 根据比较字段，沙盘IDS，生成比较的表格数据
                CustomItem item = JSON.parseObject(((String) this.getView()
                        .getFormShowParameter().getCustomParam("customItem")), CustomItem.class);
                List<CustomItem> allItem = JSON.parseArray(((String) this.getView()
                        .getFormShowParameter().getCustomParam("customItems")), CustomItem.class);
                // For item comparison, the "customItem" JSON describes the item being compared and
                // "customItems" the full item list; both go to the service together with the
                // sandbox ids.
                compareTable = AnalysisCanvasCompareService.getInstance().getCompareDataByItem(item, allItem, sandboxIds, this.getView());
                String canvasName = AnalysisCanvasService.getInstance().queryName(this.getCanvasId());
                // The item's title is preferred, and its name is used only when the title is
                // empty; for example, a blank title with the name "Revenue" gives "Revenue".
                String itemName = StringUtils.isNotEmpty(item.getTitle()) ? item.getTitle() : item.getName();
                // The resource format fills %1 with the canvas name and %2 with the item name.
                String title = ResManager.loadResFormat("%1-%2导出", "AnalysisCanvasCompareConfigPlugin_4", "epm-eb-formplugin", new Object[]{canvasName, itemName});
                compareTable.setTitle(title);
            }
        } catch (Exception ex) {
            // Any failure while building the table is rethrown as a business exception that
            // carries only the original message.
            throw new KDBizException(ex.getMessage());
        }

        FormShowParameter fsp = new FormShowParameter();
        // The export form is shown from the parent view, because this view closes right after.
        IFormView view = this.getView().getParentView();
        fsp.setFormId("eb_analysiscanvas_export");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The table travels as JSON under "compareTable", the same key
        // AnalysisCanvasCompareDataPlugin reads from its show parameters.
        fsp.setCustomParam("compareTable", JSON.toJSONString(compareTable));
        view.showForm(fsp);
        // 通知父页面
        this.getView().sendFormAction(view);
        // Closing comes last, after the parent has been given the show request.
        this.getView().close();
    }

    /**
     * The canvas id must be passed as a Long under "canvasId"; every filter and query in this
     * class uses it.
     */
    private Long getCanvasId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("canvasId");
    }

}
