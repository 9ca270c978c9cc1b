/*
 * Runs a two-grid dialog for picking group dimensions. The left grid "entryentity" holds candidate
 * dimensions taken from the "controlUserDefinedDims" parameter. The right grid holds the chosen
 * ones, each with two flags. Clicking a left row copies the whole left selection into the right
 * grid, and the remove and clear buttons undo it. On OK the right rows become a list of
 * GroupDimensionPojo, serialized and compared with the incoming "selGroupUserDefinedDims"; if the
 * non-obo dimension ids changed, a confirmation is asked first. The page cache stores the search
 * cursors and a close flag, which beforeClosed checks so it can send back the original selection
 * when nothing was confirmed.
 */
package kd.epm.eb.formplugin.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.eb.common.dao.rulecontrol.GroupDimensionPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * description: 管控明细分组选择维度
 */
public class ControlRuleGroupSelectDimPlugin extends AbstractFormPlugin implements CellClickListener, RowClickEventListener {

	/**
	 * Control and field keys. Names with the SEL_ prefix are fields of the right grid; the
	 * unprefixed field names belong to the left grid "entryentity".
	 */
	private static final String BTN_OK = "btnok";
	private static final String BTN_CANCEL = "btncancel";
	private static final String DIM_ID = "dimid";
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	private static final String SEL_DIM_ID = "seldimid";
	private static final String SEL_NUMBER = "selnumber";
	private static final String SEL_NAME = "selname";
	private static final String SEL_DESCRIPTION = "seldescription";
	private static final String IS_OBO_DIM = "isobodim";
	private static final String IS_MEMBER_RANGE = "ismemberrange";
	private static final String SEL_ENTRY_ENTITY = "selentryentity";
	/**
	 * Page-cache key. Its value is set to CHANGE_CLOSE_FLAG once data has been returned, so that
	 * beforeClosed does not overwrite that data with the original selection.
	 */
	private static final String CACHE_CHANGE_CLOSE = "cache_change_close";
	/**
	 * Page-cache key that holds the new serialized selection while the confirmation box is open;
	 * confirmCallBack reads it back.
	 */
	private static final String CACHE_SEL_ENTRY_ENTITY = "cache_sel_entry_entity";
	private static final String CHANGE_CLOSE_FLAG = "change_close_flag";
	/**
	 * Callback id of the confirmation shown by returnData, matched in confirmCallBack.
	 */
	private static final String GROUP_MEMBERS_CLEAR = "group_members_clear";
	/**
	 * Compared with MessageBoxClosedEvent.getResultValue() to detect the OK answer.
	 */
	private static final String YES = "Yes";
	private static final String BTN_REMOVE = "btn_remove";
	private static final String BTN_CLEAR_SELECTED = "btn_clearselected";

	private static final String LEFT_SEARCH = "leftsearch";

	private static final String LEFT_UP = "leftup";

	private static final String LEFT_DOWN = "leftdown";

	private static final String RIGHT_SEARCH = "rightsearch";

	private static final String RIGHT_UP = "rightup";

	private static final String RIGHT_DOWN = "rightdown";

	/**
	 * 左侧候选项 - 缓存当前选中的缓存值
	 */
	private static final String CACHE_LEFT_LIST_ROW_INDEX = "cachelistrowindex";


	/**
	 * 右侧已选项 - 缓存当前选中的缓存值
	 */
	private static final String CACHE_RIGHT_LIST_ROW_INDEX = "cacherightlistrowindex";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		// All these button keys are dispatched in click().
		this.addClickListeners(BTN_REMOVE, BTN_CLEAR_SELECTED, BTN_OK, BTN_CANCEL, LEFT_UP, LEFT_DOWN, RIGHT_UP, RIGHT_DOWN);
		final EntryGrid entryGrid = this.getControl("entryentity");
		// A row click on the left grid runs singleMoveRight, so the right grid follows whatever
		// rows are selected on the left.
		entryGrid.addRowClickListener(this);
		final EntryGrid selEntry = this.getControl("selentryentity");
		// Cell clicks on the right grid are watched only for the isobodim checkbox column.
		selEntry.addCellClickListener(this);

