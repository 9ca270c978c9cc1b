package kd.epm.eb.formplugin.analyze;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.EntryGridOperate;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.userremember.service.UserRememberService;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.ebcommon.common.MessageConstant;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.analyze.command.CollapseColChildCommand;
import kd.epm.eb.formplugin.analyze.command.CollapseRowChildCommand;
import kd.epm.eb.formplugin.analyze.command.ExpandColChildCommand;
import kd.epm.eb.formplugin.analyze.command.ExpandRowChildCommand;
import kd.epm.eb.formplugin.analyze.command.ShowFormCommand;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.listener.ISpreadBaseSupport;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;

public class DiffAnalyzePlugin extends AbstractFormPlugin
		implements ISpreadBaseSupport, SpreadActionListener, ClickListener, BeforeF7SelectListener, AfterF7SelectListener,
		IDiffAnalyzePlugin, DiffAnalyzeMenuActions, DiffAnalyzePluginConstant, CellClickListener, RowClickEventListener {
	private static final Log log = LogFactory.getLog(DiffAnalyzePlugin.class);


	private Map<String, String> dimNamesMap=null;
	private Map<String, String> dimCtrlKeyMap = null;

	private Set<String> hideDimensions = null;

	
	/**
	 * 控件itemClick处理逻辑
	 *
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// Every button except exit is validated first. If check() reports a problem, the click is
		// dropped, so exit still works on an invalid form.
		if(!"btn_exit".equals(key)) {
			this.verify();
			if(this.check()) { return; }
		}

		switch (key) {
		case "btn_refresh":
			clickBtnOK();
			break;
		case "btn_byaudittrail":
		case "btn_byentity":
		case "btn_bybudgetperiod":
		case "btn_byversion":
		case "btn_bydatatype":
		case "btn_bychangetype":
		case "btn_bycurrency":
		case "btn_byinternalcompany":
		case "btn_bymetric":
		case "btn_byaccount":
		case "btn_bycustomize1":
		case "btn_bycustomize2":
		case "btn_bycustomize3":
		case "btn_bycustomize4":
		case "btn_bycustomize5":
		case "btn_bycustomize6":
		case "btn_bycustomize7":
		case "btn_bycustomize8":
		case "btn_bycustomize9":
			// The column dimension only switches when the scheme metadata allows a cell refresh.
			// In edit mode the choice is also cached as the default column dimension.
			if(canRefreshCellData(refreshMetas(this.getSchemeConfig()))) {
				switchColDimension(key);
				if(isEditSchemeMode()){
					// The cache key is derived from the button key. For example, "btn_byentity"
					// looks up "entity" in dimCtrlKeyMap.
					String dimNumber = getDimCtrlKeyMap().get(key.replaceAll("btn_by",""));
					setCache("def_col_dimension",dimNumber);
				}
			}
			break;
		case "btn_savescheme":
		case "btn_saveschemeas":
			// Save and save-as check different rights. Save needs the edit-scheme right on
			// eb_diffanalysis, while save-as needs addnew on eb_executeanalyselist.
			if(key.equals("btn_savescheme")){
				checkPermission("eb_diffanalysis" , "btn_editscheme");
			} else if(key.equals("btn_saveschemeas")){
				checkPermission("eb_executeanalyselist" , "btn_addnew");
			}
			new ShowFormCommand(key).execute(this);
			break;
		case "btn_editscheme":
			onOffEditSchemeMode(true);
			break;
		case "btn_canceleditscheme":
			onOffEditSchemeMode(false);
			break;
		case "btn_setaccountroot":
			if(getSpreadSelector() == null) {
				break;
			}
				
			int row = getSpreadSelector().getStartRow();
				
			// Column 0 holds the row header, so the start row's member there is the root
			// candidate. Only a member of the current row dimension is accepted.
			DiffCellDimMember cellDimMember = this.getCellDimMember(row, 0);
			if(cellDimMember != null)  {
				if(cellDimMember.getDimNumber() != null && cellDimMember.getDimNumber().equals(getCurrentRowDimension())) {
					this.setAccountRoot(cellDimMember.getMemNumber());
					this.updateControlText("btn_setaccount", ResManager.loadKDString("作为根","DiffAnalyzePlugin_48","epm-eb-formplugin",new Object[0]));
					this.refreshSpread();
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("被钻取的维度成员不能作为根成员。", "DiffAnalyzePlugin_52", "epm-eb-formplugin", new Object[] {}));
				}
			}
			break;
		case "btn_clearaccountroot":
			this.setAccountRoot(null);
			this.updateControlText("btn_setaccount", ResManager.loadKDString("显示全部","DiffAnalyzePlugin_49","epm-eb-formplugin",new Object[0]));
			this.refreshSpread();
			break;
		case "btn_expendrow":
			SpreadSelector selector = this.getSpreadSelector();
			if(selector != null) {
				DiffAnalyzeScheme diffAnalyzeScheme = this.refreshMetas(this.getSchemeConfig());
                if(this.canRefreshCellData(diffAnalyzeScheme)) {
                    // A selection starting in column 0 is a row header and expands that row. Any
                    // other column expands that column.
                    boolean isRow = (selector.getStartCol() == 0);
                    if(isRow) {
                        new ExpandRowChildCommand(selector.getStartRow(),RangeEnum.ALL_EXCLUDE .getIndex(), getSpreadManager(), diffAnalyzeScheme).execute(this);
                    } else {
                        new ExpandColChildCommand(selector.getStartCol(), RangeEnum.ALL_EXCLUDE.getIndex(), getSpreadManager(), diffAnalyzeScheme).execute(this);
                    }
                }
			}
			break;
		case "btn_shrinkrow":
			SpreadSelector selector1 = this.getSpreadSelector();
			if(selector1 != null) {
                // The same column-0 rule decides between collapsing a row and collapsing a column.
                boolean isRow = (selector1.getStartCol() == 0);
				if(isRow) {
                    new CollapseRowChildCommand(selector1.getStartRow(), getSpreadManager(), getspreadContainer()).execute(this);
				} else {
					new CollapseColChildCommand(selector1.getStartCol(), getSpreadManager(), getspreadContainer(), getSchemeConfig()).execute(this);
				}
			}
			break;
		case "btn_exit":
			// Exit skips validation and only records the user's row and column sizes.
			this.getUserDefinedRowColSize();
			break;
		case "displaysetting":
			new ShowFormCommand(key).execute(this);
			break;
		case "btn_export":
			exportSpread();
			break;
		case "btn_share":
			new ShowFormCommand(key).execute(this);
			break;
		default:
			break;
		}
	}

	private void cacheMemberDisplayType(int memberDisplayType) {
		getPageCache().put("MemberDisplayType", String.valueOf(memberDisplayType));
	}

	private int getMemberDisplayType() {
		String str = getPageCache().get("MemberDisplayType");
		// The display type is cached as a string and defaults to NAME when absent.
		if(str != null) {
			return Integer.parseInt(str);
		}
		return MemberDisplayTypeEnum.NAME.getIndex();
	}

	protected void onOffEditSchemeMode(boolean isOn){
		this.setCache("IS_EDIT_SCHEME_MODE", Boolean.toString(isOn));
		this.setControlVisible(isOn);

		if(isOn) {
			DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue("analyzescheme");
			if (dynamicObject == null) {
				throw new KDBizException(ResManager.loadKDString("请选择分析方案。", "DiffAnalyzePlugin_7","epm-eb-formplugin", new Object[0]));
			}
			// The scheme is reloaded by id on entering edit mode, and the cached row dimension is
			// cleared before its config is displayed.
			DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.valueOf(dynamicObject.getLong("id")), "eb_diffanalyzescheme");
			if(object == null) {
				throw new KDBizException(ResManager.loadKDString("未找到相关数据。", "DiffAnalyzePlugin_17","epm-eb-formplugin", new Object[0]));
			}
			this.setCachedRowDimension(null);
			Set<String> schemeDims = this.displaySchemeConfig(object);
			initSchemeDimpool(schemeDims);
			this.cacheSchemeDims(schemeDims);
			this.setControlDraggable();
		}else {
			Set<String> schemeDims = this.getSchemeDims();
			if(schemeDims == null || schemeDims.isEmpty()) {
				this.getView().setVisible(false, new String[]{"entryentity1panel"});
			}
			// A cached row dimension means the layout was changed in edit mode. The spread
			// manager, page panel and spread are then rebuilt; otherwise only the cell data is
			// refreshed.
			if(StringUtils.isNotEmpty(getCachedRowDimension())) {
				// 恢复原始状态
				this.setCachedRowDimension(null);
				this.cacheSchemeDims(null);
				this.hideDimensions = null;
				this.resetSpreadManager();
				this.refreshPageViewPanel(true);
				this.refreshSpread();
			}else{
				this.refreshCellData();
			}
			this.updateByWhichDimLabel(getCurrentColDimension());
		}

	}

	protected void initSchemeDimpool(Set<String> schemeDims){
		this.dimNamesMap = this.getDimNamesMap();
		this.dimCtrlKeyMap = this.getDimCtrlKeyMap();
		this.dimNamesMap = this.getDimNamesMap();
		String rowDim = this.getCurrentRowDimension();
		Set<String> invisible_dimKeys = new HashSet<>(16);//不可见的维度
		Set<String> visible_dimKeys  = new HashSet<>(16);//可见的维度

		// The current row dimension never appears in the page pool.
		invisible_dimKeys.add("ebf7_page_" + dimCtrlKeyMap.get(rowDim));
		if(schemeDims != null){
			for(String schemeDim : schemeDims){
				// Scheme dimensions without a control key fall back to the lowercased dimension
				// number as suffix.
				if(StringUtils.isNotEmpty(dimCtrlKeyMap.get(schemeDim))) {
					invisible_dimKeys.add("ebf7_page_" + dimCtrlKeyMap.get(schemeDim));
				}else{
					invisible_dimKeys.add("ebf7_page_" + schemeDim.toLowerCase());
				}
			}
		}
		((Container) this.getControl("dimpoolpanel")).getItems().forEach(item -> {
			// Pool items prefixed "ebf7_page_" whose suffix is not a key of dimCtrlKeyMap are
			// hidden. Every other item is shown, including controls without the prefix.
			if (item.getKey().startsWith("ebf7_page_")
					&& !dimCtrlKeyMap.containsKey(item.getKey().replaceAll("ebf7_page_", ""))) {
				invisible_dimKeys.add(item.getKey());
			} else {
				visible_dimKeys.add(item.getKey());
			}
		});

		String customDim = "ebf7_page_customize";
		Set<String> visible_dimKeys_custom  = new HashSet<>(16);//可见的维度
		Set<String> visible_dimKeys_common  = new HashSet<>(16);//可见的维度 - 非客制化维度

		visible_dimKeys.forEach(k->{
			if(k.startsWith(customDim)){
				visible_dimKeys_custom.add(k);
			}else if(k.startsWith("ebf7_page_")){
				visible_dimKeys_common.add(k);
			}
		});

		//初始化页面客制化维度名称  map-key: ctrlkey value: 客制化中文名称
		if(visible_dimKeys_custom.size() > 0){
			for( String ctrlKey : visible_dimKeys_custom ){
				// Custom dimension captions are filled only when empty, so text already in the
				// field is kept.
				if (StringUtils.isEmpty((String) this.getModel().getValue(ctrlKey))) {
					this.getModel().setValue(ctrlKey, dimNamesMap.get(dimCtrlKeyMap.get(ctrlKey.replaceAll("ebf7_page_",""))));
				}
			}
			this.getView().updateView("dimpoolpanel");
		}

		//初始化页面common维度名称  map-key: ctrlkey value: 常用维度中文名称
		Lang lang = RequestContext.getOrCreate().getLang();
		// Common dimension captions are overwritten only for non-Chinese sessions.
		if(Lang.zh_CN!=lang){
			if(visible_dimKeys_common.size() > 0){
				for( String ctrlKey : visible_dimKeys_common ){
					this.getModel().setValue(ctrlKey, dimNamesMap.get(dimCtrlKeyMap.get(ctrlKey.replaceAll("ebf7_page_",""))));
				}
				this.getView().updateView("dimpoolpanel");
			}
		}

		this.getView().setVisible(true, visible_dimKeys.toArray(new String[0]));
		// Hiding runs after showing, so a key in both sets, such as the row dimension's mapped
		// control, ends up hidden.
		this.getView().setVisible(false, invisible_dimKeys.toArray(new String[0]));
	}

	/**
	 * 	删除行前事件
	 * @param e 删除事件参数
	 */
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		if ((e.getEntryProp() != null) && ("entryentity".equals(e.getEntryProp().getName())) && (e.getRowIndexs() != null)
				&& (e.getRowIndexs().length > 0)) {
			// Only the first selected row is checked. An index beyond the entry size skips all
			// checks.
			int row = e.getRowIndexs()[0];
			DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
			if (dynamicObjects == null || dynamicObjects.size() <= row){
				return;
			}
			DynamicObject dynamicObject =  dynamicObjects.get(row);
			if(dynamicObject != null){
				if(dynamicObject.getInt("col_type") == 0) {
					if(checkColReference(dynamicObject.getString("id"))) {
						throw new KDBizException(ResManager.loadKDString("列已被表达式引用不允许删除。","DiffAnalyzePlugin_34","epm-eb-formplugin", new Object[0]));
					}
					boolean hasDataRow = false;
					int size = dynamicObjects.size();
					for(int i=0;i<size;i++){
						if(i!=row){
							if (((DynamicObject)dynamicObjects.get(i)).getInt("col_type") == 0) {
								hasDataRow = true;
								break;
							}
						}
					}
					// Cached dimension views are matched by substring of the row id. These are
					// cleared only after both refusal checks below have passed.
					String entityId = dynamicObject.getString("id");
					List<String> key = new ArrayList<>(16);
					Map<String, Long> entryDimensionViews = getEntryDimensionViews();
					for (Map.Entry<String, Long> stringLongEntry : entryDimensionViews.entrySet()) {
						boolean contains = stringLongEntry.getKey().contains(entityId);
						if(contains){
							key.add(stringLongEntry.getKey());
						}
					}
					// The scheme must keep at least one col_type 0 column, so deleting the last
					// one is refused.
					if(!hasDataRow){
						throw new KDBizException(ResManager.loadKDString("方案中应至少存在一个数据列。","DiffAnalyzePlugin_31","epm-eb-formplugin", new Object[0]));
					}
					if(CollectionUtils.isNotEmpty(key)){
						for (String s : key) {
							cacheEntryDimensionViews(s,null);
						}
					}
				}
			}
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		// Deleting a row shifts column indexes, so the cached index-to-name map is dropped.
		clearCacheColIndexNameMap();
	}

	/**
	 * 显示/隐藏页面维度
	 */
	private void hideshowPageDimPanel(String ctrlKey) {
		// The page dimension panel cannot be toggled while editing a scheme.
		if(this.isEditSchemeMode()) {
			return;
		}
		if("icon_hidepagedim".equals(ctrlKey)) {
			this.getView().setVisible(false, new String[] {"dimspanel","icon_hidepagedim"});
			this.getView().setVisible(true, new String[] {"icon_showpagedim"});
		} else if("icon_showpagedim".equals(ctrlKey)) {
			this.getView().setVisible(true, new String[] {"dimspanel","icon_hidepagedim"});
			this.getView().setVisible(false, new String[] {"icon_showpagedim"});
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object opSource = args.getSource();
		if (opSource instanceof EntryGridOperate) {
			// The operation key is reset for other sources, so a stale entry-grid key is not read
			// later.
			setCache("opKey", ((EntryGridOperate)opSource).getOperateKey());
		} else {
			setCache("opKey", null);
		}
	}


	@Override
	public void beforeClick(BeforeClickEvent evt){
		super.beforeClick(evt);
		AdminModelUtil.checkAdminModeBeforeClick(evt, getModelId(), getView());
		Object source = evt.getSource();
		if (source instanceof Button){
			String opKey = ((Button) source).getOperationKey();
			boolean moveEntryDown = "moveentrydown".equals(opKey);
			boolean moveEntryUp = "moveentryup".equals(opKey);
			if (moveEntryDown || moveEntryUp){
				CardEntry control = (CardEntry)getControl("entryentity");
				int[] rowIndexs = control.getSelectRows();
				if (rowIndexs != null && rowIndexs.length > 0 ){
					// Moves are refused at the edges. With 5 rows, selecting index 4 blocks moving
					// down, and any selection containing index 0 blocks moving up.
					if (moveEntryDown && Arrays.stream(rowIndexs).max().getAsInt() >= getModel().getEntryRowCount("entryentity") - 1){
						getView().showTipNotification(MessageConstant.getSELECT_LAST());
						evt.setCancel(true);
					} else if (moveEntryUp && Arrays.stream(rowIndexs).min().getAsInt() <= 0){
						getView().showTipNotification(MessageConstant.getSELECT_FIRST());
						evt.setCancel(true);
					}
				}
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// User memory is saved only outside edit mode. Failures are logged so that closing is
		// never blocked.
		if (!isEditSchemeMode()){
			try{
				savePageDimSelect();
			} catch (Exception exception) {
				log.info("保存方案用户记忆异常，请联系管理员:{}",exception);
			}

		}

	}
	/**
	 * 保存维度组选择的记忆
	 */
	private void savePageDimSelect() {
		Map<String,String> userRememberMap = new HashMap<> (16);
		List<String> pageDimNums = new ArrayList<>(10);
		//设置页面维度
		List<Dimension> dimensionList = this.getAllDimension();
		String rowDimension = getCurrentRowDimension();
		String colDimension = getCurrentColDimension();
		Set<String> schemeDims = this.getSchemeDims();
		for(Dimension dimension : dimensionList){
			String dimNumber = dimension.getNumber();
			// Page dimensions are all dimensions except the current row dimension, the current
			// column dimension and the scheme dimensions.
			if((rowDimension == null || !rowDimension.equals(dimNumber)) && (colDimension == null || !colDimension.equals(dimNumber))
					&& !(CollectionUtils.isNotEmpty(schemeDims) && schemeDims.contains(dimNumber))) {
				pageDimNums.add(dimNumber);
			}
		}

		Map<String, String> f7Map = this.getF7KeyDimMap();
		for(String dimNum : pageDimNums){
			String f7Key = f7Map.get(dimNum);
			Object value = this.getModel().getValue(f7Key);
			// Only page dimensions with a selected member are remembered, by member number.
			if(value instanceof DynamicObject) {
				userRememberMap.put(dimNum,((DynamicObject)value).getString("number"));
			}
		}

		//数据列配置维度
		List<DiffAnalyzeScheme.DiffAnalyzeColumn> dataCols = this.getSchemeConfig().getAnalyzeColumns().stream()
				.filter(c-> c.getDataRow().getDataRowType().getIndex() == DataRowEnum.DATA.getIndex())
				.collect(Collectors.toList());

		// Per-column memory is written only when some data column carries meta settings.
		boolean hasF7 = dataCols.stream().anyMatch(d-> d.getDataRow().getMetas().size() > 0);
		if(hasF7){
			for(int i=0;i<dataCols.size();i++){
				DiffAnalyzeScheme.DiffAnalyzeColumn diffAnalyzeColumn = dataCols.get(i);
				IDataRow dataRow = diffAnalyzeColumn.getDataRow();
				Map<String, String> colConfigMap = dataRow.getMetas();
				for(Map.Entry<String, String> entry : colConfigMap.entrySet()) {
					String metaKey = entry.getKey();

					// Metas on a page dimension are already stored under their plain number and
					// are skipped.
					if (pageDimNums.contains(metaKey)) {
						continue;
					}
					// The entry row index is the position among data columns only, so it can
					// differ from the column's position in getAnalyzeColumns().
					String ctrlKey = "ebf7_" + dimCtrlKeyMap.get(metaKey) + "_p1";
					Object value = this.getModel().getValue(ctrlKey,i);
					if(value instanceof DynamicObject){
						// The remember key is the meta key plus that index. For example, meta
						// "Entity" in the third data column is stored as "Entity2".
						userRememberMap.put(metaKey + i,((DynamicObject)value).getString("number"));
					}
				}
			}
		}
		// All selections are stored as one JSON map under the user remember key and key group.
		UserRememberService.getInstance().saveRemember(getUserRememberKey(), JSON.toJSONString(userRememberMap), getKeyGroup());
	}


}
