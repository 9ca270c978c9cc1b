package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.bo.ExamineBaseInfo;
import kd.epm.eb.common.examine.domain.ExamineGroup;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pojo.examine.ExamineModelPojo;
import kd.epm.eb.common.pojo.examine.ExamineRangePojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.TreeNodeUtils;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.qinganalysis.model.DimensionItem;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.olap.service.view.ViewGroupManager;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener,
		DynamicPage, IBillPlugin, CommonMethod, TabSelectListener,TreeNodeClickListener,MainPage,
    CellClickListener, Serializable {

	@Override
	public void afterCreateNewData(EventObject e) {
		try {
			super.afterCreateNewData(e);
			ExamineBaseInfo examineBaseInfo = getExamineBaseInfo();
			String groupId = examineBaseInfo.getGroup();
			// A missing group on the base info falls back to the group id kept in the page cache.
			if (groupId == null) {
				groupId = (String) getPageCache().get("groupId");
			}
			Long modelId = getModelId();
			if (modelId == null) {
				throw new KDBizException(ResManager.loadKDString("体系不存在", "BizModelSelectPlugin_2", "epm-eb-formplugin", new Object[0]));
			}
			String mainDimension = examineBaseInfo.getMainDimension();
			if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(mainDimension)) {
				this.getPageCache().put("maindimension", mainDimension);
				this.getModel().setValue("maindimension", mainDimension);
			}
			this.getModel().setValue("model", modelId);
			this.getView().setVisible(false, new String[] { "spreadap", "formulatemplate", "formulashowname" });
			this.getView().setVisible(false, new String[] { "flexpanelap1" });
			// The main dimension decides whether the view combo is shown. It must be set in the
			// cache and model above before this lookup.
			Dimension dimension = getIModelCacheHelper().getDimension(getMainDimensionNumber());
			if (View.NoViewDimNums.contains(dimension.getNumber())) {
				this.getView().setVisible(false, new String[] { "combofield" });
			} else {
				this.getView().setVisible(true, new String[] { "combofield" });
				initViewList(dimension.getId(), getModelId());
			}
			this.initDimMemberTree(dimension.getNumber());
			this.initExamineBaseInfo(examineBaseInfo);
			// Both caches are reset to empty for a new record.
			this.updataFormulaInfoCache(null);
			this.updateDimRangeCache(null);
			//初始化控件
			CustomControl customControl = (CustomControl)this.getControl("examineformultext");
			JSONObject data = new JSONObject();
			data.put("operate", "rebuildText");
			data.put("data", "");
			customControl.setData(data);
			initDimensionList(modelId);
			initDimList(dimension.getId(), Long.valueOf(modelId.toString()));
			this.showExamineFormulaSetting(OperationStatus.ADDNEW, null);
			this.getView().setVisible(true, new String[] { "ebtemplates" });
			this.getModel().setValue("number", "");
			this.getModel().setValue("group", groupId);
			this.getModel().setValue("mutigroup", new Object[] { groupId });
			this.getModel().setValue("remarkcolor", "red");
			// Clears the dirty flag after defaults are filled, so the defaults alone do not count
			// as user changes.
			this.getModel().setDataChanged(Boolean.FALSE);
			cacheUserdefinedDims();
			ExamineModelPojo examineModelPojo = initExamineModelPojo();
			this.invokeCustom(examineModelPojo, this.getView());
		} catch (KDBizException e2) {
			throw e2;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(
					ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
		}
	}

	/**
	 * 初始化树控件
	 * @param mainDimensionNumber
	 */
	private void initDimMemberTree(String mainDimensionNumber) {
		IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
		Dimension dimension = modelCacheHelper.getDimension(mainDimensionNumber);
		TreeNode rootNode = new TreeNode(null, StringUtils.EMPTY, "root");
		Long viewId;
		// Dimensions without views take their view from the business model's data set. Others use
		// the view chosen in combofield, so initViewList must run first to fill that field.
		if (View.NoViewDimNums.contains(mainDimensionNumber)) {
			viewId = DatasetServiceHelper.getViewIdByBusModelIdOfDim(this.getBizModelId(), dimension.getNumber());
		} else {
			String combofield = (String)this.getModel().getValue("combofield");
			viewId = IDUtils.toLong(combofield);
		}
		Member rootMember = modelCacheHelper.getRootMember(dimension.getNumber(), viewId);
		// 科目维度按数据集构建
		if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
			buildAccountTree(rootNode, this.getBizModelId(), rootMember);
		} else {
			TreeNode tn = buildTreeNode(rootMember, rootNode.getId());
			rootNode.addChild(tn);
		}
		rootNode.setIsOpened(Boolean.TRUE);
		// dimTree
		TreeView accountTree = (TreeView)this.getControl("treeviewap21");
		accountTree.deleteAllNodes();

		// For the AuditTrail dimension only, the tree is cut down to the BudgetOccupation member.
		// If the root has no children or that member is missing, the tree is left unfiltered.
		LambdaUtils.run(() ->{
			if (!SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
				return;
			}

			List<Member> childrenMemberList = rootMember.getChildren();
			if (org.apache.commons.collections4.CollectionUtils.isEmpty(childrenMemberList)) {
				return;
			}

			Member budgetOccupationMember = childrenMemberList.stream()
					.filter(item -> "BudgetOccupation".equals(item.getNumber()))//预算占用
					.findFirst().orElse(null);
			if (budgetOccupationMember == null) {
				return;
			}

			Set<String> filterIdStringSet = new LinkedHashSet<>(16);
			filterIdStringSet.add(ObjUtils.getString(budgetOccupationMember.getId()));
			TreeNodeUtils.filter(rootNode, filterIdStringSet);
		});

		// The filter must run before the node is added, so the control receives the already
		// trimmed tree.
		accountTree.addNode(rootNode);

		List<TreeNode> childrenTreeNodeList = rootNode.getChildren();
		if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(childrenTreeNodeList)) {
			for (TreeNode treeNode : childrenTreeNodeList) {
				treeNode.setIsOpened(true);
			}
		}
		// cache
		F7TreeUtils.cacheTreeNodeData(this.getPageCache(), "treeviewapCacheKey21", rootNode);
		TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam(
				"treeviewap21",
				"treeviewapCacheKey21",
				"treeviewapList21",
				"treeviewapFocus21",
				"treeviewapOldNodeCache21"
		));
		this.getOrCacheTreeNode("treeviewap21", rootNode);
		Label label = (Label)this.getControl("labelap31");
		label.setText(dimension.getName());
	}

	private void initViewList(Long maindimensionidLong, Long modelId) {
		List<Long> views = this.getIModelCacheHelper().getViewGroupViewsByBusModelAndDimNumber(this.getBizModelId(), this.getMainDimensionNumber());
		DynamicObjectCollection dynamicObjects = ViewGroupManager.getInstance().getViewByDimensionId(modelId, maindimensionidLong);
		List<ComboItem> comboItemList = new ArrayList<>(16);
		for (DynamicObject dynamicObject : dynamicObjects) {
			// A null list from the cache means no restriction, and every view of the dimension is
			// offered.
			if (views == null || views.contains(dynamicObject.getLong("id"))) {
				ComboItem comboItem = new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.getString("id"));
				comboItemList.add(comboItem);
			}
		}
		Long viewId = this.getIModelCacheHelper().getViewByBusModelAndDimNumber(this.getBizModelId(), this.getMainDimensionNumber());
		ComboEdit comboEdit = (ComboEdit)this.getControl("combofield");
		comboEdit.setComboItems(comboItemList);
		// A view id of null or 0 means no bound view, and the first listed view is preselected.
		// With no views at all, combofield is left empty.
		if (viewId != null && viewId != 0L) {
			this.getModel().setValue("combofield", viewId);
		} else if (comboItemList.size() > 0) {
			this.getModel().setValue("combofield", comboItemList.get(0).getValue());
		}
	}

	/**
	 * With a null node this reads the cached tree under "<key>_cache"; otherwise it stores the
	 * node and returns null.
	 */
	private TreeNode getOrCacheTreeNode(String treeKeyString, TreeNode treeNode) {
		String cacheKey = treeKeyString + "_cache";
		if (treeNode == null) {
			return F7TreeUtils.getCacheTreeNodeData(this.getPageCache(), cacheKey);
		} else {
			F7TreeUtils.cacheTreeNodeData(this.getPageCache(), cacheKey, treeNode);
			return null;
		}
	}

	//构建科目维度树
	private void buildAccountTree(TreeNode rootTreeNode, Long bizModelIdLong, Member rootAccountMember) {
		Map<Long, List<Member>> dataSetMemberMap = new HashMap<>(16);
		Map<Long, Integer> dataSetIdMinMemberSeqMap = new HashMap<>(16);
		// Without a business model id, or when the root has no children, both maps stay empty. The
		// query then filters on an empty id set and the method returns early, leaving only the
		// bare root.
		if (bizModelIdLong != null && !bizModelIdLong.equals(0L) && rootAccountMember.getChildren() != null) {
			List<Long> dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelIdLong);
			for (Member member : rootAccountMember.getChildrenNotWithCosmic()) {
				// Only children whose data set belongs to this business model are grouped; others
				// are dropped from the tree.
				if (!dataSetIdLongList.contains(member.getDatasetId())) {
					continue;
				}
				dataSetMemberMap.computeIfAbsent(member.getDatasetId(), k -> new ArrayList<>(16)).add(member);
				Integer minMemberSeqInteger = dataSetIdMinMemberSeqMap.get(member.getDatasetId());
				// Keeps the lowest seq seen per data set. Equal or higher seqs are skipped, so the
				// first member with the minimum wins.
				if (minMemberSeqInteger != null && minMemberSeqInteger <= member.getSeq()) {
					continue;
				}
				dataSetIdMinMemberSeqMap.put(member.getDatasetId(), member.getSeq());
			}
		}
		String selectFieldArrayString = "id,name,number";
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(
				"getdataset",
				"eb_dataset",
				selectFieldArrayString,
				new QFilter("id", "in", dataSetMemberMap.keySet()).toArray(),
				null
		)) {
			Map<String, Map<String, Object>> columnMap = DbUtils.getColumnMap(dataSet, selectFieldArrayString, "id");
			if (MapUtils.isEmpty(columnMap)) {
				return;
			}

			// Data sets are ordered by the smallest seq among their members, so a data set whose
			// first member has seq 3 comes before one whose lowest is 5. Data sets with no
			// matching member never reach this list.
			List<Long> dataSetIdLongList = dataSetIdMinMemberSeqMap.entrySet().stream()
					.sorted(Map.Entry.comparingByValue())
					.map(Map.Entry::getKey).collect(Collectors.toList());
			// On the new form every data set node shows the same Account label instead of the data
			// set name.
			String rootNodeText = isNewEbForm() ? SysDimensionEnum.Account.getNumber() + " " + SysDimensionEnum.Account.getChineseName() : null;
			for (Long dataSetIdLong : dataSetIdLongList) {
				// The column map is keyed by the id as a string. A data set id missing from the
				// query result leaves map null, and the name lookup then fails.
				Map<String, Object> map = columnMap.get(ObjUtils.getString(dataSetIdLong));
				TreeNode dataSetTreeNode = new TreeNode(
						rootTreeNode.getId(),
						dataSetIdLong + "_D",
						rootNodeText == null ? ObjUtils.getString(map.get("name")) : rootNodeText
				);
				dataSetTreeNode.setIsOpened(true);
				rootTreeNode.addChild(dataSetTreeNode);

				List<Member> memberList = dataSetMemberMap.get(dataSetIdLong);
				if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberList)) {
					continue;
				}

				memberList = memberList.stream()
						.sorted(Comparator.comparing(BaseCache::getSeq))
						.collect(Collectors.toList());
				for (Member member : memberList) {
					dataSetTreeNode.addChild(buildTreeNode(member, dataSetIdLong.toString()));
				}
			}
		}
	}

	/**
	 * Builds the subtree recursively with children sorted by seq. Each child's parent id is this
	 * member's id as a string.
	 */
	private TreeNode buildTreeNode(Member parentMember, String parentIdString) {
		TreeNode treeNode = new TreeNode(parentIdString,
				String.valueOf(parentMember.getId()),
				parentMember.getNumber() + " " + parentMember.getName()
		);

		List<Member> memberList = parentMember.getChildrenNotWithCosmic();
		if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberList)) {
		    return treeNode;
		}

		memberList = memberList.stream().sorted(Comparator.comparing(BaseCache::getSeq)).collect(Collectors.toList());
        for (Member member : memberList) {
			treeNode.addChild(buildTreeNode(member, treeNode.getId()));
        }
		return treeNode;
	}
	/**
	 * 初始化考核体系基本信息
	 *
	 * @param examineBaseInfo
	 */
	private void initExamineBaseInfo(ExamineBaseInfo examineBaseInfo) {
		this.getModel().setValue("number", examineBaseInfo.getNumber());
		Label shownumber = (Label) this.getControl("shownumber");
		shownumber.setText(examineBaseInfo.getNumber());
		this.getModel().setValue("name", examineBaseInfo.getName());
		Label showname = (Label) this.getControl("showname");
		showname.setText(examineBaseInfo.getName());
		Label showdim = (Label) this.getControl("showdim");
		// The main dimension label is only set when the info carries a main dimension and that
		// dimension resolves in the cache.
		if (StringUtils.isNotBlank(examineBaseInfo.getMainDimension())) {
			this.getModel().setValue("maindimension", examineBaseInfo.getMainDimension());
			this.getPageCache().put("maindimension", examineBaseInfo.getMainDimension());
			Dimension dimension = this.getIModelCacheHelper().getDimension(getMainDimensionNumber());
			if (dimension != null) {
				showdim.setText(dimension.getName());
			}
		}
		Label showstatus = (Label) this.getControl("showstatus");
		// Status is held as the string "true"; any other value, including null, shows as disabled.
		if ("true".equals(examineBaseInfo.getStatus())) {
			showstatus.setText(ResManager.loadKDString("启用", "ApproveTypeListPlugin_14", "epm-eb-formplugin", new Object[0]));
		} else {
			showstatus.setText(ResManager.loadKDString("禁用", "ApproveTypeListPlugin_15", "epm-eb-formplugin", new Object[0]));
		}
		Label showexplain = (Label) this.getControl("showexplain");
		showexplain.setText(examineBaseInfo.getExplain());
		this.getModel().setValue("checkinfluence", examineBaseInfo.getCheckInfluence());
		this.getModel().setValue("ebtemplates", examineBaseInfo.getEbtemplates());
		this.getModel().setValue("applytemplates", examineBaseInfo.getApplyTemplates());
		this.getModel().setValue("explain", examineBaseInfo.getExplain());
		this.getModel().setValue("status", examineBaseInfo.getStatus());
		this.getModel().setValue("templatetype", examineBaseInfo.getTemplateType());
	}

	/**
	 * 获取全部维度
	 */
	private List<DimensionItem> getAllDims(Long dataSetId, Long bizModel){
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
		List<Dimension> dimensionList = null;
		// Precedence is data set first, then business model, then all dimensions. A 0 id counts as
		// absent.
		if (null != dataSetId && dataSetId != 0L){ //应用已选数据集展示维度
			dimensionList = modelCacheHelper.getDimensionList(dataSetId);
		} else if (null != bizModel && bizModel != 0L){ // 应用已关联体系展示维度
			dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModel);
		} else {  //显示全部维度
			dimensionList = modelCacheHelper.getDimensionList();
		}
		List<DimensionItem> dimensionItems = dimensionList.stream().map(d -> new DimensionItem(d.getId(),d.getName(),d.getNumber(),d.getMemberModel(),d.getSeq(),"flexpanelap13")).collect(Collectors.toList());
		return dimensionItems;
	}

	/**
	 * 初始化编辑页面添加考核组织、维度范围信息。
	 * @return ExamineModelPojo
	 */
	private ExamineModelPojo initExamineModelPojo() {
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
		ExamineModelPojo examineModelPojo = new ExamineModelPojo();
		examineModelPojo.setRemarkColor("red");
		examineModelPojo.setShowType("1");

		List<ExamineRangePojo> examineDimensionExamineRangePojoList = new ArrayList<>();
		examineModelPojo.setExamineDimensionExamineRangePojoList(examineDimensionExamineRangePojoList);

		String mainDimensionNumber = getMainDimensionNumber();
		// Adds default ranges only for the system dimensions that are not the main one. Metric
		// defaults to the Money member with ONLY range, and Account gets an empty condition list.
		if (!SysDimensionEnum.Metric.getNumber().equals(mainDimensionNumber)) {
			examineDimensionExamineRangePojoList.add(LambdaUtils.get(() -> {
				ExamineRangePojo examineRangePojo = new ExamineRangePojo();
				examineRangePojo.setNameString(SysDimensionEnum.Metric.getChineseName());
				examineRangePojo.setNumberString(SysDimensionEnum.Metric.getNumber());
				List<MemberCondition> memberConditionList = new ArrayList<>();
				examineRangePojo.setExamineRangeMemberConditionList(memberConditionList);
				memberConditionList.add(LambdaUtils.get(() -> {
					MemberCondition memberCondition = new MemberCondition();
					//默认使用Money度量
					Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(),
							null, "Money");
					// If no Money member exists, an empty condition is still added.
					if (member != null) {
						memberCondition.setId(member.getId().toString());
						memberCondition.setName(member.getName());
						memberCondition.setNumber(member.getNumber());
						memberCondition.setRange(String.valueOf(RangeEnum.ONLY.getIndex()));
					}
					return memberCondition;
				}));
				return examineRangePojo;
			}));
		}

		if (!SysDimensionEnum.Account.getNumber().equals(mainDimensionNumber)) {
			examineDimensionExamineRangePojoList.add(LambdaUtils.get(() -> {
				ExamineRangePojo examineRangePojo = new ExamineRangePojo();
				examineRangePojo.setNameString(SysDimensionEnum.Account.getChineseName());
				examineRangePojo.setNumberString(SysDimensionEnum.Account.getNumber());
				List<MemberCondition> memberConditionList = new ArrayList<>();
				examineRangePojo.setExamineRangeMemberConditionList(memberConditionList);
				return examineRangePojo;
			}));
		}

		DynamicObjectCollection rows = (DynamicObjectCollection) this.getModel().getValue("mutigroup");
		// Groups are taken from the mutigroup rows set earlier in afterCreateNewData, deduplicated
		// by id.
		Set<Long> ids = rows.stream().map(x -> x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
		Set<ExamineGroup> examineGroups = ExamineServiceImpl.getInstance().listExamineGroupByIds(this.getModelId(), ids);
		examineModelPojo.setExamineGroupExamineRangePojoList(examineGroups);
		return examineModelPojo;
	}

	/**
	 * Reads the main dimension from the page cache, else from the model field, and writes it back
	 * to the cache. A value split on "-" yields its second part, so "12-Entity" gives "Entity"; a
	 * value without "-" or a blank value falls back to the Account dimension number.
	 */
	private String getMainDimensionNumber() {
		String maindimension = this.getPageCache().get("maindimension");
		if (StringUtils.isBlank(maindimension)) {
			maindimension = (String) this.getModel().getValue("maindimension");
		}
		if (!StringUtils.isBlank(maindimension)) {
			this.getPageCache().put("maindimension", maindimension);
			String[] s = maindimension.split("-");
			if (s != null && s.length > 1) {
				return s[1];
			}
		}
		return SysDimensionEnum.Account.getNumber();
	}
	
}
