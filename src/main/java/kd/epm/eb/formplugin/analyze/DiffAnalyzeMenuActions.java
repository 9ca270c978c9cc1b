/*
 * Drives the right-click menu and row and column grouping of a difference-analysis spreadsheet, as
 * default methods mixed into a plugin that supplies the view, spread manager, selector and scheme.
 * Each drill handler passes a dimension number to drillDimemsion. That method finds the member to
 * drill from the selected row's cell member, then from its upper-dimension parents, and last from
 * the matching F7 field. It then refreshes the scheme, collapses the row and runs
 * DrillRowDimCommand. handleCellClick rebuilds the drill menu under a fresh name on each click and
 * sorts its sub-items into shown and hidden lists. Non-preset dimensions reach the ten slot
 * handlers through page-cache pairs that getDrillDimensionSubMenuItems writes, so it must run
 * before any slot handler fires.
 */
package kd.epm.eb.formplugin.analyze;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.analyze.command.CollapseColChildCommand;
import kd.epm.eb.formplugin.analyze.command.CollapseRowChildCommand;
import kd.epm.eb.formplugin.analyze.command.DrillRowDimCommand;
import kd.epm.eb.formplugin.analyze.command.ExpandColChildCommand;
import kd.epm.eb.formplugin.analyze.command.ExpandRowChildCommand;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

/**
 * Every method here is a default method that calls getView, getSpreadManager, getSpreadSelector,
 * getSchemeConfig and similar methods inherited from the extended interfaces. An implementing
 * plugin therefore gets all menu behaviour just by supplying those methods.
 */
public interface DiffAnalyzeMenuActions extends IDiffAnalyzePlugin,DiffAnalyzePluginConstant {

	/**
	 * Fields of an interface are implicitly public static final, so this one logger is shared by
	 * every implementing plugin.
	 */
	Log log = LogFactory.getLog(DiffAnalyzeMenuActions.class);

	/**
	 * The menu event argument is ignored here and in the other fixed drill handlers; only the
	 * system dimension number chosen by the method matters.
	 */
	default void drillDimensionEntity( Object o) { // drill on entity dimension
		drillDimemsion(SysDimensionEnum.Entity.getNumber());
	}

	default void drillDimensionAuditTrail( Object o) { // drill on audittrail dimension
		drillDimemsion(SysDimensionEnum.AuditTrail.getNumber());
	}

	default void drillDimensionChangeType( Object o) { // drill on changetype dimension
		drillDimemsion(SysDimensionEnum.ChangeType.getNumber());
	}

	default void drillDimensionAccount( Object o) {  // drill on account dimension
		drillDimemsion(SysDimensionEnum.Account.getNumber());
	}

	/**
	 * Slot handlers look up the page-cache key equal to their own name, which
	 * getDrillDimensionSubMenuItems maps to "drillDimension" plus the dimension number. A null
	 * lookup makes drillUserDefinded do nothing.
	 */
	default void drillDimensionUserDefined0( Object o) { // drill on userdefined dimension
		drillUserDefinded(getView().getPageCache().get("drillDimensionUserDefined0"));
	}

	default void drillDimensionUserDefined1( Object o) { // drill on userdefined dimension
		drillUserDefinded(getView().getPageCache().get("drillDimensionUserDefined1"));
	}

	default void drillDimensionUserDefined2( Object o) { // drill on userdefined dimension
		drillUserDefinded(getView().getPageCache().get("drillDimensionUserDefined2"));
	}

	default void drillDimensionUserDefined3( Object o) { // drill on userdefined dimension
		drillUserDefinded(getView().getPageCache().get("drillDimensionUserDefined3"));
	}

	default void drillDimensionUserDefined4( Object o) { // drill on userdefined dimension
		drillUserDefinded(getView().getPageCache().get("drillDimensionUserDefined4"));
	}

	default void drillDimensionUserDefined5( Object o) { // drill on userdefined dimension
		drillUserDefinded(getView().getPageCache().get("drillDimensionUserDefined5"));
	}

	default void drillDimensionUserDefined6( Object o) { // drill on userdefined dimension
		drillUserDefinded(getView().getPageCache().get("drillDimensionUserDefined6"));
	}

	default void drillDimensionUserDefined7( Object o) { // drill on userdefined dimension
		drillUserDefinded(getView().getPageCache().get("drillDimensionUserDefined7"));
	}