		// 左侧维度快速搜索
		Search leftSearch = this.getControl(LEFT_SEARCH);
		// Pressing Enter always searches downward from the left cursor. Empty text shows a hint
		// and does not search.
		leftSearch.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				if(event.getText() == null || "".equals(event.getText())) {
					getView().showTipNotification(ResManager.loadKDString("请输入编码或名称，再按下回车键。", "ControlRuleGroupSelectDimPlugin_4", "epm-eb-formplugin"));
					return;
				}

				searchList(LEFT_SEARCH, event.getText(), true);
			}
		});


		// 右侧维度快速搜索
		Search rightSearch = this.getControl(RIGHT_SEARCH);
		// Same as the left search box, but over the right grid, its fields and its own cursor.
		rightSearch.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				if(event.getText() == null || "".equals(event.getText())) {
					getView().showTipNotification(ResManager.loadKDString("请输入编码或名称，再按下回车键。", "ControlRuleGroupSelectDimPlugin_4", "epm-eb-formplugin"));
					return;
				}

				searchList(RIGHT_SEARCH, event.getText(), true);
			}
		});
	}

	/**
	 * Selects the next match (isDown) or the previous match of searchText, starting next to the
	 * row index cached for that side. The found index is cached, so repeated presses walk through
	 * the matches. Example: with a cached 3 and a downward search, the scan begins at row 4; a
	 * match at row 6 caches "6".
	 */
	protected void searchList(@NotNull String key, String searchText, boolean isDown) {
		String entryKey = "entryentity";
		String rowIndexKey = CACHE_LEFT_LIST_ROW_INDEX;

		String nameFiled = NAME;
		String numberFiled = NUMBER;

		// The right side uses the selected grid, its own cursor key and its selname/selnumber
		// fields.
		if(RIGHT_SEARCH.equals(key)) {
			entryKey = SEL_ENTRY_ENTITY;
			rowIndexKey = CACHE_RIGHT_LIST_ROW_INDEX;

			nameFiled = SEL_NAME;
			numberFiled = SEL_NUMBER;
		}
		DynamicObjectCollection dims = this.getModel().getEntryEntity(entryKey);
		List<Integer> selectRows = new ArrayList<>();

		if(dims != null && !dims.isEmpty()) {
			int selRowIndex = -1;
			// A missing or unparsable cursor value leaves -1, so the scan starts from the first
			// row (down) or the last row (up).
			String selRowIndexText = this.getPageCache().get(rowIndexKey);
			if (StringUtils.isNotEmpty(selRowIndexText)) {
				try {
					selRowIndex = Integer.parseInt(selRowIndexText);
				} catch (Exception e) {
				}
			}
			if(isDown) {
				// A downward scan starts one row past the cursor, or at row 0 when there is no
				// cursor.
				int rowIndex = selRowIndex != -1 ? (selRowIndex + 1) : 0;
				for(int i = rowIndex, dimCount = dims.size(); i < dimCount; i++) {
					DynamicObject dim = dims.get(i);
					if(dim != null && this.equalsSearchText(dim, searchText, nameFiled, numberFiled)) {
						// 缓存当前选中的行
						this.getPageCache().put(rowIndexKey, String.valueOf(i));
						selectRows.add(i);
						break;
					}
				}
			} else {
				// An upward scan starts one row before the cursor, clamped to the last row in case
				// rows were deleted since the cursor was cached. Example: 5 rows and cursor 7 give
				// min(6, 4) = 4. A cursor of 0 gives -1, so the loop does not run.
				int rowIndex = selRowIndex != -1 ? Math.min(selRowIndex - 1, dims.size() - 1) : dims.size() - 1;
				for(int i = rowIndex; i >= 0; i--) {
					DynamicObject dim = dims.get(i);
					if(dim != null && this.equalsSearchText(dim, searchText, nameFiled, numberFiled)) {
						// 缓存当前选中的行
						this.getPageCache().put(rowIndexKey, String.valueOf(i));
						selectRows.add(i);
						break;
					}
				}
			}
		}

		EntryGrid entry = this.getControl(entryKey);
		// No match leaves the cursor unchanged. If the grid already has a selection, the tip says
		// the end or start was reached; otherwise it says nothing matched.
		if(selectRows.isEmpty()) {
			int[] selectedRows = entry.getSelectRows();
			if(selectedRows.length > 0) {
				// 已定位到当前页最后
				if(isDown) {
					getView().showTipNotification(ResManager.loadKDString("当前是最后一条数据。", "ControlRuleGroupAddPlugin_13", "epm-eb-formplugin"), 1000);
				} else {
					// 已定位到第一条
					getView().showTipNotification(ResManager.loadKDString("当前是第一条数据。", "ControlRuleGroupAddPlugin_12", "epm-eb-formplugin"), 1000);
				}
			} else {
				getView().showTipNotification(ResManager.loadKDString("未找到匹配项", "MemberSingleTreeF7_2", "epm-eb-formplugin"), 1000);
			}
		} else {
			if(entry != null) {
				int[] rows = selectRows.stream().mapToInt(x -> x).toArray();
				// Replaces the grid selection with just the matched row.
				entry.selectRows(rows, 0);
			}
		}
	}

	/**
	 * Name is matched case-sensitively and number case-insensitively; empty fields never match.
	 * Example: "abc" matches number "ABC01" but not name "ABC".
	 */
	private boolean equalsSearchText(@NotNull DynamicObject dim, @NotNull String searchTxt, String nameFiled, String numberFiled) {
		String name = dim.getString(nameFiled);
		String number = dim.getString(numberFiled);
		String lowerSearchTxt = searchTxt.toLowerCase();
		return (StringUtils.isNotEmpty(name) && name.contains(searchTxt))
				|| (StringUtils.isNotEmpty(number) && number.toLowerCase().contains(lowerSearchTxt));
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		super.afterCreateNewData(e);
		// The left grid is filled before the right grid; the two share no rows, only dimension
		// ids.
		this.initLeftEntryEntity();
		this.initSelEntryEntity();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Runs after binding, so the left rows whose ids are already in the right grid appear
		// selected.
		setChooseLeftEntryEntity();
	}

	/**
	 * Collects the left row indexes whose dimid is among the right ids, trims the array to the
	 * number found and selects them, with the first one as focus.
	 */
	private void setChooseLeftEntryEntity() {
		int selEntryCount = this.getModel().getEntryRowCount(SEL_ENTRY_ENTITY);
		if (selEntryCount == 0) {
			return;
		}
		List<Long> selDimIds = this.getSelDimIds();
		int[] selRows = new int[selEntryCount];
		int index = 0;
		int entryCount = this.getModel().getEntryRowCount("entryentity");
		for (int i = 0; i < entryCount; i++) {
			Long dimId = (Long) this.getModel().getValue(DIM_ID, i);
			if (selDimIds.contains(dimId)) {
				selRows[index] = i;
				index++;
			}
		}
		// Nothing matched, so the left selection is left untouched.
		if (index == 0) {
			return;
		}
		selRows = Arrays.copyOf(selRows, index);
		EntryGrid entry = this.getControl("entryentity");
		entry.selectRows(selRows, selRows[0]);
	}

	private void initSelEntryEntity() {
		String controlUserDefinedDimsStr = (String) this.getView().getFormShowParameter().getCustomParam("controlUserDefinedDims");
		DynamicObjectCollection controlUserDefinedDims = StringUtils.isNotEmpty(controlUserDefinedDimsStr) ? (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(controlUserDefinedDimsStr) : null;
		// Maps candidate id to its row so names, numbers and descriptions can be looked up per
		// pojo. Collectors.toMap throws on duplicate ids, so the ids must be unique.
		Map<Long, DynamicObject> rowMap = controlUserDefinedDims == null ? new HashMap<>(16) : controlUserDefinedDims.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));

		String selGroupUserDefinedDimsStr = (String) this.getView().getFormShowParameter().getCustomParam("selGroupUserDefinedDims");
		if (StringUtils.isNotEmpty(selGroupUserDefinedDimsStr)) {
			List<GroupDimensionPojo> groupDimensionPojos = (List<GroupDimensionPojo>) SerializationUtils.deSerializeFromBase64(selGroupUserDefinedDimsStr);
			if (CollectionUtils.isNotEmpty(groupDimensionPojos)) {
				// Writes are made between beginInit and endInit, then one updateView pushes the
				// grid to the client.
				this.getModel().beginInit();
				// One row is created per pojo up front. A pojo with a null id, or an id not in the
				// candidates, is skipped and its row stays blank. Example: with 3 pojos where the
				// second id is unknown, row 1 stays empty.
				this.getModel().batchCreateNewEntryRow(SEL_ENTRY_ENTITY, groupDimensionPojos.size());
				for (int i = 0; i < groupDimensionPojos.size(); i++) {
					GroupDimensionPojo groupDimensionPojo = groupDimensionPojos.get(i);
					Long selDimId = groupDimensionPojo.getGroupDim();
					if (selDimId == null) {
						continue;
					}
					DynamicObject dynamicObject = rowMap.get(selDimId);
					if (dynamicObject == null) {
						continue;
					}
					// Only here do the obo and member-range flags come from the pojo; rows added
					// later by addNewSelEntryRow keep the field defaults.
					this.getModel().setValue(SEL_DIM_ID, selDimId, i);
					this.getModel().setValue(SEL_NAME, dynamicObject.getString(NAME), i);
					this.getModel().setValue(SEL_NUMBER, dynamicObject.getString(NUMBER), i);
					this.getModel().setValue(SEL_DESCRIPTION, dynamicObject.getString(DESCRIPTION), i);
					this.getModel().setValue(IS_OBO_DIM, groupDimensionPojo.getOboDim(), i);
					this.getModel().setValue(IS_MEMBER_RANGE, groupDimensionPojo.getMemberRange(), i);
				}
				this.getModel().endInit();
				this.getView().updateView(SEL_ENTRY_ENTITY);
			}
		}
	}

	private void initLeftEntryEntity() {
		String controlUserDefinedDimsStr = (String) this.getView().getFormShowParameter().getCustomParam("controlUserDefinedDims");
		// No parameter, or an empty list, leaves the left grid with no rows.
		if (StringUtils.isNotEmpty(controlUserDefinedDimsStr)) {
			DynamicObjectCollection controlUserDefinedDims = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(controlUserDefinedDimsStr);
			if (controlUserDefinedDims == null || controlUserDefinedDims.isEmpty()) {
				return;
			}
			this.getModel().beginInit();
			// Rows keep the order of the deserialized collection, and the left row index is used
			// as the search cursor.
			this.getModel().batchCreateNewEntryRow("entryentity", controlUserDefinedDims.size());
			for (int i = 0; i < controlUserDefinedDims.size(); i++) {
				DynamicObject dynamicObject = controlUserDefinedDims.get(i);
				this.getModel().setValue(DIM_ID, dynamicObject.getLong("id"), i);
				this.getModel().setValue(NAME, dynamicObject.getString(NAME), i);
				this.getModel().setValue(NUMBER, dynamicObject.getString(NUMBER), i);
				this.getModel().setValue(DESCRIPTION, dynamicObject.getString(DESCRIPTION), i);
			}
			this.getModel().endInit();
			this.getView().updateView("entryentity");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
			case IS_MEMBER_RANGE:
				// Only the first change-set entry is examined.
				int rowIndex = e.getChangeSet()[0].getRowIndex();
				boolean oboDim = (boolean) this.getModel().getValue(IS_OBO_DIM, rowIndex);
				boolean newValue = (boolean) e.getChangeSet()[0].getNewValue();
				// Member range cannot be turned on for a row whose isobodim is off: the value is
				// put back to false without re-firing this handler, and a tip is shown.
				if (!oboDim && newValue) {
					this.getModel().beginInit();
					this.getModel().setValue(IS_MEMBER_RANGE, false, rowIndex);
					this.getModel().endInit();
					this.getView().updateView(SEL_ENTRY_ENTITY);
					this.getView().showTipNotification(ResManager.loadKDString("请逐一打开成员分组，再指定成员范围。",
							"ControlRuleGroupSelectDimPlugin_5", "epm-eb-formplugin"));
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void click(final EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
			case BTN_REMOVE:
				this.singleMoveLeft();
				break;
			case BTN_CLEAR_SELECTED:
				this.allMoveLeft();
				break;
			case BTN_OK:
				this.returnData();
				break;
			case LEFT_UP:
				this.clickSearchUpOrDown(LEFT_SEARCH, false);
				break;
			case LEFT_DOWN:
				this.clickSearchUpOrDown(LEFT_SEARCH, true);
				break;
			case RIGHT_UP:
				this.clickSearchUpOrDown(RIGHT_SEARCH, false);
				break;
			case RIGHT_DOWN:
				this.clickSearchUpOrDown(RIGHT_SEARCH, true);
				break;
			default:
				break;
		}
	}

	/**
	 * The up and down buttons reuse whatever text is in that search box; empty text does nothing.
	 */
	private void clickSearchUpOrDown(String key, boolean isDown) {
		Search search = this.getControl(key);
		if(search == null || StringUtils.isEmpty(search.getSearchKey())) {
			return;
		}

		searchList(key, search.getSearchKey(), isDown);
	}

	private void returnData() {
		int selEntryCount = this.getModel().getEntryRowCount(SEL_ENTRY_ENTITY);
		// Builds one pojo per right row, in grid order, carrying the id, the obo flag and the
		// member-range flag.
		List<GroupDimensionPojo> returnGroupDimensionPojos = new ArrayList<>(selEntryCount);
		for (int i = 0; i < selEntryCount; i++) {
			Long dimId = (Long) this.getModel().getValue(SEL_DIM_ID, i);
			Boolean isOboDim = (Boolean) this.getModel().getValue(IS_OBO_DIM, i);
			Boolean isMemberRange = (Boolean) this.getModel().getValue(IS_MEMBER_RANGE, i);
			GroupDimensionPojo pojo = new GroupDimensionPojo(dimId, isOboDim);
			pojo.setMemberRange(isMemberRange);
			returnGroupDimensionPojos.add(pojo);
		}
		String oldSelGroupUserDefinedDimsStr = (String) this.getView().getFormShowParameter().getCustomParam("selGroupUserDefinedDims");
		String selGroupMembersSizeStr = (String) this.getView().getFormShowParameter().getCustomParam("selGroupMembersSize");
		// Numeric value of the "selGroupMembersSize" custom parameter; only a value above zero
		// allows the confirmation path.
		Long size = IDUtils.toLong(selGroupMembersSizeStr);
		String selGroupUserDefinedDimsStr = SerializationUtils.serializeToBase64(returnGroupDimensionPojos);
		// Comparison is on the serialized strings, so any change of order or of a flag counts as
		// different here, even if checkGroupDimChange later finds no id change.
		if (!StringUtils.equals(oldSelGroupUserDefinedDimsStr, selGroupUserDefinedDimsStr)) {
			// 维度-成员分组变化时，清空原分组成员配置
			if (size > 0L && this.checkGroupDimChange(oldSelGroupUserDefinedDimsStr, selGroupUserDefinedDimsStr)) {
				this.getPageCache().put(CACHE_SEL_ENTRY_ENTITY, selGroupUserDefinedDimsStr);
				this.getView().showConfirm(ResManager.loadKDString("重新选择分组维度将清除当前所有已选择的分组成员，是否继续？", "ControlRuleGroupSelectDimPlugin_2", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(GROUP_MEMBERS_CLEAR, this));
			} else {
				// The flag is set before close() so that beforeClosed leaves this returned data in
				// place.
				this.getPageCache().put(CACHE_CHANGE_CLOSE, CHANGE_CLOSE_FLAG);
				Map<String, String> returnDataMap = new HashMap<>(16);
				returnDataMap.put("groupdimchange", "0");
				returnDataMap.put("returnData", selGroupUserDefinedDimsStr);
				this.getView().returnDataToParent(returnDataMap);
				this.getView().close();
			}
		} else {
			// An identical string sends back the original parameter value unchanged.
			Map<String, String> returnDataMap = new HashMap<>(16);
			returnDataMap.put("groupdimchange", "0");
			returnDataMap.put("returnData", oldSelGroupUserDefinedDimsStr);
			this.getView().returnDataToParent(returnDataMap);
			this.getView().close();
		}
	}

	/**
	 * 判断分组维度选择是否改变
	 *
	 * @param oldSelGroupUserDefinedDimsStr 原分组维度选择序列化字符串
	 * @param selGroupUserDefinedDimsStr    新分组维度选择序列化字符串
	 */
	private boolean checkGroupDimChange(String oldSelGroupUserDefinedDimsStr, String selGroupUserDefinedDimsStr) {
		// Compares only pojos whose getOboDim is false, by id, ignoring order and the member-range
		// flag. Example: old false ids [1,2] against new [2,1] give false; against [1,3] they give
		// true.
		List<GroupDimensionPojo> oldAllGroupDims = StringUtils.isNotEmpty(oldSelGroupUserDefinedDimsStr) ? (List<GroupDimensionPojo>) SerializationUtils.deSerializeFromBase64(oldSelGroupUserDefinedDimsStr) : new ArrayList<>(16);
		List<GroupDimensionPojo> selAllGroupDims = StringUtils.isNotEmpty(selGroupUserDefinedDimsStr) ? (List<GroupDimensionPojo>) SerializationUtils.deSerializeFromBase64(selGroupUserDefinedDimsStr) : new ArrayList<>(16);
		Map<Boolean, List<GroupDimensionPojo>> grpOldGroupDimMap = oldAllGroupDims.stream().collect(Collectors.groupingBy(GroupDimensionPojo::getOboDim));
		Map<Boolean, List<GroupDimensionPojo>> grpGroupDimMap = selAllGroupDims.stream().collect(Collectors.groupingBy(GroupDimensionPojo::getOboDim));
		// 成员分组维度id对应的GroupDimensionPojo数据
		List<GroupDimensionPojo> oldGroupDimensions = grpOldGroupDimMap.get(false);
		List<GroupDimensionPojo> groupDimensions = grpGroupDimMap.get(false);
		if (CollectionUtils.isEmpty(oldGroupDimensions) && CollectionUtils.isEmpty(groupDimensions)) {
			return false;
		}
		if ((CollectionUtils.isEmpty(oldGroupDimensions) && CollectionUtils.isNotEmpty(groupDimensions)) || (CollectionUtils.isNotEmpty(oldGroupDimensions) && CollectionUtils.isEmpty(groupDimensions))) {
			return true;
		}
		// The size check runs first, so getDifferListByMap is only reached with lists of equal
		// length.
		if (oldGroupDimensions.size() != groupDimensions.size()) {
			return true;
		}
		List<Long> oldGroupDimIds = oldGroupDimensions.stream().map(GroupDimensionPojo::getGroupDim).collect(Collectors.toList());
		List<Long> groupDimIds = groupDimensions.stream().map(GroupDimensionPojo::getGroupDim).collect(Collectors.toList());
		List<Long> differList = getDifferListByMap(oldGroupDimIds, groupDimIds);
		if (CollectionUtils.isNotEmpty(differList)) {
			return true;
		}
		return false;
	}

	/**
	 * 比较原成员分组维度和新成员分组维度，返回不同项列表
	 */
	private List<Long> getDifferListByMap(List<Long> oldGroupDimIds, List<Long> groupDimIds) {
		// Marks each old id with count 1. A new id found in the map is bumped; a new id not found
		// is a difference. Old ids still at 1 never appeared among the new ids. Example: old
		// [10,20] and new [20,30] give [30,10].
		List<Long> differList = new ArrayList<>(16);
		Map<Long, Integer> map = new HashMap<>(16);
		for (Long oldGroupDimId : oldGroupDimIds) {
			map.put(oldGroupDimId, 1);
		}
		for (Long groupDimId : groupDimIds) {
			Integer count = map.get(groupDimId);
			if (count == null) {
				differList.add(groupDimId);
			} else {
				map.put(groupDimId, count + 1);
			}
		}
		for (Map.Entry<Long, Integer> entry : map.entrySet()) {
			if (entry.getValue().equals(1)) {
				differList.add(entry.getKey());
			}
		}
		return differList;
	}

	/**
	 * Deletes the selected right rows, then drops the same dimension ids from the left selection
	 * so the two grids stay matched.
	 */
	private void singleMoveLeft() {
		EntryGrid selEntry = this.getControl(SEL_ENTRY_ENTITY);
		if (selEntry == null) {
			return;
		}
		int[] rows = selEntry.getSelectRows();
		if (rows == null || rows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的维度。", "ControlRuleGroupSelectDimPlugin_0", "epm-eb-formplugin"));
			return;
		}
		this.getModel().beginInit();
		List<Long> removeSelDimId = new ArrayList<>(rows.length);
		// Ids are read before deleting, because deleteEntryRows shifts the remaining row indexes.
		for (int row : rows) {
			Long removeSelDim = (Long) this.getModel().getValue(SEL_DIM_ID, row);
			removeSelDimId.add(removeSelDim);
		}
		this.getModel().deleteEntryRows(SEL_ENTRY_ENTITY, rows);
		this.getModel().endInit();
		this.getView().updateView(SEL_ENTRY_ENTITY);
		EntryGrid entryGrid = this.getControl("entryentity");
		int[] selectRows = entryGrid.getSelectRows();
		List<Integer> collect = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
		Iterator<Integer> iterator = collect.iterator();
		while (iterator.hasNext()) {
			Integer next = iterator.next();
			Long dimId = (Long) this.getModel().getValue(DIM_ID, next);
			if (removeSelDimId.contains(dimId)) {
				iterator.remove();
			}
		}
		int[] newSelectRows = new int[collect.size()];
		for (int i = 0; i < collect.size(); i++) {
			newSelectRows[i] = collect.get(i);
		}
		// The left selection is cleared first, then only the rows still valid are reselected, with
		// the first as focus.
		entryGrid.selectRows(new int[0], 0);
		if (newSelectRows.length > 0) {
			entryGrid.selectRows(newSelectRows, newSelectRows[0]);
		}
	}

	/**
	 * Empties the right grid and clears the left selection, so neither side shows a pick.
	 */
	private void allMoveLeft() {
		EntryGrid entryGrid = this.getControl("entryentity");
		entryGrid.selectRows(new int[0], 0);
		this.getModel().deleteEntryData(SEL_ENTRY_ENTITY);
		this.getView().updateView(SEL_ENTRY_ENTITY);
	}

	/**
	 * Makes the right grid match the left selection. Right rows whose id is no longer selected on
	 * the left are deleted, then left-selected ids not yet on the right are appended. Rows already
	 * present keep their flags. An empty left selection clears everything.
	 */
	private void singleMoveRight() {
		EntryGrid entry = this.getControl("entryentity");
		if(entry == null) {
			return;
		}
		int[] rows = entry.getSelectRows();
		if (rows == null || rows.length == 0) {
			this.allMoveLeft();
			return;
		}
		List<Long> selDimIds = getSelDimIds();
		List<Long> chooseLeftDimIds = new ArrayList<>(rows.length);
		for (int i = 0; i < rows.length; i++) {
			Long leftSelDimId = (Long) this.getModel().getValue(DIM_ID, rows[i]);
			chooseLeftDimIds.add(leftSelDimId);
		}
		// Leaves only the right ids that are not selected on the left, which are the rows to
		// delete.
		selDimIds.removeAll(chooseLeftDimIds);
		// 1. 先移除已存在但未选择的
		removeSelEntryByIds(selDimIds);
		// Read again because deleting rows shifted the right grid.
		selDimIds = getSelDimIds();
		this.getModel().beginInit();
		for (int i = 0; i < rows.length; i++) {
			Long leftSelDimId = (Long) this.getModel().getValue(DIM_ID, rows[i]);
			if (!selDimIds.contains(leftSelDimId)) {
				int leftSelRow = rows[i];
				// 2、新增不存在选中项
				this.addNewSelEntryRow(leftSelRow);
			}
		}
		this.getModel().endInit();
		this.getView().updateView(SEL_ENTRY_ENTITY);
	}

	/**
	 * 根据dimIds删除分录的行
	 */
	private void removeSelEntryByIds(List<Long> removeDimIds) {
		// Finds the right rows by matching seldimid against the given ids, then deletes them all
		// in one call and refreshes the grid.
		List<Integer> rows = new ArrayList<>(removeDimIds.size());
		DynamicObjectCollection selDims = this.getModel().getEntryEntity(SEL_ENTRY_ENTITY);
		for (int i = 0, dimCount = selDims.size(); i < dimCount; i++) {
			DynamicObject selDim = selDims.get(i);
			if (removeDimIds.contains(selDim.getLong(SEL_DIM_ID))) {
				rows.add(i);
			}
		}
		int[] rowArray = new int[rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			rowArray[i] = rows.get(i);
		}
		this.getModel().deleteEntryRows(SEL_ENTRY_ENTITY, rowArray);
		this.getView().updateView(SEL_ENTRY_ENTITY);
	}

	/**
	 * Copies id, name, number and description from the left row into a new right row; both flags
	 * keep their field defaults.
	 */
	private void addNewSelEntryRow(int leftSelRow) {
		int newEntryRow = this.getModel().createNewEntryRow(SEL_ENTRY_ENTITY);
		this.getModel().setValue(SEL_DIM_ID, this.getModel().getValue(DIM_ID, leftSelRow), newEntryRow);
		this.getModel().setValue(SEL_NAME, this.getModel().getValue(NAME, leftSelRow), newEntryRow);
		this.getModel().setValue(SEL_NUMBER, this.getModel().getValue(NUMBER, leftSelRow), newEntryRow);
		this.getModel().setValue(SEL_DESCRIPTION, this.getModel().getValue(DESCRIPTION, leftSelRow), newEntryRow);
	}

	@NotNull
	private List<Long> getSelDimIds() {
		int selEntryCount = this.getModel().getEntryRowCount(SEL_ENTRY_ENTITY);
		List<Long> selDimIds = new ArrayList<>(selEntryCount);
		for (int i = 0; i < selEntryCount; i++) {
			Long selDimId = (Long) this.getModel().getValue(SEL_DIM_ID, i);
			selDimIds.add(selDimId);
		}
		return selDimIds;
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String changeClose = this.getPageCache().get(CACHE_CHANGE_CLOSE);
		// Unless OK or the confirmation already returned data, the parent gets the original
		// selection with groupdimchange "0". This covers cancel and the close box.
		if (!StringUtils.equals(changeClose, CHANGE_CLOSE_FLAG)) {
			String selGroupUserDefinedDimsStr = (String) this.getView().getFormShowParameter().getCustomParam("selGroupUserDefinedDims");
			Map<String, String> returnDataMap = new HashMap<>(16);
			returnDataMap.put("groupdimchange", "0");
			returnDataMap.put("returnData", selGroupUserDefinedDimsStr);
			this.getView().returnDataToParent(returnDataMap);
		}
	}

	@Override
	public void cellClick(CellClickEvent cellClickEvent) {
		String fieldKey = cellClickEvent.getFieldKey();
		// Only the isobodim column triggers extra handling.
		switch (fieldKey) {
			case IS_OBO_DIM:
				this.changeIsOboDimRow(cellClickEvent);
				break;
			default:
				break;
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		// Runs the left-to-right sync on every row click, using the grid's current
		// multi-selection.
		this.singleMoveRight();
	}

	/**
	 * If isobodim reads true for the clicked row, member range on that row is reset to false
	 * without firing propertyChanged.
	 */
	private void changeIsOboDimRow(CellClickEvent cellClickEvent) {
		int rowIndex = cellClickEvent.getRow();
		// A negative row index (no data row) is ignored.
		if (rowIndex < 0) {
			return;
		}
		EntryGrid entryGrid = (EntryGrid) cellClickEvent.getSource();
		Boolean isOboDim = (Boolean) entryGrid.getModel().getValue(IS_OBO_DIM, rowIndex);
		if (isOboDim) {
			this.getModel().beginInit();
			this.getModel().setValue(IS_MEMBER_RANGE, false, rowIndex);
			this.getModel().endInit();
			this.getView().updateView(SEL_ENTRY_ENTITY);
			// 更新界面
		}
	}

	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String action = e.getCallBackId();
		switch (action) {
			case GROUP_MEMBERS_CLEAR:
				// Only the OK answer returns the cached new selection with groupdimchange "1" and
				// closes the dialog; any other answer leaves it open for editing.
				if (YES.equals(e.getResultValue())) {
					// 清空成员
					this.getPageCache().put(CACHE_CHANGE_CLOSE, CHANGE_CLOSE_FLAG);
					Map<String, String> returnDataMap = new HashMap<>(16);
					returnDataMap.put("groupdimchange", "1");
					returnDataMap.put("returnData", this.getPageCache().get(CACHE_SEL_ENTRY_ENTITY));
					this.getView().returnDataToParent(returnDataMap);
					this.getView().close();
				}
				break;
			default:
				break;
		}
	}
}
