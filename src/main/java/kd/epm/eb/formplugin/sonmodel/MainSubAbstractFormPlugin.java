/*
 * Routes form events of several budgeting forms through main/sub model control, and supplies the
 * form-specific answers that the BgmdMainSubController workflow asks for. Once isMainSubPlugin
 * accepts the view, the event handlers pass the triggering key to canDoOperation. These handlers
 * cover F7 select, property change, button and toolbar clicks, operations and confirm dialogs.
 * After selected operations or confirmations they call updateSubSign with numbers and ids gathered
 * by the hooks in this class. Most hooks switch on the form id from getBaseNameByView and
 * otherwise defer to the interface defaults. Shared state lives in the view (page cache entries
 * such as dimInfo, focusNodeId and isSave, selected grid rows and focused tree nodes), so a hook
 * sees whatever selection the page holds when it is called.
 */
package kd.epm.eb.formplugin.sonmodel;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.quote.QuoteShrekDataCheck;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.sonmodel.ControlParam;
import kd.epm.eb.common.sonmodel.MainSubModelEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.cube.dimension.ImportAndExport.MemberEntity;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.DimensionInfo;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubControlMsg;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Declared abstract and implements both the controller callbacks and the main-sub plugin contract,
 * so a concrete subclass inherits the event gating below and can override any hook for its own
 * form.
 */
public abstract class MainSubAbstractFormPlugin extends AbstractFormPlugin implements IBillPlugin, BeforeF7SelectListener, BgmdMainSubController, IBgmdMainSubPlugin {

    /**
     * Control keys reused across the handled forms; the same key can name different content on
     * different forms, which is why every lookup below is made only after the form id has been
     * checked.
     */
    private static final String TREEENTRYENTITY = "treeentryentity";
    private static final String ENTRYENTITY = "entryentity";
    private static final String TREEVIEW = "treeviewap";
    private static final String BILLLISTKEY = "billlistap";
    /**
     * Form ids for which validateIsControlRange can hold. That enables the non-detail member check
     * on btngo in beforeClick and on add member, paste and add sub-item in beforeItemClick.
     */
    private static final Set<String> CONTROLDIMENSION = Sets.newHashSet(
            "epm_dimensionmanager",
            "eb_datasetlist",
            "epm_sysimport_entity",
            "epm_sysimport_account",
            "epm_sysimport_userdefine");

    /**
     * Runs before a reference (F7) picker opens and hands the field name to canDoOperation as the
     * operation key. On the business model form only the view field is gated; on other main-sub
     * forms any F7 field is.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        // Views that isMainSubPlugin rejects get no main-sub control from this handler.
        if (!isMainSubPlugin(getView())) {
            return;
        }

        String key = beforeF7SelectEvent.getProperty().getName();
        String baseName = getBaseNameByView(getView());
        if (StringUtils.equals(baseName, "eb_addbusinessmodel")) {
            if (StringUtils.equals(key, "view")) {
                canDoOperation(key);
            }
        } else {
            canDoOperation(key);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        // Only forms in MainSubModelEnum's tree model list react. The row index from the event
        // picks the tree entry row whose sync status checkIsDeleteBySyncStatus inspects. Unlike
        // the other handlers, this one does not consult isMainSubPlugin.
        if (!MainSubModelEnum.getAllTreemodel().contains(getBaseNameByView(getView()))) return;
        int row = hyperLinkClickEvent.getRowIndex();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        DynamicObject dyna = entryEntity.get(row);
        BgmdMainSubControlHelper instance = BgmdMainSubControlHelper.getInstance();
        instance.checkIsDeleteBySyncStatus(dyna);
    }

    /**
     * Mirrors beforeF7Select after a value has changed: the changed property name goes to
     * canDoOperation, limited to the view field on the business model form. super runs first, so
     * the base plugin has handled the change before control is applied.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        if (!isMainSubPlugin(getView())) {
            return;
        }

        String key = e.getProperty().getName();
        String baseName = getBaseNameByView(getView());
        if (StringUtils.equals(baseName, "eb_addbusinessmodel")) {
            if (StringUtils.equals(key, "view")) {
                canDoOperation(key);
            }
        } else {
            canDoOperation(key);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        // The examine category form is handled before the isMainSubPlugin test. A failure thrown
        // by canDoOperation cancels the click and shows the exception message as a tip, and the
        // return skips the checks below. On other forms an exception from canDoOperation is not
        // caught here.
        if (StringUtils.equals(getBaseNameByView(getView()), "eb_examinecategory")) {
            try {
                canDoOperation(((Control) evt.getSource()).getKey());
            } catch (Exception e) {
                evt.setCancel(true);
                getView().showTipNotification(e.getMessage());
            }
            return;
        }

        if (!isMainSubPlugin(getView())) {
            return;
        }

        // On a control-range form, btngo first checks the member focused in the treeright tree
        // against the dimension number cached under dimensionNumber. When validateDimControl
        // reports it, the localized error about non-detail control forbidding new subordinates is
        // shown and the click is cancelled before canDoOperation runs. With no focused node the
        // check is skipped.
        if (validateIsControlRange() && StringUtils.equals("btngo", ((Control) evt.getSource()).getKey())) {
            TreeView treeright = this.getView().getControl("treeright");
            String rightFocusId = treeright.getTreeState().getFocusNodeId();
            if (StringUtils.isNotEmpty(rightFocusId) && BgmdMainSubControlHelper.getInstance().validateDimControl(getModelId(), getPageCache().get("dimensionNumber"), IDUtils.toLong(rightFocusId))) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前成员主体系设置管控策略为非明细不允许新增下级。", "MainSubModel_29", "epm-eb-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }

        canDoOperation(((Control) evt.getSource()).getKey());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!isMainSubPlugin(getView())) {
            return;
        }
        canDoOperation(((Control) evt.getSource()).getKey());

        // After the control check, the examine category form pushes the clicked control key and
        // the current code field value to updateSubSign, with null in place of an id set.
        switch (getBaseNameByView(getView())) {
            case "eb_examinecategory":
                updateSubSign(((Control) evt.getSource()).getKey(), String.valueOf(getModel().getValue("code")), null);
                break;
            default:
        }
    }

    /**
     * The operation type of the FormOperate, not its operation key, is used as the control key, so
     * control type entries for operations reaching this path are matched by type, such as save.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        if (!isMainSubPlugin(getView())) {
            return;
        }
        canDoOperation(((FormOperate) args.getSource()).getType());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Logged for every view, before the isMainSubPlugin test.
        log.info("MainSubAbstractFormPlugin afterDoOperation modelId:" + getModelId());
        if (!isMainSubPlugin(getView())) {
            return;
        }

        // Sync runs only when the form defines a main number key and its data entity has that
        // property. The number passed is getMainSubModelNumber when that yields text, otherwise
        // the current value of the main number field. The ids come from getMainSubModelId, so a
        // saved examine record with id 42 passes {42}.
        if (StringUtils.isNotEmpty(getMainNumberKey()) && getModel().getDataEntity().containsProperty(getMainNumberKey())) {
            log.info("MainSubAbstractFormPlugin afterDoOperation :" + afterDoOperationEventArgs.getOperateKey());
            updateSubSign(afterDoOperationEventArgs.getOperateKey(), StringUtils.isEmpty(getMainSubModelNumber()) ? (String) getModel().getValue(getMainNumberKey()) : getMainSubModelNumber(), getMainSubModelId());
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if (!isMainSubPlugin(getView())) {
            return;
        }

        // Add member, paste and add sub-item on control-range forms check the target member before
        // anything else runs.
        if (validateIsControlRange() && (StringUtils.equals("btn_addmember", evt.getItemKey())
                || StringUtils.equals("btn_paste", evt.getItemKey())
                || StringUtils.equals("baritemaddsub", evt.getItemKey()))) {

            TreeEntryGrid treeEntry = getControl(TREEENTRYENTITY);
            int[] selectRows = treeEntry.getSelectRows();
            // With no selection, row 0 is selected on the grid when the grid has rows, and index 0
            // is used either way. If no row entity comes back, memberId stays 0.
            if (selectRows == null || selectRows.length == 0) {
                DynamicObject[] entities = treeEntry.getEntryData().getDataEntitys();
                if (entities != null && entities.length > 0) {
                    treeEntry.selectRows(0);
                }
                selectRows = new int[]{0};
            }

            Long memberId = (long) 0;
            DynamicObject object = getModel().getEntryRowEntity(TREEENTRYENTITY, selectRows[0]);
            if (object != null) {
                memberId = object.getLong("id");
            }

            // The dimension number is Account on the dataset list. Other forms read it from the
            // DimManagerInfo serialized in the dimInfo page cache entry, leaving it empty when the
            // entry is missing or deserializes to null.
            String dimType = "";
            if (StringUtils.equals(getBaseNameByView(getView()), "eb_datasetlist")) {
                dimType = SysDimensionEnum.Account.getNumber();
            } else {
                String dimInfo = getPageCache().get("dimInfo");
                if (StringUtils.isNotEmpty(dimInfo)) {
                    DimManagerInfo dimManagerInfo = (DimManagerInfo) SerializationUtils.deSerializeFromBase64(dimInfo);
                    if (dimManagerInfo != null) {
                        dimType = dimManagerInfo.getDimension().getNumber();
                    }
                }
            }

            // A true result cancels the item and returns before the preparation step and
            // canDoOperation, so neither runs for a blocked item.
            if (BgmdMainSubControlHelper.getInstance().validateDimControl(getModelId(), dimType, memberId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前成员主体系设置管控策略为非明细不允许新增下级。", "MainSubModel_29", "epm-eb-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }

        //主体系新增插件执行前置准备。
        this.mainSubReadyForDataBeforeItemClick();

        // The control check runs after the preparation step for any item not blocked above,
        // including items outside control range.
        canDoOperation(evt.getItemKey());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);
        if (!isMainSubPlugin(getView())) {
            return;
        }
        canDoOperation(evt.getItemKey());

        switch (getBaseNameByView(getView())) {
            case "eb_accountupdate":
                // On the account update form, only an item registered with control type 1
                // (baritemsave here) syncs. It sends the numbers of accounts whose attributes
                // changed, as computed by getNumbers, to updateSubSign. Each getControlTypeMap
                // call in the condition builds a fresh map.
                if (getControlTypeMap() != null && getControlTypeMap().get(evt.getItemKey()) != null
                        && StringUtils.equals("1", getControlTypeMap().get(evt.getItemKey()).getControlType())) {
                    this.updateSubSign(evt.getItemKey(), getNumbers(evt.getItemKey(), null), null);
                }
                break;
            default:
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * 二次校验 MainSubAbstractFormPlugin confirmCallBack
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        if (!isMainSubPlugin(getView())) {
            return;
        }

        // Only a Yes answer continues; any other result leaves the sub models untouched.
        if (MessageBoxResult.Yes != messageBoxClosedEvent.getResult()) {
            return;
        }
        String key = messageBoxClosedEvent.getCallBackId();
        String baseName = getBaseNameByView(getView());
        // The dataset list maps its callback ids onto the control types that
        // getMainSubSelectRowIds and getDataMeta understand. For example, delete_dataset becomes
        // btndel, so the focused tree node supplies the id. delMemberConfirmBack keeps its own
        // key.
        if (StringUtils.equals(baseName, "eb_datasetlist")) {
            if (StringUtils.equals("pasteMemberConfirmBack", key)) {

                // Paste needs a non-empty parameter map and sends the dimensionId found there as
                // the single id with an empty number; with no map nothing is synced.
                Map<String, Object> map = getMainSubParams(null);
                if (map != null && map.size() > 0) {
                    Set<Long> set = Sets.newHashSet(IDUtils.toLong(map.get("dimensionId")));
                    updateSubSign("baritempaste", "", set);
                }
            } else if (StringUtils.equals("delete_catalog", key)) {
                updateSubSign("delete_catalog", "", getMainSubSelectRowIds("delete_catalog"));
            } else if (StringUtils.equals("delete_dataset", key)) {
                updateSubSign("btndel", "", getMainSubSelectRowIds("btndel"));
            } else if (StringUtils.equals(key, "delMemberConfirmBack")) {
                updateSubSign(key, "", getMainSubSelectRowIds(key));
            }
        } else if (StringUtils.equals(baseName, "eb_appscenariolist")) {
            // The scenario list syncs only delete_comfirm, and only while getControlTypeMap
            // registers it with control type 2. The delete key, also registered with 2, does not
            // pass the first condition.
            if (StringUtils.equals("delete_comfirm", key)
                    && getControlTypeMap() != null
                    && getControlTypeMap().get(messageBoxClosedEvent.getCallBackId()) != null
                    && StringUtils.equals("2", getControlTypeMap().get(messageBoxClosedEvent.getCallBackId()).getControlType())) {
                updateSubSign(messageBoxClosedEvent.getCallBackId(), "", getMainSubSelectRowIds(messageBoxClosedEvent.getCallBackId()));
            }
        } else if (StringUtils.equals(baseName, "eb_setcustomproperty")) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)
                    && getControlTypeMap() != null
                    && getControlTypeMap().get(messageBoxClosedEvent.getCallBackId()) != null
                    && StringUtils.equals("2", getControlTypeMap().get(messageBoxClosedEvent.getCallBackId()).getControlType())) {
                updateSubSign(messageBoxClosedEvent.getCallBackId(), "", getMainSubSelectRowIds(messageBoxClosedEvent.getCallBackId()));
            }
        } else {
            // For forms not named above, a Yes callback is synced when its callback id is
            // registered with control type 2. For example, delDimConfirmBack on the dimension
            // manager syncs the ids from getMainSubSelectRowIds.
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)
                    && getControlTypeMap() != null
                    && getControlTypeMap().get(messageBoxClosedEvent.getCallBackId()) != null
                    && StringUtils.equals("2", getControlTypeMap().get(messageBoxClosedEvent.getCallBackId()).getControlType())) {
                updateSubSign(messageBoxClosedEvent.getCallBackId(), "", getMainSubSelectRowIds(messageBoxClosedEvent.getCallBackId()));
            }
        }
    }

    /**
     * 基础的form名
     *
     * @param controlType
     * @return
     */
    @Override
    public String getBaseName(String controlType) {
        // Returns the form id itself for the thirteen handled forms, ignoring controlType, so each
        // is treated as its own base form. Any other form gets the interface default.
        switch (getBaseNameByView(getView())) {
            case "eb_datasetlist":
                return "eb_datasetlist";
            case "epm_dimensionmanager":
                return "epm_dimensionmanager";
            case "eb_setcustomproperty":
                return "eb_setcustomproperty";
            case "eb_appscenariolist":
                return "eb_appscenariolist";
            case "eb_addbusinessmodel":
                return "eb_addbusinessmodel";
            case "eb_examine":
                return "eb_examine";
            case "epm_sysimport_entity":
                return "epm_sysimport_entity";
            case "epm_sysimport_userdefine":
                return "epm_sysimport_userdefine";
            case "epm_sysimport_account":
                return "epm_sysimport_account";
            case "epm_entitymembertree":
                return "epm_entitymembertree";
            case "epm_import":
                return "epm_import";
            case "eb_examinecategory":
                return "eb_examinecategory";
            case "eb_accountupdate":
                return "eb_accountupdate";
            default:
                return BgmdMainSubController.super.getBaseName(controlType);
        }
    }