	default void drillDimensionUserDefined8( Object o) { // drill on userdefined dimension
		drillUserDefinded(getView().getPageCache().get("drillDimensionUserDefined8"));
	}

	default void drillDimensionUserDefined9( Object o) { // drill on userdefined dimension
		drillUserDefinded(getView().getPageCache().get("drillDimensionUserDefined9"));
	}

	/**
	 * The payload must be a map whose "cell" entry holds r, c and groupNodeType. Column 0 means a
	 * row group and any other column means a column group; type 1 expands direct children, type 2
	 * collapses, and any other type only refreshes the scheme. Example: {r:5, c:0,
	 * groupNodeType:1} expands row 5.
	 */
	default void groupNodeChange(Object o) {
		if(o instanceof Map){
			Map<String,Object> d =  (Map<String,Object>)o;
			Map<String,Integer> cellMap =(Map<String,Integer>) d.get("cell");
			if(cellMap != null) {
				// Each of r, c and groupNodeType must be present, because the Integer is unboxed
				// to int here; only KDBizException is caught below.
				int r = cellMap.get("r");
				int c = cellMap.get("c");
				int groupNodeType = cellMap.get("groupNodeType");
				boolean isRow = c == 0;
				try{
					// Metadata is refreshed from the current scheme config before any command
					// runs, and the method returns quietly when canRefreshCellData rejects the
					// result.
					DiffAnalyzeScheme scheme = refreshMetas(getSchemeConfig());
					if (!canRefreshCellData(scheme)) {
						return;
					}
					IDiffAnalyzeSpreadManager spreadManager = this.getSpreadManager();
					// The plugin's dimension views and the fresh scheme are pushed into the spread
					// manager first, so the commands below read the current settings.
					spreadManager.getDimemsionViews().putAll(this.getDimensionViews());
					this.getSpreadManager().setDiffAnalyzeScheme(scheme);
					if(isRow){
						if(groupNodeType == 1){ // expand
							new ExpandRowChildCommand(r, RangeEnum.DIRECTSUB_EXCLUDE.getIndex(), this.getSpreadManager(), scheme).execute(this);
						}else if(groupNodeType == 2){ // collapse
							new CollapseRowChildCommand(r, this.getSpreadManager(), this.getspreadContainer()).execute(this);
						}
					}else{
						if(groupNodeType == 1){ // expand
							new ExpandColChildCommand(c, RangeEnum.DIRECTSUB_EXCLUDE.getIndex(), this.getSpreadManager(), scheme).execute(this);
						}else if(groupNodeType == 2){ // collapse
							new CollapseColChildCommand(c, this.getSpreadManager(), this.getspreadContainer(),this.getSchemeConfig()).execute(this);
						}
					}
				}catch (KDBizException ex){
					log.error(ex);
					this.getView().showErrorNotification(ex.getMessage());
				}
			}
		}
	}

	/**
	 * Turns a cached menu key back into a dimension number by removing the prefix, e.g.
	 * "drillDimensionProject" becomes "Project". The literal prefix has no regex metacharacters,
	 * so replaceFirst acts as a plain text replace.
	 */
	default void drillUserDefinded(String subMenuKey) {
		if(subMenuKey != null){
			String dimNumber = subMenuKey.replaceFirst("drillDimension","");
			drillDimemsion(dimNumber);
		}
	}

