/*
 * Moves each member named in a member-to-new-parent map under its new parent, rewriting the
 * member's and its descendants' long numbers and levels and saving them. The caller must call
 * setMemberParentMap first. beforeAction then checks the target parents and clears the before flag
 * if a check fails. doAction runs batchMove only while that flag is set. afterAction runs only if
 * doAction kept its flag; it bumps the dimension version, posts a change event, clears caches, and
 * refreshes cubes. Each map entry is saved in its own new transaction, so a failure rolls back
 * only that entry's writes.
 */
package kd.epm.eb.formplugin.dimension.action;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.MemberChangeEvent;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekCubeServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.utils.MemberCheckUtils;
import kd.epm.eb.olap.service.view.ViewMemberManager;

import org.jetbrains.annotations.NotNull;

/**
 * description: 成员批量调整
 *
 */
public class MoveBatchMoveAction extends MemberPermAction {

    /**
     * Keys are ids of members to move and values are ids of their target parents; entries are
     * processed in the map's iteration order. It stays null until setMemberParentMap is called,
     * and beforeAction and batchMove read it without a null check, so it must be set before either
     * runs.
     */
    private Map<Long, Long> memberParentMap = null;

    public void setMemberParentMap(Map<Long, Long> memberParentMap) {
        this.memberParentMap = memberParentMap;
    }

    public Map<Long, Long> getMemberParentMap() {
        return memberParentMap;
    }