    /**
     * 操作控制类型map
     *
     * @return
     */
    @Override
    public Map<String, MainSubControlMsg> getControlTypeMap() {

        // A new map is built on every call, so callers that call it several times re-run the
        // switch. On the business model form they also re-read the id parameter.
        Map<String, MainSubControlMsg> controlTypeMap = new HashMap<>(16);

        // Keys are button, toolbar, operation or callback keys; values are control type codes.
        // Within this class only code 1 (itemClick on the account update form) and code 2
        // (confirmCallBack) are tested.
        switch (getBaseNameByView(getView())) {
            case "eb_datasetlist":
                controlTypeMap.put("baritemdel", new MainSubControlMsg("2"));
                controlTypeMap.put("donothing", new MainSubControlMsg("2"));
                controlTypeMap.put("baritemcut", new MainSubControlMsg("5"));
                controlTypeMap.put("baritempaste", new MainSubControlMsg("1"));
                controlTypeMap.put("baritemaddsub", new MainSubControlMsg("4"));
                controlTypeMap.put("btndel", new MainSubControlMsg("2"));
                controlTypeMap.put("delete_catalog", new MainSubControlMsg("2"));
                controlTypeMap.put("delMemberConfirmBack", new MainSubControlMsg("2"));
                break;
            case "epm_dimensionmanager":
                controlTypeMap.put("btn_delmember", new MainSubControlMsg("2"));
                controlTypeMap.put("delMemberConfirmBack", new MainSubControlMsg("2"));

                controlTypeMap.put("btn_cut", new MainSubControlMsg("5"));
                controlTypeMap.put("btn_paste", new MainSubControlMsg("1"));
                controlTypeMap.put("btn_addmember", new MainSubControlMsg("4"));

                controlTypeMap.put("btn_delview", new MainSubControlMsg("2"));
                controlTypeMap.put("delViewConfirmBack", new MainSubControlMsg("2"));
                controlTypeMap.put("btn_deldim", new MainSubControlMsg("2"));
                controlTypeMap.put("delDimConfirmBack", new MainSubControlMsg("2"));

                controlTypeMap.put("pasteMemberConfirmBack", new MainSubControlMsg("1"));
                break;
            case "eb_setcustomproperty":
                controlTypeMap.put("delproperty", new MainSubControlMsg("2"));
                controlTypeMap.put("delvalue", new MainSubControlMsg("2"));
                controlTypeMap.put("btnconfirm", new MainSubControlMsg("1"));
                controlTypeMap.put("saveBeforeClose", new MainSubControlMsg("1"));
                controlTypeMap.put("savePropertyValue", new MainSubControlMsg("1"));
                controlTypeMap.put("delete_property", new MainSubControlMsg("2"));
                controlTypeMap.put("savePropertyValBfeClick", new MainSubControlMsg("1"));
                break;
            case "eb_appscenariolist":
                controlTypeMap.put("delete", new MainSubControlMsg("2"));
                controlTypeMap.put("delete_comfirm", new MainSubControlMsg("2"));
                break;
            case "eb_addbusinessmodel":
                // Opened without an id, or with id 0, the form counts as a new record, and
                // btn_confirm and save get code 0. With an id such as 7 they get code 1.
                boolean isSave = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("id")) == 0L;
                controlTypeMap.put("btn_confirm",
                        new MainSubControlMsg(isSave ? "0" : "1"));
                controlTypeMap.put("save",
                        new MainSubControlMsg(isSave ? "0" : "1"));

                break;
            case "eb_examine":
                // The same choice is keyed on the id field of the loaded record. An unsaved
                // examine record (id 0) gets code 0 for barsave, baraddnew and save.
                boolean isSaveExamine = IDUtils.toLong(getModel().getValue("id")) == 0L;
                controlTypeMap.put("barsave",
                        new MainSubControlMsg(isSaveExamine ? "0" : "1"));

                controlTypeMap.put("baraddnew",
                        new MainSubControlMsg(isSaveExamine ? "0" : "1"));

                controlTypeMap.put("save",
                        new MainSubControlMsg(isSaveExamine ? "0" : "1"));

                break;
            case "epm_sysimport_entity":
            case "epm_sysimport_userdefine":
            case "epm_sysimport_account":
                controlTypeMap.put("save", new MainSubControlMsg("0"));
                controlTypeMap.put("updateData_entity", new MainSubControlMsg("1"));
                break;
            case "epm_entitymembertree":
                controlTypeMap.put("saveData", new MainSubControlMsg("0"));
                controlTypeMap.put("updateData", new MainSubControlMsg("6"));
                break;
            case "epm_import":
                controlTypeMap.put("updateData_entity", new MainSubControlMsg("1"));
                break;
            case "eb_examinecategory":
                // The isSave page cache entry decides: empty or absent gives code 0 for button_ok,
                // and any text gives 1.
                boolean isSaveExamineCategory = StringUtils.isEmpty(getPageCache().get("isSave"));

                controlTypeMap.put("button_ok", new MainSubControlMsg(isSaveExamineCategory ? "0" : "1"));
                break;
            case "eb_accountupdate":
                controlTypeMap.put("baritemsave", new MainSubControlMsg("1"));
                break;
            default:
                break;
        }