	/**
	 * The drill always anchors on the selection's start row and reads the row-header member at
	 * column 0, whatever column was clicked.
	 */
	default void  drillDimemsion(String dimNumber){
		SpreadSelector selector = this.getSpreadSelector();
		if(selector != null && dimNumber != null){
			int row = selector.getStartRow();
			DiffCellDimMember cellDimMember = this.getCellDimMember(row, 0);
			if(cellDimMember != null) {
				String memNumber = null;
				if (dimNumber.equals(cellDimMember.getDimNumber())) {
					memNumber = cellDimMember.getMemNumber();
				}
				// Walks up the chain of upper-dimension parents and stops at the first one in the
				// wanted dimension, so the nearest ancestor wins.
				if(memNumber == null) { // 从上级维度成员中查找该维度的成员
					while (cellDimMember.getUpperDimParent() != null) {
						cellDimMember = cellDimMember.getUpperDimParent();
						if(dimNumber.equals(cellDimMember.getDimNumber())) {
							memNumber = cellDimMember.getMemNumber();
							break;
						}
					}
				}
				// Last resort: the member comes from the "number" of the value held in the F7
				// field mapped to this dimension.
				if(memNumber == null) {
					DynamicObject dynamicObject = (DynamicObject) this.getView().getModel().getValue(this.getF7KeyDimMap().get(dimNumber));
					memNumber = dynamicObject.getString("number");

				}
				DiffAnalyzeScheme scheme = refreshMetas(getSchemeConfig());
				if (!canRefreshCellData(scheme)) {
					return;
				}
				IDiffAnalyzeSpreadManager spreadManager = this.getSpreadManager();
				spreadManager.setDiffAnalyzeScheme(scheme);
				// Collapses the selected row before drilling. collapseChild acts only when the
				// selection is a row-dimension cell and handles its own KDBizException.
				collapseChild(null);
				try {
					Map<String, Long> dimensionViews = getDimensionViews();
					spreadManager.getDimemsionViews().putAll(dimensionViews);
					// Drills the chosen dimension under the same row with the direct-subordinate
					// range; business errors are logged and shown as a notification.
					new DrillRowDimCommand(row, dimNumber, memNumber, RangeEnum.DIRECTSUB_EXCLUDE.getIndex(), spreadManager, scheme).execute(this);
				} catch (KDBizException ex) {
					log.error(ex);
					this.getView().showErrorNotification(ex.getMessage());
				}
			}
		}
	}

