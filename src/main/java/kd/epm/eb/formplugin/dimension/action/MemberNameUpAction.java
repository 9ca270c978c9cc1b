/*
 * Renames organization dimension members to match enabled organizations that have the same number.
 * The name source, chosen by updateType, is administrative orgs, business units or cost centers.
 * beforeAction shows an OK/Cancel prompt whose callback id goes to the plugin. doAction queries
 * the chosen source and passes the rows to updateEntityName, which rewrites both the dimension
 * members and the eb_viewmember records, then writes an operation log. afterAction refreshes the
 * host, bumps the dimension version and chooses its message from the size field, which is set only
 * by doAction, so doAction must run first on the same instance.
 */
package kd.epm.eb.formplugin.dimension.action;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

import org.jetbrains.annotations.NotNull;

public class MemberNameUpAction extends MemberPermAction {

    /**
     * Button key selecting the source: "btn_adminorg", "btn_busorg" or "btn_costorg". Only the
     * six-argument constructor sets it; if it stays null, the string switches in beforeAction and
     * doAction throw a NullPointerException.
     */
    private String updateType = null;

    public MemberNameUpAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    public MemberNameUpAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo, String updateType) {
        this(view, plugin, dataModel, pageCache, dimInfo);
        this.updateType = updateType;
    }

    @Override
    protected boolean verifyPerm() {
        return false;
    }

    @Override
    public boolean isCallBack() {
        return true;
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        // Stops when the base class reports that the before step should not go on.
        if (!isBeforeAction())
            return;

        // Each source has its own prompt and callback id, so the plugin can tell which source was
        // confirmed. Any other key shows no prompt.
        switch (updateType) {
            case "btn_adminorg":
                String description = ResManager.loadKDString("按行政组织信息，更新同编码的预算组织名称，确定执行？", "MemberNameUpAction_0", "epm-eb-formplugin", new Object[0]);
                getView().showConfirm(description, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("updateNameByAdminConfirmBack", getPlugin()));
                break;
            case "btn_busorg":
                description = ResManager.loadKDString("按业务单元信息，更新同编码的预算组织名称，确定执行？", "MemberNameUpAction_1", "epm-eb-formplugin", new Object[0]);
                getView().showConfirm(description, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("updateNameByBusConfirmBack", getPlugin()));
                break;
            case "btn_costorg":
                description = ResManager.loadKDString("按成本中心更新相同编码的预算组织名称，是否确定执行？", "MemberNameUpAction_2", "epm-eb-formplugin", new Object[0]);
                getView().showConfirm(description, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("updateNameByCostConfirmBack", getPlugin()));
                break;
            default:
                break;
        }
    }

    /**
     * Number of dimension members renamed by doAction, read by afterAction to choose its message.
     * It stays 0 until an update method returns.
     */
    private int size = 0;

    @Override
    public void doAction() {
        super.doAction();
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-update-member-name.");
        AppLogInfo logInfo = null;
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("组织更新","MemberNameUpAction_3","epm-eb-formplugin");
        MultiLangEnumBridge opDescBridge;
        String bizAppId = getView().getFormShowParameter().getAppId();
        try {
            // The count from the update method goes both into size and into the %1$s slot of the
            // log description; for example, 3 renamed members gives "共更新3个".
            switch (updateType) {
                case "btn_adminorg":
                    size = doUpdateByAdmin();
                    opDescBridge = new MultiLangEnumBridge(
                            "按行政组织更新当前组织成员的名称，共更新%1$s个。",
                            "MemberNameUpAction_4","epm-eb-formplugin");
                    logInfo = OperationLogUtil.buildLogInfo(bizAppId,SysDimensionEnum.Entity.getMemberTreemodel(),null,"save",opNameBridge,opDescBridge,String.valueOf(size));
                    break;
                case "btn_busorg":
                    size = doUpdateByBusinessOrg();
                    opDescBridge = new MultiLangEnumBridge(
                            "按业务单元更新当前组织成员的名称，共更新%1$s个。",
                            "MemberNameUpAction_5","epm-eb-formplugin");
                    logInfo = OperationLogUtil.buildLogInfo(bizAppId,SysDimensionEnum.Entity.getMemberTreemodel(),null,"save",opNameBridge,opDescBridge,String.valueOf(size));
                    break;
                case "btn_costorg":
                    size = doUpdateByCostCenter();
                    opDescBridge = new MultiLangEnumBridge(
                            "按成本中心更新当前组织成员的名称，共更新%1$s个。",
                            "MemberNameUpAction_6","epm-eb-formplugin");
                    logInfo = OperationLogUtil.buildLogInfo(bizAppId,SysDimensionEnum.Entity.getMemberTreemodel(),null,"save",opNameBridge,opDescBridge,String.valueOf(size));
                    break;
                default:
                    break;
            }
            // For an unrecognized updateType no log info is built and null is passed here.
            OperationLogUtil.log(logInfo);
        } catch (Exception ex) {
            log.error("update-member-name-error:", ex);
            this.getView().showErrorNotification(ex.getMessage());
            return;
        } finally {
            // The end marker and the stats log line are written whether the update succeeded or
            // failed.
            stats.addInfo("end-update-member-name.");
            log.info(stats.toString());
        }
    }

    /**
     * Reads enabled orgs flagged fisadministrative in the administrative org view.
     * Try-with-resources closes the DataSet once it has been turned into row maps.
     */
    private int doUpdateByAdmin() {
        QFBuilder builder = new QFBuilder();
        builder.add("enable", "=", '1');
        builder.add("fisadministrative", "=", '1');
        builder.add("structure.view", "=", OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType());

        List<Map<String, Object>> rst;
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryAdminOrg", "bos_adminorg",
                "id,number,name", builder.toArray(), null);) {

            rst = CommonServiceHelper.transDataSet(ds);
        }
        return updateEntityName(rst);
    }

    /**
     * Reads enabled business units in the org-unit view of bos_org.
     */
    private int doUpdateByBusinessOrg() {
        QFBuilder builder = new QFBuilder();
        builder.add("enable", "=", '1');
        builder.add("structure.view", "=", OrgViewTypeEnum.IS_ORGUNIT.getViewType());

        List<Map<String, Object>> rst;
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryBusOrg", "bos_org",
                "id,number,name", builder.toArrays(), null);) {
            rst = CommonServiceHelper.transDataSet(ds);
        }
        return updateEntityName(rst);
    }

    /**
     * Reads every enabled cost center, with no org view filter.
     */
    private int doUpdateByCostCenter() {
        QFilter filter = new QFilter("enable", "=", '1');

        List<Map<String, Object>> rst;
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryCostOrg", "bos_costcenter",
                "id,number,name", filter.toArray(), null);) {
            rst = CommonServiceHelper.transDataSet(ds);
        }
        return updateEntityName(rst);
    }

    /**
     * Numbers of every member or view member renamed over this instance's life; the set collapses
     * duplicates, and it is exposed to callers through the getter below.
     */
    private final Set<String> updateNumber = new HashSet<>();

    public Set<String> getUpdateNumber() {
        return updateNumber;
    }

    /**
     * Builds a number-to-name map from the source rows, then loads the entity members of the
     * current model and dimension whose numbers are in the map. It renames those whose source name
     * is non-empty and different, and saves them in one batch. It repeats this for eb_viewmember
     * with the same filter. Null or empty input returns 0 without loading anything.
     */
    private int updateEntityName(List<Map<String, Object>> orgUnits) {
        if (orgUnits != null && !orgUnits.isEmpty()) {
            Map<String, String> orgUnitMap = new HashMap<>(orgUnits.size());

            for (Map<String, Object> _orgUnit : orgUnits) {
                // A later row with the same number overwrites an earlier one; for example, org
                // rows ("A","X") then ("A","Y") map A to Y.
                orgUnitMap.put((String) _orgUnit.get("number"), (String) _orgUnit.get("name"));
            }

            int size = 0;
            List<DynamicObject> updates = Lists.newArrayListWithExpectedSize(orgUnits.size());
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", getDimInfo().getModelId());
            builder.add("dimension", "=", getDimInfo().getDimensionId());
            // The in filter on the map keys limits the load to members whose numbers exist in the
            // source.
            builder.add("number", "in", orgUnitMap.keySet());

            DynamicObject[] members = BusinessDataServiceHelper.load(SysDimensionEnum.Entity.getMemberTreemodel(),
                    "id,number,name", builder.toArrays());

            if (members != null && members.length > 0) {
                for (DynamicObject _member : members) {
                    String orgUnitName = orgUnitMap.get(_member.getString("number"));

                    // An empty source name never overwrites a member name, and equal names are
                    // skipped, so unchanged rows are not saved. For example, member A named
                    // "Sales" with source name "Sales Dept" is renamed, but with source name "" it
                    // is kept.
                    if (StringUtils.isNotEmpty(orgUnitName)
                            && !StringUtils.equals(_member.getString("name"), orgUnitName)) {
                        _member.set("name", orgUnitName);
                        getUpdateNumber().add(_member.getString("number"));
                        updates.add(_member);
                    }
                }

                if (!updates.isEmpty()) {
                    size = updates.size();
                    // 更新
                    DynamicObjectUtils.update(updates);
                }
            }

            // The list is cleared before reuse so the dimension members already saved are not
            // saved again with the view members.
            updates.clear();
            DynamicObject[] viewMembers = BusinessDataServiceHelper.load("eb_viewmember",
                    "id,number,name", builder.toArrays());

            // The view pass depends on the dimension member result, so when no dimension member
            // matched, view members are left untouched too.
            if (members != null && members.length > 0) {
                for (DynamicObject _member : viewMembers) {
                    String orgUnitName = orgUnitMap.get(_member.getString("number"));

                    if (StringUtils.isNotEmpty(orgUnitName)
                            && !StringUtils.equals(_member.getString("name"), orgUnitName)) {
                        _member.set("name", orgUnitName);
                        getUpdateNumber().add(_member.getString("number"));
                        updates.add(_member);
                    }
                }

                if (!updates.isEmpty()) {
                    // 更新
                    DynamicObjectUtils.update(updates);
                }
            }

            // The count covers only dimension members; view member renames are not added.
            return size;
        }

        return 0;
    }


    @Override
    public void afterAction() {
        super.afterAction();
        // Only a BaseDimensionManager host is refreshed. The view-aware refresh takes the node key
        // and tag from the page cache, and the cache is cleared after the refresh.
        if(getPlugin() instanceof BaseDimensionManager){
            if (View.NoViewDimNums.contains(getDimInfo().getDimension().getNumber())
                    || getDimInfo().getModel().isEb()) {
                ((BaseDimensionManager) getPlugin()).refreshMember();
            } else {
                String tag = (String) getPageCache().get("tag");
                String currentNodeKey = (String) getPageCache().get("currentNodeKey");
                ((BaseDimensionManager) getPlugin()).refreshListOrViewMember(currentNodeKey, tag);
            }
            ((BaseDimensionManager) getPlugin()).clearCache();
        }
        // The version bump runs for every host type, after the refresh above.
        CubeUtils.updateDimensionVersion(getDimInfo().getModelId(), getDimInfo().getDimensionId());

        // A size of 0 gives the "no change needed" message; this also happens when doAction ended
        // before assigning size.
        if (size > 0) {
            getView().showSuccessNotification(ResManager.loadKDString("更新成功。", "MemberNameUpAction_3", "epm-eb-cube"), 1000);
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("预算组织对应的业务组织无变化，无需更新。", "MemberNameUpAction_7", "epm-eb-formplugin", new Object[0]), 1000);
        }
    }
}