        return controlTypeMap;
    }

    /**
     * 校验子体系在该成员下是否有数据
     */
    @Override
    public Boolean checkSubHasData(ControlParam controlParam, String controlType) {

        // Only the dataset list and the dimension manager check anything here. A hit throws
        // KDBizException with the localized message refusing to add a subordinate while a sub
        // model has data; otherwise the interface default is returned.
        switch (getBaseNameByView(getView())) {
        case "eb_datasetlist": {
            // The main number comes from the mainNumber parameter. The check reads records of
            // getDataMeta's entity, in any sub model, whose main-number field equals it. They are
            // examined one at a time, and the first with a quote found by QuoteShrekDataCheck
            // raises the exception.
            Map<String, Object> mainSubParams = getMainSubParams(null);
            if (mainSubParams != null && mainSubParams.containsKey("mainNumber")) {
                String mainNumber = String.valueOf(mainSubParams.get("mainNumber"));
                if (StringUtils.isNotEmpty(mainNumber)) {
                    Set<Long> subIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(getModelId());
                    if (CollectionUtils.isNotEmpty(subIds)) {
                        QFilter qFilter = new QFilter("model", "in", subIds);
                        qFilter.and(getMainNumberKey(), "=", mainNumber);
                        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(getDataMeta(controlType), "id,model,dimension", qFilter.toArray());
                        for (DynamicObject dynamicObject : dynamicObjects) {
                            CheckQuote checkQuote = QuoteBuilder.build(dynamicObject.getLong("model"), dynamicObject.getLong("dimension"), dynamicObject.getLong("id"));
                            QuoteCheckResult quote = QuoteShrekDataCheck.get().checkQuoteResult(checkQuote);
                            if (quote.isHasQuote()) {
                                throw new KDBizException(ResManager.loadKDString("子体系在该成员下有数据，不允许新增下级。", "BgmdMainSubControlHelper_4", "epm-eb-formplugin", new Object[0]));
                            }
                        }
                    }
                }
            }
            break;
        }
        case "epm_dimensionmanager": {
            // Here the main number is that of the member in the DimManagerInfo carried by the
            // parameters; a missing DimManagerInfo or member skips the check.
            Map<String, Object> map = getMainSubParams(null);
            if (map.isEmpty() || !map.containsKey("dimManagerInfo")) {
                break;
            }
            DimManagerInfo dimManagerInfo = (DimManagerInfo) map.get("dimManagerInfo");
            if (dimManagerInfo == null || dimManagerInfo.getMember() == null) {
                break;
            }
            String mainNumber = dimManagerInfo.getMember().getNumber();
            if (StringUtils.isNotEmpty(mainNumber)) {
                Set<Long> subIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(getModelId());
                if (CollectionUtils.isNotEmpty(subIds)) {
                    QFilter qFilter = new QFilter("model", "in", subIds);
                    qFilter.and(getMainNumberKey(), "=", mainNumber);
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(getDataMeta(controlType), "id,model,dimension", qFilter.toArray());
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        CheckQuote checkQuote = QuoteBuilder.build(dynamicObject.getLong("model"), dynamicObject.getLong("dimension"), dynamicObject.getLong("id"));
                        QuoteCheckResult quote = QuoteShrekDataCheck.get().checkQuoteResult(checkQuote);
                        if (quote.isHasQuote()) {
                            throw new KDBizException(ResManager.loadKDString("子体系在该成员下有数据，不允许新增下级。", "BgmdMainSubControlHelper_4", "epm-eb-formplugin", new Object[0]));
                        }
                    }
                }
            }
            break;
        }
        default:
            break;
        }

        // Reached when no quote was found or the form is not handled.
        return BgmdMainSubController.super.checkSubHasData(controlParam, controlType);
    }

    /**
     * 删除时要同时校验的同步过的主体系的数据
     *
     * @return
     */
    @Override
    public Set<Long> getMainSubSelectRowIds(String controlType) {

        // Collects the main-model ids the controller checks or syncs for the given control type;
        // an empty set means nothing was selected.
        Set<Long> result = new HashSet<>(16);
        String baseName = getBaseNameByView(getView());

        // 数据集列表
        if (StringUtils.equals(baseName, "eb_datasetlist")) {
            //  删除资料
            if (StringUtils.equals(controlType, "baritemdel")
                    || StringUtils.equals(controlType, "baritemcut")
                    || StringUtils.equals(controlType, "delMemberConfirmBack")) {

                // Member operations on the dataset list use the last selected tree row, or row 0
                // when nothing is selected. For example, selected rows {2, 5} give row 5's id.
                int selectIndex = 0;
                TreeEntryGrid entryGrid = getControl(TREEENTRYENTITY);
                int[] rows = entryGrid.getSelectRows();
                if (rows != null && rows.length > 0) {
                    selectIndex = rows[rows.length - 1];
                }
                // A negative index returns the empty set instead of reading a row.
                if (selectIndex < 0) {
                    return result;
                }
                DynamicObject select = this.getModel().getEntryRowEntity(TREEENTRYENTITY, selectIndex);
                if (select != null) {
                    result.add(select.getLong("id"));
                }

            } else if (StringUtils.equals(controlType, "donothing")) {
                //  删除数据集
                EntryGrid eg = this.getControl(ENTRYENTITY);
                int[] rows = eg.getSelectRows();
                if (rows.length == 0) {
                    return result;
                }

                // Dataset deletion reads the dimname reference of the first selected entry row and
                // returns that object's id. An empty selection returns at once.
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("dimname", rows[0]);
                if (dynamicObject != null) {
                    Long dimensionId = dynamicObject.getLong("id");
                    result.add(dimensionId);
                }
            } else if (StringUtils.equals(controlType, "btndel")
                    || StringUtils.equals(controlType, "delete_catalog")) {

                // Catalog and dataset deletion use the node focused in the tree view; a node id
                // that IDUtils.toLong turns into 0 is not added.
                TreeView treeView = this.getControl(TREEVIEW);
                Long id = IDUtils.toLong(treeView.getTreeState().getFocusNodeId());
                if (id != 0L) {
                    result.add(id);
                }
            }
        } else if (StringUtils.equals(baseName, "epm_dimensionmanager")) {
            if (StringUtils.equals("btn_delview", controlType)
                    || StringUtils.equals("delViewConfirmBack", controlType)) {

                // View deletion returns just the id kept under currentNodeKey in the page cache,
                // with no descendants.
                result = Sets.newHashSet(IDUtils.toLong(this.getPageCache().get("currentNodeKey")));
            } else {
                // Other dimension manager operations need the DimManagerInfo parameter; without it
                // the empty result is returned.
                Map<String, Object> map = getMainSubParams(null);
                if (map.isEmpty() || !map.containsKey("dimManagerInfo")) {
                    return result;
                }
                DimManagerInfo dimManagerInfo = (DimManagerInfo) map.get("dimManagerInfo");
                if (dimManagerInfo == null) {
                    return result;
                }
                long selectMemberId = 0;
                TreeEntryGrid treeEntry = getControl(TREEENTRYENTITY);
                int[] rows = treeEntry.getSelectRows();
                // Same fallback as in beforeItemClick: with no selection the first row is selected
                // on the grid and index 0 is read.
                if (rows == null || rows.length == 0) {
                    DynamicObject[] entities = treeEntry.getEntryData().getDataEntitys();
                    if (entities != null && entities.length > 0) {
                        treeEntry.selectRows(0);
                    }
                    rows = new int[]{0};
                }

                DynamicObject object = getModel().getEntryRowEntity(TREEENTRYENTITY, rows[0]);
                if (object != null) {
                    selectMemberId = object.getLong("id");
                }

                // Descendants are read from the dimension's own member entity, unless its number
                // is outside View.NoViewDimNums, in which case eb_viewmember is queried. The
                // Account dimension also fetches dataset id and number. The ids of the rows
                // getAllChildrenObject returns make up the result.
                long modelId = getModelId();
                long dimensionId = dimManagerInfo.getDimension().getId();
                String entityNumber = dimManagerInfo.getDimension().getMembermodel();
                if (!View.NoViewDimNums.contains(dimManagerInfo.getDimension().getNumber())) {
                    entityNumber = "eb_viewmember";
                }

                String fields = SysDimensionEnum.Account.getNumber().equals(dimManagerInfo.getDimension().getNumber()) ? "id,number,dataset.id,dataset.number" : "id,number";
                List<Map<String, Object>> children = DimensionServiceHelper.getAllChildrenObject(entityNumber, modelId, dimensionId, selectMemberId, fields, true);
                for (Map<String, Object> child : children) {
                    result.add((Long) child.get("id"));
                }
            }
        } else if (StringUtils.equals(baseName, "eb_setcustomproperty")) {
            if (StringUtils.equals("delproperty", controlType)
                    || StringUtils.equals("delete_property", controlType)) {
                // Deleting a property returns the focused tree node id as a single element.
                TreeView tree = this.getControl(TREEVIEW);
                String nodeId = tree.getTreeState().getFocusNodeId();
                result.add(IDUtils.toLong(nodeId));
            } else if (StringUtils.equals("delvalue", controlType)) {
                // Deleting values returns the ids of the properties that the selected rows belong
                // to, not the value ids. Rows sharing a property collapse into one id, and rows
                // with no property are skipped.
                EntryGrid entryGrid = this.getControl(ENTRYENTITY);
                int[] rows = entryGrid.getSelectRows();
                for (int row : rows) {
                    DynamicObject dynamicObject = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
                    if (dynamicObject != null && dynamicObject.get("property") != null) {
                        result.add(dynamicObject.getLong("property.id"));
                    }
                }
            }
        } else {
            // Forms other than these three take their ids from the interface default.
            result = BgmdMainSubController.super.getMainSubSelectRowIds(controlType);
        }
        return result;
    }

    /**
     * Collects node ids depth first, parent before children, into the caller's list. Long.valueOf
     * throws NumberFormatException for a non-numeric node id.
     */
    private void getViewTreeId(TreeNode treeNode, List<Long> viewIds) {
        viewIds.add(Long.valueOf(treeNode.getId()));
        List<TreeNode> children = treeNode.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                getViewTreeId(child, viewIds);
            }
        }
    }

    /**
     * 同步编码集合
     */
    @Override
    public Set<String> getNumbers(String controlType, Map<String, Object> otherParams) {
        // For the custom property form the switch only validates and leaves the set empty; the
        // other handled forms fill it with the numbers to sync.
        Set<String> set = new HashSet<>(16);
        switch (getBaseNameByView(getView())) {
            case "eb_setcustomproperty":

                Long propertyId = 0L;
                // After a tree click, the property being left is the one under pre_focusNodeId.
                // The treeOnClick flag is removed so that a later call reads focusNodeId instead.
                if (StringUtils.isNotEmpty(getPageCache().get("treeOnClick"))) {
                    propertyId = IDUtils.toLong(getPageCache().get("pre_focusNodeId"));
                    getPageCache().remove("treeOnClick");
                } else {
                    propertyId = IDUtils.toLong(getPageCache().get("focusNodeId"));
                }

                // 校验主子体系下是否存在相同编码。
                Set<Long> allIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(getModelId());
                DynamicObject mainModel = BgmdMainSubControlHelper.getInstance().getMainModel(getModelId());
                if (mainModel != null) {
                    Long mainId = mainModel.getLong("id");
                    allIds.add(mainId);

                    DynamicObject grandModel = BgmdMainSubControlHelper.getInstance().getMainModel(mainId);
                    if (grandModel != null) {
                        allIds.add(grandModel.getLong("id"));
                    }
                }
                if (CollectionUtils.isNotEmpty(allIds)) {
                    // The focused property's number is looked up so that properties with the same
                    // number across the family can be found. The value numbers of those properties
                    // form allSubNumbers.
                    QFilter qFilter = new QFilter("id", "=", propertyId);
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_customproperty", "number", qFilter.toArray());
                    if (null != dynamicObject) {
                        Set<Long> sonAndGrandSonModelIds = new HashSet<>();
                        List<DynamicObject> grandSubs = BgmdMainSubControlHelper.getInstance().getAllGrandSonModel(allIds);
                        if (CollectionUtils.isNotEmpty(grandSubs)) {
                            grandSubs.forEach(e -> {
                                sonAndGrandSonModelIds.add(e.getLong("id"));
                            });
                        }

                        sonAndGrandSonModelIds.addAll(allIds);
                        qFilter = new QFilter("number", "=", dynamicObject.getString("number"));
                        qFilter.and("model", "in", sonAndGrandSonModelIds);
                        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_customproperty", "id", qFilter.toArray());
                        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                            Set<Long> allPropertyIds = new HashSet<>(16);
                            dynamicObjects.forEach(e -> {
                                allPropertyIds.add(e.getLong("id"));
                            });
                            qFilter = new QFilter("property", "in", allPropertyIds);
                            dynamicObjects = QueryServiceHelper.query("eb_custompropertyvalue", "number", qFilter.toArray());
                            if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                                Set<String> allSubNumbers = new HashSet<>(16);
                                dynamicObjects.forEach(e -> {
                                    allSubNumbers.add(e.getString("number"));
                                });
                                // Page rows whose number is not yet stored under this property are
                                // the new ones; a new number already used by a same-numbered
                                // property in the family throws. Example: stored A and B, page A,
                                // B and C, and another model holding C and D give a new set of {C}
                                // and an overlap of {C}, so the operation is refused.
                                qFilter = new QFilter("property", "=", propertyId);
                                dynamicObjects = QueryServiceHelper.query("eb_custompropertyvalue", "number", qFilter.toArray());
                                Set<String> dbNumbers = new HashSet<>(16);
                                if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                                    dynamicObjects.forEach(e -> {
                                        dbNumbers.add(e.getString("number"));
                                    });
                                }
                                DynamicObjectCollection entrys = getModel().getEntryEntity(ENTRYENTITY);
                                Set<String> newNumbers = new HashSet<>(16);
                                for (DynamicObject entry : entrys) {
                                    if (!dbNumbers.contains(entry.getString("number"))) {
                                        newNumbers.add(entry.getString("number"));
                                    }
                                }
                                if (CollectionUtils.isNotEmpty(newNumbers)) {
                                    Set<String> result = new HashSet<>(16);
                                    result.addAll(allSubNumbers);
                                    result.retainAll(newNumbers);
                                    if (CollectionUtils.isNotEmpty(result)) {
                                        throw new KDBizException(ResManager.loadKDString("编码与当前体系的主体系或子体系编码重复，请修改后重试。", "BgmdMainSubControlHelper_3", "epm-eb-formplugin", new Object[0]));
                                    }
                                }
                            }
                        }
                    }
                }
                // 校验修改的基础资料，是否在主体系中配置为管控数据。
                if (1 == BgmdMainSubControlHelper.getInstance().checkModelType(getModelId())) {
                    DynamicObjectCollection entrys = getModel().getEntryEntity(ENTRYENTITY);
                    if (CollectionUtils.isNotEmpty(entrys)) {
                        QFilter qFilter = new QFilter("property", "=", propertyId);
                        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_custompropertyvalue", "number,name,syncstatus", qFilter.toArray());
                        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                            Map<String, String> map = new HashMap<>(16);
                            dynamicObjects.forEach(e -> {
                                String syncstatus = e.getString("syncstatus");
                                if (StringUtils.isNotEmpty(syncstatus) && !StringUtils.equals(" ", syncstatus)) {
                                    map.put(e.getString("number"), e.getString("name"));
                                }
                            });

                            for (DynamicObject entry : entrys) {
                                if (map.containsKey(entry.getString("number"))) {
                                    if (!StringUtils.equals(map.get(entry.getString("number")), entry.getString("name"))) {
                                        throw new KDBizException(ResManager.loadResFormat("主体系 %1 管控的基础资料，不允许进行此操作。", "BgmdMainSubControlHelper_1", "epm-eb-formplugin", new Object[]{mainModel.getString("name")}));
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case "epm_sysimport_account":
            case "epm_sysimport_userdefine":
            case "epm_sysimport_entity":
                // The import forms pass their members in otherParams under toSaveMembers, so
                // otherParams must be supplied. The number of each listed member is collected; an
                // empty or absent list adds nothing.
                List<DynamicObject> list = (List<DynamicObject>) otherParams.get("toSaveMembers");
                if (CollectionUtils.isNotEmpty(list)) {
                    for (DynamicObject dynamicObject : list) {
                        set.add(dynamicObject.getString("number"));
                    }
                }
                break;
            case "eb_examine":
            case "eb_addbusinessmodel":
                // The examine and business model forms sync their own number field.
                String number = String.valueOf(getModel().getValue("number"));
                if (StringUtils.isNotEmpty(number)) {
                    set.add(number);
                }
                break;
            case "eb_examinecategory":
                String numberExaminecategory = String.valueOf(getModel().getValue("code"));
                if (StringUtils.isNotEmpty(numberExaminecategory)) {
                    set.add(numberExaminecategory);
                }
                break;
            case "eb_accountupdate":

                // Account update compares each non-Account row as the text
                // aggoprt#accounttype#drcrdirect#description, built once from the database and
                // once from the page. On the page side an empty description becomes the empty
                // string.
                DynamicObject billObj = (DynamicObject) getModel().getDataEntity(true);
                if (billObj == null) {
                    break;
                }

                DynamicObjectCollection docs = billObj.getDynamicObjectCollection(TREEENTRYENTITY);
                if (CollectionUtils.isNotEmpty(docs)) {
                    Set<Long> ids = new HashSet<>(16);
                    docs.forEach(e -> {
                        ids.add(e.getLong("id"));
                    });

                    QFilter qFilter = new QFilter("id", "in", ids);
                    DynamicObjectCollection query = QueryServiceHelper.query("epm_accountmembertree", "id,number,aggoprt,accounttype,drcrdirect,description,syncstatus", qFilter.toArray());

                    if (CollectionUtils.isNotEmpty(query)) {
                        DynamicObject dataEntity = (DynamicObject) getModel().getDataEntity(true);
                        if (dataEntity == null) {
                            break;
                        }
                        Map<Long, String> dbMap = new HashMap<>(16);
                        Map<Long, String> numberMap = new HashMap<>(16);
                        query.forEach(e -> {
                            if (!StringUtils.equals("Account", e.getString("number"))) {
                                String value = e.getString("aggoprt") + "#" + e.getString("accounttype") + "#" + e.getString("drcrdirect") + "#" + e.getString("description");
                                dbMap.put(e.getLong("id"), value);
                            }
                            numberMap.put(e.getLong("id"), e.getString("number"));
                        });

                        Map<Long, String> pageMap = new HashMap<>(16);
                        docs.forEach(e -> {
                            if (!StringUtils.equals("Account", e.getString("number"))) {
                                String value = e.getString("aggoprt") + "#" + e.getString("accounttype") + "#" + e.getString("drcrdirect") + "#"
                                        + (StringUtils.isEmpty(e.getString("description")) ? "" : e.getString("description"));
                                pageMap.put(e.getLong("id"), value);
                            }
                        });
                        for (Map.Entry<Long, String> entry : pageMap.entrySet()) {
                            Long key = entry.getKey();
                            String value = entry.getValue();

                            String accountUpdateNumber = numberMap.get(key);

                            // A row present in the database whose two texts differ contributes its
                            // number, and rows found only on the page are ignored. Example: stored
                            // a#b#c#d and page a#b#x#d for account 1001 add 1001.
                            if (dbMap.containsKey(key) && !StringUtils.equals(dbMap.get(key), value) && !StringUtils.equals("Account", accountUpdateNumber)) {
                                set.add(accountUpdateNumber);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        return set;
    }

    @Override
    public QFilter addValidateQFilter(Set<String> set, String controlType) {
        switch (getBaseNameByView(getView())) {
            case "eb_setcustomproperty":
                // For the custom property form, the duplicate check covers values whose number is
                // in the given set and whose property belongs to a sub model or the main model of
                // the current model. For example, numbers {V1} with properties 11 and 12 in those
                // models give property in (11, 12) and number in (V1).
                Set<Long> ids = BgmdMainSubControlHelper.getInstance().getAllSubIds(getModelId());
                DynamicObject main = BgmdMainSubControlHelper.getInstance().getMainModel(getModelId());
                if (main != null) {
                    ids.add(main.getLong("id"));
                }
                QFilter propertyFilter = new QFilter("model", "in", ids);
                DynamicObjectCollection properties = QueryServiceHelper.query("eb_customproperty", "id", propertyFilter.toArray());
                Set<Long> propertyIds = new HashSet<>(16);
                properties.forEach(e -> {
                    propertyIds.add(e.getLong("id"));
                });
                QFilter qFilter = new QFilter("property", "in", propertyIds);
                qFilter.and("number", "in", set);
                return qFilter;
            default:
                return BgmdMainSubController.super.addValidateQFilter(set, controlType);
        }
    }

    /**
     * 资料引用校验
     *
     * @param controlParam
     * @param controlType
     * @return
     */
    @Override
    public Boolean deleteValidate(ControlParam controlParam, String controlType) {

        // Returns false when a synced sub-model record linked to the deleted main data is
        // referenced, which refuses the delete. When no such record is found, the interface
        // default decides.
        switch (getBaseNameByView(getView())) {

            case "eb_datasetlist":
                List<List<Long>> list = new ArrayList<>(16);
                Set<Long> subIdsDataSetList = BgmdMainSubControlHelper.getInstance().getAllSubIds(getModelId());
                if (CollectionUtils.isNotEmpty(subIdsDataSetList)) {
                    Set<String> numbers = new HashSet<>(16);
                    // 删除数据集
                    if (StringUtils.equals(controlType, "btndel")) {
                        // Dataset deletion reads the main-number field of one deleted record and
                        // finds the same-numbered records in the sub models. It refuses at once if
                        // eb_templateentity uses any of them as its dataset. Otherwise the
                        // sub-model accounts whose dataset.catalog is among those ids supply the
                        // numbers checked below.
                        Set<Long> id = controlParam.getDeleteIds();
                        if (CollectionUtils.isNotEmpty(id)) {
                            QFilter qFilter = new QFilter("id", "in", id);
                            DynamicObject main = QueryServiceHelper.queryOne(controlParam.getDataMete(), getMainNumberKey(), qFilter.toArray());
                            if (main != null) {
                                qFilter = new QFilter("number", "in", main.getString(getMainNumberKey()));
                                qFilter.and("model", "in", subIdsDataSetList);
                                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(controlParam.getDataMete(), "id,number", qFilter.toArray());
                                if (CollectionUtils.isNotEmpty(dynamicObjects)) {

                                    Set<Long> ids = new HashSet<>(16);
                                    dynamicObjects.forEach(e -> {
                                        ids.add(e.getLong("id"));
                                    });
                                    boolean exists = QueryServiceHelper.exists("eb_templateentity", new QFilter("dataset", "in", ids).toArray());
                                    if (exists) return false;

                                    qFilter = new QFilter("model", "in", subIdsDataSetList);
                                    qFilter.and("dataset.catalog", "in", ids);
                                    DynamicObjectCollection accounts = QueryServiceHelper.query("epm_accountmembertree", "number", qFilter.toArray());
                                    accounts.forEach(e -> {
                                        numbers.add(e.getString("number"));
                                    });
                                }
                            }
                        }
                        // 删除科目
                    } else if (StringUtils.equals(controlType, "baritemdel")) {
                        // Account deletion takes the main-number values of the deleted records
                        // directly.
                        QFilter qFilter = new QFilter("id", "in", controlParam.getDeleteIds());
                        DynamicObjectCollection mains = QueryServiceHelper.query(controlParam.getDataMete(), getMainNumberKey(), qFilter.toArray());
                        mains.forEach(e -> {
                            numbers.add(e.getString(getMainNumberKey()));
                        });
                    }

                    // Only sub-model accounts whose sync status is not a single space are checked,
                    // each kept as an id, model and dimension triple.
                    if (CollectionUtils.isNotEmpty(numbers)) {
                        QFilter allSubQFilter = new QFilter("model", "in", subIdsDataSetList);
                        allSubQFilter.and(getMainNumberKey(), "in", numbers);
                        allSubQFilter.and("syncstatus", "!=", " ");
                        DynamicObjectCollection subs = QueryServiceHelper.query("epm_accountmembertree", "id,model,dimension", allSubQFilter.toArray());
                        if (CollectionUtils.isNotEmpty(subs)) {
                            for (DynamicObject dynamicObject : subs) {
                                List<Long> subList = new ArrayList<>(16);
                                subList.add(dynamicObject.getLong("id"));
                                subList.add(dynamicObject.getLong("model"));
                                subList.add(dynamicObject.getLong("dimension"));
                                list.add(subList);
                            }
                        }
                    }
                }

                // The first triple with a quote found by QuoteShrekDataCheck makes the result
                // false, and with none it is true. Either way the interface default is not
                // consulted once any triple exists.
                if (CollectionUtils.isNotEmpty(list)) {
                    boolean result = true;
                    for (List<Long> sub : list) {

                        Long id = sub.get(0);
                        Long model = sub.get(1);
                        Long dimensionId = sub.get(2);
                        CheckQuote checkQuote = QuoteBuilder.build(model, dimensionId, id);
                        QuoteCheckResult quote = QuoteShrekDataCheck.get().checkQuoteResult(checkQuote);
                        if (quote.isHasQuote()) {
                            result = false;
                            break;
                        }
                    }
                    return result;
                }

                break;
            case "epm_dimensionmanager":
                // The records checked are those of the data meta entity in sub models whose
                // main-number field matches a deleted record and whose sync status is not a single
                // space.
                List<List<Long>> epmDimensionmanagerList = new ArrayList<>(16);
                QFilter epmDimensionmanageQFilter = new QFilter("id", "in", controlParam.getDeleteIds());
                DynamicObjectCollection epmDimensionmanageMains = QueryServiceHelper.query(controlParam.getDataMete(), getMainNumberKey(), epmDimensionmanageQFilter.toArray());
                if (CollectionUtils.isNotEmpty(epmDimensionmanageMains)) {
                    Set<Long> subIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(getModelId());
                    if (CollectionUtils.isNotEmpty(subIds)) {
                        Set<String> numbers = new HashSet<>(16);
                        epmDimensionmanageMains.forEach(e -> {
                            numbers.add(e.getString(getMainNumberKey()));
                        });
                        QFilter allSubQFilter = new QFilter("model", "in", subIds);
                        allSubQFilter.and(getMainNumberKey(), "in", numbers);
                        allSubQFilter.and("syncstatus", "!=", " ");
                        DynamicObjectCollection subs = QueryServiceHelper.query(controlParam.getDataMete(), "id,model,dimension", allSubQFilter.toArray());

                        // Deleting a dimension first checks a dimension-level quote through
                        // MemberQuote for each sub model. The merge keeps the first dimension seen
                        // per model, so two synced members of model 5 in dimension 9 give a single
                        // check of (5, 9).
                        if ("btn_deldim".equals(controlType)) {
                            Map<Long, Long> modelDimensionMap = subs.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("model"), dynamicObject -> dynamicObject.getLong("dimension"), (v1, v2) -> v1));
                            for (Map.Entry<Long, Long> entry : modelDimensionMap.entrySet()) {
                                CheckQuote checkQuote = QuoteBuilder.build(entry.getKey(), entry.getValue(), entry.getValue(), MemberTypeEnum.DIMENSION);
                                QuoteCheckResult check = MemberQuote.get().checkQuoteResult(checkQuote);
                                if (check.isHasQuote()) {
                                    return false;
                                }
                            }
                        }

                        if (CollectionUtils.isNotEmpty(subs)) {
                            for (DynamicObject dynamicObject : subs) {
                                List<Long> subList = new ArrayList<>(16);
                                subList.add(dynamicObject.getLong("id"));
                                subList.add(dynamicObject.getLong("model"));
                                subList.add(dynamicObject.getLong("dimension"));
                                epmDimensionmanagerList.add(subList);
                            }
                        }
                    }
                }
                if (CollectionUtils.isNotEmpty(epmDimensionmanagerList)) {
                    boolean result = true;
                    for (List<Long> sub : epmDimensionmanagerList) {
                        Long id = sub.get(0);
                        Long model = sub.get(1);
                        Long dimensionId = sub.get(2);
                        CheckQuote checkQuote = QuoteBuilder.build(model, dimensionId, id);
                        // Member checks on this form also cover the members' children through
                        // setCheckChild(true).
                        checkQuote.setCheckChild(true);
                        QuoteCheckResult quote = QuoteShrekDataCheck.get().checkQuoteResult(checkQuote);
                        if (quote.isHasQuote()) {
                            result = false;
                            break;
                        }
                    }
                    return result;
                }

                break;
            case "eb_setcustomproperty":

                // Custom property values are matched in each sub model's property cache by the
                // control dimension number and the key propertyNumber!valueNumber, such as
                // Region!East. The ids found go to checkRefCustomPropertyValue, and any returned
                // message refuses the delete.
                DynamicObjectCollection query = QueryServiceHelper.query("eb_custompropertyvalue", "number,property.number",
                        new QFilter("id", "in", controlParam.getDeleteIds()).toArray());
                Set<Long> subIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(getModelId());
                Set<Long> customPropertyValueIds = new HashSet<>(16);
                for (Long subId : subIds) {
                    MemberPropCache propCache = MemberPropCacheService.getOrCreate(subId);
                    for (DynamicObject dynamicObject : query) {
                        CustomPropertyValue propertyValue = propCache.getPropertyValue(controlParam.getControlDimensionNumber(),
                                dynamicObject.getString("property.number") + "!" + dynamicObject.getString("number"));
                        if (propertyValue != null) {
                            customPropertyValueIds.add(propertyValue.getId());
                        }
                    }
                }
                String checkRefMsg = CustomPropertyUtils.checkRefCustomPropertyValue(customPropertyValueIds);
                if (StringUtils.isNotEmpty(checkRefMsg)) {
                    return false;
                }
                break;
            default:
                break;
        }
        return BgmdMainSubController.super.deleteValidate(controlParam, controlType);
    }

    /**
     * 标识是否需要对编码进行重复校验
     *
     * @param controlType
     * @return
     */
    @Override
    public Boolean needCheckNumber(String controlType) {

        // Only a saved examine record whose page number differs from the stored number needs the
        // duplicate check. Other forms return false without consulting the interface default.
        switch (getBaseNameByView(getView())) {
            case "eb_examine":
                Long id = IDUtils.toLong(getModel().getValue("id"));
                if (id != 0L) {
                    QFilter qFilter = new QFilter("id", "=", id);
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_examine", "number", qFilter.toArray());
                    if (null != dynamicObject) {
                        if (!StringUtils.equals(String.valueOf(getModel().getValue("number")), dynamicObject.getString("number"))) {
                            return true;
                        }
                    }
                }
                break;
            default:
                return false;
        }
        return false;
    }


    /**
     * 获取当前插件对应的form单据名
     *
     * @param controlType
     * @return
     */
    @Override
    public String getDataMeta(String controlType) {

        // Maps the form and control type to the entity whose records the controller reads and
        // writes.
        switch (getBaseNameByView(getView())) {
            case "eb_datasetlist":
                // Account member operations on the dataset list target the account member entity,
                // and dataset deletion through donothing targets eb_dataset.
                if (StringUtils.equals(controlType, "baritemdel")
                        || StringUtils.equals(controlType, "baritemcut")
                        || StringUtils.equals(controlType, "baritempaste")
                        || StringUtils.equals(controlType, "baritemaddsub")
                        || StringUtils.equals(controlType, "delMemberConfirmBack")) {
                    return "epm_accountmembertree";
                } else if (StringUtils.equals(controlType, "donothing")) {
                    return "eb_dataset";
                } else if (StringUtils.equals(controlType, "btndel")
                        || StringUtils.equals(controlType, "delete_catalog")) {

                    // Dataset or catalog deletion picks eb_dataset when the focused node id exists
                    // there and eb_datasetcatalog otherwise. With no focused node the default is
                    // used.
                    TreeView treeView = this.getControl(TREEVIEW);
                    String currentNodeId = treeView.getTreeState().getFocusNodeId();
                    if (StringUtils.isNotEmpty(currentNodeId)) {
                        QFilter qFilter = new QFilter("id", "=", IDUtils.toLong(currentNodeId));
                        if (QueryServiceHelper.exists("eb_dataset", qFilter.toArray())) {
                            return "eb_dataset";
                        } else {
                            return "eb_datasetcatalog";
                        }
                    }
                    return BgmdMainSubController.super.getDataMeta(controlType);
                }
                // 其余操作按维度管理的规则获取单据名
            case "epm_dimensionmanager":
                // View deletion targets the view group entity when the tag cached on the page is
                // group or dir, and the view entity otherwise.
                if (StringUtils.equals("btn_delview", controlType)
                        || StringUtils.equals("delViewConfirmBack", controlType)) {
                    String tag = getView().getPageCache().get("tag");
                    return "group".equals(tag) || "dir".equals(tag) ? "eb_dimensionview_group" : "eb_dimensionview";
                }
                // Without DimManagerInfo in the parameters the switch breaks to the default.
                // Otherwise no-view dimensions use their own member entity and the rest use
                // eb_viewmember, the same rule getMainSubSelectRowIds applies.
                Map<String, Object> map = getMainSubParams(null);
                if (map.isEmpty() || !map.containsKey("dimManagerInfo")) {
                    break;
                }
                DimManagerInfo dimManagerInfo = (DimManagerInfo) map.get("dimManagerInfo");
                DimensionInfo dimension = dimManagerInfo.getDimension();
                if (View.NoViewDimNums.contains(dimension.getNumber())) {
                    return dimension.getMembermodel();
                } else {
                    return "eb_viewmember";
                }
            case "eb_examinecategory":
                return "eb_examinecategory";
            case "eb_setcustomproperty":
                if (StringUtils.equals("delproperty", controlType)
                        || StringUtils.equals("delete_property", controlType)) {
                    return "eb_customproperty";
                } else if (StringUtils.equals("delvalue", controlType)
                        || StringUtils.equals("btnconfirm", controlType)) {
                    return "eb_custompropertyvalue";
                }
                break;
            case "eb_examine":
                return "eb_examine";
            case "epm_import":
                // The import form takes its entity from the memberKey parameter it was opened
                // with.
                return (String) getView().getFormShowParameter().getCustomParam("memberKey");
            case "epm_entitymembertree":
                return "epm_entitymembertree";
            // The user-defined and account import forms use the form ids from DataModelTransEnum.
            // The entity import form, and custom property control types other than those listed,
            // reach the default.
            case "epm_sysimport_userdefine":
                return DataModelTransEnum.userdefine.getFormID();
            case "epm_sysimport_account":
                return DataModelTransEnum.Account.getFormID();
            default:
                break;
        }
        return BgmdMainSubController.super.getDataMeta(controlType);
    }

    /**
     * 获取所有的下级成员，包含下下级
     *
     * @param controlType
     * @param ids
     */
    @Override
    public Set<Long> getAllChildren(String controlType, Set<Long> ids) {

        // 子体系所有下级成员将要获取的集合
        Set<Long> set = new HashSet<>(16);
        // Members are resolved through the model cache of the current model rather than by
        // database queries.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());

        String dimNum = null;
        Long viewId = 0L;
        // Only the dataset list (Account dimension, view 0) and the dimension manager (dimension
        // and view from DimManagerInfo) set a dimension; other forms go straight to the default.
        switch (getBaseNameByView(getView())) {

            case "eb_datasetlist":
                dimNum = SysDimensionEnum.Account.getNumber();
                break;
            case "epm_dimensionmanager":
                DimManagerInfo dimManagerInfo = this.getDimManagerInfo();
                if (dimManagerInfo != null) {
                    dimNum = dimManagerInfo.getDimension().getNumber();
                    viewId = this.getDimManagerInfo().getViewId();
                }
                break;
            default:
                break;
        }

        if (StringUtils.isNotBlank(dimNum)) {
            // The descendants that getChildren(member, true) returns are gathered for each id. The
            // passed ids themselves are not added, and ids missing from the cache are skipped.
            for (Long id : ids) {
                Member member = modelCacheHelper.getMember(dimNum, viewId, id);
                if (member != null) {
                    // 获取到成员所有的下级成员
                    List<Member> children = modelCacheHelper.getChildren(member, true);
                    if (CollectionUtils.isNotEmpty(children)) {
                        for (Member child : children) {
                            set.add(child.getId());
                        }
                    }
                }
            }
            // 在元数据缓存中获取到下级成员，则全部覆盖,否则 采用 BgmdMainSubController 中的原逻辑。
            if (CollectionUtils.isNotEmpty(set)) {
                return set;
            }
        }

        return BgmdMainSubController.super.getAllChildren(controlType, ids);
    }

    /**
     * 获取当前维度视图信息
     *
     * @return
     */
    protected DimManagerInfo getDimManagerInfo() {
        // Deserializes the Base64 text kept under dimInfo; when the entry is absent, a new empty
        // DimManagerInfo is returned instead of null.
        String _dimInfoStr = this.getPageCache().get("dimInfo");
        if (_dimInfoStr != null) {
            return (DimManagerInfo) SerializationUtils.deSerializeFromBase64(_dimInfoStr);
        }
        return new DimManagerInfo();
    }

    /**
     * 获取发生变更的管控字段
     *
     * @param controlType
     * @return
     */
    @Override
    public String getControlField(String controlType) {

        // Returns a field name, a semicolon-separated list of field names, or null for the handled
        // forms. Other forms and unhandled control types use the default.
        switch (getBaseNameByView(getView())) {
            case "eb_setcustomproperty":
                if (StringUtils.equals("btnconfirm", controlType)) {
                    TreeView tree = this.getControl(TREEVIEW);
                    String nodeId = tree.getTreeState().getFocusNodeId();
                    // Confirming property values compares the stored values of the focused
                    // property that have a sync date against the page rows.
                    QFilter qFilter = new QFilter("property", "=", IDUtils.toLong(nodeId));
                    qFilter.and("syncdate", "is not null", "");
                    DynamicObjectCollection properties = QueryServiceHelper.query("eb_custompropertyvalue", "name,number", qFilter.toArray());

                    DynamicObjectCollection entrys = getModel().getEntryEntity(ENTRYENTITY);

                    Map<String, String> map = new HashMap<>(16);
                    entrys.forEach(e2 -> {
                        map.put(e2.getString("number"), e2.getString("name"));
                    });

                    // Name is returned when there are more synced stored values than page rows, or
                    // when a synced value's number is missing on the page or its name differs.
                    // Example: stored East named E1 against page East named E2 returns name.
                    if (properties.size() > entrys.size()) {
                        return "name";
                    }

                    for (DynamicObject property : properties) {
                        String number = property.getString("number");
                        String name = property.getString("name");
                        if (!(map.containsKey(number) && StringUtils.equals(map.get(number), name))) {
                            return "name";
                        }
                    }
                    // Null here means no synced value was removed or renamed; other control types
                    // of this form use the default.
                    return null;
                }
                break;
            case "eb_addbusinessmodel":

                // Only an existing business model (non-zero id parameter) is compared; a new one
                // falls to the default.
                Long id = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("id"));
                if (id != 0L) {
                    StringBuilder sb = new StringBuilder();
                    DynamicObject dbData = BusinessDataServiceHelper.loadSingle(id, "eb_businessmodel");
                    // A changed name returns name; at once, without checking scenarios or views.
                    if (!kd.epm.eb.common.utils.StringUtils.equals(dbData.getString("name"), String.valueOf(getModel().getValue("name")))) {
                        sb.append("name;");
                        return sb.toString();
                    }
                    DynamicObjectCollection scanarios = dbData.getDynamicObjectCollection("scenarioentry");
                    if (CollectionUtils.isNotEmpty(scanarios)) {
                        Map<Long, String> map = new HashMap<>(16);
                        // Scenario rows with a non-empty sync status are read straight from the
                        // table. Fewer page scenario rows than synced ones, or a synced scenario
                        // absent from the page, appends appscenario; once per mismatch, so the
                        // text can repeat, for example appscenario;appscenario;.
                        String sql = "select fappscenarioid,fsyncstatus from t_eb_scenarioentry where fid = " + id;
                        try (DataSet ds = DB.queryDataSet("queryRef", BgBaseConstant.epm, sql)) {
                            if (ds != null) {
                                for (Row row : ds) {
                                    if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(row.getString("fsyncstatus"))) {
                                        map.put(row.getLong("fappscenarioid"), row.getString("fsyncstatus"));
                                    }
                                }
                            }
                        }
                        if (map.size() > 0) {
                            DynamicObjectCollection pageScanarios = this.getModel().getEntryEntity("entryentity1");
                            if (map.size() > pageScanarios.size()) {
                                sb.append("appscenario;");
                            }
                            Set<Long> pageScanariosIds = new HashSet<>(16);
                            pageScanarios.forEach(e2 -> {
                                pageScanariosIds.add(e2.getLong("appscenario.id"));
                            });
                            for (Map.Entry<Long, String> entry : map.entrySet()) {
                                if (!pageScanariosIds.contains(entry.getKey())) {
                                    sb.append("appscenario;");
                                }
                            }
                        }
                    }

                    Map<Long, List<Object>> map = new HashMap<>(16);
                    // View rows are keyed by dimension, so a later synced row of the same
                    // dimension replaces an earlier one. Each remaining dimension and view must
                    // appear on the page as dimId_viewId, and a zero view id is compared as
                    // dimId_null.
                    String sql = "select fdimensionid,fviewid,fsyncstatus from t_eb_viewentry where fid = " + id;
                    try (DataSet ds = DB.queryDataSet("queryRef", BgBaseConstant.epm, sql)) {
                        if (ds != null) {
                            for (Row row : ds) {
                                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(row.getString("fsyncstatus"))) {
                                    List<Object> list = new ArrayList<>(4);
                                    list.add(row.getString("fviewid"));
                                    list.add(row.getString("fsyncstatus"));
                                    map.put(row.getLong("fdimensionid"), list);
                                }
                            }
                        }
                    }
                    if (map.size() > 0) {
                        Set<String> entrySet = new HashSet<>(16);
                        DynamicObjectCollection entryPage = this.getModel().getEntryEntity(ENTRYENTITY);
                        entryPage.forEach(e2 -> {
                            entrySet.add(e2.getString("dimension.id") + "_" + e2.getString("view.id"));
                        });
                        if (map.size() > entryPage.size()) {
                            sb.append("appscenario;");
                        }
                        for (Map.Entry entry : map.entrySet()) {
                            Long dimId = IDUtils.toLong(entry.getKey());
                            List<String> list = (List<String>) entry.getValue();
                            Long viewId = IDUtils.toLong(list.get(0));
                            // View mismatches also append appscenario;, and the text built so far
                            // is returned even when empty, which means no synced entry changed.
                            if (!entrySet.contains(dimId + "_" + (viewId == 0L ? "null" : viewId))) {
                                sb.append("appscenario;");
                            }
                        }
                    }
                    return sb.toString();
                }
                break;
            case "eb_accountupdate":

                // Same signature comparison as in getNumbers, except that only accounts with a
                // non-empty sync status count, and the first difference returns aggoprt instead of
                // collecting numbers.
                DynamicObject billObj = (DynamicObject) getModel().getDataEntity(true);
                if (billObj == null) {
                    break;
                }

                DynamicObjectCollection docs = billObj.getDynamicObjectCollection(TREEENTRYENTITY);
                if (CollectionUtils.isNotEmpty(docs)) {
                    Set<Long> ids = new HashSet<>(16);
                    docs.forEach(e -> {
                        ids.add(e.getLong("id"));
                    });

                    QFilter qFilter = new QFilter("id", "in", ids);
                    DynamicObjectCollection query = QueryServiceHelper.query("epm_accountmembertree", "id,number,aggoprt,accounttype,drcrdirect,description,syncstatus", qFilter.toArray());

                    if (CollectionUtils.isNotEmpty(query)) {
                        DynamicObject dataEntity = (DynamicObject) getModel().getDataEntity(true);
                        if (dataEntity == null) {
                            break;
                        }
                        Map<Long, String> dbMap = new HashMap<>(16);

                        query.forEach(e -> {
                            if (!StringUtils.equals("Account", e.getString("number")) && StringUtils.isNotEmpty(e.getString("syncstatus"))) {
                                String value = e.getString("aggoprt") + "#" + e.getString("accounttype") + "#" + e.getString("drcrdirect") + "#" + e.getString("description");
                                dbMap.put(e.getLong("id"), value);
                            }
                        });

                        Map<Long, String> pageMap = new HashMap<>(16);
                        docs.forEach(e -> {
                            if (!StringUtils.equals("Account", e.getString("number"))) {
                                String value = e.getString("aggoprt") + "#" + e.getString("accounttype") + "#" + e.getString("drcrdirect") + "#"
                                        + (StringUtils.isEmpty(e.getString("description")) ? "" : e.getString("description"));
                                pageMap.put(e.getLong("id"), value);
                            }
                        });
                        for (Map.Entry<Long, String> entry : pageMap.entrySet()) {
                            Long key = entry.getKey();
                            String value = entry.getValue();

                            if (dbMap.containsKey(key) && !StringUtils.equals(dbMap.get(key), value)) {
                                return "aggoprt";
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        return BgmdMainSubController.super.getControlField(controlType);
    }

    /**
     * 默认为新增时 return false;
     *
     * @return
     */
    @Override
    public Boolean getAddAndUpdate() {
        // The custom property form answers true; other forms use the default.
        switch (getBaseNameByView(getView())) {
            case "eb_setcustomproperty":
                return true;
            default:
                return BgmdMainSubController.super.getAddAndUpdate();
        }
    }

    @Override
    public Set<Long> getMainSubModelId() {
        // A saved examine record returns its own id as the only element; unsaved records and other
        // forms use the default.
        switch (getBaseNameByView(getView())) {
            case "eb_examine":
                Long id = IDUtils.toLong(getModel().getValue("id"));
                if (id != 0L) {
                    Set<Long> ids = new HashSet<>(16);
                    ids.add(id);
                    return ids;
                }
                break;
            default:
                break;
        }
        return BgmdMainSubController.super.getMainSubModelId();
    }

    /**
     * 返回有主子体系标识的应用 编码
     *
     * @return
     */
    @Override
    public String getMainSubModelNumber() {

        // For a saved examine record, the page number is returned only when it differs from the
        // number stored for that id; for example, stored E01 with page E02 returns E02. Otherwise
        // the default applies, and afterDoOperation then falls back to the main number field.
        switch (getBaseNameByView(getView())) {
            case "eb_examine":
                String number = String.valueOf(getModel().getValue("number"));
                Long id = IDUtils.toLong(getModel().getValue("id"));
                if (StringUtils.isNotEmpty(number) && id != 0L) {
                    QFilter qFilter = new QFilter("id", "=", id);
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_examine", "number", qFilter.toArray());
                    if (null != dynamicObject) {
                        if (!StringUtils.equals(dynamicObject.getString("number"), number)) {
                            return number;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return BgmdMainSubController.super.getMainSubModelNumber();
    }

    /**
     * 导入时校验子体系是否修改了属性值
     *
     * @param controlParam
     * @param otherParams
     * @param controlType
     * @return
     */
    @Override
    public Boolean importFileValidate(ControlParam controlParam, Map<String, Object> otherParams, String controlType) {
        // For the entity member import, a control model type of 0 or an empty parameter map skips
        // the check and returns true.
        switch (getBaseNameByView(getView())) {
            case "epm_entitymembertree":
                if (0 == controlParam.getControlModelType()) return true;
                if (otherParams == null || otherParams.size() == 0) {
                    return true;
                }

                // Each imported member's customProperty map (property name to value id) is taken
                // from updateData. It is compared with the stored members of the current model,
                // which are loaded by shownumber but keyed by number.
                Set<String> numbers = new HashSet<>(16);
                Map<String, Map<String, Long>> pageMap = new HashMap<>(16);
                ((Map<String, MemberEntity>) otherParams.get("updateData")).forEach((k, v) -> {
                    numbers.add(v.getNumber());
                    pageMap.put(v.getNumber(), (Map<String, Long>) v.getData().get("customProperty"));
                });

                QFilter qFilter = new QFilter("model", "=", getModelId());
                qFilter.and("shownumber", "in", numbers);
                DynamicObject[] dbDatas = BusinessDataServiceHelper.load("epm_entitymembertree", "number,propertyentry.propertyvalue",
                        qFilter.toArray());

                Map<String, Map<String, Long>> dbMap = new HashMap<>(16);
                for (DynamicObject dynamicObject : dbDatas) {
                    Map<String, Long> map = new HashMap<>(16);
                    dynamicObject.getDynamicObjectCollection("propertyentry").forEach(e -> {
                        map.put(e.getString("propertyvalue.property.name"), e.getLong("propertyvalue.id"));
                    });
                    dbMap.put(dynamicObject.getString("number"), map);
                }

                // Imported members not found in the database are skipped. For the rest, a
                // different property count or any property whose value id differs throws the
                // localized refusal. Example: page Region mapped to 5 against stored Region mapped
                // to 7 throws; identical maps pass.
                for (Map.Entry<String, Map<String, Long>> entry : pageMap.entrySet()) {
                    if (dbMap.containsKey(entry.getKey())) {
                        Map<String, Long> pMap = entry.getValue();
                        Map<String, Long> dMap = dbMap.get(entry.getKey());

                        if (pMap.size() != dMap.size()) {
                            throw new KDBizException(ResManager.loadKDString("子体系不允许修改属性值", "", "", new Object[0]));
                        }

                        for (Map.Entry<String, Long> pEntry : pMap.entrySet()) {
                            if (!(dMap.containsKey(pEntry.getKey()) && dMap.get(pEntry.getKey()).longValue() == pEntry.getValue())) {
                                throw new KDBizException(ResManager.loadKDString("子体系不允许修改属性值", "", "", new Object[0]));
                            }
                        }
                    }
                }
                break;
            default:
                // Forms other than the entity member import use the default.
                return BgmdMainSubController.super.importFileValidate(controlParam, otherParams, controlType);
        }
        return true;
    }

    /**
     * 不需要同步的情况
     *
     * @return
     */
    @Override
    public Boolean mainSubNeedEnabled() {
        // The examine form answers false; other forms use the default.
        switch (getBaseNameByView(getView())) {
            case "eb_examine":
                return false;
            default:
                return BgmdMainSubController.super.mainSubNeedEnabled();
        }
    }

    /**
     * 变更的条件
     *
     * @param controlParam
     * @param controlType
     * @return
     */
    @Override
    public QFilter getCustomQFilter(ControlParam controlParam, String controlType) {

        switch (getBaseNameByView(getView())) {
            case "eb_setcustomproperty":
                // For the custom property form, the change filter selects values whose property
                // belongs to the model in controlParam and whose number is among its numbers.
                QFilter qFilter = new QFilter("property.model", "=", controlParam.getModelId());
                qFilter.and("number", "in", controlParam.getNumbers());
                return qFilter;
            default:
                return BgmdMainSubController.super.getCustomQFilter(controlParam, controlType);
        }
    }

    /**
     * 校验编码重复性时的额外过滤条件
     *
     * @param controlParam
     * @param controlType
     * @return
     */
    @Override
    public QFilter getCheckNumberQFilter(ControlParam controlParam, String controlType) {

        QFilter qFilter;
        // Applies to every form: a control dimension number in controlParam limits the duplicate
        // check to records of that dimension, for example dimension.number = Account. Without one
        // the default filter is used.
        String controlDimensionNumber = controlParam.getControlDimensionNumber();
        qFilter = null;
        if (StringUtils.isNotEmpty(controlDimensionNumber)) {
            qFilter = new QFilter("dimension.number", "=", controlDimensionNumber);
            return qFilter;
        } else {
            return BgmdMainSubController.super.getCheckNumberQFilter(controlParam, controlType);
        }
    }


    /**
     * 当前页面是否属于维度管控范围
     *
     * @return
     */
    private boolean validateIsControlRange() {
        // True when the current form id is in CONTROLDIMENSION and IDUtils.isNotNull accepts the
        // model id; gates the non-detail member checks in beforeClick and beforeItemClick.
        return CONTROLDIMENSION.contains(getBaseNameByView(getView())) && IDUtils.isNotNull(getModelId());
    }
}