	/**
	 * Acts only on a row-dimension cell whose member is not a leaf. Unlike groupNodeChange, it
	 * does not copy dimension views or the scheme into the spread manager first.
	 */
	default void expandChild(Object o) {     // expand child members
		SpreadSelector selector = this.getSpreadSelector();
		if(isClickRowDimCell(selector)){
			DiffCellDimMember cellDimMember = this.getCellDimMember(selector.getStartRow(), selector.getStartCol());
			if(cellDimMember != null && !cellDimMember.isIsleaf()){
				try{
					DiffAnalyzeScheme scheme = refreshMetas(getSchemeConfig());
					if (!canRefreshCellData(scheme)) {
						return;
					}
					new ExpandRowChildCommand(selector.getStartRow(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex(), this.getSpreadManager(), scheme).execute(this);
				}catch (KDBizException ex){
					log.error(ex);
					this.getView().showErrorNotification(ex.getMessage());
				}
			}
		}
	}

	/**
	 * Collapses the children of the selected row without refreshing the scheme; a null selector or
	 * a non-row-dimension cell does nothing.
	 */
	default void collapseChild(Object o) { // collapse current dimension
		SpreadSelector selector = this.getSpreadSelector();
		if(selector != null){
			if(isClickRowDimCell(selector)){
				try{
					new CollapseRowChildCommand(selector.getStartRow(), this.getSpreadManager(),this.getspreadContainer()).execute(this);
				}catch (KDBizException ex){
					log.error(ex);
					this.getView().showErrorNotification(ex.getMessage());
				}
			}
		}
	}

	/**
	 * Column 0 reads the row member list by row index, and any other column reads the column
	 * member list by column index, but only on row 0. Example: (3,0) gives row member 3, (0,4)
	 * gives column member 4, and (2,4) gives null.
	 */
	default DiffCellDimMember getCellDimMember(int row, int col) {
		IDiffAnalyzeSpreadManager spreadManager = this.getSpreadManager();
		if(col == 0) {
			if(spreadManager.getRowCellDimMembers() != null && row < spreadManager.getRowCellDimMembers().size()) {
				return  spreadManager.getRowCellDimMembers().get(row);
			}
		} else {
			if(row == 0 && spreadManager.getColCellDimMembers() != null && col < spreadManager.getColCellDimMembers().size()) {
				return  spreadManager.getColCellDimMembers().get(col);
			}
		}
		return null;
	}

	/**
	 * 设置系统默认右键菜单项
	 */
	default void setContextMenus() {
		// 设置默认右键菜单
		SpreadContainer spreadContainer = this.getspreadContainer();
		// Passing true removes any earlier drill menu and registers it again under a newly
		// generated name, with one sub-item per drillable dimension.
		spreadContainer.addContextMenuItems(getDrillDimensionMenuItem(true),
				ResManager.loadKDString("钻取维度", "DiffAnalyzePlugin_11", "epm-eb-formplugin"),
				getDrillDimensionSubMenuItems(), new ContextMenuWorkArea().setViewport(true));
		spreadContainer.addContextMenuItems("drillDown", ResManager.loadKDString("钻取下级", "DiffAnalyzePlugin_12", "epm-eb-formplugin"),
				new ContextMenuWorkArea().setViewport(true));

		// 隐藏默认右键菜单
		spreadContainer.hideContextMenuItems(Lists.newArrayList(ContextMenuItemsEnum.INSERTROWMANY,
				ContextMenuItemsEnum.INSERTCOLUMNMANY, ContextMenuItemsEnum.INSERTROWS,
				ContextMenuItemsEnum.HIDEROWS, ContextMenuItemsEnum.UNHIDEROWS, ContextMenuItemsEnum.INSERTCOLUMNS,
				ContextMenuItemsEnum.DELETEROWS, ContextMenuItemsEnum.DELETECOLUMNS, ContextMenuItemsEnum.CLEARCONTENTS,
				ContextMenuItemsEnum.CUT, ContextMenuItemsEnum.COPY, ContextMenuItemsEnum.PASTE,
				ContextMenuItemsEnum.PASTEOPTIONS, ContextMenuItemsEnum.PASTEALL, ContextMenuItemsEnum.PASTEFORMULA,
				ContextMenuItemsEnum.PASTEVALUES, ContextMenuItemsEnum.PASTEFORMATTING,
				ContextMenuItemsEnum.PASTEVALUESFORMATTING, ContextMenuItemsEnum.PASTEFORMULAFORMATTING,
				ContextMenuItemsEnum.SORT, ContextMenuItemsEnum.INSERTCOMMENT, ContextMenuItemsEnum.RICHTEXT,
				ContextMenuItemsEnum.INSERTCOPIEDCELLS, ContextMenuItemsEnum.INSERTCUTCELLS,
				ContextMenuItemsEnum.CELLSFORMAT, ContextMenuItemsEnum.DELETEROWORCOLUMNS,
				ContextMenuItemsEnum.SLICERSORTASCEND, ContextMenuItemsEnum.SLICERSORTDESCEND,
				ContextMenuItemsEnum.INSERTROWORCOLUMNS), Lists.newArrayList());

		// Locks these toolbar items; the empty second list unlocks none.
		this.getspreadContainer().lockToolbarItems(
				Lists.newArrayList(ToolBarItemsEnum.SWITCHVIEW, ToolBarItemsEnum.LOCKCELLS,ToolBarItemsEnum.SETTING,ToolBarItemsEnum.UPLOADFILE,ToolBarItemsEnum.INSERTROWANDCOL), new ArrayList<>());
	}

	/**
	 * Entity, AuditTrail, ChangeType, Account and every non-preset dimension become sub-items.
	 * Preset ones are named from their number, while non-preset ones take slot names in iteration
	 * order. Example: non-preset A then B get slots 0 and 1, and cache entries map
	 * "drillDimensionUserDefined0" to "drillDimensionA" and back.
	 */
	default List<Map<String,Object>> getDrillDimensionSubMenuItems() {
		List<Map<String,Object>> subMenus = new LinkedList<>();
		int userDimIndex = 0;
		for( Dimension dimension : this.getAllDimension()) {
			if(SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber()) ||
					SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber()) ||
					SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber()) ||
					SysDimensionEnum.Account.getNumber().equals(dimension.getNumber()) ||
					!dimension.isPreset()){
				Map<String,Object> drillDimension = new HashMap<>();
				if(dimension.isPreset()){
					drillDimension.put("name","drillDimension" + dimension.getNumber());
				}else{
					drillDimension.put("name","drillDimensionUserDefined" + userDimIndex);
					this.getView().getPageCache().put("drillDimensionUserDefined" + userDimIndex,"drillDimension" + dimension.getNumber());
					// The post-increment comes after both cache writes, so the forward and reverse
					// entries use the same slot index.
					this.getView().getPageCache().put("drillDimension" + dimension.getNumber(),"drillDimensionUserDefined" + userDimIndex++);
				}
				drillDimension.put("text", dimension.getName());
				subMenus.add(drillDimension);
			}
		}
		return subMenus;
	}

	/**
	 * Returns the current drill menu name from the page cache, or "drillDimension" when none is
	 * stored. With reCreate, the old menu is deleted and a time-stamped name is stored, so the
	 * caller must add the menu again under that name.
	 */
	default String getDrillDimensionMenuItem(boolean reCreate) {
		String drillDimensionMenuItem = this.getView().getPageCache().get("DrillDimensionMenuItem");
		if(drillDimensionMenuItem == null) {
			drillDimensionMenuItem = "drillDimension";
		}
		if(reCreate) {
			this.getspreadContainer().deleteContextMenuItems(new String[]{drillDimensionMenuItem});
			drillDimensionMenuItem ="drillDimension" + System.currentTimeMillis(); // 删除旧菜单后以新名称重新添加
			this.getView().getPageCache().put("DrillDimensionMenuItem", drillDimensionMenuItem);
		}
		return drillDimensionMenuItem;
	}

	/**
	 * Uses the same filter as getDrillDimensionSubMenuItems but returns the Dimension objects
	 * without writing the page cache.
	 */
	default List<Dimension> getDrillDimensionList() {
		return getAllDimension().stream()
				.filter(e -> SysDimensionEnum.Entity.getNumber().equals(e.getNumber()) ||
						SysDimensionEnum.AuditTrail.getNumber().equals(e.getNumber()) ||
						SysDimensionEnum.ChangeType.getNumber().equals(e.getNumber()) ||
						SysDimensionEnum.Account.getNumber().equals(e.getNumber()) ||
						!e.isPreset()).collect(Collectors.toList());
	}

	/**
	 * Rebuilds the drill menu on each click and sorts every drillable dimension into the hide or
	 * show list. The menu is re-added only when at least one dimension is shown.
	 */
	default void handleCellClick(SpreadSelector selector){
		if(selector != null){
			SpreadContainer spreadContainer = this.getspreadContainer();
			List<MenuItem> hideItems = new ArrayList<>(16);
			List<MenuItem> showItems = new ArrayList<>(16);
			String menuName_drillDim = this.getDrillDimensionMenuItem(true);
			boolean display_drillDim = false;
			if(isClickRowDimCell(selector)){
				addToMenuItems(hideItems, "drillDown",null);
				addToMenuItems(hideItems, "drillUp",null);

				Map<String,String> f7KeyDimMap = getF7KeyDimMap();
				Set<String> schemeDims = this.getSchemeDims();
				String f7Key = null;
				String childDim = null;
				DiffCellDimMember cellDimMember = this.getCellDimMember(selector.getStartRow(), selector.getStartCol());
				// If the next row's parent matches this cell's dimension and member, that row is a
				// child already drilled under this one, and its dimension is recorded as childDim.
				DiffCellDimMember nextCellDimMember = this.getCellDimMember(selector.getStartRow() + 1, selector.getStartCol());
				if(nextCellDimMember != null && nextCellDimMember.getParent() != null && nextCellDimMember.getParent().getDimNumber().equals(cellDimMember.getDimNumber()) && nextCellDimMember.getParent().getMemNumber().equals(cellDimMember.getMemNumber())){
					childDim = nextCellDimMember.getDimNumber();
				}
				if(cellDimMember != null) {
					// Collects this cell's dimension and each upper-dimension parent; putIfAbsent
					// keeps the nearest member when a dimension repeats.
					Map<String,DiffCellDimMember> rowCellDimMap = new HashMap<>();
					String dimNumber = cellDimMember.getDimNumber();
					rowCellDimMap.put(cellDimMember.getDimNumber(), cellDimMember);
					while (cellDimMember.getUpperDimParent() != null) {
						cellDimMember = cellDimMember.getUpperDimParent();
						rowCellDimMap.putIfAbsent(cellDimMember.getDimNumber(), cellDimMember);
					}
					String currentColDim = null;
					IDiffAnalyzeSpreadManager spreadManager = getSpreadManager();
					if(spreadManager != null && spreadManager.getColDimension() != null){
						currentColDim = spreadManager.getColDimension().getNumber();
					}
					// Checks run in order: the column dimension and the already-drilled child
					// dimension are hidden. A dimension on the row path shows only if its member
					// is not a leaf. Any other dimension is hidden when it belongs to the scheme,
					// and otherwise shows only if its F7 member exists and is not a leaf.
					for(Dimension dimension : getDrillDimensionList()){
						if(currentColDim != null && currentColDim.equals(dimension.getNumber())){ // 当前列维度
							addToMenuItems(hideItems, menuName_drillDim,
									getDrillDimensionSubMenuItem(dimension));
						}else if(childDim != null && childDim.equals(dimension.getNumber())){ // 当前行维度成员的下级维度
							addToMenuItems(hideItems, menuName_drillDim,
									getDrillDimensionSubMenuItem(dimension));
						}else if(rowCellDimMap.containsKey(dimension.getNumber())){//可以钻取维度
							if(rowCellDimMap.get(dimension.getNumber()).isIsleaf()){//无钻取必要：当前维度是否可继续钻取
								addToMenuItems(hideItems, menuName_drillDim,
										getDrillDimensionSubMenuItem(dimension));
							}else{
								addToMenuItems(showItems, menuName_drillDim,
										getDrillDimensionSubMenuItem(dimension));
								display_drillDim = true;
							}
						} else { //非可以钻取维度
							f7Key = f7KeyDimMap.get(dimension.getNumber());
							if(schemeDims != null && schemeDims.contains(dimension.getNumber())){ // 不可钻取维度
								addToMenuItems(hideItems, menuName_drillDim,getDrillDimensionSubMenuItem(dimension));
							}else{
								DynamicObject dynamicObject = (DynamicObject) this.getView().getModel().getValue(f7Key);
								Member member = null;
								if(dynamicObject != null){
									// The member is looked up in the dimension view that the
									// spread manager holds for this dimension, by the F7 value's
									// number.
									member = this.getModelCacheHelper().getMember(dimension.getNumber(), getSpreadManager().getDimemsionViews().get(dimension.getNumber()), dynamicObject.getString("number"));
								}
								if(dimension.getNumber().equals(dimNumber)//是不是当前单元格的维度
										|| member == null || member.isLeaf()){ // 成员不存在或是叶子节点
									addToMenuItems(hideItems, menuName_drillDim,getDrillDimensionSubMenuItem(dimension)); // 隐藏不存在可钻取子节点维度
								}else {//不是叶子节点
									addToMenuItems(showItems, menuName_drillDim,getDrillDimensionSubMenuItem(dimension)); // 添加可钻取子节点维度
									display_drillDim = true;
								}
							}
						}
					}
				}
			}else{
				addToMenuItems(hideItems, "drillDown",null);
				addToMenuItems(hideItems, "drillUp",null);
				addToMenuItems(hideItems, menuName_drillDim,null);
				displayDimInfoOnStatusBar(selector);
			}
			// The context menu is changed only when some item was sorted. The drill menu deleted
			// at the start of this method is added back only when a sub-item is shown.
			if(hideItems.size() > 0 || showItems.size() > 0) {
				if(display_drillDim) {
					spreadContainer.addContextMenuItems(menuName_drillDim,
							ResManager.loadKDString("钻取维度", "DiffAnalyzePlugin_11", "epm-eb-formplugin"),
							getDrillDimensionSubMenuItems(), new ContextMenuWorkArea().setViewport(true));
				}
				spreadContainer.hideShowContextMenuItems(hideItems, showItems);
			}
		}
	}

	/**
	 * Reads a JSON set of F7 keys from the page cache; an empty or absent value gives the
	 * immutable Collections.EMPTY_SET.
	 */
	default Set<String> getVisibleF7Keys() {
		String key = this.getView().getPageCache().get("VISIBLE_F7KEYS");
		if(StringUtils.isNotEmpty(key)){
			return SerializationUtils.fromJsonString(key, Set.class);
		}
		return Collections.EMPTY_SET;
	}

	/**
	 * Preset dimensions get a name built from their number. Non-preset ones read the slot name
	 * cached by getDrillDimensionSubMenuItems; a null dimension gives null.
	 */
	default String getDrillDimensionSubMenuItem(Dimension dimension) {
		if(dimension != null) {
			if (dimension.isPreset()) {
				return "drillDimension" + dimension.getNumber();
			} else {
				return this.getView().getPageCache().get("drillDimension" + dimension.getNumber());
			}
		}
		return null;
	}

	/**
	 * Keeps one MenuItem per name and appends sub-items to it. Example: adding ("m","a") then
	 * ("m","b") gives one item "m" with sub-items a and b, and a null sub-item name adds only the
	 * top-level item.
	 */
	default void addToMenuItems(List<MenuItem> menuItems, String menuName, String subMenuName) {
		if(menuItems == null || menuName == null) {
			return;
		}
		MenuItem _menuItem = null;
		for(MenuItem m : menuItems) {
			if(menuName.equals(m.getName())) {
				_menuItem = m;
				break;
			}
		}
		if(_menuItem == null) {
			_menuItem = new MenuItem(menuName);
			menuItems.add(_menuItem);
		}
		if(_menuItem != null && subMenuName != null) {
			_menuItem.addSubMenuItem(new MenuItem(subMenuName));
		}
	}
}
