/*
 * Moves a previously cut dimension member, together with all its descendants, under the member
 * currently selected in the dimension view. The cut member travels as a Base64-serialized
 * DimManagerInfo in the page cache, and the target is the action's own DimManagerInfo.
 * beforeAction validates both members and asks for confirmation. doAction re-checks them, rewrites
 * parent, long number and level for the moved subtree in one new transaction, and then starts
 * OLAP, rule and data-lock synchronisation on a background task. afterAction refreshes the calling
 * plugin's tree or list and writes an operation log. When the business entity number is "openapi",
 * failures are thrown as KDBizException instead of being shown in the view, and no confirmation
 * dialog is raised.
 */
package kd.epm.eb.formplugin.dimension.action;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockCacheHelper;
import kd.epm.eb.common.bgmddatalock.DataLockPageUserSelect;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.MemberInfo;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataset.DataSetListPlugin;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;
import kd.epm.eb.formplugin.rulemanage.RuleUpdateServiceImpl;
import kd.epm.eb.olap.service.view.ViewMemberManager;

import org.jetbrains.annotations.NotNull;

/**
 * Paste half of a cut/paste pair: the cut side must already have stored the member under the
 * page-cache key from getPasteMemberKey before any method here runs.
 */
public class MemberPasteAction extends MemberPermAction{

    public MemberPasteAction(@NotNull IFormView view,
                             @NotNull IFormPlugin plugin,
                             @NotNull IDataModel dataModel,
                             @NotNull IPageCache pageCache,
                             @NotNull DimManagerInfo dimInfo) {
        super(view,plugin,dataModel,pageCache,dimInfo);
    }


