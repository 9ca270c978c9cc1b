package kd.epm.eb.formplugin.report.reportview;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Utils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.utils.FixReportRowColDeleteHelper;
import kd.epm.eb.spread.adaptor.FixSpreadJsAction;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AutoFloatHelper;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Plugin for fixed-layout report sheets. It opens the member F7 for float cells and rescales cell
 * values when the data unit changes.
 */
public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport,
		ApproveBillEditSupport{

    private Log log = LogFactory.getLog(FixReportProcess.class);


	protected ITemplateModel templateModel = null;

	public void openF7Form(AreaInfo areaInfo, boolean isMul, IFormView parentview) {

		// A missing area or parent view opens nothing.
		if (areaInfo == null || parentview == null) {
			return;
		}
		ECell cell = areaInfo.getMultiAreaManager().getData().getDataSheet()
				.getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol());

		// Only float cells get a member F7. An absent cell or an ordinary cell returns here.
		if (cell == null || !cell.isFloatCell()) {
			return;
		}
        
		// 变量转成真实维值缓存
		Map<String, Map<String, String>> varValus = null;
		// Variable values are only resolved inside a task process. Otherwise varValus stays null
		// and is passed on as null below.
		if(IDUtils.isNotNull(getTaskProcessId())) {
			varValus = ReportVarUtil.getVarValues(getProcessType(), getModelId(), getTaskProcessId(),
                getTemplateModel().getTemplateBaseInfo().getVarBase());
		}


        getPageCache().remove("floatarea");
		// This is the float row's span: one row, starting after the row partition dimension
		// columns. Example: row_start 4, relative row 2, x_start 1, 2 partition dims, x_end 9
		// gives r=6, c=3, rc=1, cc=7.
		int r = areaInfo.getRow_start() + areaInfo.getRelativerow();
		int c = areaInfo.getMultiAreaManager().getAreaRange().getX_start() + areaInfo.getMultiAreaManager()
				.getRowpartitionDims().size();
		int rc = 1;
		int cc = areaInfo.getMultiAreaManager().getAreaRange().getX_end()
				- areaInfo.getMultiAreaManager().getRowpartitionDims().size();
		CellArea floatarea = new CellArea(r,c,rc,cc);
		// It is stored Base64-serialized under "floatarea" before the later early returns, so it
		// stays cached even when no F7 opens.
		getPageCache().put("floatarea", SerializationUtils.serializeToBase64(floatarea));


        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
        UserObject floatCellUserObject = AutoFloatHelper.getFloatCellUserObject(multiAreaManager,
                areaInfo.getRelativerow(), areaInfo.getRelativecol());
        if (floatCellUserObject == null) {
            return;
        }
        IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) floatCellUserObject.get("scope");
        Integer rangeType = (Integer) floatCellUserObject.get("rangeType");

       String dimNumber = dimensionEntry.getDimension().getNumber();
		Dimension dimension = getModelCacheHelper().getDimension(dimNumber);
		Long dimensionId = dimension != null ? dimension.getId() : null;
		String memberModel = dimension != null ? dimension.getMemberModel() : null;
		Long modelId = getModelId();
        List<QFilter> qFilters;
		// The area's own view comes first. If there is none, the view falls back to the dataset's
		// view for this dimension, except for dimensions in View.NoViewDimNums.
		Long viewId = DimensionViewServiceHelper.getViewId(getSpreadManager().getDimemsionViews(),dimNumber,multiAreaManager.getAreaIndex());
		if(IDUtils.isEmptyLong(viewId) && !View.NoViewDimNums.contains(dimNumber)) {
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
			viewId = modelCache.getViewByDataSetAndDimNumber(getTemplateModel().getTemplateBaseInfo().getDatasetID(),dimNumber);
		}
		qFilters = new ArrayList<>(16);
		// This starts true unless the range type is 1. The two loops below may then change it.
		boolean isAllLeafChild = rangeType == null || rangeType.intValue() != 1;
       //设置一次范围中是否有全部明细或者子孙 避免第二次循环拆分问题
		for(IDimensionMember dimensionMember :dimensionEntry.getMembers()){
			if(dimensionMember.getScope() == RangeEnum.ALL_DETAIL.getIndex()){
				if(IDUtils.isNotNull(getTaskProcessId())) {
					dimensionMember.setNumber(ReportVarUtil.getRealDimByVar(modelId, dimensionMember.getNumber(), dimNumber, varValus));
				}
				Member member = getModelCacheHelper().getMember(dimNumber,viewId,dimensionMember.getNumber());
				if(member!=null && !member.isLeaf()){
					//一次范围中有非子节点的范围
					isAllLeafChild = true;
				}
			}
		}
		Set<String> filterNums = null;
		Map<Long,Set<Integer>> memberIdRanges = new HashMap<>(16);
		// Every member number is rewritten in place from variable to real member, so
		// dimensionEntry is changed for later readers. Members that resolve to the same id merge
		// their scopes into one set.
		for(IDimensionMember member :dimensionEntry.getMembers()){
			member.setNumber(ReportVarUtil.getRealDimByVar(modelId, member.getNumber(), dimNumber, varValus));
			Member m = getModelCacheHelper().getMember(dimensionEntry.getDimension().getNumber(),viewId,member.getNumber());
			if(m !=null){
				Set<Integer> scopeSet = memberIdRanges.computeIfAbsent(m.getId(), k -> new HashSet<>(16));
				scopeSet.add(member.getScope());
				//一次范围中有全部明细或者子孙节点,且非浮动范围
				if(rangeType == null && isAllLeafChild){
					List<Member> members = getModelCacheHelper().getMember(dimNumber,viewId,member.getNumber(),member.getScope());
					Optional<Member> first = members.stream().filter(x->!x.isLeaf()).findFirst();
					if(first.isPresent()){
						isAllLeafChild = false;
					}
				}
			}
		}
		QFilter memberRangeFilter = MemberF7Utils.getMemberRangeFilter(memberModel, modelId, dimensionId, IDUtils.toLong(viewId), memberIdRanges);
		if(memberRangeFilter!=null){
			qFilters.add(memberRangeFilter);
		} else {
            // With no range filter, an empty "in" list is used so the F7 lists no members instead
            // of every member.
            qFilters.add(new QFilter("memberid", "in", Collections.emptyList()));
        }

		List<Map<String, List<MemberCondition>>> filterMemberMap = getFilterWithFilterAndCentralized();
		if (CollectionUtils.isNotEmpty(filterMemberMap)) {
			MemberPropCache memberPropCache = getModelPropCache(modelId);
			Set<String> filterMember = ReportDimFilterUtils.getFilterMember(filterMemberMap, memberPropCache,
					getModelCacheHelper(), dimNumber, getSpreadManager().getBusModelid(), getCurrentEntityNumber());
			// An empty filter result leaves filterNums null, the same as having no filter
			// dimensions.
			if (CollectionUtils.isNotEmpty(filterMember)) {
				filterNums = filterMember;
			}
		}


		//科目维度加入数据集限制
        if (SysDimensionEnum.Account.getNumber().equals(dimensionEntry.getDimension().getNumber())) {
            // Account members are limited to the template's dataset.
            qFilters.add(new QFilter("dataset", "=", getTemplateModel().getTemplateBaseInfo().getDatasetID()));
        }
        //实体设置可以看到下属实体的数据，实体弹出的成员需要加上此限制
			if (SysDimensionEnum.Entity.getNumber().equals(dimensionEntry.getDimension().getNumber())&&!getIsPreview()) {
				// Outside preview, entities are limited to the current entity or its descendants:
				// a longnumber prefix followed by "!".
				qFilters.add(new QFilter("number", "=",getCurrentEntityNumber()).or("longnumber", "like",getCurrentEntityLongNumber()+ "!%"));
			}

            // 行列维度单独封装读链接关系的过滤条件
            if (checkDimNeedRelationFilter(dimNumber)) {
                // 获取关联关系成员限制
                Set<String> relationMems = getRowDimRelationMemNum(dimNumber);
				// Relation members are intersected with any earlier filter numbers, so both limits
				// apply.
				if (filterNums == null) {
					filterNums = new HashSet<>(relationMems);
				} else {
					filterNums.retainAll(relationMems);
				}
            }
            Set<Long> seletedIds = null;
            boolean isQuickAddNew = false;
            // The member already in the cell, if any, is preselected. A "true" isQuickAddNew flag
            // is carried into the F7.
            UserObject userObject = getUserObject(multiAreaManager, areaInfo.getRelativerow(), areaInfo.getRelativecol());
            if (userObject != null) {
                if (userObject.get("number") != null) {
                    Member selectedMember = getModelCacheHelper().getMember(dimNumber, viewId,
                        String.valueOf((Object) userObject.get("number")));
                    if (selectedMember != null) {
                        seletedIds = Sets.newLinkedHashSet();
                        seletedIds.add(selectedMember.getId());
                    }
                }
                if (userObject.get("isQuickAddNew") != null
                    && Boolean.parseBoolean(String.valueOf((Object) userObject.get("isQuickAddNew")))) {
                    isQuickAddNew = true;
                }
            }

			//如果打开的是粘贴，提前给选择框添加成员，同时过滤没有用的
            if ("eb_fixreportpaste".equals(((FormView) parentview).getFormId())) {
                FloatPasteCheckPlugin floatPasteCheckPlugin = null;
                FormViewPluginProxy formViewPluginProxy = (FormViewPluginProxy) parentview
                    .getService(FormViewPluginProxy.class);
                List<IFormPlugin> plugins = formViewPluginProxy.getPlugIns();
                for (IFormPlugin formPlugin : plugins) {
                    if (formPlugin instanceof FloatPasteCheckPlugin) {
                        CloseCallBack closeCallBack = new CloseCallBack(formPlugin, "cellF7");
                        //同时已选和添加新成员已罗列，需过滤已选添加新成员
                        String pasteValue = parentview.getPageCache().get("pasteValue");
                        String selectedId = parentview.getPageCache().get("selectedId");
                        if (pasteValue != null) {
                            qFilters.add(new QFilter("name", "like", "%" + pasteValue + "%"));
                        }
						// A selectedId cached on the parent replaces the cell's selection. If it
						// is absent, the selection is cleared.
						if (selectedId != null) {
							seletedIds = Sets.newLinkedHashSet();
							seletedIds.add(IDUtils.toLong(selectedId));
						} else {
							seletedIds = null;
						}
                        mulCustomF7(parentview, dimNumber, qFilters, seletedIds, closeCallBack, filterNums,
                            viewId, isAllLeafChild, isQuickAddNew, false);
                        return;
                    }
                }
                return;
            }
            // 从excel中复制并且选择已有成员
            if ("excel".equals(parentview.getPageCache().get("sourceFrom"))
                        && "true".equals(parentview.getPageCache().get("selectExist"))) {
                    CloseCallBack closeCallBack = new CloseCallBack(this, "cellF7");
                    //同时已选和添加新成员已罗列，需过滤已选添加新成员

                String pasteValue = parentview.getPageCache().get("pasteValue");
                String selectedId = parentview.getPageCache().get("selectedId");
                if (pasteValue != null) {
                    qFilters.add(new QFilter("name", "like", "%" + pasteValue + "%"));
                }
				if (selectedId != null) {
					seletedIds = Sets.newLinkedHashSet();
					seletedIds.add(IDUtils.toLong(selectedId));
				} else {
					seletedIds = null;
				}
                mulCustomF7(parentview, dimNumber, qFilters, seletedIds, closeCallBack, filterNums, viewId,
                    isAllLeafChild, isQuickAddNew, isMul);
            } else {
                // In the default path the F7 opens on this view, and the callback is tagged with
                // control key "cellf7".
                CloseCallBack closeCallBack = new CloseCallBack(this, "cellF7");
                closeCallBack.setControlKey("cellf7");
                mulCustomF7(getView(), dimNumber, qFilters, seletedIds, closeCallBack, filterNums, viewId,
                    isAllLeafChild, isQuickAddNew, isMul);
            }


	}
	/**
	 * 获取单元格的用户对象
	 */
	private UserObject getUserObject(MultiAreaManager multiAreaManager, int realrow, int realcol){
		if(multiAreaManager != null && multiAreaManager.getData() != null
				&& multiAreaManager.getData().getDataSheet() != null) {
			ECell ecell = multiAreaManager.getData().getDataSheet()
					.getECellNotAdd(realrow, realcol);
			if (ecell != null) {
				return ecell.getUserObject();
			}
		}
		return null;
	}


	protected void invokeDeleteRowCol(boolean resolveSpread) {
		FixReportRowColDeleteHelper.invokeDeleteRowCol(this.getTemplateModel(),this.getSpreadManager(),this.getSpreadContainer(),this.getView(), resolveSpread);
	}

	private IEbSpreadManager buildSpreadManager(boolean isshowdimnumber, boolean isshowmetricnumber) {
		IEbSpreadManager spreadManager = getSpreadManager();
		spreadManager.setShowNumber(isshowdimnumber);
		spreadManager.setShowMetricNumber(isshowmetricnumber);
		// The report manager is only built when the template has area ranges. Otherwise only the
		// two display flags are set.
		if (this.templateModel.getAreaRanges() != null && this.templateModel.getAreaRanges().size() > 0) {
			setCacheVar(this.templateModel,SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
			spreadManager.buildReportManager(this.templateModel);
		}
		return spreadManager;
	}
    /**
     * 单位切换重新计算刷新
     *
     * @param key
     *            单位的编码
     */
    public void dataUnitChange(String key) {
        String dataunit = getTemplateModel().getTemplateBaseInfo().getDataunit();
        // An empty template unit counts as exponent "0".
        if (kd.bos.util.StringUtils.isEmpty(dataunit)) {
            dataunit = "0";
        }
        // Only the key's last character is used, so unit codes are single-digit powers of ten. The
        // key must be non-empty, and that character must parse as an integer for the conversion
        // below.
        String changeunit = key.substring(key.length() - 1);
        // Choosing the current unit changes nothing, neither caches nor cells.
        if (dataunit.equals(changeunit)) {
            return;
        }
        // The new unit is cached before cells and formulas are refreshed. The old unit is kept in
        // dataunit and passed explicitly.
        cacheDataUnit(changeunit);
        refreshDataWhenUnitChange(dataunit, changeunit, true);
        TemplateFormulaUtil.getInstance().refreshUnitFormulaCell(getSpreadContainer(),
            getSpreadManager().getFormulaMap(), changeunit);
        setStatusBarContent("", "", "");

        // 调整记录页面已打开时，按新单位重新展示全部调整记录
        if (getPageCache().get("adjPageModel_" + getProcessId()) != null) {
            IFormPlugin parentPlugin = getParentPlugin();
            String json = null;
            AbstractFormPlugin plugin = null;
            if (parentPlugin instanceof BgTaskExecutePlugin) {
                plugin = (BgTaskExecutePlugin)parentPlugin;
                json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
            } else if (parentPlugin instanceof ReportPreparationListPlugin) {
                plugin = (ReportPreparationListPlugin)parentPlugin;
                json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
            }
            if (plugin != null && json != null) {
                Map<String, String> pageJson = (Map) JSONUtils.parse(json, HashMap.class);
                pageJson.put("unit", changeunit);
                // A failure here is only logged. The unit change already applied to cells and
                // caches stays in place.
                try {
                    AdjustRecordHelper.showAllRecords(plugin,this, pageJson);
                } catch (Exception e) {
                    log.error("error",e);
                }
            }
        }
    }

	/**
	 * The new unit is written both to the separately cached template info and to the template
	 * model. A per-process copy is cached only when a process id exists.
	 */
	void cacheDataUnit(String changeunit) {
		BgTemplate templateBaseInfo = getTemplateBaseInfo();
		if (templateBaseInfo != null) {
			templateBaseInfo.setDataunit(changeunit);
			getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
		}
		getTemplateModel().getTemplateBaseInfo().setDataunit(changeunit);
		this.cacheTemplateModel();
		if (IDUtils.isNotNull(getProcessId())) {
			getPageCache().put("cacheDataUnit" + getProcessId(), changeunit);
		}
	}

	/* 单位变更时刷新数据
	 * */
	private void refreshDataWhenUnitChange(String oldunit, String newunit, boolean needSendToView) {
		// 换算系数 为新单位除以旧单位 如 A=(10的新次方)/(10的旧次方)=10的（新-旧）次方
		BigDecimal changebigdecimal = BigDecimal.TEN.pow(Integer.parseInt(newunit))
				.divide(BigDecimal.TEN.pow(Integer.parseInt(oldunit)));
		// 查找指定度量及单位 <boolean,BigDecimal>,boolean 为false时不需要换算
		Map<String, Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(getTemplateModel());
		IEbSpreadManager ebSpreadManager = getSpreadManager();
		if (ebSpreadManager == null) {
			return;
		}
		List<MultiAreaManager> multiAreaManagers = ebSpreadManager.getMultiAreaManager();
		List<Map<String, Object>> parameters = new ArrayList<>(16);
		String metricNumberPageView = getMetricNumberFromPageView();
		String metricNumber = null;
		for (MultiAreaManager multiAreaManager : multiAreaManagers) {
			PageViewDimMember pageViewDimMember = multiAreaManager.getAreaPageViewDims()
					.get(SysDimensionEnum.Metric.getNumber());
			String metricNumberAreaPageView = pageViewDimMember == null ? null : pageViewDimMember.getNumber();
			ISheet sheet = multiAreaManager.getData().getDataSheet();
			MultiAreaManager.ValueArea valueStart = multiAreaManager.getValueAreaStart();
			int valueStartRow = valueStart.getRow_start();
			int valueStartCol = valueStart.getCol_start();
			// Rows run up to and including getRealMaxRows, and columns stop before getRealMaxCols.
			// Cells with no row or column partition dims are skipped.
			for (int row = sheet.getValueAreaRowStart(); row <= sheet.getRealMaxRows(); row++) {
				Map<String, CellDimMember> rowdims = multiAreaManager.getRowpartitionDimMemsByRow(row);
				if (rowdims == null || rowdims.size() == 0) {
					continue;
				}
				for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
					// 遍历数据区域 找到指标对应的换算设置
					Map<String, CellDimMember> coldims = multiAreaManager.getColpartitionDimMemsByCol(col);
					if (coldims == null || coldims.size() == 0) {
						continue;
					}
					// 获取指标
					if (metricNumberPageView != null) {
						metricNumber = metricNumberPageView;
					} else if (metricNumberAreaPageView != null) {
						metricNumber = metricNumberAreaPageView;
					} else {
                        CellDimMember cellDimMember = rowdims.get(SysDimensionEnum.Metric.getNumber());
                        if (cellDimMember == null) {
							cellDimMember = coldims.get(SysDimensionEnum.Metric.getNumber());
						}
						if ((Object) cellDimMember instanceof MetricCellDimMember) {
							metricNumber = ((MetricCellDimMember) (Object) cellDimMember).getDimMemberNumber();
						}
					}
					if (metricNumber != null) {
						ECell cell = sheet.getECellNotAdd(row, col);
						Object value = null;
						if (cell!=null) {
							value = cell.getValue();
							// Only Long and BigDecimal values are rescaled, and a Long comes back
							// as BigDecimal. Other values are written back unchanged.
							if (value instanceof Long || value instanceof BigDecimal) {
								Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metricNumber);
								// Values are converted unless the metric's setting explicitly says
								// false. A missing setting means convert.
								if (unitSetting == null || !Boolean.FALSE.equals(unitSetting.p1)) {
									// 需要换算单位
									if (value instanceof Long) {
										// The factor is 10^(new-old), and a power of ten divides
										// exactly. Example: old 0 and new 4 give 10000, so 25000
										// becomes 2.5. Old 4 and new 0 give 0.0001, so 2.5 becomes
										// 25000.
										value = (BigDecimal.valueOf((Long) value)).divide(changebigdecimal);
									} else if (value instanceof BigDecimal) {
										value = ((BigDecimal) value).divide(changebigdecimal);
									}
								}
							}
                            cell.setValue(value);
							if (needSendToView) {
								Map<String, Object> valMap = new HashMap<>(16);
								// Sheet coordinates are shifted by the value area's start to
								// address the client spread.
								valMap.put(SpreadProperties.UpdataValueMethod.R.k(), valueStartRow + row);
								valMap.put(SpreadProperties.UpdataValueMethod.C.k(), valueStartCol + col);
								valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
								parameters.add(valMap);
							}
                        }
					}
				}

			}

		}

		// The batch is pushed and the spread manager re-cached only when the view is updated.
		// Otherwise only the in-memory cells change.
		if (needSendToView) {
			this.getspreadContainer().updateCellValue(parameters);
			cacheSpreadManager();
		}
	}

	protected Object getSpreadDataModelService() {
		return new FixSpreadJsAction(this, getSpreadKey());
	}


	@Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {


	}


	@Override
    public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] { "toolbarap" });
	}

	@Override
	public String getSpreadKey() {
		// This key identifies the spread control. The same key is given to FixSpreadJsAction.
		return "report";
	}

}
