package kd.epm.eb.formplugin.decompose.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.business.decompose.service.DecomposeTaskService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.DecDimensionUtil;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.decompose.entity.DecDimension;
import kd.epm.eb.common.decompose.entity.DecomposeAgentEnum;
import kd.epm.eb.common.decompose.entity.DecomposeConstant;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeType;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections.CollectionUtils;

public class DecomposeTaskPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, ItemClickListener,
		TreeNodeClickListener, RowClickEventListener, TabSelectListener, CellClickListener, BeforeF7SelectListener {

	private DecomposeTaskService decomposeTaskService = DecomposeTaskService.getInstance();

	private DataDecomposeService dataDecomposeService = DataDecomposeService.getInstance();

	private static final Log log = LogFactory.getLog(DataDecomposeService.class);

	/**
	 * Returns true as soon as one listed child has a non-zero tab_change. An empty list returns
	 * false.
	 */
	private boolean hasNoZeroChild(DynamicObjectCollection entryEntity, List<Integer> children) {
		if (children.isEmpty()) {
			return false;
		}
		boolean hasNotZero = false;
		for (int i : children) {
			DynamicObject child = entryEntity.get(i);
			if (BigDecimal.ZERO.compareTo(child.getBigDecimal("tab_change")) != 0) {
				hasNotZero = true;
				break;
			}
		}
		return hasNotZero;
	}

	private DecDimension getDecDimension() {
		return JSON.parseObject(getPageCache().get("thisDecDimensionCache"), DecDimension.class);
	}

	private void enableTreeEntryEntityCell(int rootIndex, boolean isAll) {
		DecDimension decDimension = this.getDecDimension();
		String decomposeAgent = (String) this.getModel().getValue("decompose_agent");
		int startIndex = 0;
		if (!isAll)
			startIndex = rootIndex;
		DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("tree_entryentity");
		IFormView view = this.getView();
		// When not isAll, the scan starts at rootIndex and stops at the next row with pid 0 that
		// is not this root. This relies on each root's subtree following it contiguously.
		for (int i = startIndex; i < entryEntitys.size(); i++) {
			DynamicObject obj = entryEntitys.get(i);
			Long pid = obj.getLong("pid");
			Long id = obj.getLong("id");
			if (pid.longValue() == 0L && !isAll) {
				Long rootId = ((DynamicObject) entryEntitys.get(startIndex)).getLong("id");
				if (!id.equals(rootId))
					return;
			}
			// A finished decomposition locks every row, and root rows are always locked.
			if (DecomposeStatus.DONE.getValue().equals(decDimension.getStatus())) {
				obj.set("issueflag", "0");
			} else if (pid.longValue() == 0L) {
				obj.set("issueflag", "0");
			} else {
				String srcdimensionjson = obj.getString("tab_dimensionjson");
				Map<String, String> memberMap = this.decomposeTaskService.stringtoMap(srcdimensionjson);
				List<Integer> children = getAllChildrenIndex(entryEntitys, id, i);
				// Rows without children keep their existing issueflag. A parent row is locked if
				// any child already carries a non-zero change.
				if (!children.isEmpty()) {
					if (isEntityDimLeaf(memberMap)
							&& !StringUtils.equals(decDimension.getDimNumber(), SysDimensionEnum.Entity.getNumber())) {
						obj.set("issueflag", "0");
					} else if (hasNoZeroChild(entryEntitys, children)) {
						obj.set("issueflag", "0");
					} else {
						obj.set("issueflag", "1");
					}
				}
			}
			String issueFlag = obj.getString("issueflag");
			// Locked rows lose all three editable cells. Which cell stays editable on an open row
			// depends on the scheme type and the decompose agent.
			if (!"1".equals(issueFlag)) {
				view.setEnable(Boolean.valueOf(false), i, new String[] { "tab_change", "tab_result", "tab_ratio" });
			} else if (pid.longValue() != 0L) {
				if (DecomposeSchemeType.TARGET.getValue().equals(getSchemeType())) {
					if (DecomposeAgentEnum.INPUT.getValue().equals(decomposeAgent)) {
						view.setEnable(Boolean.valueOf(false), i, new String[] { "tab_result", "tab_ratio" });
						view.setEnable(Boolean.valueOf(true), i, new String[] { "tab_change" });
					} else if (DecomposeAgentEnum.RATIO.getValue().equals(decomposeAgent)) {
						view.setEnable(Boolean.valueOf(false), i, new String[] { "tab_result", "tab_change" });
						view.setEnable(Boolean.valueOf(true), i, new String[] { "tab_ratio" });
					} else if (DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent)
							|| DecomposeAgentEnum.AVG.getValue().equals(decomposeAgent)) {
						view.setEnable(Boolean.valueOf(false), i, new String[] { "tab_result", "tab_change",
								"tab_ratio" });
					}
				} else if (DecomposeSchemeType.ADJUST.getValue().equals(getSchemeType())) {
					view.setEnable(Boolean.valueOf(true), i, new String[] { "tab_change", "tab_result" });
				}
			}
		}
		view.updateView("tree_entryentity");
	}

	/**
	 * 按分解维度的成员编码索引分解记录
	 */
	private Map<String, DynamicObject> decLogArrayToMap(DynamicObjectCollection childRows, String dimension) {
		// If two records share the same member number, the later one overwrites the earlier.
		Map<String, DynamicObject> map = new HashMap<>(16);
		for (DynamicObject log : childRows) {
			String srcdimensionjson = log.getString("srcdimensionjson");
			JSONObject srcdimensionJsonObject = JSON.parseObject(srcdimensionjson);
			map.put(srcdimensionJsonObject.getString(dimension), log);
		}
		return map;
	}

	/**
	 * 获取成员在维度视图下的直接下级成员，按序号排序
	 *
	 * @param dimNumber   维度编码
	 * @param numberNumber 上级成员编码
	 * @return 维度成员集合
	 */
	public List<Member> getChildrenByView(IModelCacheHelper modelCacheContext, String dimNumber, String numberNumber) {
		// An unknown member yields an empty list, not null.
		Long viewId = getViewId(dimNumber);
		Member member1 = modelCacheContext.getMember(dimNumber, viewId, numberNumber);
		if (member1 != null) {
			return member1.getChildrenNotWithCosmic().stream().sorted(Comparator.comparing(BaseCache::getSeq))
					.collect(Collectors.toList());
		}
		return new ArrayList<>(10);
	}

	private void expendOneLevel(List<DecomposeTreeNode> decomposeTreeNodes, IModelCacheHelper modelCacheContext,
								List<Member> members, Map<String, String> memberMap,
								DecomposeTreeNode decomposeTreeNode, BigDecimal tabValue, boolean loadAll,
								DecDimension decDimension, String decomposeAgent, String schemeType,
								Map<String, Long> dimViewMap) {
		int level = decomposeTreeNode.getLevel();
		// Beyond the maximum tree level, children are loaded only when everything is requested.
		if (!loadAll && level >= DecomposeConstant.TREE_MAX_LEVEL.intValue())
			return;
		level++;
		Long pid = decomposeTreeNode.getId();
		DynamicObjectCollection childRows = this.decomposeTaskService.queryDecLogsByPid(pid);
		// Only the root row (pid 0) gets totals. A root with no saved child records starts with a
		// change of zero.
		if (decomposeTreeNode.getPid().longValue() == 0L) {
			if (childRows.size() == 0)
				decomposeTreeNode.setTabChange(BigDecimal.ZERO);
			if (DecomposeSchemeType.ADJUST.getValue().equals(schemeType)) {
				BigDecimal totalValue = this.decomposeTaskService.getValueFromOlap(memberMap, modelCacheContext,
						dimViewMap);
				BigDecimal pendingtrial = getNewAmount(totalValue);
				decomposeTreeNode.setTabPendingtrial(pendingtrial);
				decomposeTreeNode.setTabResult(getNewAmount(totalValue));
			} else if (DecomposeSchemeType.TARGET.getValue().equals(schemeType)) {
				// The root ratio is change * 100 / value, kept to 15 decimal places. For example,
				// a change of 250 against a value of 1000 gives 25.
				BigDecimal divide = decomposeTreeNode.getTabChange().multiply(new BigDecimal(100))
						.divide(decomposeTreeNode.getTabValue(), 15, RoundingMode.HALF_UP);
				decomposeTreeNode.setTabRatio(divide);
				BigDecimal lastTotalAmount = null;
				if (DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent)) {
					lastTotalAmount = getLastPeriodAmount(decomposeTreeNode.getSrcdimensionjson(), modelCacheContext,
							dimViewMap);
					if (BigDecimal.ZERO.compareTo(lastTotalAmount) != 0)
						decomposeTreeNode.setLastPeriod(getNewAmount(lastTotalAmount));
				}
				// lastTotalAmount is non-null only under LAST_PERIOD, and the short-circuit keeps
				// compareTo from seeing null. In these cases the whole root value is decomposed,
				// at a ratio of 100.
				if ((DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent)
						&& BigDecimal.ZERO.compareTo(lastTotalAmount) != 0)
						|| DecomposeAgentEnum.AVG.getValue().equals(decomposeAgent)) {
					decomposeTreeNode.setTabChange(decomposeTreeNode.getTabValue());
					decomposeTreeNode.setTabRatio(new BigDecimal(100));
				}
			}
		}
		Map<String, DynamicObject> logMap = decLogArrayToMap(childRows, decDimension.getDimNumber());
		Map<String, BigDecimal> memberValueMap = new HashMap<>(16);
		Long datasetId = DecDimensionUtil.getDatasetId(modelCacheContext, memberMap);
		List<Map<String, String>> memberMaps = new ArrayList<>(members.size());
		Set<Long> logIds = new HashSet<>(members.size());
		// This filters the caller's list in place, dropping skip-aggregation members, offset-entry
		// members and, for ADJUST, disabled members. Child lists are filtered the same way before
		// recursion.
		for (Iterator<Member> iterator = members.iterator(); iterator.hasNext(); ) {
			Member e = iterator.next();
			if ((DecomposeSchemeType.ADJUST.getValue().equals(schemeType) && e.isDisable())
					|| StringUtils.equals(e.getAggType(), AggOprtEnum.SKIP.getSign())
					|| e.getNumber().endsWith("offsetentry")) {
				iterator.remove();
			}
		}
		List<String> noBudgetMember = new ArrayList<>(16);
		for (Member member1 : members) {
			// This is a copy, so the previous-period substitution below does not leak into the
			// shared memberMap.
			Map<String, String> memberMap1 = new HashMap<>(memberMap);
			memberMap1.put(decDimension.getDimNumber(), member1.getNumber());
			if (DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent)
					&& DecomposeSchemeType.TARGET.getValue().equals(schemeType)) {
				memberMap1 = this.decomposeTaskService.getLastMember(memberMap1);
				String lastPeriod = memberMap1.get(SysDimensionEnum.BudgetPeriod.getNumber());
				if (lastPeriod != null) {
					Member lastPeriodMember = modelCacheContext.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),
							Long.valueOf(0L), lastPeriod);
					if (lastPeriodMember == null)
						noBudgetMember.add(lastPeriod);
				}
			}
			memberMaps.add(memberMap1);
			DynamicObject logObj = logMap.get(member1.getNumber());
			if (logObj != null)
				logIds.add(logObj.getLong("id"));
		}
		DynamicObjectCollection dynamicObjects = this.decomposeTaskService.queryDecLogsByPids(logIds);
		// logIds now holds the ids of nodes that have saved child records. Only those nodes are
		// expanded further unless loadAll is set.
		logIds = (Set<Long>) dynamicObjects.stream().map(e -> e.getLong("pid")).collect(Collectors.toSet());
		// If any previous-period member is missing, only a tip is shown and no values are queried.
		// All last-period amounts then default to zero.
		if (!noBudgetMember.isEmpty()) {
			getView().showTipNotification(ResManager.loadResFormat("上一年期间成员%1不存在", "DecomposeTaskPlugin_58", "epm-eb-formplugin", new Object[]{String.join("、", noBudgetMember)}));
		} else if (DecomposeSchemeType.ADJUST.getValue().equals(schemeType) || DecomposeAgentEnum.LAST_PERIOD.getValue()
				.equals(decomposeAgent)) {
			memberValueMap = this.dataDecomposeService.queryValues(decDimension.getDimNumber(), datasetId, memberMaps,
					modelCacheContext, dimViewMap);
		}
		BigDecimal lastParentAmount = getNewSaveAmount(decomposeTreeNode.getLastPeriod());
		BigDecimal parentAmount = getNewSaveAmount(decomposeTreeNode.getTabChange());
		BigDecimal parentAmountRemain = parentAmount;
		BigDecimal currentTotalAmount = getNewSaveAmount(tabValue);
		Integer firstHasLastDataIndex = null;
		for (int i = 0; i < members.size(); i++) {
			Member childMember = members.get(i);
			// memberMap is shared with the recursive calls, which overwrite this same key. It must
			// be reset here for every child and serialized before recursing.
			memberMap.put(decDimension.getDimNumber(), childMember.getNumber());
			DecomposeTreeNode treeNode = new DecomposeTreeNode();
			decomposeTreeNodes.add(treeNode);
			treeNode.setPid(pid);
			treeNode.setLevel(level);
			treeNode.setSrcdimensionjson(JSON.toJSONString(memberMap));
			treeNode.setTabDecdim1(childMember.getName());
			treeNode.setTabAggoprt(childMember.getAggType());
			treeNode.setIssueflag("1");
			treeNode.setIsgroupnode(false);
			treeNode.setDisable(getDisableStr(childMember));
			BigDecimal change = BigDecimal.ZERO;
			DynamicObject logObj = logMap.get(childMember.getNumber());
			// Saved records keep their id, so the logIds lookup below matches them. Unsaved rows
			// get a fresh global id.
			long id;
			if (logObj != null) {
				id = logObj.getLong("id");
				change = logObj.getBigDecimal("change");
			} else {
				id = GlobalIdUtil.genGlobalLongId();
			}
			treeNode.setId(Long.valueOf(id));
			treeNode.setTabChange(getNewAmount(change));
			if (DecomposeSchemeType.ADJUST.getValue().equals(schemeType)) {
				BigDecimal pendingtrial = memberValueMap.getOrDefault(childMember.getNumber(), BigDecimal.ZERO);
				treeNode.setTabPendingtrial(getNewAmount(pendingtrial));
				treeNode.setTabResult(getNewAmount(pendingtrial.add(change)));
			} else if (DecomposeSchemeType.TARGET.getValue().equals(schemeType)) {
				// The ratio is left unset when either the change or the total is zero.
				if (BigDecimal.ZERO.compareTo(change) != 0 && BigDecimal.ZERO.compareTo(currentTotalAmount) != 0)
					treeNode.setTabRatio(change.multiply(new BigDecimal(100)).divide(currentTotalAmount, 15,
							RoundingMode.HALF_UP));
				if (DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent)) {
					BigDecimal lastPeriodAmount = BigDecimal.ZERO;
					if (SysDimensionEnum.BudgetPeriod.getNumber().equals(decDimension.getDimNumber())) {
						lastPeriodAmount = memberValueMap.getOrDefault(
								DecomposeTaskService.getInstance().getLastBudgetPeriod(childMember.getNumber()),
								BigDecimal.ZERO);
					} else {
						lastPeriodAmount = memberValueMap.getOrDefault(childMember.getNumber(), BigDecimal.ZERO);
					}
					BigDecimal currentPeriodAmount = BigDecimal.ZERO;
					if (BigDecimal.ZERO.compareTo(lastParentAmount) != 0) {
						// The index is taken right after this node is added and before its subtree
						// is expanded, so it points at this child, never at one of its
						// descendants.
						if (firstHasLastDataIndex == null)
							firstHasLastDataIndex = Integer.valueOf(decomposeTreeNodes.size() - 1);
						// A child's share of the parent change follows its share of last period.
						// For example, a parent of 1000 with a last period of 400 and a child last
						// period of 100 gives 250. If the parent's last period is zero, every
						// child gets zero and no remainder is applied.
						currentPeriodAmount = parentAmount.multiply(lastPeriodAmount).divide(lastParentAmount, 15,
								RoundingMode.HALF_UP);
						parentAmountRemain = parentAmountRemain.subtract(currentPeriodAmount);
					}
					treeNode.setTabChange(getNewAmount(currentPeriodAmount));
					treeNode.setLastPeriod(getNewAmount(lastPeriodAmount));
					// Ratios divide by tabValue, which is passed down unchanged through the
					// recursion, so every level's ratio is relative to the root total rather than
					// the direct parent.
					BigDecimal divide = currentPeriodAmount.multiply(new BigDecimal(100)).divide(currentTotalAmount, 15,
							RoundingMode.HALF_UP);
					treeNode.setTabRatio(divide);
				} else if (DecomposeAgentEnum.AVG.getValue().equals(decomposeAgent)) {
					if (firstHasLastDataIndex == null)
						firstHasLastDataIndex = Integer.valueOf(decomposeTreeNodes.size() - 1);
					BigDecimal apportionValue = parentAmount.divide(BigDecimal.valueOf(members.size()), 15,
							RoundingMode.HALF_UP);
					parentAmountRemain = parentAmountRemain.subtract(apportionValue);
					treeNode.setTabChange(getNewAmount(apportionValue));
					BigDecimal divide = apportionValue.multiply(new BigDecimal(100)).divide(currentTotalAmount, 15,
							RoundingMode.HALF_UP);
					treeNode.setTabRatio(divide);
				}
			}
			List<Member> children = new ArrayList<>(10);
			// A node is marked as a group only if it lies below the maximum level and has children
			// left after filtering.
			if (!childMember.isLeaf() && level < DecomposeConstant.TREE_MAX_LEVEL.intValue()) {
				children = getChildrenByView(modelCacheContext, decDimension.getDimNumber(), childMember.getNumber());
				for (Iterator<Member> iterator = children.iterator(); iterator.hasNext(); ) {
					Member e = iterator.next();
					if ((DecomposeSchemeType.ADJUST.getValue().equals(schemeType) && e.isDisable())
							|| StringUtils.equals(e.getAggType(), AggOprtEnum.SKIP.getSign())
							|| e.getNumber().endsWith("offsetentry"))
						iterator.remove();
				}
				if (children.size() > 0)
					treeNode.setIsgroupnode(true);
			}
			if (loadAll || logIds.contains(Long.valueOf(id))) {
				if (!childMember.isLeaf() && level < DecomposeConstant.TREE_MAX_LEVEL.intValue())
					treeNode.setExpand(true);
				if (CollectionUtils.isNotEmpty(children))
					expendOneLevel(decomposeTreeNodes, modelCacheContext, children, memberMap, treeNode, tabValue,
							loadAll, decDimension, decomposeAgent, schemeType, dimViewMap);
			}
		}
		// Any rounding remainder is added to the first child that received a share, so the
		// children's changes still sum to the parent's change. For example, AVG with a parent of
		// 100 and 3 children gives 33.333333333333333 each, and the missing 0.000000000000001 goes
		// to the first child.
		if (parentAmountRemain.compareTo(BigDecimal.ZERO) != 0 && firstHasLastDataIndex != null) {
			DecomposeTreeNode remainNode = decomposeTreeNodes.get(firstHasLastDataIndex.intValue());
			remainNode.setTabChange(remainNode.getTabChange().add(getNewAmount(parentAmountRemain)));
		}
	}

	private String getDisableStr(Member member) {
		String disable;
		if (member.isDisable()) {
			disable = ResManager.loadKDString("禁用", "MemberListF7_7", "epm-eb-formplugin", new Object[0]);
		} else {
			disable = ResManager.loadKDString("启用", "MemberListF7_8", "epm-eb-formplugin", new Object[0]);
		}
		return disable;
	}

	private Map<String, DynamicObject> getFromPid(DynamicObject[] dynamicObjects, Long pid, String dimNumber) {
		// Collectors.toMap throws IllegalStateException if two rows under this pid share the same
		// member number.
		return Arrays.stream(dynamicObjects).filter(o -> pid.equals(o.getLong("pid")))
				.collect(Collectors.toMap(e -> {
					String srcdimensionjson = e.getString("srcdimensionjson");
					Map<String, String> srcdimensionMap = decomposeTaskService.stringtoMap(srcdimensionjson);
					return srcdimensionMap.get(dimNumber);
				}, e -> e));
	}

}