    /**
     * Returns true, in line with the confirmation dialog raised in beforeAction, whose answer
     * comes back through the "pasteMemberConfirmBack" callback on the plugin.
     */
    @Override
    public boolean isCallBack() {
        return true;
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        // The before-action flag may already be off after the superclass step, so the paste checks
        // are skipped in that case.
        if (!isBeforeAction()) {
            return;
        }
        // checkPaste turns the flag off on the first failed check; the confirm dialog below is
        // shown only while it is still on.
        this.checkPaste();
        // Open API callers get no dialog, because a UI confirmation cannot be answered in that
        // context.
        if(!"openapi".equals(this.getBizEntityNumber()) && this.isBeforeAction()){
            String msg = ResManager.loadKDString("确定将剪切的成员及其所有下级成员粘贴为当前选择的成员的下级成员吗？", "DimensionManagerList_20", "epm-eb-formplugin");
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("pasteMemberConfirmBack", this.getPlugin()));
        }
    }

    /**
     * 粘贴前校验剪切数据
     */
    protected void checkPaste() {
        // The cache value is the Base64 form of the cut member's DimManagerInfo; an empty or
        // missing value means nothing was cut.
        String cutMemberCache = getPageCache().get(getPasteMemberKey());
        if (StringUtils.isEmpty(cutMemberCache)) {
            if("openapi".equals(this.getBizEntityNumber())){
                throw new KDBizException(ResManager.loadKDString("请传入需要移动的成员。", "DimensionManagerList_75", "epm-eb-formplugin"));
            }
            // Clearing the flag stops beforeAction from showing the confirmation; for "openapi"
            // the exception above is thrown before this line is reached.
            this.setBeforeAction(false);
            getView().showTipNotification(
                    ResManager.loadKDString("请先剪切成员。", "DimensionManagerList_18", "epm-eb-formplugin"));
            return;
        }

        // Deserialises the snapshot taken at cut time, so its ids, numbers and parent id may be
        // older than the database.
        DimManagerInfo cutMember = (DimManagerInfo) SerializationUtils.deSerializeFromBase64(cutMemberCache);
        // Structural checks come first; business checks run only if these leave the flag on.
        baseDataCheck(cutMember);
        if(!this.isBeforeAction()){
            return;
        }

        bizDataCheck(cutMember);
    }

    /**
     * 剪切成员的页面缓存key
     * @return  缓存的key
     */
    protected String getPasteMemberKey() {
        // Subclasses may override this key; the default is the key the cut side writes member ids
        // under.
        return "cutMemberIds";
    }

    /**
     * base 的必要性检验
     */
    protected void baseDataCheck(DimManagerInfo cutMember) {
        // Both members are looked up again by number, so a member deleted or renumbered since the
        // cut is caught here.
        DynamicObject cutObject = queryObject(cutMember);
        if (cutObject == null) {
            setBeforeAction(false);
            this.getView().showMessage(
                    ResManager.loadKDString("要剪切的成员已不存在，请检查。", "DimMemBaseAction_48", "epm-eb-cube"));
            return;
        }

        DynamicObject pasteObject = queryObject(this.getDimInfo());
        if (pasteObject == null) {
            setBeforeAction(false);
            this.getView()
                .showMessage(ResManager.loadKDString("选择的维度成员已不存在，请重新选择。", "DimMemBaseAction_50", "epm-eb-cube"));
            return;
        }

        // Pasting across models is rejected: the target's model id must equal the cut member's
        // model id.
        if (!Objects.equals(this.getDimInfo().getModelId(), cutMember.getModel().getId())) {
            setBeforeAction(false);
            this.getView().showTipNotification(
                ResManager.loadResFormat("体系“%1”与剪切成员的体系“%2”不一致。", "DimensionManagerList_67", "epm-eb-formplugin",
                    this.getDimInfo().getModel().getNumber(), cutMember.getModel().getNumber()));
            return;
        }

        // The dimension must match as well. This is the last check, so no return is needed after
        // clearing the flag.
        if (!Objects.equals(this.getDimInfo().getDimensionId(), cutMember.getDimension().getId())) {
            setBeforeAction(false);
            this.getView().showTipNotification(
                ResManager.loadResFormat("维度“%1”与剪切成员的维度“%2”不一致。", "DimensionManagerList_68", "epm-eb-formplugin",
                    this.getDimInfo().getDimension().getNumber(), cutMember.getDimension().getNumber()));
        }
    }

    /**
     * 成员查询
     */
    protected DynamicObject queryObject(DimManagerInfo dimManagerInfo) {
        // The lookup key is model, dimension, optional view and member number, and only the id is
        // selected; the result is null when no row matches.
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", dimManagerInfo.getModelId());
        builder.add("dimension", "=", dimManagerInfo.getDimensionId());
        // A view id is added only when set, so view members are matched inside their view, while
        // plain members match across the whole dimension.
        if (IDUtils.isNotNull(dimManagerInfo.getViewId())) {
            builder.add("view", "=", dimManagerInfo.getViewId());
        }
        builder.add("number", "=", dimManagerInfo.getMember().getNumber());

        // The entity queried is whatever getMemberModel returns for this info, which may differ
        // between view and non-view members.
        return QueryServiceHelper.queryOne(this.getMemberModel(dimManagerInfo), "id", builder.toArray());
    }

    /**
     * 业务数据检查
     */
    protected void bizDataCheck(DimManagerInfo cutMember) {
        // All ids here describe the paste target (the selected member), not the cut member.
        long modelId = this.getDimInfo().getModelId();
        long dimensionId = this.getDimInfo().getDimensionId();
        long selectMemberId = this.getDimInfo().getMemberId();
        long parentId = this.getDimInfo().getMember().getParentId();
        // 校验在途占用预算不能粘贴
        String dimensionNumber = this.getDimInfo().getDimension().getNumber();
        // In the AuditTrail dimension, the member numbered "BudgetOccupation" may not receive
        // children, so it cannot be a paste target.
        if (SysDimensionEnum.AuditTrail.getNumber().equals(dimensionNumber)
            && "BudgetOccupation".equals(this.getDimInfo().getMember().getNumber())) {
            dealError(ResManager.loadKDString("在途占用预算不允许新增下级。", "DimMemBaseAction_24", "epm-eb-cube"));
            setBeforeAction(false);
            return;
        }
        // 校验数据变更类型下面的子节点不能粘贴
        if (SysDimensionEnum.ChangeType.getNumber().equals(dimensionNumber)) {
            // In the ChangeType dimension, the target's parent is read from eb_viewmember; if that
            // parent is "ActualChanges", the target may not take children.
            DynamicObject parent =
                BusinessDataServiceHelper.loadSingleFromCache(parentId, "eb_viewmember", "id,number");
            if (null != parent
                && "ActualChanges".equals(parent.getString("number"))) {
                dealError(ResManager.loadKDString("实际数初始化下级不允许新增下级。", "DimensionManagerList_64", "epm-eb-formplugin"));
                setBeforeAction(false);
                return;
            }
        }

        // With a view, the selected id is a view-member id, so it is swapped for the underlying
        // base member id before the reference check.
        if (IDUtils.isNotNull(this.getDimInfo().getViewId())) {
            DynamicObject selectMember =
                BusinessDataServiceHelper.loadSingleFromCache(selectMemberId, "eb_viewmember", "memberid");
            selectMemberId = selectMember.getLong("memberid");
        }
        // The reference check covers only the target member, as a single-element set of type
        // MEMBER.
        CheckQuote quote = QuoteBuilder.build(modelId, dimensionId,this.getDimInfo().getViewId(), CollectionUtils.asSet(selectMemberId),
                MemberTypeEnum.MEMBER);
        QuoteCheckResult result = MemberQuote.get().checkQuoteDataResult(quote);
        // A referenced target blocks the paste: open API gets the check's message as an exception,
        // and the UI shows it as detail under a fixed title.
        if (result.isHasQuote()) {
            if("openapi".equals(this.getBizEntityNumber())){
                throw new KDBizException(result.getMsg());
            }
            this.setBeforeAction(false);
            this.getView()
                .showMessage(ResManager.loadKDString("维度成员已被引用，\u0020不允许粘贴。", "DimMemBaseAction_23", "epm-eb-cube"),
                    result.getMsg(), MessageTypes.Default);
            return;
        }

        // 判断是否剪切到自身
        Set<Long> childrenIds =
            DimensionServiceHelper.getAllChildrenId(cutMember.getDimension().getMembermodel(), cutMember.getModel().getId(),
                cutMember.getDimension().getId(), cutMember.getViewId(), cutMember.getMember().getId(), true);
        // The descendant set of the cut member is built with the final true flag; if it holds the
        // target id, the paste would put a member under itself or its own subtree, e.g. cutting A
        // and pasting onto A's grandchild.
        if (childrenIds.contains(this.getDimInfo().getMemberId())) {
            if("openapi".equals(this.getBizEntityNumber())){
                throw new KDBizException(ResManager.loadKDString("不可将成员移动到自身或自身下级成员下。", "DimensionManagerList_76", "epm-eb-formplugin"));
            }
            this.setBeforeAction(false);
            this.getView().showTipNotification(
                ResManager.loadKDString("不允许将剪切的成员粘帖到自己或自己下级的成员下。", "DimMemBaseAction_9", "epm-eb-cube"));
        }
    }

    @Override
    public void doAction() {
        // doAction only proceeds when the superclass step leaves the do-action flag on.
        super.doAction();
        if (!isDoAction()) {
            return;
        }
        memberPaste();
    }

    /**
     * 维度成员粘贴
     */
    private void memberPaste() {
        // Repeats the cache read from checkPaste; a missing value here turns off the after-action
        // flag, so no refresh or log follows.
        String cutMemberCache = getPageCache().get(getPasteMemberKey());
        if (StringUtils.isEmpty(cutMemberCache)) {
            if("openapi".equals(this.getBizEntityNumber())){
                throw new KDBizException(ResManager.loadKDString("请传入需要移动的成员。", "DimensionManagerList_75", "epm-eb-formplugin"));
            }
            this.setAfterAction(false);
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先剪切成员。", "DimMemBaseAction_41", "epm-eb-cube"));
            return;
        }

        // From here on, model and dimension ids come from the target, while the cut member
        // supplies only its member id, view id and parent id.
        DimManagerInfo cutMember = (DimManagerInfo) SerializationUtils.deSerializeFromBase64(cutMemberCache);
        long modelId = getDimInfo().getModel().getId();
        long dimensionId = getDimInfo().getDimension().getId();
        long selectMemberId = getDimInfo().getMember().getId();
        long cutMemberId = cutMember.getMember().getId();

        // This entity name is used for the subtree query, the load, the save and the isleaf
        // update, so every step works on the same table.
        String _entityNumber = this.getMemberModel(this.getDimInfo());

        // The existence checks are repeated at paste time; failures go through dealError and stop
        // afterAction.
        DynamicObject cutObject = queryObject(cutMember);
        if (cutObject == null) {
            dealError(ResManager.loadKDString("要剪切的成员已不存在，请检查。", "DimMemBaseAction_48", "epm-eb-cube"));
            setAfterAction(false);
            return;
        }

        DynamicObject pasteObject = queryObject(this.getDimInfo());
        if (pasteObject == null) {
            dealError(
                ResManager.loadKDString("选择的维度成员已不存在，请重新选择。", "DimMemBaseAction_50", "epm-eb-cube"));
            setAfterAction(false);
            return;
        }

        // As in bizDataCheck, a view-member id is mapped to its base member id before the
        // reference check.
        long memberId = selectMemberId;
        if (IDUtils.isNotNull(this.getDimInfo().getViewId())) {
            DynamicObject selectMember =
                BusinessDataServiceHelper.loadSingleFromCache(memberId, "eb_viewmember", "memberid");
            memberId = selectMember.getLong("memberid");
        }
        CheckQuote quote = QuoteBuilder.build(modelId, dimensionId,this.getDimInfo().getViewId(), CollectionUtils.asSet(memberId), MemberTypeEnum.MEMBER);

        QuoteCheckResult result = MemberQuote.get().checkQuoteDataResult(quote);

        if (result.isHasQuote()) {
            if("openapi".equals(this.getBizEntityNumber())){
                throw new KDBizException(result.getMsg());
            }
            this.setAfterAction(false);
            this.getView()
                .showMessage(ResManager.loadKDString("维度成员已被引用，\u0020不允许粘贴。", "DimMemBaseAction_23", "epm-eb-cube"),
                    result.getMsg(), MessageTypes.Default);
            return;
        }

        // Descendant ids of the cut member in its own view; the lookup of the cut member in
        // memberMap below expects the cut member itself to be in this set.
        Set<Long> childrenIds = DimensionServiceHelper.getAllChildrenId(_entityNumber, modelId, dimensionId, cutMember.getViewId(), cutMemberId,true);
        // An empty set means nothing can be moved; it is recorded in the stats and the paste ends
        // quietly.
        if (childrenIds.isEmpty()) {
            this.setAfterAction(false);
            getStats().addInfo("childrenIds is null.");
            return;
        }

        // Restricts the load to the cut member's model, dimension and view, so ids from other
        // views cannot be picked up.
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", cutMember.getModelId());
        builder.add("dimension", "=", cutMember.getDimensionId());
        if (IDUtils.isNotNull(cutMember.getViewId())) {
            builder.add("view", "=", cutMember.getViewId());
        }
        builder.add("id", "in", childrenIds);

        // 剪切成员，子节点成员信息更新
        DynamicObject[] load =
            BusinessDataServiceHelper.load(_entityNumber, "id,number,longnumber,parent,level,dseq,modifytime,modifier", builder.toArray(), "level");
        // The load is ordered by "level", which the loop below relies on: lower levels come first,
        // so each parent is rewritten before its children.
        if (null == load || load.length == 0) {
            this.setAfterAction(false);
            getStats().addInfo("load is null.");
            return;
        }

        // Indexes the loaded rows by id so the loop can find each child's parent row. Because they
        // are the same objects, changes made to a parent are visible when its children are
        // handled.
        Map<Long, DynamicObject> memberMap = Arrays.stream(load).collect(Collectors.toMap(m -> m.getLong("id"), m -> m));
        // Rows are looked up by id rather than by position, to make sure the cut member is among
        // the loaded rows.
        DynamicObject _cutMember = memberMap.get(cutMember.getMember().getId());
        if (null == _cutMember) {
            if("openapi".equals(this.getBizEntityNumber())){
                throw new KDBizException(ResManager.loadKDString("请传入需要移动的成员。", "DimensionManagerList_75", "epm-eb-formplugin"));
            }
            this.getView().showTipNotification(
                ResManager.loadKDString("未找到剪切成员，请刷新后重试。", "DimensionManagerList_35", "epm-eb-formplugin"));
            this.setAfterAction(false);
            return;
        }

        // Pasting onto the member's current parent changes nothing, so the paste stops here
        // without saving.
        if (_cutMember.getDynamicObject("parent").getLong("id") == selectMemberId) {
            this.setAfterAction(false);
            getStats().addInfo("cutMember parent is currMember.");
            return;
        }

        // 剪切成员更新
        MemberInfo currMember = this.getDimInfo().getMember();
        // New long number is the target's long number, then '!', then the cut member's number.
        // Example: target "A!B" at level 2, cut number "C" → "A!B!C", level 3.
        _cutMember.set("longnumber", currMember.getLongnumber() + '!' + _cutMember.getString("number"));
        _cutMember.set("level", currMember.getLevel() + 1);
        _cutMember.set("parent", currMember.getId());
        // Only the cut member gets a new display sequence, taken from the target's children; its
        // descendants keep their dseq relative to their own parents.
        _cutMember.set("dseq", DimensionServiceHelper.getDSeq(currMember.getId(), this.getMemberModel(this.getDimInfo()), this.getDimInfo().getViewId()));

        // 剪切成员子节点更新
        Set<String> pasteNumbers = Sets.newHashSetWithExpectedSize(load.length + 2);
        // Starts at index 1 because index 0, the lowest level in the ordered load, is taken to be
        // the cut member already updated above.
        for (int i = 1, in = load.length; i < in; i++) {
            DynamicObject _child = load[i];
            // The parent row was handled earlier in level order, so its long number and level are
            // already the new ones. Continuing the example, child "D" of "C" becomes "A!B!C!D" at
            // level 4.
            DynamicObject _parent = memberMap.get(_child.getDynamicObject("parent").getLong("id"));
            _child.set("longnumber", _parent.getString("longnumber") + '!' + _child.getString("number"));
            _child.set("level", _parent.getInt("level") + 1);

            // Collects the numbers of the moved descendants; the cut and target numbers are added
            // inside the transaction. The set is sized for all rows plus those two.
            pasteNumbers.add(_child.getString("number"));
        }

        // A new transaction, independent of any caller's, wraps the save, the isleaf update and
        // the sub-model update, so all three commit or roll back together.
        try (TXHandle tx = TX.requiresNew("pasteMember")) {
            try {
                // Saves every loaded row, including the cut member rewritten before the loop.
                SaveServiceHelper.save(load);
                // 更新isleaf
                DimensionServiceHelper.updateIsLeafByParentId(
                        new Long[]{cutMember.getMember().getParentId(), getDimInfo().getMember().getId()},
                        modelId, dimensionId, _entityNumber);
                // The old parent's number is not added; the set holds the moved members plus the
                // target.
                pasteNumbers.add(cutMember.getMember().getNumber());
                pasteNumbers.add(getDimInfo().getMember().getNumber());
                //更新主子应用标识
                updateMainSubSign(pasteNumbers,cutMember.getView()!=null?cutMember.getView().getNumber():null);
            } catch (Exception ex) {
                // Any failure rolls back all three steps and is rethrown as KDBizException with
                // the original message.
                log.error("member-paste-error:", ex);
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        } finally {
            // Runs whether the save succeeded or failed: the dimension is checked and the model
            // cache is dropped, so the next read reloads it.
            CubeUtils.get().checkDimension(this.getDimInfo().getModel().getId(), this.getDimInfo().getDimension().getId());
            ModelCacheContext.removeModel(modelId);
        }

        // The success notice is skipped only for open API calls whose before-action flag is off.
        if(!"openapi".equals(this.getBizEntityNumber()) || this.isBeforeAction()){
            this.getView()
                .showSuccessNotification(ResManager.loadKDString("粘贴成功。", "DimensionManagerList_36", "epm-eb-formplugin"));
        }

        // Both cut keys are removed, so a second paste needs a new cut.
        getPageCache().remove("cutMemberIds");
        getPageCache().remove("cutViewMemberIds");

        // 更新olap
        EBThreadPoolExecutor.executeOnce(() -> {
            // Runs on a background task after the commit, so the user is not kept waiting. EB
            // models clear parent data and sync data locks; other models sync view members, the
            // OLAP cube and rules.
            if (this.getDimInfo().getModel().isEb()) {
                ShrekOlapServiceHelper.clearParentDataNullForEb(cutMember.getMember().getParentId(),
                    cutMember.getDimension().getMembermodel());
                //同步业务模型锁定
                this.syncDataLockWhenEntityParse(cutMember, this.getDimInfo());
            } else {
                // View members are synced first, only when the target is in a view.
                if (IDUtils.isNotNull(this.getDimInfo().getViewId())) {
                    ViewMemberManager.getInstance().syncViewMember(this.getDimInfo().getModelId(),
                        this.getDimInfo().getDimension().getNumber(), this.getDimInfo().getViewId(), null);
                }
                // Rule updates get the same descendant id set that was moved, cut member included.
                this.syncOlapMembersWhenPaste(cutMember);

                // 成员更新后更新规则
                RuleUpdateServiceImpl.getInstance()
                                     .updateAfterMemberPaste(modelId, this.getDimInfo().getDimension().getId(),
                                             childrenIds);
            }

        }, "memberPaste");

    }

    /**
     * 根据粘贴涉及的成员编码，更新子模型中对应成员的主子应用标识
     * */
    private void updateMainSubSign(Set<String> pasteNumbers,String viewNumber) {
        // Returns at once when there is no dimension info or the model has no sub-models.
        DimManagerInfo dimManagerInfo = getDimInfo();
        if (dimManagerInfo == null) {
            return;
        }
        Long modelId = dimManagerInfo.getModel().getId();
        // Without a view, the dimension's member entity is queried; with a view, eb_viewmember is
        // queried instead and filtered by view number.
        String dataMeta = dimManagerInfo.getDimension().getMembermodel();
        if(StringUtils.isNotEmpty(viewNumber)){
            dataMeta = "eb_viewmember";
        }
       // 查询子模型
        Set<Long> allSubIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(modelId);
        // No sub-models means nothing to mark.
        if (allSubIds.isEmpty()) {
            return;
        }

        // Matches by member number across all sub-models, since ids differ between models while
        // numbers are shared.
        QFilter qFilter = new QFilter("model", "in", allSubIds);
        if(StringUtils.isNotEmpty(viewNumber)){
            qFilter.and("view.number", "=", viewNumber);
        }
        qFilter.and("number", "in", pasteNumbers);
        // When the member entity equals the user-defined form ID, the filter is also narrowed to
        // this dimension's number.
        if (DataModelTransEnum.userdefine.getFormID().equalsIgnoreCase(dataMeta)) {
            qFilter.and("dimension.number", "in", dimManagerInfo.getDimension().getNumber());
        }
        // View rows give "memberid", plain rows give "id", so every collected id is a base member
        // id.
        String idField = StringUtils.isNotEmpty(viewNumber) ? "memberid" : "id";
        DynamicObjectCollection numberList = QueryServiceHelper.query(dataMeta, idField, qFilter.toArray());

        Set<Long> ids = new HashSet<>(16);

        for (DynamicObject dynamicObject : numberList) {
            ids.add(dynamicObject.getLong(idField));
        }

        //更新子模型主表维度成员为3（引用）
        BgmdMainSubControlHelper.getInstance().updateSubSign(getDimInfo().getDimension().getMembermodel(), "3", ids);
    }

    @Override
    public void afterAction() {
        super.afterAction();
        if (!isAfterAction()) {
            return;
        }

        // The refresh depends on the plugin type: the dimension manager refreshes a tree or list,
        // and the dataset list refreshes its members and tab.
        if (getPlugin() instanceof BaseDimensionManager) {
            // 无视图的维度或eb模型，只刷新成员树
            if (View.NoViewDimNums.contains(this.getDimInfo().getDimension().getNumber())
                    || this.getDimInfo().getModel().isEb()) {
                ((BaseDimensionManager) getPlugin()).refreshMember();
            } else {
                // The current tag and tree node key come from the page cache, so the view-member
                // list reopens where the user was.
                String tag = getPageCache().get("tag");
                String currentNodeKey = getPageCache().get("currentNodeKey");
                ((BaseDimensionManager) getPlugin()).refreshListOrViewMember(currentNodeKey, tag);
            }

            ((BaseDimensionManager) getPlugin()).clearCache();
        }

        // A plugin that is neither type gets no refresh, but the log below is still written.
        if (getPlugin() instanceof DataSetListPlugin) {
            ((DataSetListPlugin) getPlugin()).refreshMembers();

            ((DataSetListPlugin) getPlugin()).setTab(true);

            ((DataSetListPlugin) getPlugin()).clearCache();
        }

        // 记录日志
        String dimName = getDimInfo().getDimension().getName();
        // The member label is "name-number" and fills the second placeholder of getOpDescription,
        // after the dimension name.
        String memberName = getDimInfo().getMember().getName() + "-" + getDimInfo().getMember().getNumber();
        writeLog(this.getDimInfo().getMember().getNumber(), "paste", this.getOpName(), this.getOpDescription(), dimName,
            memberName);
    }

    /**
     * 操作名称
     */
    protected MultiLangEnumBridge getOpName() {
        // Log operation name, resolved through multi-language resources by key.
        return new MultiLangEnumBridge("维度成员粘贴", "MemberPasteAction_0", "epm-eb-formplugin");
    }

    protected MultiLangEnumBridge getOpDescription() {
        // Format with two positional slots: the dimension name, then the member label.
        return new MultiLangEnumBridge("维度-%1$s，粘贴维度成员及子成员-(%2$s)", "MemberPasteAction_1", "epm-eb-formplugin");
    }

    /**
     * 成员剪切粘贴后，同步olap中原父级和新父级成员
     */
    private void syncOlapMembersWhenPaste(DimManagerInfo cutMember) {
        // Loads the model record from cache; it is needed both for the dataset list and for
        // Model.of.
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(this.getDimInfo().getModel().getId(), "epm_model");
        String entityNumber = this.getDimInfo().getDimension().getMembermodel();
        String dimNum = this.getDimInfo().getDimension().getNumber();

        ShrekConfig config;
        // The Shrek config is chosen by model type: the EB config for EB-built models, otherwise
        // the BgMD config.
        if (getModelCache(getDimInfo().getModel().getId()).getModelobj().isModelByEB()) {
            config = ShrekConfigServiceHelper.getEBConfig();
        } else {
            config = ShrekConfigServiceHelper.getBgMDConfig();
        }

        List<Dataset> datasets = DatasetServiceHelper.getDatasets(model, dimNum);
        Model _model = Model.of(model);
        // Only the two parents whose children changed are resent to the cube: the cut member's old
        // parent and the new parent, in that order.
        updateParentDynamicCalc(cutMember.getMember().getParentId(), datasets, _model, entityNumber, dimNum, config);
        updateParentDynamicCalc(this.getDimInfo().getMember().getId(), datasets, _model, entityNumber, dimNum, config);
    }

    private void updateParentDynamicCalc(Long parentId, List<Dataset> datasets, Model model,
                                         String entityNumber, String dimNum, ShrekConfig config) {
        // With a view, the parent and its children are read from eb_viewmember and also carry
        // "memberid".
        boolean hasView = IDUtils.isNotNull(this.getDimInfo().getViewId());
        String selectFields = "id,number,dseq,aggoprt,isleaf,level";
        if (hasView) {
            selectFields = "id,number,dseq,aggoprt,isleaf,level,memberid";
        } else if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
            selectFields = "id,number,dseq,dataset,aggoprt,isleaf,level";
        }
        // The parent id passed in must belong to the entity chosen here, a view-member id when a
        // view is set.
        String _entityNumber = hasView ? "eb_viewmember" : entityNumber;
        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(_entityNumber, selectFields,
            new QFilter[]{new QFilter("id", "=", parentId)});
        // Children are read fresh after the commit, so they show the moved subtree in its new
        // place.
        List<DynamicObject> children = DimensionServiceHelper.queryChildren(selectFields, parentId, _entityNumber);

        // An Account parent whose number is the Account dimension number is sent once per dataset,
        // each time with only the children tagged with that dataset.
        if (SysDimensionEnum.Account.getNumber().equals(dimNum)
            && SysDimensionEnum.Account.getNumber().equals(parent.getString("number"))) {
            for (Dataset dataset : datasets) {
                List<DynamicObject> _children = children.stream().filter(doj ->
                    dataset.getId().equals(doj.getLong("dataset")))
                    .collect(Collectors.toList());
                ShrekOlapServiceHelper.updateCubeMember(model, dataset, dimNum,
                    Member.of(parent, _children), config);
            }
        } else {
            // Any other parent is sent once for all datasets, with all its children.
            ShrekOlapServiceHelper.updateCubeMember(model, datasets, dimNum,
                Member.of(parent, children), config);
        }
    }
    
    /**
     * eb 成员剪切后 同步锁定
     */
    private void syncDataLockWhenEntityParse(DimManagerInfo cutMember, DimManagerInfo currMember) {
        // Data-lock sync applies only to the Entity dimension; other dimensions return at once.
        if (!SysDimensionEnum.Entity.getNumber().equals(this.getDimInfo().getDimension().getNumber())) {
            return;
        }
        final long modelId = currMember.getModel().getId();
        final long currMemberId = currMember.getMember().getId();
        // The old parent id is taken from the cut snapshot, so it is the parent before the move.
        final long cutParentId = cutMember.getMember().getParentId();

        final IModelCacheHelper modelCacheHelper = getModelCache(modelId);

        Member currentMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), currMember.getViewId(), currMemberId);  // 本身

        // 剪切成员的原父级
        Member parentMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), cutMember.getViewId(), cutParentId);
        // Gets the members returned for the old parent's number with the ancestor range. Their
        // position in this list becomes the ranking used to pick which lock to copy.
        List<Member> allFather = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), cutMember.getViewId(),
                parentMember.getNumber(),
                RangeEnum.ANCESTOR.getIndex());
        // Maps ancestor number to its position in the list. Example: a list [P, G] gives P→0, G→1.
        Map<String, Integer> fatherSortMap = new HashMap<>(allFather.size());
        int index = 0;
        for (Member member : allFather) {
            fatherSortMap.put(member.getNumber(), index++);
        }

        // Each business model that references this dimension's base view is handled on its own,
        // with its own lock rows and cache reset.
        List<Long> bizModelIdList = BusinessModelServiceHelper.getInstance()
                .getRefBaseViewBizModelIdsByDimId(modelId, currMember.getDimension().getId());

        for (Long bizModelId : bizModelIdList) {
            // Selects lock rows of this model and business model whose entity is one of the old
            // ancestors or the paste target.
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and(new QFilter("businessmodel", "=", bizModelId));
            qFilter.and(new QFilter("entity", "in", fatherSortMap.keySet())
                    .or(new QFilter("entity", "=", currentMember.getNumber())));

            DataLockPageUserSelect tryKey = null;
            Map<DataLockPageUserSelect, Pair<Integer, Integer>> collectMap = new HashMap<>(16);

            boolean needskip = false;
            // Sorting by year, version, data type and audit trail puts rows with the same key next
            // to each other, which the skip logic below depends on.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("bgmdDataLockBuildCache",
                    "bgmd_datalock",
                    "year,version,datatype,audittrail,entity,periodinteger",
                    qFilter.toArray(),
                    "year,version,datatype,audittrail")) {

                // Walks one key group at a time and keeps, per key, the lock period of the
                // best-ranked ancestor, unless the target already has its own lock for that key.
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    Long yearId = next.getLong("year");
                    Long versionId = next.getLong("version");
                    Long datatypeId = next.getLong("datatype");
                    Long audittrailId = next.getLong("audittrail");

                    DataLockPageUserSelect currentKey = new DataLockPageUserSelect(yearId, versionId, datatypeId, audittrailId);

                    // A new key starts a new group, so the skip flag from the previous group is
                    // cleared.
                    if (tryKey == null || !tryKey.equals(currentKey)) {
                        needskip = false;
                        tryKey = currentKey;
                    }

                    // Once the target's own row has been seen, the rest of that group is ignored.
                    if (needskip) {
                        continue;
                    }

                    String entityNumber = next.getString("entity");
                    Integer periodinteger = next.getInteger("periodinteger");
                    // The target already holds a lock for this key, so any candidate collected
                    // earlier in the group is dropped and no new row is created for it.
                    if (currentMember.getNumber().equals(entityNumber)) {
                        collectMap.remove(tryKey);
                        needskip = true;
                        continue;
                    }

                    Pair<Integer, Integer> pair = collectMap.get(tryKey);

                    // Entity here is always an ancestor, because the filter admits only ancestors
                    // or the target, and target rows are handled above.
                    index = fatherSortMap.get(entityNumber);

                    // A lower position wins. Example: rows for G (position 1, period 5) then P
                    // (position 0, period 3) give the pair (0, 3).
                    if (pair != null) {
                        Integer oldIndex = pair.getKey();
                        if (index < oldIndex) {
                            collectMap.put(tryKey, new Pair<>(index, periodinteger));
                        }
                    } else {
                        collectMap.put(tryKey, new Pair<>(index, periodinteger));
                    }
                }
            }

            // Builds one new lock row per remaining key, copying the key fields and the chosen
            // period.
            List<DynamicObject> dynamicObjects = new ArrayList<>(16);
            for (Map.Entry<DataLockPageUserSelect, Pair<Integer, Integer>> entry : collectMap.entrySet()) {
                DataLockPageUserSelect key = entry.getKey();
                Pair<Integer, Integer> pair = entry.getValue();

                DynamicObject datalockDoj = BusinessDataServiceHelper.newDynamicObject("bgmd_datalock");
                datalockDoj.set("model", modelId);
                datalockDoj.set("businessmodel", bizModelId);
                datalockDoj.set("year", key.getPeriod());
                datalockDoj.set("version", key.getVersion());
                datalockDoj.set("datatype", key.getDataType());
                datalockDoj.set("audittrail", key.getAuditTrail());
                // The new lock belongs to the paste target, so it takes over the lock period of
                // its closest locked old ancestor.
                datalockDoj.set("entity", currentMember.getNumber());
                datalockDoj.set("periodinteger", pair.getValue());
                dynamicObjects.add(datalockDoj);
            }

            // Only when at least one row was built are the rows saved and the lock entity cache
            // and lock cache for this business model cleared.
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(dynamicObjects)) {
                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                // Drops cached bgmd_datalock data so later reads see the inserted rows.
                BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("bgmd_datalock"));
                // 重置 锁定缓存
                BgmdDataLockCacheHelper.clearDataLock(modelId, bizModelId);
            }
        }
    }
}
