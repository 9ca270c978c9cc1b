/*
 * Drives a display-settings dialog for analysis reports. When new data is created, it reads a
 * model id and a JSON settings string from the show parameters. It then fills the member-display
 * combo, whose options depend on whether the parent form is eb_execanalysescheme, a metric grid
 * (decimal places and separator) and a dimension grid (hide flag and default member). Ticking hide
 * enables the row's default-value cell. The default-value button opens a single-select member F7,
 * and its close callback writes the chosen member into the selected row. Confirm gathers every
 * setting into a map, returns it to the parent as a Base64 serialization and closes the dialog.
 */
package kd.epm.eb.formplugin.analyze;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 分析报告界面-【显示设置】
 */
public class DiffDisplaySettingPlugin extends AbstractFormPlugin {
	private static final String ENTRYENTITY = "entryentity";
	private static final String ENTRYENTITY1 = "entryentity1";

	private static final String CTRLKEY_DEFMEMBERDISPLAY = "defmemberdisplay";
	private static final String CTRLKEY_DEFEMPTYROWDISPLAY = "defemptyrowdisplay";
	private static final String CTRLKEY_DEFUNITDISPLAY = "defunitdisplay";
	private static final String CTRLKEY_METRIC = "metric";
	private static final String CTRLKEY_DECIMALNUM = "decimalnum";
	private static final String CTRLKEY_USE_SEP = "use_sep";
	private static final String CTRLKEY_DIMNUMBER = "dimnumber";
	private static final String CTRLKEY_DIMNAME = "dimname";
	private static final String CTRLKEY_HIDE = "hide";

	@Override
	public void afterCreateNewData(EventObject e) {
		loadData();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The three keys registered here are the only ones click reacts to; any other source key
		// falls through both branches and does nothing.
		this.addClickListeners("btn_confirm", "btn_cancel", "defvalue");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String clickKey = ((Control) evt.getSource()).getKey();
		if ("btn_confirm".equals(clickKey)) {
			// The map keys written here are the same keys loadData reads back, so a settings map
			// returned by this dialog can seed it again once the parent supplies it as a JSON
			// string.
			Map<String, Object> map = new HashMap<>(16);

			Object defmemberdisplay = this.getModel().getValue("defmemberdisplay");
			if (defmemberdisplay != null) {
				map.put("defmemberdisplay", defmemberdisplay);
			}

			Object defemptyrowdisplay = this.getModel().getValue("defemptyrowdisplay");
			if (defemptyrowdisplay != null)
				map.put("defemptyrowdisplay", defemptyrowdisplay);

			Object defunitdisplay = this.getModel().getValue("defunitdisplay");
			if (defunitdisplay != null)
				map.put("defunitdisplay", defunitdisplay);

			DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
			if (entryentity != null) {
				Map<String, Integer> metricdisplay = new HashMap<>(16);
				Set<String> metricdisplay_no_sep = new HashSet<>(16);
				for (DynamicObject o : entryentity) {
					// Decimal places are keyed by metric number, so two rows with the same metric
					// keep only the later row's value.
					metricdisplay.put(o.getString("metric.number"), o.getInt("decimalnum"));
					// Only metrics with the separator switched off are recorded; loadData inverts
					// this set, so any metric not listed is shown with a separator.
					if (!o.getBoolean("use_sep"))
						metricdisplay_no_sep.add(o.getString("metric.number"));
				}
				map.put("metricdisplay", metricdisplay);
				map.put("metricdisplay_no_sep", metricdisplay_no_sep);
			}

			// 默认值维度值、维度隐藏集合
			Map<String, String> defMember = new HashMap<>(16);
			DynamicObjectCollection entryentity1 = this.getModel().getEntryEntity("entryentity1");
			Set<String> hideDimensions = new HashSet<>(16);
			if (entryentity1 != null) {
				for (DynamicObject o : entryentity1) {
					if (o.getBoolean("hide")) {
						hideDimensions.add(o.getString("dimnumber"));
					}
					// Hidden dimensions need a default member only when the parent is
					// eb_execanalysescheme; for other parents defmember is returned empty and only
					// the hide set matters.
					if ("eb_execanalysescheme".equals(this.getView().getParentView().getFormShowParameter().getFormId())) {
						String defDimNumber = o.getString("defvaluenumber");
						if (o.getBoolean("hide")) {
							if (StringUtils.isEmpty(defDimNumber)) {
								this.getView().showTipNotification(ResManager.loadKDString(
										"维度设置隐藏时必须要设置默认值，请重新选择", "DiffDisplaySettingPlugin_1",
										"epm-eb-formplugin"));
								// Returning here aborts the whole confirm: nothing is sent to the
								// parent and the dialog stays open, so the user can pick a default
								// for the first hidden row that lacks one.
								return;
							}
							defMember.put(o.getString("dimnumber"), defDimNumber);
						}
					}

				}
			}
			map.put("defmember", defMember);
			map.put("hide_dimensions", hideDimensions);

			this.getView().returnDataToParent(SerializationUtils.serializeToBase64(map));
			this.getView().close();
		} else if ("defvalue".equals(clickKey)) {
			// Only the first selected row of the dimension grid is used; with no selection the
			// button does nothing.
			EntryGrid grid = (EntryGrid) this.getControl("entryentity1");
			int[] selectRows = grid.getSelectRows();
			if (selectRows == null || selectRows.length < 1)
				return;
			DynamicObject clickRow = this.getModel().getEntryRowEntity("entryentity1", selectRows[0]);
			String dimNumber = clickRow.getString("dimnumber");

			Long modelId = this.getModelId();
			// 设置F7过滤条件-业务模型
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			Long datasetId = this.getDatasetId();
			// The business model is derived from the dataset, and the view from that business
			// model plus the dimension number; each is applied to the F7 only when IDUtils reports
			// it as non-null.
			Long businessModelId = modelCacheHelper.getBusModelByDataSet(datasetId);
			Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(businessModelId, dimNumber);

			MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber),
					ListSelectedRow.class.getName());
			if (IDUtils.isNotNull(businessModelId)) {
				f7Param.setBusModelId(businessModelId);
				f7Param.setDatasetIds(Collections.singletonList(datasetId));
			}
			if (IDUtils.isNotNull(viewId)) {
				f7Param.setViewId(viewId);
			}