    public MoveBatchMoveAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        // The flag is set first so that either check, or an exception, can clear it. Both checks
        // always run, so two notifications can appear.
        setBeforeAction(true);
        MemberCheckUtils utils = MemberCheckUtils.get();
        try {
            // Only distinct target parent ids are checked, because the HashSet collapses members
            // that share a target. The move is blocked when checkIsLeaf returns false.
            if (!utils.checkIsLeaf(this.getDimInfo().getModelId(),
                    this.getDimInfo().getDimensionId(),
                    this.getDimInfo().getViewId(),
                    new HashSet<>(this.getMemberParentMap().values()))) {
                //start: 是否是明细成员
                setBeforeAction(false);
                this.getView().showTipNotification(
                        ResManager.loadKDString(
                                "目标成员已经有数据或者控制记录、调整记录、申报数据，不能调整成非明细成员。",
                                "EntityAdjustPlugin_17",
                                "epm-eb-formplugin",
                                new Object[0]), 2000);
                //end: 是否是明细成员
            }

            // Unlike the first check, this one blocks when checkIsAllLeaf returns true.
            if (utils.checkIsAllLeaf(this.getDimInfo().getModelId(),
                    this.getDimInfo().getDimensionId(),
                    this.getDimInfo().getViewId(),
                    new HashSet<>(this.getMemberParentMap().values()))) {
                //start: 是否是明细成员
                setBeforeAction(false);
                this.getView().showTipNotification(
                        ResManager.loadKDString(
                                "目标成员在其它视图也是明细成员，不能调整成非明细成员。",
                                "EntityAdjustPlugin_14",
                                "epm-eb-formplugin",
                                new Object[0]), 2000);
                //end: 是否是明细成员
            }
        } catch (Exception ex) {
            // A failure inside either check also blocks the move and shows the exception message
            // as the tip.
            setBeforeAction(false);
            this.getView().showTipNotification(ex.getMessage(), 2000);
        }
    }

    @Override
    protected boolean verifyPerm() {
        return false;
    }

    @Override
    public void doAction() {
        // The base action runs first. batchMove is then attempted only if beforeAction left the
        // flag set; otherwise only a stats note is recorded.
        super.doAction();
        try {
            if (isBeforeAction()) {
                batchMove();
            } else {
                getStats().addInfo("beforeAction is false");
            }
        } catch (Exception ex) {
            // Clearing the flag makes afterAction return early, so caches and cubes are not
            // refreshed after a failed move. The error is rethrown with its message wrapped in the
            // localized text.
            setDoAction(false);
            super.log.error("batchMoveEntity-error:", ex);
            throw new KDBizException(ResManager.loadResFormat(
                    "组织批量调整错误（%1）",
                    "MoveBatchMoveAction_0",
                    "epm-eb-formplugin",
                    new Object[]{ex.getMessage()}));
        } finally {
            // Runs on success, on a skipped move, and on failure, so stats always get the end
            // marker.
            getStats().add("end-do-batchMove-entity.");
        }
    }

    private void batchMove() {
        DynamicObject view = null;
        Long modelId = getDimInfo().getModelId();
        Long dimensionId = getDimInfo().getDimensionId();
        Long viewId = getDimInfo().getViewId();

        // A view record is loaded only for a non-null view id. A null view selects the plain
        // member table below.
        if(IDUtils.isNotNull(viewId)){
            view = BusinessDataServiceHelper.loadSingleFromCache(viewId, "eb_dimensionview", "id,number,name,source,usag");
        }

        QFBuilder builder = new QFBuilder();
        String entityNumber, fields;
        // Without a view, rows come from the entity dimension's tree model and are matched by id.
        // With a view, they come from eb_viewmember, where memberid holds the member id that the
        // map uses.
        if (view == null) {
            entityNumber = SysDimensionEnum.Entity.getMemberTreemodel();
            fields = "id,name,number,level,isleaf,dseq,longnumber,parent.id";
        } else {
            entityNumber = "eb_viewmember";
            fields = "id,name,number,level,isleaf,dseq,memberid,longnumber,parent.id";
        }
        // cacheMemberMap is cleared for each entry. dseqMap and parentIds persist across entries,
        // so members moved under the same parent get consecutive sequences, and each transaction's
        // leaf update covers every parent touched so far.
        Map<Long, DynamicObject> cacheMemberMap = Maps.newLinkedHashMap();
        Map<Long, Integer> dseqMap = Maps.newLinkedHashMap();
        Set<Long> parentIds = Sets.newLinkedHashSet();
        // 如果是标准主数据，应用是bgmd；如果是预算主数据，应用是bg
        List<AppLogInfo> logs = new ArrayList<>(getMemberParentMap().size());
        BizModel model = new BizModel(BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model"));
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "epm_dimension");
        MultiLangEnumBridge opName = new MultiLangEnumBridge("组织批量调整", "MoveBatchMoveAction_1", "epm-eb-formplugin");
        MultiLangEnumBridge opDetail = new MultiLangEnumBridge("体系(%1$s)下的(%2$s)维度成员(%3$s)由原来的(%4$s)成员下移动到目标(%5$s)成员下。"
                , "MoveBatchMoveAction_2", "epm-eb-formplugin");
        // The application defaults to BGMD and switches to BG when the model is a new EB model.
        String bizAppId = ApplicationTypeEnum.BGMD.getAppnum();
        if (model.isNewEBByModel()) {
            bizAppId = ApplicationTypeEnum.BG.getAppnum();
        }
        for (Map.Entry<Long,Long> entry : this.getMemberParentMap().entrySet()) {
            // 对迁移成员与目标成员进行编码与级别排序(加上视图条件)
            builder.clear();
            builder.add("model", "=", modelId);
            builder.add("dimension", "=", dimensionId);
            if(view != null) {
                builder.add("view", "=", viewId);
            }
            if (view == null) {
                builder.add("id", "in", CollectionUtils.asList(entry.getKey(), entry.getValue()));
            } else {
                builder.add("memberid", "in", CollectionUtils.asList(entry.getKey(), entry.getValue()));
            }
            // One query loads both the moved member and its target parent, restricted to this
            // model, dimension, and (when present) view.
            DynamicObject[] moveMembers = BusinessDataServiceHelper.load(entityNumber, fields, builder.toArray(), "level,number");
            final Map<Long, DynamicObject> moveMemberMap;
            if(view == null) {
                // Collectors.toMap throws if two rows share the same key.
                moveMemberMap = Arrays.stream(moveMembers).collect(Collectors.toMap(m -> m.getLong("id"), m -> m));
            }else {
                moveMemberMap = Arrays.stream(moveMembers).collect(Collectors.toMap(m -> m.getLong("memberid"), m -> m));
            }

            // Both ids must exist in scope. Otherwise the dereferences below throw, and doAction
            // reports the error.
            DynamicObject member = moveMemberMap.get(entry.getKey());
            DynamicObject newParent = moveMemberMap.get(entry.getValue());
            DynamicObject oldParent = BusinessDataServiceHelper.loadSingleFromCache(member.getLong("parent.id"), entityNumber, fields);
            // These values fill the five placeholders of opDetail in order: model, dimension,
            // member, old parent, new parent, each as name-number.
            String[] opArgs = new String[]{
                    model.getName() + '-' + model.getNumber(),
                    dimension.getString("name") + '-' + dimension.getString("number"),
                    member.getString("name") + '-' + member.getString("number"),
                    oldParent.getString("name") + '-' + oldParent.getString("number"),
                    newParent.getString("name") + '-' + newParent.getString("number")
            };
            String groupNumber = "batchMove";
            AppLogInfo logInfo = OperationLogUtil.buildLogInfo(bizAppId, entityNumber
                    , member.getString("number"), groupNumber, opName, opDetail, opArgs);
            logs.add(logInfo);

            // Both parents are collected because the old parent may lose its last child and the
            // new one gains one, so both leaf flags are recomputed.
            parentIds.add(newParent.getLong("id"));
            parentIds.add(oldParent.getLong("id"));

            builder.clear();
            builder.add("model", "=", modelId);
            builder.add("dimension", "=", dimensionId);
            if(view != null){
                builder.add("view", "=", viewId);
            }
            QFilter filter;
            if (view == null) {
                filter = new QFilter("id", "=", member.getLong("id"));
            } else {
                filter = new QFilter("memberid", "=", member.getLong("memberid"));
            }
            // The subtree is the member itself plus every row whose long number starts with the
            // member's long number followed by the separator. For example, A!B matches A!B!C but
            // not A!BX.
            filter.or("longnumber", "like", member.getString("longnumber") + "!%");
            builder.add(filter);

            cacheMemberMap.clear();
            // Sorting by long number puts each parent before its descendants, because a prefix
            // sorts first. The else branch relies on this to find its already rewritten parent in
            // cacheMemberMap.
            Map<Object, DynamicObject> members = BusinessDataServiceHelper.loadFromCache(entityNumber, fields, builder.toArray(), "longnumber");
            for (DynamicObject _member : members.values()) {
                if (member.getLong("id") == _member.getLong("id")) {
                    // For example, a new parent X!Y at level 2 and a member numbered B give X!Y!B
                    // at level 3.
                    _member.set("longnumber", newParent.getString("longnumber") + '!' + _member.getString("number"));
                    _member.set("level", newParent.getInt("level") + 1);

                    Long parentId = newParent.getLong("id");
                    _member.set("parent", parentId);
                    // The first move under a parent in this run takes its sequence from
                    // DimensionServiceHelper.getDSeq. Later moves under the same parent add 1 to
                    // the value stored here.
                    Integer dseq = dseqMap.get(parentId);
                    if (dseq == null) {
                        dseq = DimensionServiceHelper.getDSeq(parentId, entityNumber);
                    } else {
                        dseq = dseq + 1;
                    }
                    dseqMap.put(parentId, dseq);
                    _member.set("dseq", dseq);
                } else {
                    DynamicObject _parent = cacheMemberMap.get(_member.getLong("parent.id"));
                    // Descendants keep their parent and sequence and only rebuild their long
                    // number and level from the rewritten parent. For example, X!Y!B plus child C
                    // gives X!Y!B!C at level 4.
                    _member.set("longnumber", _parent.getString("longnumber") + '!' + _member.getString("number"));
                    _member.set("level", _parent.getInt("level") + 1);
                }
                cacheMemberMap.put(_member.getLong("id"), _member);
            }
            // A new transaction per entry keeps each move's save, leaf update, view sync, and log
            // together.
            try (TXHandle tx = TX.requiresNew("batchMoveEntity")) {
                try {
                    DynamicObjectUtils.save(cacheMemberMap.values().toArray(new DynamicObject[0]));
                    DimensionServiceHelper.updateIsLeafByParentId(parentIds.toArray(new Long[0]), modelId, dimensionId, entityNumber);
                    ViewMemberManager.getInstance().syncViewMember(modelId, "Entity", viewId, null);
                    OperationLogUtil.log(logs);
                    logs.clear();
                } catch (Exception ex) {
                    // The transaction is marked for rollback, and the error is rethrown as its
                    // stack trace text, which doAction wraps again.
                    tx.markRollback();
                    super.log.error("batchMoveEntity-TX-Error:", ex);
                    throw new KDBizException(CommonServiceHelper.getStackTraceStr(ex));
                }
            }
        }

    }

    @Override
    public void afterAction() {
        super.afterAction();

        // The base afterAction always runs. Everything after it runs only when doAction completed
        // without error.
        if (!this.isDoAction()) {
            return;
        }

        getStats().addInfo("begin-after-doAction.");

        Long modelId = getDimInfo().getModelId();
        Long dimensionId = getDimInfo().getDimensionId();
        Long viewId = getDimInfo().getViewId();

        // The version bump, change event, permission version update, and cache clears all target
        // the model and dimension just changed.
        CubeUtils.updateDimensionVersion(modelId, dimensionId);

        // 触发组织变更事件
        EventBusUtil.asyncPost(new MemberChangeEvent(modelId, dimensionId, viewId));
        // 组织成员更新，直接更新组织缓存
        DimMembPermVerHelper.updateVer4MembChanged(viewId, modelId, dimensionId, "afterBatchEntityMove");

        CubeUtils.clearCentralizedCache(modelId, dimensionId);
        BgMemMappingServiceHelper.clearCacheByModel(modelId, dimensionId);

        // The model cache is fetched once and reused for the default config and for every dataset
        // below.
        IModelCacheHelper modelCacheHelper = getModelCache(modelId, true);
        ShrekConfig config =	ShrekConfigServiceHelper.getDefaultConfig(modelCacheHelper.getModelobj());
        // Cubes are refreshed only for models that are not EB. Each dataset of the current view
        // gets its cube updated if one exists, or created otherwise.
        if(!this.getDimInfo().getModel().isEb()){
            List<Dataset> datasets = DatasetServiceHelper.getDatasetsByViewId(this.getDimInfo().getModelId(), viewId);
            if (datasets.isEmpty()) {
                getStats().addInfo("datasets is null.");
            } else {
                for (Dataset dataset : datasets) {
                    try {
                        if(ShrekCubeServiceHelper.existCube(modelCacheHelper.getModelobj(), dataset)){
                            ShrekCubeServiceHelper.updateCube(modelCacheHelper.getModelobj(), dataset, modelCacheHelper, config);
                        }
                        else{
                            ShrekCubeServiceHelper.createCube(modelCacheHelper.getModelobj(), dataset,modelCacheHelper, config);
                        }
                    } catch (Exception ex) {
                        super.log.error("shrek-updateCube-error:", ex);
                        // The first dataset failure stops the loop, so later datasets are left
                        // unrefreshed.
                        throw new KDBizException(ex.getMessage());
                    }
                }
            }
        }

        getStats().add("end-after-doAction.");
    }
}
