/*
 * Drives the design and preview page of one analysis canvas. On open it resolves the canvas id and
 * loads the canvas's activated sandbox box and item list. It runs report parameter replacement and
 * an INIT calculation, then pushes everything to the front-end through CustomItemEvent. Toolbar
 * clicks, comment buttons and compressed front-end custom events are routed to handlers that save,
 * preview, publish, calculate, cover base data, open per-component configuration dialogs and
 * manage comments; dialog results come back through closedCallBack and confirmCallBack. Almost all
 * state lives in the page cache under string keys such as canvasId, usedBoxId, canvasStatus,
 * designMode, customItem and predictShow, so every handler depends on afterCreateNewData having
 * stored canvasId first. While a canvas is in SAVE status, an edit lock kept in a shared cache
 * blocks other users, and an embedded prediction sidebar talks to this page through sendChildMsg
 * and dealMsg.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxDataService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasCommentService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasShareService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasUtils;
import kd.epm.eb.business.analysiscanvas.AnalysisLogService;
import kd.epm.eb.business.analysiscanvas.AnalysisService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasComment;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.item.ItemService;
import kd.epm.eb.business.analysiscanvas.model.BaseModel;
import kd.epm.eb.business.analysiscanvas.model.BizModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.model.DupontModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.PageConfig;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.business.analysiscanvas.model.SplitConfig;
import kd.epm.eb.business.analysiscanvas.model.SplitModel;
import kd.epm.eb.business.analysiscanvas.model.TabModel;
import kd.epm.eb.business.analysiscanvas.model.TableModel;
import kd.epm.eb.business.analysiscanvas.model.VarModel;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.ebBusiness.sql.util.DateTimeUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasPluginConstants;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasControlHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasRememberHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasUserSelHelper;
import kd.epm.eb.formplugin.analysiscanvas.report.IReportHelper;
import kd.epm.eb.formplugin.forecast.helper.ForecastHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Implements BeforeF7SelectListener for the btn_sandbox field, TabSelectListener for the comment
 * tabs and MainPage so the embedded prediction sidebar can exchange CommandParam messages with
 * this page through sendMsg and dealMsg.
 */
public class AnalysisCanvasDesignPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, TabSelectListener, MainPage {

    private static final Log log = LogFactory.getLog(AnalysisCanvasDesignPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = (FormShowParameter) this.getView().getFormShowParameter();
        Long canvasId = (Long) formShowParameter.getCustomParam("id");
        String canvasNum = (String) formShowParameter.getCustomParam("number");
        if (StringUtils.isNotEmpty(canvasNum)) {
            AnalysisCanvas canvas = AnalysisCanvasService.getInstance().loadByNum(canvasNum);
            // 按编码打开时使用查到的画布id
            if (canvas != null) {
                canvasId = canvas.getId();
                getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
            }
        }

        // Stored before loadData runs because loadData, getCanvasId and every later handler read
        // the canvas id only from this cache entry, never from the show parameters again.
        getPageCache().put("canvasId", canvasId.toString());

        // 异步缓存用户选择并更新查看状态
        Long id = IDUtils.toLong(canvasId);
        // The user-selection caching and the look-status update are submitted to a shared thread
        // pool, so they run concurrently with loadData below rather than before it; the lambda
        // captures the local id and the view.
        EpmThreadPools.CommPools.execute(() -> {
            AnalysisCanvasUserSelHelper.cacheUserSel(this.getView(), id);
            AnalysisCanvasShareService.getInstance().updateLookStatus(id);
        });

        // A load failure is logged and shown as a tip instead of propagating, so the form is still
        // created even when the canvas or its box cannot be loaded.
        try {
            loadData();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            this.getView().showTipNotification(ex.getMessage());
        }
    }

    private void loadData() {
        // Rebuilds the whole page from persisted state. It is called on open, after a sandbox
        // switch, on preview, on closing preview, after publish and after covering base data, so
        // anything cached here is refreshed each time. The canvas id must already be in the page
        // cache.
        long canvasId = this.getCanvasId();
        AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(canvasId);
        String canvasStatus = canvas.getStatus();
        // canvasStatus is read later by itemClick and customEvent to decide whether the edit lock
        // must be checked, and by setShowBtn to choose the toolbar layout.
        this.getPageCache().put("canvasStatus", canvasStatus);

        // 初始化控件内容
        List<CustomItem> itemList = JSON.parseArray(canvas.getItem(), CustomItem.class);
        // The null-or-empty check means the item-name map is left untouched when the canvas has no
        // items, so a map cached by an earlier loadData call stays in place.
        if (CollectionUtils.isNotEmpty(itemList)) {
            ModelHelper.resetItems(itemList);

            // Maps item id to a display name, taking the title and falling back to the name when
            // the title is empty; items with neither are filtered out, so no value is ever empty.
            // Example: {id:"a", title:"", name:"Sales"} gives a → Sales. Collectors.toMap throws
            // IllegalStateException if two items share an id.
            Map<String, String> nameMaps = itemList.stream().filter(e -> StringUtils.isNotEmpty(e.getTitle()) || StringUtils.isNotEmpty(e.getName())).collect(Collectors.toMap(CustomItem::getId, e -> StringUtils.isNotEmpty(e.getTitle()) ? e.getTitle() : e.getName()));
            // Serialized to the page cache because the bill list's after-bind listener, registered
            // in registerListener, needs it to fill the itemname column on every refresh of the
            // comment list.
            this.getPageCache().put("itemNameMapping", JSON.toJSONString(nameMaps));
        }

        // 页面配置
        PageConfig pageConfig = JSON.parseObject(canvas.getPage(), PageConfig.class);

        AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().loadActivated(canvasId);
        // usedBoxId is the sandbox that every calculation, comment query and configuration dialog
        // on this page works against; it only changes when loadData runs again after the activated
        // box changes.
        this.getPageCache().put("usedBoxId", String.valueOf(canvasBox.getId()));
        // calcType records whether the activated box is the base box (BASE) or a simulation box
        // (SAND); the two calc toolbar buttons overwrite it when clicked.
        if (ModelHelper.isBaseBox(canvasBox)) {
            this.getPageCache().put("calcType", AnalysisCanvasConstants.CalcType.BASE.name());
        } else {
            this.getPageCache().put("calcType", AnalysisCanvasConstants.CalcType.SAND.name());
        }
        // Shows the activated box in the btn_sandbox base-data field so the F7 selector starts
        // from the current sandbox.
        this.getModel().setValue("btn_sandbox", canvasBox.getId());

        boolean designMode;
        // Decides design mode. A released canvas is always forced out of design mode. Otherwise, a
        // missing cache value defaults to design mode, and an existing value set by preview or
        // close-preview is kept. Example: a SAVE canvas after doPreviewEvent has designMode=false
        // cached, so the third branch yields false and the preview toolbar is shown.
        if (AnalysisCanvasConstants.Status.RELEASE.getValue().equals(canvasStatus)) {
            designMode = false;
            this.getPageCache().put("designMode", Boolean.FALSE.toString());
        } else if (StringUtils.isEmpty(this.getPageCache().get("designMode"))) {
            designMode = true;
            this.getPageCache().put("designMode", Boolean.TRUE.toString());
        } else {
            designMode = Boolean.parseBoolean(this.getPageCache().get("designMode"));
        }

        // The three steps run in this order on the same itemList: box data is filled into the
        // items, report parameters are replaced, then the INIT calculation runs for the activated
        // box before the list is sent to the front-end.
        AnalysisService.getInstance().getItemDataFromBox(itemList, canvasBox, this.getView());

        IReportHelper.build(itemList, this.getView());
        AnalysisService.getInstance().calc(canvasBox.getId(), itemList, null, AnalysisCanvasConstants.OptType.INIT, getView());
        // amis初始化数据
        CustomItemEvent.getInstance().sendDataInitEvent(this.getView(), itemList, pageConfig, designMode, canvasStatus, canvasBox.getType());
        setShowBtn(canvasBox);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit model = this.getControl("btn_sandbox");
        model.addBeforeF7SelectListener(this);

        Toolbar toolbar = this.getControl("toolbarap");
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }

        this.addClickListeners(new String[]{"btn_add_comment", "btn_del_comment", "btn_refresh_comment"});

        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);

        BillList billList = this.getControl("billlistap");
        // After each bind of the comment list, fills the itemname column from the cached item-name
        // map, because the rows only carry the item id. The column index of itemid comes from the
        // model's dataindex map, and the id sits at position 1 of that cell's array. Example:
        // dataindex {itemid: 3} and row[3] = [x, 1001] gives itemId "1001". Ids missing from the
        // map get a null name.
        billList.addAfterBindDataListener(e1 -> {
            BillList billList1 = (BillList) e1.getSource();
            Map<String, String> nameMaps = JSON.parseObject(this.getPageCache().get("itemNameMapping"), Map.class);

            int dataCount = billList1.getListModel().getDataCount();
            Map<String, Object> modelMap = billList1.getListModel().getData(0, dataCount);

            int dataIndex = (int) ((Map<?, ?>) modelMap.get("dataindex")).get("itemid");
            List<List<Object>> rows = (List<List<Object>>) modelMap.get("rows");
            for (int i = 0; i < rows.size(); i++) {
                // With no cached map (a canvas whose items were never loaded), the loop stops at
                // once and leaves every itemname cell empty.
                if (nameMaps == null) {
                    break;
                }

                String itemId = String.valueOf(((Object[]) rows.get(i).get(dataIndex))[1]);
                billList1.setCellFieldValue("itemname", i, nameMaps.get(itemId));
            }
        });
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent evt) {
        // On a click, the standard lookup is replaced by the eb_analysiscanvas_boxlist modal,
        // which is told the current box to pre-select and the canvas id; the chosen box comes back
        // through selectBoxCloseCallback. Both branches test the source method independently.
        if ("click".equals(evt.getSourceMethod())) {
            ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
            fsp.setFormId("eb_analysiscanvas_boxlist");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCloseCallBack(new CloseCallBack(this, "selectBoxCloseCallback"));
            // 选中当前激活的box
            fsp.setCustomParam("usedBoxId", this.getPageCache().get("usedBoxId"));
            fsp.setCustomParam("canvasId", String.valueOf(getCanvasId()));
            fsp.setShowTitle(true);
            this.getView().showForm(fsp);
        }
        // For lookup-list queries the candidate boxes are limited to those belonging to this
        // canvas.
        if ("getLookUpList".equals(evt.getSourceMethod())) {
            evt.addCustomQFilter(new QFilter("canvasid", "=", this.getCanvasId()));
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("btn_sandbox".equals(key)) {
            // 切换沙盘 重新加载画布
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newVal != null) {
                String sandboxId = newVal.getString("id");
                AnalysisCanvasBoxService.getInstance().updateActivatedBox(IDUtils.toLong(sandboxId), this.getCanvasId());
                loadData();
                closePredictView();
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (!"btn_close".equals(key) && AnalysisCanvasConstants.Status.SAVE.getValue().equals(getPageCache().get("canvasStatus"))
                && refreshLockInfo()) {
            return;
        }

        switch (key) {
            case "btn_save":
                // Save, preview and publish only ask the front-end to send back its current
                // layout; the actual work runs when the matching custom event returns in
                // customEvent, which routes it to doSaveEvent, doPreviewEvent or doPublishEvent.
                CustomItemEvent.getInstance().sendEvent(this.getView(), AnalysisCanvasPluginConstants.Event.EVENT_SAVE);
                break;
            case "btn_preview":
                //预览
                this.getView().showLoading(new LocaleString(""));
                // The loading mask shown here is hidden in the finally block of doPreviewEvent
                // once the front-end answers.
                CustomItemEvent.getInstance().sendEvent(this.getView(), AnalysisCanvasPluginConstants.Event.EVENT_PREVIEW);
                break;
            case "btn_close_preview":
                //关闭预览
                this.doClosePreviewEvent();
                break;
            case "btn_publish":
                //发布
                this.getView().showLoading(new LocaleString(""));
                CustomItemEvent.getInstance().sendEvent(this.getView(), AnalysisCanvasPluginConstants.Event.EVENT_PUBLISH);
                break;
            case "btn_calc":
                //模拟测算
                this.getPageCache().put("calcType", AnalysisCanvasConstants.CalcType.SAND.name());
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("计算中，请稍候。", "AnalysisCanvasDesignPlugin_4", "epm-eb-formplugin", new Object[0])));
                CustomItemEvent.getInstance().sendEvent(this.getView(), AnalysisCanvasPluginConstants.Event.EVENT_CALC);
                break;
            case "btn_calc_base":
                //基础数据测算
                this.getPageCache().put("calcType", AnalysisCanvasConstants.CalcType.BASE.name());
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("计算中，请稍候。", "AnalysisCanvasDesignPlugin_4", "epm-eb-formplugin", new Object[0])));
                CustomItemEvent.getInstance().sendEvent(this.getView(), AnalysisCanvasPluginConstants.Event.EVENT_CALC);
                break;
            case "btn_cover":
                //覆盖基础数据
                if (checkAnalysisCanvasStatus()) {
                    this.getView().showConfirm(ResManager.loadKDString("画布已调整为暂存状态，确认退出吗？", "AnalysisCanvasDesignPlugin_19", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("confirmQuit", this));
                } else {
                    // When the canvas is not in SAVE status, a Yes on this confirmation reaches
                    // doCoverData through confirmCallBack.
                    this.getView().showConfirm(ResManager.loadKDString("覆盖过程需要执行规则计算，可能耗时较长，确定用模拟数据覆盖基准数据？", "AnalysisCanvasDesignPlugin_5", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("confirmCover", this));
                }
                break;
            case "btn_comment":
                //批注显示隐藏控制
                if (checkAnalysisCanvasStatus()) {
                    this.getView().showConfirm(ResManager.loadKDString("画布已调整为暂存状态，确认退出吗？", "AnalysisCanvasDesignPlugin_19", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("confirmQuit", this));
                    return;
                }
                // commentShow toggles the right-hand comment panel; a missing value parses as
                // false. Example: showFlag false means the list is refreshed, the right panel is
                // shown and uncollapsed, and the cache becomes "true"; the next click hides it
                // again.
                String commentShow = this.getPageCache().get("commentShow");
                boolean showFlag = Boolean.parseBoolean(commentShow);
                if (!showFlag) {
                    // 刷新批注列表
                    this.refreshCommentList();
                }
                SplitContainer splitContainer = this.getControl("splitcontainerap");
                splitContainer.hidePanel(SplitDirection.right, showFlag);
                splitContainer.setCollapse("splitpanelap1", showFlag);

                this.getPageCache().put("commentShow", String.valueOf(!showFlag));
                break;
            case "btn_compare":
                // 对比
                this.openCompareConfig("compareAll", null, null);
                break;
            case "btn_config":
            case "btn_config1":
                // 对比
                this.openCanvasComparePage();
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        // Handles the three comment-panel buttons registered in registerListener; controls without
        // a key are ignored.
        String key = ((Control) evt.getSource()).getKey();
        if (key == null) {
            return;
        }
        switch (key) {
            case "btn_add_comment":
                // 画布状态为暂存时提示确认退出
                if (checkAnalysisCanvasStatus()) {
                    this.getView().showConfirm(ResManager.loadKDString("画布已调整为暂存状态，确认退出吗？", "AnalysisCanvasDesignPlugin_19", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("confirmQuit", this));
                    return;
                }

                Object comment = this.getModel().getValue("field_comment");
                // A null or empty comment text is rejected with a tip and nothing is saved.
                if (comment == null || StringUtils.isEmpty(comment.toString())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写批注！", "AnalysisCanvasDesignPlugin_8", "epm-eb-formplugin", new Object[0]));
                    break;
                }
                // The comment is saved against the current canvas and active box with item id 0,
                // which is exactly the set refreshCommentList shows when the tab is not tab_item.
                AnalysisCanvasCommentService.getInstance().save(this.getCanvasId(), this.getUsedBoxId(), comment.toString(), 0L);

                // write log
                MultiLangEnumBridge opName = new MultiLangEnumBridge("添加批注", "AnalysisCanvasDesignPlugin_27", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("添加成功。", "AnalysisCanvasDesignPlugin_10", "epm-eb-formplugin");
                AnalysisLogService.getInstance().writeOperateLog(this.getView(), "add", opName, opDesc, null);

                this.getView().showSuccessNotification(ResManager.loadKDString("添加成功。", "AnalysisCanvasDesignPlugin_10", "epm-eb-formplugin", new Object[0]));
                // The input is cleared and the list refreshed so the new comment appears under the
                // current tab's filter.
                this.getModel().setValue("field_comment", "");
                this.refreshCommentList();
                break;
            case "btn_del_comment":
                // 画布状态为暂存时提示确认退出
                if (checkAnalysisCanvasStatus()) {
                    this.getView().showConfirm(ResManager.loadKDString("画布已调整为暂存状态，确认退出吗？", "AnalysisCanvasDesignPlugin_19", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("confirmQuit", this));
                    return;
                }

                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // Only the first selected row is checked here, and doDelComment also deletes only
                // the first row selected when the user confirms. No selection ends the click
                // silently.
                List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(ids)) {
                    break;
                }

                AnalysisCanvasComment comment1 = AnalysisCanvasCommentService.getInstance().load(ids.get(0));
                // Only the comment's creator may revoke it; the current user id is compared to the
                // creator id as a long.
                if (RequestContext.get().getCurrUserId() != IDUtils.toLong(comment1.getCreatorId())) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能撤销自己的批注。", "AnalysisCanvasDesignPlugin_11", "epm-eb-formplugin", new Object[0]));
                    break;
                }

                // checkIfRevoke returns true once the five-minute window after creation has
                // passed, which blocks the revoke.
                if (checkIfRevoke(comment1.getCreateDate())) {
                    this.getView().showTipNotification(ResManager.loadKDString("超过5分钟，不能再撤销该批注。", "AnalysisCanvasDesignPlugin_13", "epm-eb-formplugin", new Object[0]));
                    break;
                }

                // On Yes, confirmCallBack calls doDelComment, which reads the selection again at
                // that moment.
                this.getView().showConfirm(ResManager.loadKDString("确定撤销该条批注？", "AnalysisCanvasDesignPlugin_9", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("confirmDelComment", this));
                break;
            case "btn_refresh_comment":
                // refresh
                this.refreshCommentList();
                break;
            default:
                break;
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        this.getPageCache().put("tabap", tabKey);
        this.getView().setVisible("tab_sandbox".equals(tabKey), new String[]{"commpanel", "flexpanelap6"});
        refreshCommentList();
    }

    private boolean checkIfRevoke(String createDate) {
        // Returns true when the revoke window has closed: five minutes are added to the parsed
        // creation time and compared with now. Example: created 10:00, now 10:06, end 10:05 is
        // earlier, so true. A creation date that cannot be parsed is rethrown unchecked.
        Date dateStart;
        try {
            dateStart = DateTimeUtils.parseDate(createDate);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        Date dateEnd = DateTimeUtils.addMinute(dateStart, 5L);
        return dateEnd.getTime() < new Date().getTime();
    }

    private boolean checkAnalysisCanvasStatus() {
        // Loads the canvas from the service instead of reading the cached canvasStatus, so a
        // status change made after the page was opened is seen; returns true for SAVE status. A
        // canvas that can no longer be loaded is not handled here.
        AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(this.getCanvasId());
        return AnalysisCanvasConstants.Status.SAVE.getValue().equals(canvas.getStatus());
    }

    private void refreshCommentList() {
        // Comments are filtered by canvas and active box, then by tab: tab_item lists item-level
        // comments (item id not 0), while any other tab key, including none cached yet, lists
        // canvas-level ones (item id 0). Example: on tab_sandbox only comments saved by
        // btn_add_comment appear.
        QFilter filter = new QFilter("canvasid", "=", this.getCanvasId());
        filter.and("sandboxid", "=", this.getUsedBoxId());
        if ("tab_item".equals(this.getPageCache().get("tabap"))) {
            filter.and("itemid", "!=", 0L);
        } else {
            filter.and("itemid", "=", 0L);
        }

        BillList billList = this.getView().getControl("billlistap");
        // The selection is cleared before the new filter applies, so rows selected under the
        // previous filter are not carried into the next delete.
        billList.clearSelection();
        billList.setFilterParameter(new FilterParameter(filter, "id desc"));
        billList.refresh();
    }

    private void setShowBtn(AnalysisCanvasBox canvasBox) {
        // Picks the toolbar layout from the cached status, then the calc buttons from design mode
        // and box type. setCalcShowBtn runs last so its btn_cover hiding for a base box overrides
        // setReleaseShowBtn.
        if (AnalysisCanvasConstants.Status.SAVE.getValue().equals(this.getPageCache().get("canvasStatus"))) {
            setSaveShowBtn();
        } else {
            setReleaseShowBtn();
        }
        setCalcShowBtn(canvasBox);
        SplitContainer splitContainer = this.getControl("splitcontainerap");
        // The comment panel is hidden on every reload and commentShow is dropped, so the next
        // btn_comment click parses false and reopens and refreshes the list.
        splitContainer.hidePanel(SplitDirection.right, true);
        // 关闭批注
        this.getPageCache().remove("commentShow");

        this.getView().setVisible(false, new String[]{"showbizrulepanel"});
    }

    private void closePredictView() {
        // Hides the predict container and resets predictShow, so predictData may open the sidebar
        // again and cellClick stops forwarding clicks. The embedded sidebar is found by the same
        // page id predictData used, closed, and its form action sent to the client.
        this.getView().setVisible(false, new String[]{"predictpanel"});

        this.getPageCache().put("predictShow", String.valueOf(false));
        IFormView predictView = this.getView().getView(getPredictPageId());
        if (predictView != null) {
            predictView.close();
            this.getView().sendFormAction(predictView);
        }
    }

    private void setSaveShowBtn() {
        // 默认为设计模式true 点击预览时为false
        boolean designMode = Boolean.parseBoolean(this.getPageCache().get("designMode"));
        if (designMode) {
            this.getView().setVisible(true, new String[]{"btn_save",
                    "btn_preview",
                    "btn_publish",
                    "btn_close",
                    "btn_config1" });
            this.getView().setVisible(false, new String[]{"btn_close_preview",
                    "btn_sandbox",
                    "btn_compare"});
        } else {
            this.getView().setVisible(false, new String[]{"btn_save",
                    "btn_preview",
                    "btn_publish",
                    "btn_close",
                    "btn_config1"});
            this.getView().setVisible(true, new String[]{"btn_close_preview",
                    "btn_sandbox",
                    "btn_compare"});
        }
        this.getView().setVisible(false, new String[]{"btn_comment",
                "btn_cover"});
    }

    private void setReleaseShowBtn() {
        // For a released canvas, editing and preview buttons are hidden, while sandbox, close,
        // comment, cover and compare are shown; setCalcShowBtn may still hide cover afterwards.
        this.getView().setVisible(false, new String[]{"btn_save",
                "btn_preview",
                "btn_close_preview",
                "btn_publish",
                "btn_config1"
        });
        this.getView().setVisible(true, new String[]{"btn_sandbox",
                "btn_close",
                "btn_comment",
                "btn_cover",
                "btn_compare"});
    }

    private void setCalcShowBtn(AnalysisCanvasBox canvasBox) {
        // Both calc buttons start hidden and stay hidden in design mode. Outside design mode, a
        // base box shows only btn_calc_base and also hides btn_cover; a simulation box shows only
        // btn_calc. Example: a released canvas on a base box ends with cover hidden and base
        // calculation visible. A null box leaves both calc buttons hidden.
        this.getView().setVisible(false, new String[]{"btn_calc", "btn_calc_base"});
        // 默认为设计模式true 点击预览时为false
        boolean designMode = Boolean.parseBoolean(this.getPageCache().get("designMode"));
        // 设计模式下不显示测算按钮
        if (designMode) {
            return;
        }
        if (canvasBox != null) {
            if (ModelHelper.isBaseBox(canvasBox)) {
                this.getView().setVisible(true, new String[]{"btn_calc_base"});
                this.getView().setVisible(false, new String[]{"btn_calc", "btn_cover"});
            } else {
                this.getView().setVisible(false, new String[]{"btn_calc_base"});
                this.getView().setVisible(true, new String[]{"btn_calc"});
            }
        }
    }

    private long getCanvasId() {
        // Parses the cached canvas id; every caller depends on afterCreateNewData having stored
        // it.
        return IDUtils.toLong(this.getPageCache().get("canvasId"));
    }

    private long getUsedBoxId() {
        // Parses the box id cached by loadData; it reflects the box that was activated at the last
        // reload.
        return IDUtils.toLong(this.getPageCache().get("usedBoxId"));
    }

    private void publish() {
        // Marks the canvas RELEASE, writes an operation log and shows success. doPublishEvent
        // reloads afterwards, and loadData then forces designMode false and switches to the
        // release toolbar.
        Long id = this.getCanvasId();
        AnalysisCanvasService.getInstance().updateStatus(AnalysisCanvasConstants.Status.RELEASE, Collections.singletonList(id));
        // write log
        MultiLangEnumBridge opName = new MultiLangEnumBridge("发布", "AnalysisCanvasDesignPlugin_2", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("发布成功。", "AnalysisCanvasDesignPlugin_1", "epm-eb-formplugin");
        AnalysisLogService.getInstance().writeOperateLog(this.getView(), "publish", opName, opDesc, null);

        this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "AnalysisCanvasDesignPlugin_1", "epm-eb-formplugin", new Object[0]));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        if ("confirmCover".equals(key)) { // 模拟测算覆盖基础数据
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                doCoverData();
            }
        } else if ("confirmDelComment".equals(key)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                doDelComment();
            }
        } else if ("confirmQuit".equals(key)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                this.getView().close();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Routes each dialog close by the action id given to its CloseCallBack. The seven
        // component ids go to closeCompConfig with the type keys it switches on;
        // tabConfigCloseCallback maps to table and tableConfigCloseCallback to table2. Ids with no
        // case, such as openNoteCallBack, are ignored.
        String actionId = e.getActionId();
        switch (actionId) {
            case "sliderConfigCloseCallback":
                closeCompConfig(e, "slider");
                break;
            case "chartConfigCloseCallback":
                closeCompConfig(e, "chart");
                break;
            case "bizConfigCloseCallback":
                closeCompConfig(e, "bizindicator");
                break;
            case "tabConfigCloseCallback":
                closeCompConfig(e, "table");
                break;
            case "tableConfigCloseCallback":
                closeCompConfig(e, "table2");
                break;
            case "reportConfigCloseCallback":
                closeCompConfig(e, "report");
                break;
            case "dupontConfigCloseCallback":
                closeCompConfig(e, "dupontnode");
                break;
            case "selectimgCloseCallback":
                closeCallbackSelectImg(e);
                break;
            case "selectBackgroundImgCloseCallback":
                closeCallbackSetBackgroundImg(e);
                break;
            case "dropdownConfigCloseCallback":
                closeCallbackDropdownConfig(e);
                break;
            case "relateConfigCloseCallback":
                closeCallbackRelateConfig(e);
                break;
            case "selectBoxCloseCallback":
                closeCallbackSelectSandbox(e);
                break;
            case "gaugeSplitCloseCallback":
                closeCallbackSplitConfig(e);
                break;
            case "configCompareCloseCallback":
                openCompareExport(e);
                break;
            case "predictDataCloseCallback":
                closePredictData(e);
                break;
            default:
                break;
        }
    }

    private void closeCallbackSelectImg(ClosedCallBackEvent e) {
        // No return data means the image dialog was dismissed: if the cached item's config map
        // marks it as added, it was just placed, so the front-end is told to remove it. The add
        // flag is cast to boolean, so it must be present in that case.
        Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
        if (returnData == null) {
            CustomItem item = JSON.parseObject((String) this.getPageCache().get("customItem"), CustomItem.class);
            if ((boolean) item.getC().get("add")) {
                CustomItemEvent.getInstance().sendDataRemoveEvent(this.getView(), Collections.singletonList(item));
            }
            return;
        }
        String event = returnData.get("event").toString();
        // 点击确定
        if ("ok".equals(event)) {
            CustomItem customItem = (CustomItem) returnData.get("data");
            CustomItemEvent.getInstance().sendDataUpdateEvent(this.getView(), Collections.singletonList(customItem));
        }
    }

    private void closeCallbackSetBackgroundImg(ClosedCallBackEvent e) {
        // Dismissal or a non-ok event leaves the page configuration unchanged; ok sends the
        // returned PageConfig to the front-end as one event.
        Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
        if (returnData == null) {
            return;
        }
        String event = returnData.get("event").toString();
        // 点击确定
        if ("ok".equals(event)) {
            PageConfig pageConfig = (PageConfig) returnData.get("data");
            CustomItemEvent.getInstance().sendPageConfigEvent(this.getView(), pageConfig);
        }
    }

    private void closeCallbackDropdownConfig(ClosedCallBackEvent e) {
        // A newly added dropdown is removed both when the dialog is dismissed and when it closes
        // with a non-ok event; an existing one is left untouched in those cases.
        Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
        CustomItem item = JSON.parseObject((String) this.getPageCache().get("customItem"), CustomItem.class);
        Boolean isAdd = AnalysisCanvasControlHelper.isAdd(item);
        if (returnData == null) {
            // 当前控件为新增 点击取消则删除
            if (isAdd) {
                CustomItemEvent.getInstance().sendDataRemoveEvent(this.getView(), Collections.singletonList(item));
            }
        } else {
            String event = returnData.get("event").toString();
            // 点击保存时更新控件数据
            if ("ok".equals(event)) {
                // On ok, the dialog returns a list of items rather than one, and all of them are
                // sent to the front-end in a single update.
                List<CustomItem> CustomItems = (List<CustomItem>) returnData.get("data");
                CustomItemEvent.getInstance().sendDataUpdateEvent(this.getView(), CustomItems);
            } else {
                // 当前控件为新增 点击取消则删除
                if (isAdd) {
                    CustomItemEvent.getInstance().sendDataRemoveEvent(this.getView(), Collections.singletonList(item));
                }
            }
        }
    }

    private void closeCallbackRelateConfig(ClosedCallBackEvent e) {
        // Nothing happens on dismissal. Otherwise the returned ids are split on commas with empty
        // pieces dropped, so a null or empty value yields an empty relation list. Example:
        // "11,,12" becomes [11, 12]. The item is sent back even when it has no model, unchanged in
        // that case.
        Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
        CustomItem item = JSON.parseObject((String) this.getPageCache().get("customItem"), CustomItem.class);
        if (returnData != null) {
            String relateIds = returnData.get("ids") == null ? "" : returnData.get("ids").toString();
            BaseModel model = ModelHelper.getModel(item);
            if (model != null) {
                List<String> relateIdList = Arrays.stream(relateIds.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
                model.setRelationId(relateIdList);
                ModelHelper.updateModel(item, model);
            }
            CustomItemEvent.getInstance()
                    .sendDataUpdateEvent(this.getView(), Collections.singletonList(item));
        }
    }

    private void closeCompConfig(ClosedCallBackEvent e, String type) {
        // Applies a component configuration dialog's result to the item cached when the dialog was
        // opened. Dismissal or a non-ok event removes a newly added item. On ok the typed model is
        // replaced, affected selectors are rebuilt, the user selection is saved, an INIT
        // calculation runs and the updated items go back to the front-end. A KDBizException
        // anywhere on that path is logged, shown, and followed by a clear event.
        Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
        CustomItem item = JSON.parseObject((String) this.getPageCache().get("customItem"), CustomItem.class);
        Boolean isAdd = AnalysisCanvasControlHelper.isAdd(item);
        if (returnData == null) {
            // 当前控件为新增 点击取消则删除
            if (isAdd) {
                CustomItemEvent.getInstance().sendDataRemoveEvent(this.getView(), Collections.singletonList(item));
            }
        } else {
            try {
                String event = returnData.get("event").toString();
                if ("ok".equals(event)) {
                    // 先清空数据集中这个控件的数据
                    AnalysisCanvasBoxDataService.getInstance().deleteItemData(item.getId(), this.getCanvasId());

                    // These are the select items cached by cacheSelectItems or openCompConfig when
                    // the dialog was opened, keyed by the canvas id string.
                    List<CustomItem> selectItems = AnalysisCanvasRememberHelper.getSelectItems(this.getPageCache().get("canvasId"));
                    List<CustomItem> returnItems = new ArrayList<>(16);
                    BaseModel oldModel = null;
                    BaseModel newModel = null;

                    // The old model is read before the returned data is stored under the type's
                    // config key, and the new model after, so both versions are available for the
                    // selector comparison. Example: chart uses key chartModel and class
                    // ChartModel. An unknown type leaves both models null and the item unchanged.
                    switch (type) {
                        case "slider":
                            oldModel = ModelHelper.getModel(item, VarModel.class);
                            item.getC().put("varModel", returnData.get("data"));
                            newModel = ModelHelper.getModel(item, VarModel.class);
                            break;
                        case "chart":
                            oldModel = ModelHelper.getModel(item, ChartModel.class);
                            item.getC().put("chartModel", returnData.get("data"));
                            newModel = ModelHelper.getModel(item, ChartModel.class);
                            break;
                        case "bizindicator":
                            oldModel = ModelHelper.getModel(item, BizModel.class);
                            item.getC().put("bizModel", returnData.get("data"));
                            newModel = ModelHelper.getModel(item, BizModel.class);
                            break;
                        case "table":
                            oldModel = ModelHelper.getModel(item, TabModel.class);
                            item.getC().put("tabModel", returnData.get("data"));
                            newModel = ModelHelper.getModel(item, TabModel.class);
                            break;
                        case "table2":
                            oldModel = ModelHelper.getModel(item, TableModel.class);
                            item.getC().put("tableModel", returnData.get("data"));
                            newModel = ModelHelper.getModel(item, TableModel.class);
                            break;
                        case "report":
                            oldModel = ModelHelper.getModel(item, ReportModel.class);

                            ReportModel data = (ReportModel) returnData.get("data");
                            item.getC().put("reportModel", data);
                            newModel = ModelHelper.getModel(item, ReportModel.class);
                            break;
                        case "dupontnode":
                            oldModel = ModelHelper.getModel(item, DupontModel.class);
                            item.getC().put("dupontModel", returnData.get("data"));
                            newModel = ModelHelper.getModel(item, DupontModel.class);
                            break;
                        default:
                            break;
                    }

                    log.info("After CompConfig item:{}", JSON.toJSONString(item));

                    List<CustomItem> itemSelector;
                    // A new item gets selectors generated from its model alone; an edited item
                    // gets selectors derived from the difference between its old and new models.
                    // Only a non-empty result has its options built and is added to the update.
                    if (isAdd) {
                        // 获取新增的控件选择器
                        itemSelector = AnalysisCanvasControlHelper.getNewItemSelector(newModel, item, selectItems);
                    } else {
                        // 获取修改控件后可变选择器
                        itemSelector = AnalysisCanvasControlHelper.getModifyItemSelector(oldModel, newModel, item, selectItems);
                    }
                    if (CollectionUtils.isNotEmpty(itemSelector)) {
                        ModelHelper.buildOption(itemSelector, this.getView());
                        returnItems.addAll(itemSelector);
                    }

                    //保存用户选择 report类型不保存
                    if (newModel != null && !"report".equals(type)) {
                        AnalysisCanvasUserSelHelper.saveUserSel(this.getView(), newModel, this.getCanvasId());
                    }

                    // Selectors come first and the edited item last in the list that is calculated
                    // and sent to the front-end.
                    List<CustomItem> itemList = new ArrayList<>(itemSelector.size() + 1);
                    itemList.addAll(returnItems);
                    itemList.add(item);

                    // 自动替换报表参数
                    if ("report".equals(type)) {
                        IReportHelper.build(itemList, this.getView());
                    }
                    AnalysisService.getInstance().calc(this.getUsedBoxId(), itemList, null, AnalysisCanvasConstants.OptType.INIT, getView());

                    // Only an edited item has its data cleared in the canvas's other boxes; a
                    // newly added item skips this step.
                    if (!isAdd) {
                        AnalysisCanvasBoxDataService.getInstance().clearOtherBoxItemData(this.getCanvasId(), this.getUsedBoxId(), item.getId());
                    }
                    CustomItemEvent.getInstance().sendDataUpdateEvent(this.getView(), itemList);
                } else {
                    // 当前控件为新增 点击取消则删除
                    if (isAdd) {
                        CustomItemEvent.getInstance().sendDataRemoveEvent(this.getView(), Collections.singletonList(item));
                    }
                }
            } catch (KDBizException ex) {
                log.error(ex.getMessage(), ex);
                this.getView().showErrorNotification(ex.getMessage());
                CustomItemEvent.getInstance().sendEvent(this.getView(), AnalysisCanvasPluginConstants.Event.EVENT_CLEAR);
            }
        }
    }


    private void closeCallbackSelectSandbox(ClosedCallBackEvent e) {
        // The box list can return a selected-row collection, from which the first primary key is
        // taken, or a bare id. Only a non-empty id is written to btn_sandbox, and that field
        // change is handled by propertyChanged, which activates the box and reloads.
        Long id;
        if (e.getReturnData() instanceof ListSelectedRowCollection) {
            // 关闭弹窗选择列表样式时 多选
            id = IDUtils.toLong(((ListSelectedRowCollection) e.getReturnData()).getPrimaryKeyValues()[0]);
        } else {
            id = IDUtils.toLong(e.getReturnData());
        }
        if (IDUtils.isNotEmptyLong(id)) {
            this.getModel().setValue("btn_sandbox", id);
        }
    }


    private void closeCallbackSplitConfig(ClosedCallBackEvent e) {
        // On ok, the returned split model replaces the one at the cached index, the split configs
        // are written back into the item, the item is added to the cached selectors for an INIT
        // calculation, and the other boxes' data for the item is cleared. The split event is sent
        // on every close, including dismissal, with the item as it stands.
        Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
        CustomItem item = JSON.parseObject((String) this.getPageCache().get("customItem"), CustomItem.class);
        // 点击保存时更新控件数据
        if (returnData != null && "ok".equals(returnData.get("event").toString())) {
            SplitModel splitModel = (SplitModel) returnData.get("data");
            List<SplitConfig> splitConfigs = ModelHelper.getSplitConfigs(item);
            // The index was cached by openSplitConfig and must still be a valid position in the
            // item's split configs.
            int index = Integer.parseInt(this.getPageCache().get("index"));
            SplitConfig splitConfig = splitConfigs.get(index);
            splitConfig.setSplitModel(splitModel);
            ModelHelper.putSplitConfigs(item, splitConfigs);

            List<CustomItem> selectItems = AnalysisCanvasRememberHelper.getSelectItems(this.getPageCache().get("canvasId"));
            selectItems.add(item);
            AnalysisService.getInstance()
                    .calc(this.getUsedBoxId(), selectItems, null, AnalysisCanvasConstants.OptType.INIT, getView());
            AnalysisCanvasBoxDataService.getInstance().clearOtherBoxItemData(this.getCanvasId(), this.getUsedBoxId(), item.getId());

        }
        CustomItemEvent.getInstance().sendDataSplitEvent(this.getView(), item);

    }

    private void closePredictData(ClosedCallBackEvent e) {
        // The sidebar returns a boolean; true restarts the calculation round trip through
        // EVENT_CALC, whose loading mask is hidden in doCalcEvent.
        boolean isHandlePredictData = (boolean) e.getReturnData();
        // 预测数据成功下发子组件时，重新刷新框架数据
        if (isHandlePredictData) {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("计算中，请稍候。", "AnalysisCanvasDesignPlugin_4", "epm-eb-formplugin", new Object[0])));
            CustomItemEvent.getInstance().sendEvent(this.getView(), AnalysisCanvasPluginConstants.Event.EVENT_CALC);
        }
    }


    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = AnalysisCanvasUtils.unCompressData(e.getEventArgs());
        if (AnalysisCanvasConstants.Status.SAVE.getValue().equals(this.getPageCache().get("canvasStatus"))
                && refreshLockInfo()) {
            if (eventName.equals(AnalysisCanvasPluginConstants.Event.EVENT_GET_ITEM_ID.getName())) {
                getItemId(eventArgs, true);
            }
            return;
        }
        log.info("customEvent eventName:{}, arg:{}", eventName, eventArgs);
        if (eventName.equals(AnalysisCanvasPluginConstants.Event.EVENT_SAVE.getName())) {
            doSaveEvent(eventArgs);
        } else if (eventName.equals(AnalysisCanvasPluginConstants.Event.EVENT_PREVIEW.getName())) { // 预览
            doPreviewEvent(eventArgs);
        } else if (eventName.equals(AnalysisCanvasPluginConstants.Event.EVENT_PUBLISH.getName())) { // 发布
            doPublishEvent(eventArgs);
        } else if (eventName.equals(AnalysisCanvasPluginConstants.Event.EVENT_CALC.getName())) { // 模拟测算 基础数据测算
            doCalcEvent(eventArgs);
        } else if (eventName.equals(AnalysisCanvasPluginConstants.Event.EVENT_BOX_COMPARE.getName())) { // 沙盘对比
            doBoxCompareEvent(eventArgs);
        } else if (eventName.equals(AnalysisCanvasPluginConstants.Event.EVENT_VAR_CONFIG.getName())) { // 滑块组件 选择维度
            // Each component configuration event caches the item and the select items before
            // opening the matching dialog with the item JSON, which the close callbacks read back
            // from the page cache.
            String item = cacheSelectItems(eventArgs);
            openSliderConfigPage(item);
        } else if (eventName.equals(AnalysisCanvasPluginConstants.Event.EVENT_CHART_CONFIG.getName())) { // 图表组件 选择维度
            String item = cacheSelectItems(eventArgs);
            openChartConfigPage(item);
        } else if (eventName.equals(AnalysisCanvasPluginConstants.Event.EVENT_BIZ_CONFIG.getName())) { // 指标组件 选择维度
            String item = cacheSelectItems(eventArgs);
            openBizConfigPage(item);
        } else if (eventName.equals(AnalysisCanvasPluginConstants.Event.EVENT_TAB_CONFIG.getName())) { // tab组件 选择维度
            String item = cacheSelectItems(eventArgs);
            openTableConfigPage(item);
        } else if (eventName.equals(AnalysisCanvasPluginConstants.Event.EVENT_TABLE2_CONFIG.getName())) { // 表组件 选择维度
            String item = cacheSelectItems(eventArgs);
            openTable2ConfigPage(item);
        } else if (eventName.equals(AnalysisCanvasPluginConstants.Event.EVENT_REPORT_CONFIG.getName())) { // 报告组件 选择维度
            String item = cacheSelectItems(eventArgs);
            openReportConfigPage(item);
        } else if (eventName.equals(AnalysisCanvasPluginConstants.Event.EVENT_DUPONT_CONFIG.getName())) { // 杜邦组件 选择维度
            String item = cacheSelectItems(eventArgs);
            openDupontConfigPage(item);
        } else if (eventName.equals(AnalysisCanvasPluginConstants.Event.EVENT_SELECT_IMG.getName())) { // 点击图片控件
            // The raw decompressed args are cached as customItem because closeCallbackSelectImg
            // parses them back when the dialog is dismissed.
            getPageCache().put("customItem", eventArgs);
            openImg(e);
        } else if (eventName.equals(AnalysisCanvasPluginConstants.Event.EVENT_SET_BACKGROUND_IMG.getName())) { // 点击设置背景图片
            openBackgroundImg(e);
        } else if (eventName.equals(AnalysisCanvasPluginConstants.Event.EVENT_GET_ITEM_ID.getName())) { // 控件初始化获取控件id
            getItemId(eventArgs, false);
        } else if (eventName.equals(AnalysisCanvasPluginConstants.Event.EVENT_COMP_CONFIG.getName())) { // 切换配置类型
            openCompConfig(e);
        } else if (eventName.equals(AnalysisCanvasPluginConstants.Event.EVENT_RELATE_CONFIG.getName())) { // 可变选择器关联控件设置
            openRelateConfig(e);
        } else if (eventName.equals(AnalysisCanvasPluginConstants.Event.EVENT_VIEW_COMPUTE_PROCESS.getName())) { // 查看计算过程
            viewComputeProcess(eventArgs);
        } else if (eventName.equals(AnalysisCanvasPluginConstants.Event.EVENT_PREDICT_DATA.getName())) { // 预测数据
            predictData(eventArgs);
        } else if (eventName.equals(AnalysisCanvasPluginConstants.Event.EVENT_CELL_CLICK.getName())) { // 表格单元格点击预测
            cellClick(eventArgs);
        } else if (eventName.equals(AnalysisCanvasPluginConstants.Event.EVENT_SPLIT_CONFIG.getName())) { // 仪表盘设置参考线
            // The split configuration only needs the selectors cached here; openSplitConfig caches
            // the item and index itself.
            cacheSelectItems(eventArgs);
            openSplitConfig(eventArgs);
        } else if (eventName.equals(AnalysisCanvasPluginConstants.Event.EVENT_OPEN_NOTE.getName())) {
            openNote(eventArgs);
        } else if (eventName.equals(AnalysisCanvasPluginConstants.Event.EVENT_TABLE_EXPAND.getName())) { // 测算数据表展开合并
            doTableExpand(eventArgs);
        }
    }

    private String cacheSelectItems(String eventArgs) {
        // Stores the event's item and items JSON under customItem and customItems, and remembers
        // only the select-type items through AnalysisCanvasRememberHelper, keyed by the canvas id
        // string. A missing key is stored as the text null because of String.valueOf. Returns the
        // item JSON for the dialog.
        JSONObject jsonObj = JSON.parseObject(eventArgs);
        String item = String.valueOf(jsonObj.get("item"));
        String items = String.valueOf(jsonObj.get("items"));
        getPageCache().put("customItem", item);
        getPageCache().put("customItems", items);

        List<CustomItem> customItems = JSONObject.parseArray(items, CustomItem.class);
        if (customItems != null) {
            List<CustomItem> selectItemList = ModelHelper.getItems("select", customItems);
            AnalysisCanvasRememberHelper.saveSelectItems(this.getPageCache().get("canvasId"), selectItemList);
        }
        return item;
    }


    private void doCoverData() {
        // Overwrites base data with the active box's simulation data and reloads the page so the
        // new values show. The log parameter is the canvas id. An AnalysisCanvasException is shown
        // as a tip followed by a clear event, and the loading mask is hidden in every case.
        try {
            long canvasId = this.getCanvasId();
            AnalysisService.getInstance().coverData(canvasId, this.getUsedBoxId(), this.getView());
            this.loadData();

            // write log
            MultiLangEnumBridge opName = new MultiLangEnumBridge("覆盖基准数据", "AnalysisCanvasDesignPlugin_24", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("沙盘模拟id：%1$s覆盖成功。", "AnalysisCanvasDesignPlugin_25", "epm-eb-formplugin");
            AnalysisLogService.getInstance().writeOperateLog(this.getView(), "over", opName, opDesc, new String[]{String.valueOf(canvasId)});

            this.getView().showSuccessNotification(ResManager.loadKDString("覆盖成功。", "AnalysisCanvasDesignPlugin_6", "epm-eb-formplugin", new Object[0]));
        } catch (AnalysisCanvasException ex) {
            this.getView().showTipNotification(ex.getMessage());
            CustomItemEvent.getInstance().sendEvent(this.getView(), AnalysisCanvasPluginConstants.Event.EVENT_CLEAR);
        } finally {
            this.getView().hideLoading();
        }
    }

    private void doDelComment() {
        // Deletes the first comment selected at confirmation time and refreshes the list; with no
        // selection the method returns at once, and the finally block still hides the mask.
        try {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(ids)) {
                return;
            }
            AnalysisCanvasCommentService.getInstance().delete(ids.get(0));
            this.refreshCommentList();

            // write log
            MultiLangEnumBridge opName = new MultiLangEnumBridge("批注撤销", "AnalysisCanvasDesignPlugin_26", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("撤销成功。", "AnalysisCanvasDesignPlugin_12", "epm-eb-formplugin");
            AnalysisLogService.getInstance().writeOperateLog(this.getView(), "cacel_coment", opName, opDesc, null);

            this.getView().showSuccessNotification(ResManager.loadKDString("撤销成功。", "AnalysisCanvasDesignPlugin_12", "epm-eb-formplugin", new Object[0]));
        } catch (AnalysisCanvasException ex) {
            this.getView().showTipNotification(ex.getMessage());
            CustomItemEvent.getInstance().sendEvent(this.getView(), AnalysisCanvasPluginConstants.Event.EVENT_CLEAR);
        } finally {
            this.getView().hideLoading();
        }
    }

    private void doSaveEvent(String eventArgs) {
        // Persists the front-end's canvas payload for this canvas, logs the save with the canvas
        // id and shows success. The canvas status is not changed here, and the page is not
        // reloaded.
        try {
            long canvasId = this.getCanvasId();
            AnalysisCanvasService.getInstance().updateCanvas(canvasId, eventArgs);

            // write log
            MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "AnalysisCanvasDesignPlugin_23", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("沙盘模拟ID：%1$s已成功保存。", "AnalysisCanvasDesignPlugin_30", "epm-eb-formplugin");
            AnalysisLogService.getInstance().writeOperateLog(this.getView(), "save", opName, opDesc, new String[]{String.valueOf(canvasId)});

            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AnalysisCanvasDesignPlugin_3", "epm-eb-formplugin", new Object[0]));

        } catch (AnalysisCanvasException ex) {
            this.getView().showTipNotification(ex.getMessage());
            CustomItemEvent.getInstance().sendEvent(this.getView(), AnalysisCanvasPluginConstants.Event.EVENT_CLEAR);
        } finally {
            this.getView().hideLoading();
        }
    }

    private void doPreviewEvent(String eventArgs) {
        try {
            // The layout is saved first, then designMode is set to false before loadData, because
            // loadData keeps an existing cached value for canvases that are not released.
            AnalysisCanvasService.getInstance().updateCanvas(this.getCanvasId(), eventArgs);
            // 预览模式
            this.getPageCache().put("designMode", Boolean.FALSE.toString());
            this.loadData();
        } catch (AnalysisCanvasException ex) {
            this.getView().showTipNotification(ex.getMessage());
            CustomItemEvent.getInstance().sendEvent(this.getView(), AnalysisCanvasPluginConstants.Event.EVENT_CLEAR);
        } finally {
            this.getView().hideLoading();
        }
    }

    private void doClosePreviewEvent() {
        // Restores design mode and reloads the page; nothing is saved on this path.
        try {
            this.getView().showLoading(new LocaleString(""));
            this.getPageCache().put("designMode", Boolean.TRUE.toString());
            this.loadData();
        } catch (AnalysisCanvasException ex) {
            this.getView().showTipNotification(ex.getMessage());
            CustomItemEvent.getInstance().sendEvent(this.getView(), AnalysisCanvasPluginConstants.Event.EVENT_CLEAR);
        } finally {
            this.getView().hideLoading();
        }
    }

    private void doPublishEvent(String eventArgs) {
        // Save, release and reload run in this order; loadData then sees RELEASE, forces
        // designMode false and shows the release toolbar. A failure in the save step skips the
        // release.
        try {
            AnalysisCanvasService.getInstance().updateCanvas(this.getCanvasId(), eventArgs);
            this.publish();
            this.loadData();
        } catch (AnalysisCanvasException ex) {
            this.getView().showTipNotification(ex.getMessage());
            CustomItemEvent.getInstance().sendEvent(this.getView(), AnalysisCanvasPluginConstants.Event.EVENT_CLEAR);
        } finally {
            this.getView().hideLoading();
        }
    }

    private void doCalcEvent(String eventArgs) {
        // Expects JSON with items, type and param. The type name is resolved through OptType.find,
        // parameters are prepared by beforeCalc, the active box is calculated and the same
        // itemList is sent back. The log records the box id. The mask shown by the caller is
        // hidden in finally.
        try {
            JSONObject jsonObj = JSON.parseObject(eventArgs);
            List<CustomItem> itemList = jsonObj.getJSONArray("items").toJavaList(CustomItem.class);
            String type = jsonObj.getString("type");
            AnalysisCanvasConstants.OptType optType = AnalysisCanvasConstants.OptType.find(type);
            String param = jsonObj.getString("param");
            //处理替换参数
            this.beforeCalc(itemList, optType, param);

            long usedBoxId = this.getUsedBoxId();
            AnalysisService.getInstance().calc(usedBoxId, itemList, null, optType, this.getView());

            // 使用计算结果更新amis数据
            CustomItemEvent.getInstance().sendDataUpdateEvent(this.getView(), itemList);
            // write log
            MultiLangEnumBridge opName = new MultiLangEnumBridge("模拟测算", "AnalysisCanvasDesignPlugin_28", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("沙盘ID“%1$s”模拟测算已完成。", "AnalysisCanvasDesignPlugin_29", "epm-eb-formplugin");
            AnalysisLogService.getInstance().writeOperateLog(this.getView(), "calc", opName, opDesc, new String[]{String.valueOf(usedBoxId)});

        } catch (AnalysisCanvasException ex) {
            this.getView().showTipNotification(ex.getMessage());
            CustomItemEvent.getInstance().sendEvent(this.getView(), AnalysisCanvasPluginConstants.Event.EVENT_CLEAR);
        } finally {
            this.getView().hideLoading();
        }
    }

    private void beforeCalc(List<CustomItem> itemList, AnalysisCanvasConstants.OptType optType, String param) {
        // CALC, SELECTOR_CHANGE and REL_QUERY run report parameter replacement, and VIRTUAL caches
        // param as viewArea; every type caches param as calcParam.
        if (optType == AnalysisCanvasConstants.OptType.CALC || optType == AnalysisCanvasConstants.OptType.SELECTOR_CHANGE || optType == AnalysisCanvasConstants.OptType.REL_QUERY) {
            // 自动替换报表参数
            IReportHelper.build(itemList, this.getView());
        } else if (optType == AnalysisCanvasConstants.OptType.VIRTUAL) {
            // 缓存可视区域参数
            this.getPageCache().put("viewArea", param);
        }
        this.getPageCache().put("calcParam", param);
    }

    private void doBoxCompareEvent(String eventArgs) {
        // Single-item comparison hands the item and all items to openCompareConfig, which then
        // opens eb_analysiscanvas_comp with both serialized.
        JSONObject jsonObj = JSON.parseObject(eventArgs);
        CustomItem evtItem = jsonObj.getJSONObject("item").toJavaObject(CustomItem.class);
        List<CustomItem> allItems = jsonObj.getJSONArray("items").toJavaList(CustomItem.class);
        openCompareConfig("compareItem", evtItem, allItems);
    }

    private void openSliderConfigPage(String customItem) {
        // Opens the variable configuration modal with the item JSON, canvas id and active box id;
        // its result returns through sliderConfigCloseCallback into closeCompConfig with type
        // slider.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_varconf");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "sliderConfigCloseCallback"));
        fsp.setCustomParam("customItem", customItem);
        fsp.setCustomParam("canvasId", String.valueOf(this.getCanvasId()));
        fsp.setCustomParam("usedBoxId", String.valueOf(this.getUsedBoxId()));
        this.getView().showForm(fsp);
    }

    private void openChartConfigPage(String customItem) {
        // Chart configuration modal; returns through chartConfigCloseCallback and is applied with
        // type chart, storing under chartModel.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_parent");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "chartConfigCloseCallback"));
        fsp.setCustomParam("customItem", customItem);
        fsp.setCustomParam("canvasId", String.valueOf(this.getCanvasId()));
        fsp.setCustomParam("usedBoxId", String.valueOf(this.getUsedBoxId()));
        this.getView().showForm(fsp);
    }

    private void openBizConfigPage(String customItem) {
        // Indicator configuration modal; returns through bizConfigCloseCallback and is applied
        // with type bizindicator, storing under bizModel.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_biz");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "bizConfigCloseCallback"));
        fsp.setCustomParam("customItem", customItem);
        fsp.setCustomParam("canvasId", String.valueOf(this.getCanvasId()));
        fsp.setCustomParam("usedBoxId", String.valueOf(this.getUsedBoxId()));
        this.getView().showForm(fsp);
    }

    private void openTableConfigPage(String customItem) {
        // Tab component configuration modal; returns through tabConfigCloseCallback, which
        // closedCallBack maps to type table and the tabModel key.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_table");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "tabConfigCloseCallback"));
        fsp.setCustomParam("customItem", customItem);
        fsp.setCustomParam("canvasId", String.valueOf(this.getCanvasId()));
        fsp.setCustomParam("usedBoxId", String.valueOf(this.getUsedBoxId()));
        this.getView().showForm(fsp);
    }

    private void openTable2ConfigPage(String customItem) {
        // Table configuration modal; returns through tableConfigCloseCallback, which
        // closedCallBack maps to type table2 and the tableModel key.
        FormShowParameter fsp = new FormShowParameter();

        fsp.setFormId("eb_analysiscanvas_table2");

        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "tableConfigCloseCallback"));
        fsp.setCustomParam("customItem", customItem);
        fsp.setCustomParam("canvasId", String.valueOf(this.getCanvasId()));
        fsp.setCustomParam("usedBoxId", String.valueOf(this.getUsedBoxId()));
        this.getView().showForm(fsp);
    }

    private void openReportConfigPage(String customItem) {
        // Report configuration modal; returns through reportConfigCloseCallback, where the result
        // is cast to ReportModel and the user selection is not saved.
        FormShowParameter fsp = new FormShowParameter();

        fsp.setFormId("eb_analysiscanvas_report");

        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "reportConfigCloseCallback"));
        fsp.setCustomParam("customItem", customItem);
        fsp.setCustomParam("canvasId", String.valueOf(this.getCanvasId()));
        fsp.setCustomParam("usedBoxId", String.valueOf(this.getUsedBoxId()));
        this.getView().showForm(fsp);
    }

    private void openDupontConfigPage(String customItem) {
        // Dupont configuration modal; returns through dupontConfigCloseCallback and is applied
        // with type dupontnode under dupontModel.
        FormShowParameter fsp = new FormShowParameter();

        fsp.setFormId("eb_analysiscanvas_dupont");

        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "dupontConfigCloseCallback"));
        fsp.setCustomParam("customItem", customItem);
        fsp.setCustomParam("canvasId", String.valueOf(this.getCanvasId()));
        fsp.setCustomParam("usedBoxId", String.valueOf(this.getUsedBoxId()));
        this.getView().showForm(fsp);
    }

    private void openImg(CustomEventArgs e) {
        // Opens the shared image manager in customItem mode with the decompressed item; the choice
        // returns through selectimgCloseCallback.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_manage");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "selectimgCloseCallback"));
        fsp.setCustomParam("customItem", AnalysisCanvasUtils.unCompressData(e.getEventArgs()));
        fsp.setCustomParam("type", "customItem");
        this.getView().showForm(fsp);
    }

    private void openBackgroundImg(CustomEventArgs e) {
        // Opens the same image manager in pageConfig mode with the decompressed page
        // configuration; the result returns through selectBackgroundImgCloseCallback.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_manage");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "selectBackgroundImgCloseCallback"));
        fsp.setCustomParam("pageConfig", AnalysisCanvasUtils.unCompressData(e.getEventArgs()));
        fsp.setCustomParam("type", "pageConfig");
        this.getView().showForm(fsp);
    }

    private void openCompConfig(CustomEventArgs e) {
        // Reopens the configuration dialog for an existing component, chosen by its type. A model
        // whose dataset no longer exists throws a KDBizException, so no dialog opens. The select
        // items are saved and the item cached before dispatch; an unknown type opens nothing.
        JSONObject jsonObj = JSON.parseObject(AnalysisCanvasUtils.unCompressData(e.getEventArgs()));
        CustomItem evtItem = jsonObj.getJSONObject("item").toJavaObject(CustomItem.class);

        BaseModel baseModel = ModelHelper.getModel(evtItem);
        if (baseModel != null && !AnalysisCanvasRememberHelper.checkDatasetExisted(baseModel.getDataset())) {
            throw new KDBizException(ResManager.loadKDString("数据集已不存在，请删除该组件。", "AnalysisCanvasDesignPlugin_20",
                    "epm-eb-formplugin", new Object[0]));
        }

        List<CustomItem> allItems = jsonObj.getJSONArray("items").toJavaList(CustomItem.class);
        List<CustomItem> selectItemList = ModelHelper.getItems("select", allItems);
        // 保存当前已选择的控件
        AnalysisCanvasRememberHelper.saveSelectItems(this.getPageCache().get("canvasId"), selectItemList);

        String json = JSON.toJSONString(evtItem);
        this.getPageCache().put("customItem", json);
        switch (evtItem.getType()) {
            case "slider":
                openSliderConfigPage(json);
                break;
            case "chart":
                openChartConfigPage(json);
                break;
            case "bizindicator":
                openBizConfigPage(json);
                break;
            case "table":
                openTableConfigPage(json);
                break;
            case "table2":
                openTable2ConfigPage(json);
                break;
            case "report":
                openReportConfigPage(json);
                break;
            case "dupontnode":
                openDupontConfigPage(json);
                break;
            default:
                break;
        }
    }

    /**
     * 打开关联控件设置页面
     */
    private void openRelateConfig(CustomEventArgs e) {
        // The item is cached for closeCallbackRelateConfig, while the whole decompressed args go
        // to the relation dialog.
        JSONObject jsonObj = JSON.parseObject(AnalysisCanvasUtils.unCompressData(e.getEventArgs()));
        this.getPageCache().put("customItem", jsonObj.getString("item"));
        this.openRelateConfig(AnalysisCanvasUtils.unCompressData(e.getEventArgs()));
    }

    /**
     * 生成控件id并回传前端，被锁定时返回0
     */
    private void getItemId(String eventArgs, boolean isDLock) {
        // A fresh id comes from ID.genLongId on each unlocked call; the reply carries the original
        // args under type alongside the id.
        String itemId = isDLock ? "0" : String.valueOf(ID.genLongId());
        JSONObject data = new JSONObject(2);
        data.fluentPut("type", eventArgs);
        data.fluentPut("itemId", itemId);
        CustomItemEvent.getInstance().sendEventWithData(this.getView(), AnalysisCanvasPluginConstants.Event.EVENT_GET_ITEM_ID, data);
    }

    /**
     * 控件关联
     */
    private void openRelateConfig(String evtArgs) {
        // Opens the relation modal with the full event args; the chosen ids return through
        // relateConfigCloseCallback.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_relate");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "relateConfigCloseCallback"));
        fsp.setCustomParam("evtArgs", evtArgs);
        this.getView().showForm(fsp);
    }

    private void openSplitConfig(String evtArgs) {
        // Reads item and index and caches both for closeCallbackSplitConfig. When the split at
        // that index has no model yet, one is seeded from the chart model. Example: index 1 on a
        // chart with two splits edits the second. Non-gauge charts get a reference-line caption.
        JSONObject jsonObj = JSON.parseObject(evtArgs);
        String item = String.valueOf(jsonObj.get("item"));
        int index = Integer.parseInt(jsonObj.get("index").toString());
        getPageCache().put("customItem", item);
        this.getPageCache().put("index", Integer.toString(index));
        CustomItem customItem = JSON.parseObject(item, CustomItem.class);
        List<SplitConfig> splitConfigs = ModelHelper.getSplitConfigs(customItem);
        SplitConfig splitConfig = splitConfigs.get(index);
        ChartModel model = ModelHelper.getModel(customItem, ChartModel.class);
        if (splitConfig.getSplitModel() == null || splitConfig.getSplitModel().getModel() == null) {
            splitConfig.setSplitModel(AnalysisCanvasPluginHelper.convertToSplitModel(model, String.valueOf(this.getCanvasId())));
        }

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_split");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "gaugeSplitCloseCallback"));
        fsp.setCustomParam("splitModel", JSON.toJSONString(splitConfig.getSplitModel()));
        fsp.setCustomParam("chartType", model.getType());
        fsp.setCustomParam("canvasId", String.valueOf(this.getCanvasId()));
        if (!"gauge".equals(model.getType())) {
            fsp.setCaption(ResManager.loadKDString("参考线配置", "AnalysisCanvasDesignPlugin_32", "epm-eb-formplugin", new Object[0]));
        }
        this.getView().showForm(fsp);
    }

    private void openNote(String evtArgs) {
        // 画布状态为暂存时提示确认退出
        if (checkAnalysisCanvasStatus()) {
            this.getView().showConfirm(ResManager.loadKDString("画布已调整为暂存状态，确认退出吗？", "AnalysisCanvasDesignPlugin_19", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("confirmQuit", this));
            return;
        }

        JSONObject jsonObj = JSON.parseObject(evtArgs);

        String item = String.valueOf(jsonObj.get("item"));

        // The item is parsed and serialized again before being passed with the canvas and active
        // box ids to the note modal.
        CustomItem customItem = JSON.parseObject(item, CustomItem.class);


        FormShowParameter fsp = new FormShowParameter();

        fsp.setCaption(ResManager.loadKDString("批注", "AnalysisCanvasDesignPlugin_31", "epm-eb-formplugin", new Object[0]));
        fsp.setFormId("eb_analysiscanvas_note");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "openNoteCallBack"));
        fsp.setCustomParam("customItem", JSONObject.toJSONString(customItem));
        fsp.setCustomParam("canvasId", getCanvasId());
        fsp.setCustomParam("usedBoxId", this.getUsedBoxId());
        this.getView().showForm(fsp);
    }

    /**
     * 沙盘对比配置
     */
    private void openCanvasComparePage() {
        // The page id joins the current page id, the canvas id and a fixed suffix, so repeated
        // clicks for the same canvas produce the same id for the new tab.
        Long canvasId = this.getCanvasId();
        String pageId = this.getView().getPageId() + canvasId + "actionCompareList";
        ListShowParameter lsp = new ListShowParameter();
        lsp.setPageId(pageId);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setBillFormId("eb_analysiscanvas_cmp");
        lsp.setCustomParam("canvasId", canvasId);
        this.getView().showForm(lsp);
    }

    /**
     * 打开对比
     * compareAll 沙盘之间对比
     * compareItem 沙盘内单个控件
     */
    private void openCompareConfig(String type, CustomItem item, List<CustomItem> filterItems) {
        // The form is chosen by whether an item is given, not by type: null opens
        // eb_analysiscanvas_config. Item and filter items are attached only for compareItem.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(item == null ? "eb_analysiscanvas_config" : "eb_analysiscanvas_comp");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("canvasId", getCanvasId());
        fsp.setCustomParam("compareType", type);
        if ("compareItem".equals(type)) {
            fsp.setCustomParam("customItem", JSON.toJSONString(item));
            fsp.setCustomParam("customItems", JSON.toJSONString(filterItems));
        }
        this.getView().showForm(fsp);
    }

    private void openCompareExport(ClosedCallBackEvent e) {
        // A non-empty returned string is passed as compareTable to the export modal; a null or
        // empty return opens nothing.
        String returnData = (String) e.getReturnData();
        if (StringUtils.isNotEmpty(returnData)) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("eb_analysiscanvas_export");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCustomParam("compareTable", returnData);
            this.getView().showForm(fsp);
        }

    }

    private void viewComputeProcess(String eventArgs) {
        // Resolves the clicked cell's dimension info through the item type's ItemService, checks
        // read permission, looks up the cell's business rule and embeds the rule display form in
        // showbizrulepanel. A null dimInfo ends silently; no matching rule ends with a tip.
        try {
            JSONObject jsonObj = JSON.parseObject(eventArgs);
            CustomItem evtItem = jsonObj.getJSONObject("item").toJavaObject(CustomItem.class);
            List<CustomItem> allItems = jsonObj.getJSONArray("items").toJavaList(CustomItem.class);
            List<CustomItem> filterItemList = ModelHelper.getItems("select", allItems);

            AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().load(this.getUsedBoxId());
            ItemService itemService = ItemService.getInstance(evtItem.getType());
            DimInfoDto dimInfo = itemService.getDimInfo(canvasBox, evtItem, filterItemList, jsonObj.getJSONObject("param"), this.getView());

            if (dimInfo == null) {
                return;
            }

            // 校验权限
            Map<String, Long> viewMap = dimInfo.getViewMap();
            AnalysisCanvasUtils.checkPermRead(dimInfo.getModelId(), dimInfo.getDatasetId(), dimInfo.getMemberInfo(), viewMap);

            RuleDto ruleDto = AnalysisCanvasUtils.getCellRule(dimInfo.getModelId(), dimInfo.getDatasetId(), viewMap, dimInfo.getMemberInfo());
            if (ruleDto == null) {
                this.getView().showTipNotification(ResManager.loadKDString("未匹配到规则。", "AnalysisCanvasListPlugin_44",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }

            FormShowParameter formShowParameter = new FormShowParameter();

            formShowParameter.setCustomParam("allDimNum", dimInfo.getMemberInfo());
            formShowParameter.setCustomParam("modelId", dimInfo.getModelId());
            formShowParameter.setCustomParam("templateId", dimInfo.getTemplateId());
            formShowParameter.setCustomParam("dataSetId", dimInfo.getDatasetId());
            formShowParameter.setCustomParam("analysisCanvasId", canvasBox.getCanvasId());
            formShowParameter.setCustomParam("analysisBoxId", canvasBox.getId());
            formShowParameter.setCustomParam("dimViewMap", SerializationUtils.toJsonString(viewMap));

            // Describes the caller to the rule form as a report-type process with id 0 and a fixed
            // title.
            ReportOrTaskPojo reportOrTaskPojo = new ReportOrTaskPojo();
            reportOrTaskPojo.setReportProcessIdLong(0L);
            reportOrTaskPojo.setTitleString(ResManager.loadKDString("沙盘模拟", "AnalysisCanvasListPlugin_15",
                    "epm-eb-formplugin", new Object[0]));
            reportOrTaskPojo.setTypeString(ProcessTypeEnum.REPORT.name());
            formShowParameter.setCustomParam(ReportOrTaskPojo.class.getName(), JsonUtils.getJsonString(reportOrTaskPojo));
            formShowParameter.setFormId("eb_bizruleshowforreport");
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey("showbizrulepanel");
            this.getView().showForm(formShowParameter);
            // Passing false makes showbizrulepanel visible so the embedded rule form can be seen.
            showRulePanel(false);
        } catch (AnalysisCanvasException ex) {
            this.getView().showTipNotification(ex.getMessage());
            CustomItemEvent.getInstance().sendEvent(this.getView(), AnalysisCanvasPluginConstants.Event.EVENT_CLEAR);
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * The parameter is inverted: passing true hides the rule panel, false shows it.
     */
    public void showRulePanel(boolean hidden) {
        this.getView().setVisible(!hidden, new String[]{"showbizrulepanel"});
    }


    private void predictData(String eventArgs) {
        // Does nothing while the sidebar is open. Null member combinations are dropped and an
        // error shown when none remain. Each remaining combination is permission-checked before
        // the sidebar opens in predictpanel; writing is disabled for the base box.
        try {
            if (Boolean.parseBoolean(this.getPageCache().get("predictShow"))) {
                return;
            }

            JSONObject jsonObj = JSON.parseObject(eventArgs);
            CustomItem evtItem = jsonObj.getJSONObject("item").toJavaObject(CustomItem.class);
            List<CustomItem> allItems = jsonObj.getJSONArray("items").toJavaList(CustomItem.class);
            List<CustomItem> filterItemList = ModelHelper.getItems("select", allItems);

            AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().load(this.getUsedBoxId());
            ItemService itemService = ItemService.getInstance(evtItem.getType());
            DimInfoDto dimInfo = itemService.getDimInfo(canvasBox, evtItem, filterItemList, jsonObj.getJSONObject("param"), this.getView());

            if (dimInfo == null) {
                return;
            }

            List<Map<String, String>> memberInfoList =
                    dimInfo.getMemberInfoList().stream().filter(Objects::nonNull).collect(Collectors.toList());

            if (CollectionUtils.isEmpty(memberInfoList)) {
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "请选择有效维度组合的单元格进行预测。", "AnalysisCanvasListPlugin_54",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }

            // 校验权限
            Map<String, Long> viewMap = dimInfo.getViewMap();
            memberInfoList.forEach(memInfo -> AnalysisCanvasUtils.checkPermRead(dimInfo.getModelId(), dimInfo.getDatasetId(), memInfo, viewMap));

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCustomParam("allDimNum", JSON.toJSONString(memberInfoList));
            showParameter.setCustomParam("rowDim", JSON.toJSONString(dimInfo.getRowDimSet()));
            showParameter.setCustomParam("modelId", dimInfo.getModelId());
            showParameter.setCustomParam("dataSetId", dimInfo.getDatasetId());
            showParameter.setCustomParam("canvasId", canvasBox.getCanvasId());
            showParameter.setCustomParam("sandboxId", canvasBox.getId());
            showParameter.setCustomParam("dimViewMap", SerializationUtils.toJsonString(viewMap));
            showParameter.setCustomParam("dataunit", dimInfo.getDataUnit());
            showParameter.setCustomParam("unitSetting", dimInfo.getUnitSetting());
            // 基准沙盘不可写入预测数据
            showParameter.setCustomParam("writable", String.valueOf(!ModelHelper.isBaseBox(canvasBox)));

            String pageId = getPredictPageId();
            // The page id is cached under the sidebar form id, and closePredictView later derives
            // the same id through getPredictPageId to find and close the child.
            this.cachePageId(this.getPageCache(), "eb_predict_sidebar", pageId);
            showParameter.setFormId("eb_predict_sidebar");
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.setPageId(pageId);
            showParameter.getOpenStyle().setTargetKey("predictpanel");
            showParameter.setCloseCallBack(new CloseCallBack(this, "predictDataCloseCallback"));
            showParameter.setShowTitle(false);
            showParameter.setShowClose(false);

            this.getView().setVisible(true, new String[]{"predictpanel"});
            // predictShow is set before the form is shown; cellClick only forwards clicks while it
            // is true, and closePredictView resets it.
            this.getPageCache().put("predictShow", String.valueOf(true));
            this.getView().showForm(showParameter);
        } catch (AnalysisCanvasException ex) {
            this.getView().showTipNotification(ex.getMessage());
            CustomItemEvent.getInstance().sendEvent(this.getView(), AnalysisCanvasPluginConstants.Event.EVENT_CLEAR);
        } finally {
            this.getView().hideLoading();
        }
    }

    private String getPredictPageId() {
        // Current page id plus canvas id plus the sidebar form id; it stays the same for the life
        // of this page, so opening and closing address the same child view.
        String pageId = this.getView().getPageId() + getCanvasId() + "eb_predict_sidebar";
        return pageId;
    }


    private void cellClick(String eventArgs) {
        // Only acts while the sidebar is open. If the clicked cell yields at least one non-null
        // member combination, the whole DimInfoDto is forwarded to the sidebar as a cellClick
        // message.
        if (!Boolean.parseBoolean(this.getPageCache().get("predictShow"))) {
            return;
        }

        try {
            JSONObject jsonObj = JSON.parseObject(eventArgs);
            CustomItem evtItem = jsonObj.getJSONObject("item").toJavaObject(CustomItem.class);
            List<CustomItem> allItems = jsonObj.getJSONArray("items").toJavaList(CustomItem.class);
            List<CustomItem> filterItemList = ModelHelper.getItems("select", allItems);

            AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().load(this.getUsedBoxId());
            ItemService itemService = ItemService.getInstance(evtItem.getType());
            DimInfoDto dimInfo = itemService.getDimInfo(canvasBox, evtItem, filterItemList, jsonObj.getJSONObject("param"), this.getView());

            if (dimInfo == null || CollectionUtils.isEmpty(dimInfo.getMemberInfoList()) || dimInfo.getMemberInfoList().stream().allMatch(Objects::isNull)) {
                return;
            }

            sendChildMsg("cellClick", dimInfo);
        } catch (AnalysisCanvasException ex) {
            this.getView().showTipNotification(ex.getMessage());
            CustomItemEvent.getInstance().sendEvent(this.getView(), AnalysisCanvasPluginConstants.Event.EVENT_CLEAR);
        } finally {
            this.getView().hideLoading();
        }
    }

    private void doTableExpand(String eventArgs) {
        // The triggering item is appended to the list, param cached as calcParam and an EXPAND
        // calculation run on the active box. Only the first item whose id matches the trigger is
        // sent back, so if items already held it, that earlier copy is sent.
        try {
            JSONObject jsonObj = JSON.parseObject(eventArgs);
            CustomItem evtItem = jsonObj.getJSONObject("item").toJavaObject(CustomItem.class);
            List<CustomItem> itemList = jsonObj.getJSONArray("items").toJavaList(CustomItem.class);

            itemList.add(evtItem);
            this.getPageCache().put("calcParam", jsonObj.getString("param"));
            long usedBoxId = this.getUsedBoxId();

            AnalysisService.getInstance().calc(usedBoxId, itemList, null, AnalysisCanvasConstants.OptType.EXPAND, getView());

            // 只更新触发事件的表格控件
            Optional<CustomItem> optional = itemList.stream().filter(item -> item.getId().equals(evtItem.getId())).findFirst();
            if (optional.isPresent()) {
                CustomItem tableItem = optional.get();
                CustomItemEvent.getInstance().sendDataUpdateEvent(this.getView(), Collections.singletonList(tableItem));
            }

        } catch (AnalysisCanvasException ex) {
            this.getView().showTipNotification(ex.getMessage());
            CustomItemEvent.getInstance().sendEvent(this.getView(), AnalysisCanvasPluginConstants.Event.EVENT_CLEAR);
        } finally {
            this.getView().hideLoading();
        }
    }


    private boolean refreshLockInfo() {
        // Returns true when another user holds the edit lock for this canvas. The entry key is
        // analysisCanvas:lock: plus the canvas id. An empty entry is claimed and a matching user
        // renews it, each with a timeout of 1800. Example: stored userId "7" and current user 9
        // gives true and a tip naming the stored userName.
        String userId = String.valueOf(UserUtils.getUserId());
        String canvasId = this.getPageCache().get("canvasId");
        String userInfo = AnalysisCanvasControlHelper.getUserInfo();
        String fromCacheUserInfo = (String) CacheServiceHelper.get("analysisCanvas:lock:" + canvasId, String.class);
        if (StringUtils.isEmpty(fromCacheUserInfo)) {
            CacheServiceHelper.put("analysisCanvas:lock:" + canvasId, userInfo, 1800);
        } else {
            JSONObject getUserInfo = JSONObject.parseObject(fromCacheUserInfo);
            if (!userId.equals(getUserInfo.get("userId"))) {
                this.getView().showTipNotification(ResManager.loadResFormat(
                        "用户“%1”正在编辑中。", "AnalysisCanvasListPlugin_12",
                        "epm-eb-formplugin", new Object[]{getUserInfo.get("userName")}));
                return true;
            } else {
                CacheServiceHelper.put("analysisCanvas:lock:" + canvasId, userInfo, 1800);
            }
        }
        return false;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String canvasId = this.getPageCache().get("canvasId");
        String lockUserInfo = (String) CacheServiceHelper.get("analysisCanvas:lock:" + canvasId, String.class);
        if (StringUtils.isNotEmpty(lockUserInfo)
                && String.valueOf(UserUtils.getUserId()).equals(JSONObject.parseObject(lockUserInfo).get("userId"))) {
            CacheServiceHelper.remove("analysisCanvas:lock:" + canvasId);
        }
        AnalysisCanvasRememberHelper.removeSelectItems(canvasId);
    }

    @Override
    public boolean isCheckModel() {
        return false;
    }

    private void sendChildMsg(String operation, Object... param) {
        // Wraps the operation and parameters in a CommandParam addressed from
        // eb_analysiscanvas_design to eb_predict_sidebar and sends it through sendMsg.
        CommandParam cmd = new CommandParam("eb_analysiscanvas_design", "eb_predict_sidebar", operation, param);
        sendMsg(this.getView(), cmd);
    }

    @Override
    public void dealMsg(CommandParam command) {
        if ("refreshData".equals(command.getOperation())) {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("计算中，请稍候。", "AnalysisCanvasDesignPlugin_4", "epm-eb-formplugin", new Object[0])));
            CustomItemEvent.getInstance().sendEvent(this.getView(), AnalysisCanvasPluginConstants.Event.EVENT_CALC);
        } else if ("switchFloating".equals(command.getOperation())) {
            String data = (String) command.getParam().get(0);
            Map<String, Object> param = (Map<String, Object>) command.getParam().get(1);
            ForecastHelper.switchFloating(data, param, this.getView(), this);
        }
    }


}