			// For the Metric dimension the picker is limited to the data types listed in
			// AnalyseReportUtil.dataTypes, and for AuditTrail hideDecompose is set to false; other
			// dimensions get neither setting.
			if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
				f7Param.addCustomFilter(new QFilter("datatype", "in", AnalyseReportUtil.dataTypes));
			} else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
				f7Param.setHideDecompose(false);
			}

			// The action id is "selectDim$" plus the dimension number, for example
			// "selectDim$Entity", which closedCallBack recognises by its prefix.
			NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, "selectDim$" + dimNumber));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// 选择成员
		if (actionId.startsWith("selectDim")) {
			actionId.substring(actionId.indexOf("$"));
			// Return data that is not a ListSelectedRowCollection, such as after the picker is
			// cancelled, leaves the row unchanged.
			if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
				ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
				// The picker is single-select, so only the first returned row is taken. The target
				// row is the grid's current selection, which must still be the row that was
				// selected when the button was clicked.
				ListSelectedRow selectedRow = selectedRows.get(0);
				EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity1");
				int[] selectRows = entryGrid.getSelectRows();
				this.getModel().setValue("defvalue", selectedRow.getName(), selectRows[0]);
				this.getModel().setValue("defvaluenumber", selectedRow.getNumber(), selectRows[0]);
			}
		}

	}

	private void loadData() {
		// Unless both the model id and the settings string are present, nothing is loaded and both
		// grids keep their default contents.
		Long modelid = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelid"));
		String displaySettingsStr = (String) this.getView().getFormShowParameter()
				.getCustomParam("diffdisplaysettings");

		if (IDUtils.isNotNull(modelid) && StringUtils.isNotEmpty(displaySettingsStr)) {
			// 加载数据处理
			Map<String, Integer> metric_decimalnum = new HashMap<>(16);
			Collection<String> metric_no_sep = new HashSet<>(16);
			Collection<String> hideDimensions = new HashSet<>(16);
			Map<String, String> defMemberMap = new HashMap<>(16);
			// The incoming settings are parsed as JSON, whereas click returns a Base64
			// serialization, so the parent must supply the settings in JSON form.
			Map<String, Object> diffDisplaySettingsMap = (Map) SerializationUtils.fromJsonString(displaySettingsStr,
					Map.class);
			// 默认显示样式
			Object value = null;
			// The long-number and long-name display options are offered only when the model has
			// long name/number display parameters in the cache.
			boolean hasLongNumberName = CollectionUtils
					.isNotEmpty(MemberParamsUtils.getLongNameNumDisplayParamsByCache(modelid));

			ComboEdit comboEdit = (ComboEdit) this.getControl(CTRLKEY_DEFMEMBERDISPLAY);
			List<ComboItem> comboItems = new ArrayList<>();
			// The two parent contexts use different value spaces: MemberShowType values for
			// eb_execanalysescheme, and MemberDisplayTypeEnum indices as strings otherwise. The
			// saved value is therefore interpreted per context further down.
			if ("eb_execanalysescheme".equals(this.getView().getParentView().getFormShowParameter().getFormId())) {
				// 自定义报告设计复制报告
				comboItems.add(new ComboItem(new LocaleString(MemberShowType.NAME.getDesc()),
						MemberShowType.NAME.getValue()));
				comboItems.add(new ComboItem(new LocaleString(MemberShowType.NUMBER.getDesc()),
						MemberShowType.NUMBER.getValue()));
				comboItems.add(new ComboItem(new LocaleString(MemberShowType.NAME_NUMBER.getDesc()),
						MemberShowType.NAME_NUMBER.getValue()));
			} else {
				// 报表弹出的对比分析
				comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.NAME.getDisplayName().loadKDString()),
						MemberDisplayTypeEnum.NAME.getIndex() + ""));
				comboItems.add(new ComboItem(
						new LocaleString(MemberDisplayTypeEnum.SIMPLENAME.getDisplayName().loadKDString()),
						MemberDisplayTypeEnum.SIMPLENAME.getIndex() + ""));
				comboItems.add(new ComboItem(
						new LocaleString(MemberDisplayTypeEnum.NUMBER.getDisplayName().loadKDString()),
						MemberDisplayTypeEnum.NUMBER.getIndex() + ""));
				comboItems.add(
						new ComboItem(
								new LocaleString(MemberDisplayTypeEnum.NAMEANDNUMBER.getDisplayName()
										.loadKDString()),
								MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() + ""));
				comboItems.add(
						new ComboItem(
								new LocaleString(MemberDisplayTypeEnum.SIMNAMENUMBER.getDisplayName()
										.loadKDString()),
								MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex() + ""));

				if (hasLongNumberName) {
					comboItems.add(new ComboItem(
							new LocaleString(MemberDisplayTypeEnum.LONGNUMBER.getDisplayName().loadKDString()),
							MemberDisplayTypeEnum.LONGNUMBER.getIndex() + ""));
					comboItems.add(new ComboItem(
							new LocaleString(MemberDisplayTypeEnum.LONGNAME.getDisplayName().loadKDString()),
							MemberDisplayTypeEnum.LONGNAME.getIndex() + ""));
					comboItems.add(new ComboItem(
							new LocaleString(MemberDisplayTypeEnum.LONGNAMENUMBER.getDisplayName().loadKDString()),
							MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() + ""));
				}
			}
			comboEdit.setComboItems(comboItems);

			if ("eb_execanalysescheme".equals(this.getView().getParentView().getFormShowParameter().getFormId())) {
				// 自定义报告设计复制报告
				value = diffDisplaySettingsMap.get(CTRLKEY_DEFMEMBERDISPLAY);
				// A missing or unrecognised stored value falls back to NAME, so the combo always
				// has a selection in this context.
				MemberShowType enumByValue = MemberShowType.getEnumByValue(String.valueOf(value));
				if (enumByValue == null) {
					enumByValue = MemberShowType.NAME;
				}
				this.getModel().setValue(CTRLKEY_DEFMEMBERDISPLAY, enumByValue.getValue());
				// When no empty-row setting is stored, it defaults to "2" here; the other context
				// leaves the field untouched.
				if ((value = diffDisplaySettingsMap.get(CTRLKEY_DEFEMPTYROWDISPLAY)) != null)
					this.getModel().setValue(CTRLKEY_DEFEMPTYROWDISPLAY, value);
				else
					this.getModel().setValue(CTRLKEY_DEFEMPTYROWDISPLAY, "2");
			} else {
				// 报表弹出的对比分析
				if ((value = diffDisplaySettingsMap.get(CTRLKEY_DEFMEMBERDISPLAY)) != null) {
					// A stored long-name or long-number choice would not be among the offered
					// combo items when the model lacks those parameters. For example, a stored
					// LONGNAME index is replaced by the NAME index before it is set.
					if (!hasLongNumberName) {
						if (value.equals(MemberDisplayTypeEnum.LONGNUMBER.getIndex() + "")
								|| value.equals(MemberDisplayTypeEnum.LONGNAME.getIndex() + "")
								|| value.equals(MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() + "")) {
							value = MemberDisplayTypeEnum.NAME.getIndex() + "";
						}
					}
					this.getModel().setValue(CTRLKEY_DEFMEMBERDISPLAY, value);
				}
				if ((value = diffDisplaySettingsMap.get(CTRLKEY_DEFEMPTYROWDISPLAY)) != null)
					this.getModel().setValue(CTRLKEY_DEFEMPTYROWDISPLAY, value);
			}

			if ((value = diffDisplaySettingsMap.get(CTRLKEY_DEFUNITDISPLAY)) != null)
				this.getModel().setValue(CTRLKEY_DEFUNITDISPLAY, value);

			// 指标小数位数
			if ((value = diffDisplaySettingsMap.get("metricdisplay")) instanceof Map)
				metric_decimalnum = (Map) value;

			if (diffDisplaySettingsMap.get("metricdisplay_no_sep") instanceof Collection)
				metric_no_sep = (Collection<String>) diffDisplaySettingsMap.get("metricdisplay_no_sep");

			if (diffDisplaySettingsMap.get("hide_dimensions") instanceof Collection)
				hideDimensions = (Collection<String>) diffDisplaySettingsMap.get("hide_dimensions");

			if (diffDisplaySettingsMap.get("defmember") instanceof Map)
				defMemberMap = (HashMap<String, String>) diffDisplaySettingsMap.get("defmember");

			// 加载指标设置点
			this.getModel().deleteEntryData(ENTRYENTITY);
			// Rows are created only for metrics that getMetricsByNumber returns, so stored numbers
			// it does not return drop out of the grid and out of the next confirm.
			DynamicObjectCollection metrics = MetricUtils.getMetricsByNumber(getModelId(),
					metric_decimalnum.keySet());
			if (metrics != null && metrics.size() > 0) {
				this.getModel().batchCreateNewEntryRow("entryentity", metrics.size());
				// Values are set between beginInit and endInit, and the grid is then refreshed
				// explicitly with updateView.
				this.getModel().beginInit();
				int i = 0;
				for (DynamicObject metric : metrics) {
					this.getModel().setValue("metric", metric.getLong("id"), i);
					this.getModel().setValue("decimalnum", metric_decimalnum.get(metric.getString("number")), i);
					// The separator defaults to on; it is off only for numbers in the stored
					// no-separator set.
					this.getModel().setValue("use_sep", !metric_no_sep.contains(metric.getString("number")), i);
					i++;
				}
				this.getModel().endInit();
				getView().updateView(ENTRYENTITY);
				this.getView().setEnable(false, new String[] { "metric" });// 指标列不让编辑
			}

			// 默认值(对比分析时，默认值不要显示)
			if ("eb_execanalysescheme".equals(this.getView().getParentView().getFormShowParameter().getFormId())) {
				this.getView().setVisible(true, new String[] { "defvalue" });
			} else {
				this.getView().setVisible(false, new String[] { "defvalue" });
			}

			// 加载维度设置点
			this.getModel().deleteEntryData(ENTRYENTITY1);
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
			List<Dimension> dimensions = new ArrayList<>(16);
			// A Base64-serialized dimension list passed by the caller takes precedence; otherwise
			// the dimensions of the dataset are read from the model cache and copied into
			// Dimension objects.
			if (this.getView().getFormShowParameter().getCustomParam("dimensionList") != null) {
				dimensions = (List<Dimension>) SerializationUtils
						.deSerializeFromBase64(
								(String) this.getView().getFormShowParameter().getCustomParam("dimensionList"));
			} else {
				List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = modelCacheHelper
						.getDimensionList(this.getDatasetId());
				for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensionList) {
					Dimension dim = new Dimension(dimension.getId(), dimension.getName(), dimension.getNumber());
					dimensions.add(dim);
				}
			}
			if (dimensions.size() > 0) {
				this.getModel().batchCreateNewEntryRow("entryentity1", dimensions.size());
				int i = 0;
				this.getModel().beginInit();

				Long businessModelId = modelCacheHelper.getBusModelByDataSet(this.getDatasetId());
				for (Dimension dimension : dimensions) {
					String dimNumber = dimension.getNumber();
					this.getModel().setValue(CTRLKEY_DIMNUMBER, dimNumber, i);
					this.getModel().setValue(CTRLKEY_DIMNAME, dimension.getName(), i);
					this.getModel().setValue(CTRLKEY_HIDE, hideDimensions.contains(dimNumber), i);
					// 默认值默认不允许编辑，隐藏选中时允许编辑
					this.getView().setEnable(hideDimensions.contains(dimNumber), i, new String[] { "defvalue" });

					// The lookup runs for every dimension, including those without a stored
					// default, in which case the number passed is whatever defMemberMap.get
					// returns for that dimension.
					Member m = modelCacheHelper.getMemberByAnyView(businessModelId, dimNumber,
							defMemberMap.get(dimNumber));

					// When a default is stored but the member is not found in the business model,
					// the name cell is left empty while the stored number is still kept, so the
					// next confirm returns it unchanged.
					if (!defMemberMap.isEmpty() && defMemberMap.containsKey(dimNumber)) {
						this.getModel().setValue("defvalue", m != null ? m.getName() : null, i);
						this.getModel().setValue("defvaluenumber", defMemberMap.get(dimNumber), i);
					}
					i++;
				}
				this.getModel().endInit();
				getView().updateView(ENTRYENTITY1);
			}

		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first entry of the change set is examined, and its row index identifies the
		// grid row to adjust.
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();

		if ("defvalue".equals(e.getProperty().getName())) {
			// Clearing the displayed member name also clears the hidden number, so confirm cannot
			// return a number whose name the user removed.
			if ("".equals(changeData.getNewValue())) {
				this.getModel().setValue("defvaluenumber", null, rowIndex);
			}
		} else if (CTRLKEY_HIDE.equals(e.getProperty().getName())) {
			// Unticking hide clears both the default name and number; in either direction the
			// default-value cell's enabled state follows the new hide value.
			Boolean newValue = (Boolean) changeData.getNewValue();
			if (!newValue) {
				// 清空默认值
				this.getModel().setValue("defvalue", null, rowIndex);
				this.getModel().setValue("defvaluenumber", null, rowIndex);
			}
			this.getView().setEnable(newValue, rowIndex, new String[] { "defvalue" });
		}
	}

	@Override
	public Long getModelId() {
		// The model id and dataset id are read from the show parameters on every call, so they
		// reflect whatever the caller passed when opening the dialog.
		return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelid"));
	}

	public Long getDatasetId() {
		return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("datasetid"));
	}
}
