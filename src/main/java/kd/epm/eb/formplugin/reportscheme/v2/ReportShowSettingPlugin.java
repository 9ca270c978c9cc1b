/*
 * Backs a settings dialog for how a report is shown: amount unit, how dimension members are
 * labelled and, for dynamic reports only, whether empty lines are filled. Values are read from and
 * written to the parent view's page cache under the control key plus the report process id, so
 * each report process keeps its own choices between openings. afterCreateNewData pre-fills the
 * controls from that cache and the form parameters. A click on the OK button stores the unit and
 * empty-line choice back, returns them with the member display choice to the parent and closes the
 * dialog.
 */
package kd.epm.eb.formplugin.reportscheme.v2;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportShowSettingPlugin  extends AbstractFormPlugin {

    /**
     * These are the keys of the OK button and the controls; the combo keys also serve as prefixes
     * of the parent cache entries.
     */
    private final static String BTN_OK = "btn_ok";
    private static final String PANEL_EMPTY_LINE = "emptylinepanel";
    private static final String COMBO_UNIT = "combo_unit";
    private static final String COMBO_DIM_MEM = "combo_dimmem";
    private static final String COMBO_EMPTY_LINE = "combo_emptyline";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //仅动态表显示补齐空行
        getView().setVisible(isDynamicReport(), PANEL_EMPTY_LINE);
        //父页面缓存
        long reportProcessId = getReportProcessId();
        IPageCache parentPageCache = getView().getParentView().getPageCache();
        //过滤长编码
        List<String> longNameNumKeys = Lists.newArrayList("btn_showlongnumber",
                "btn_showlongname",
                "btn_showlongnamenum");
        //过滤长编码显示
        ComboEdit comboEdit = (ComboEdit) getControl(COMBO_DIM_MEM);
        // When the model has no long name/number display parameters, the three long-form options
        // are removed from the member display combo, and the remaining items keep their order.
        List<String> longNameNumDisplayParams = MemberParamsUtils.getLongNameNumDisplayParamsByCache((Long) getCustomFormParam("model"));
        if (CollectionUtils.isEmpty(longNameNumDisplayParams)) {
            ComboProp comboProp = (ComboProp) comboEdit.getProperty();
            List<ValueMapItem> comboItems = comboProp.getComboItems();
            List<ComboItem> itemList = comboItems.stream().map(item -> {
                if (longNameNumKeys.contains(item.getValue())) {
                    return null;
                }
                return new ComboItem(item.getName(), item.getValue());
            }).filter(Objects::nonNull).collect(Collectors.toList());
            comboEdit.setComboItems(itemList);
        }
        // A cached unit from an earlier OK takes precedence. Otherwise the value is btn_unit
        // followed by the defaultUnit parameter, so a parameter of 1 selects btn_unit1.
        String cacheUnit = parentPageCache.get(COMBO_UNIT + reportProcessId);
        if (StringUtils.isNotBlank(cacheUnit)) {
            getModel().setValue(COMBO_UNIT, cacheUnit);
        } else {
            String defaultUnit = (String) getFormCustomParam("defaultUnit");
            getModel().setValue(COMBO_UNIT, "btn_unit" + defaultUnit);
        }
        //维度成员显示
        Integer showType = (Integer) getFormCustomParam("dimShowType");
        if (showType != null) {
            // Any exception while mapping the index to a button key is swallowed, leaving the
            // combo at its default rather than stopping the dialog from opening.
            try {
                MemberDisplayTypeEnum memberDisplayTypeByIndex = MemberDisplayTypeEnum.getMemberDisplayTypeByIndex(showType);
                String btnKey = memberDisplayTypeByIndex.getBtnKey();
                // The condition reduces to "long-form parameters exist, or the key is not a
                // long-form option". A long-form key is therefore never set on a combo whose
                // long-form items were removed.
                if (CollectionUtils.isNotEmpty(longNameNumDisplayParams) || (CollectionUtils.isEmpty(longNameNumDisplayParams) && !(longNameNumKeys.contains(btnKey)))) {
                    getModel().setValue(COMBO_DIM_MEM, btnKey);
                }
            } catch (Exception ignore) {
            }
        }
        //补齐空行, 这里不用放默认值
        String cacheEmptyLine = parentPageCache.get(COMBO_EMPTY_LINE + reportProcessId);
        if (StringUtils.isNotBlank(cacheEmptyLine)) {
            getModel().setValue(COMBO_EMPTY_LINE, cacheEmptyLine);
        }
    }

    /**
     * The id is part of every parent cache key, so the settings of different report processes do
     * not overwrite each other.
     */
    private long getReportProcessId() {
        return IDUtils .toLong(getFormCustomParam("reportProcessId"));
    }

    /**
     * True only when reportType equals the dynamic template type number; a missing parameter
     * counts as not dynamic.
     */
    private boolean isDynamicReport() {
        String reportType = (String) getFormCustomParam("reportType");
        return BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reportType);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if (BTN_OK.equals(key)) {
            long reportProcessId = getReportProcessId();
            IPageCache parentPageCache = getView().getParentView().getPageCache();
            // The unit is written to the parent cache before returning, so reopening the dialog
            // for the same report process shows it again.
            String unit = getModel().getValue(COMBO_UNIT).toString();
            parentPageCache.put(COMBO_UNIT + reportProcessId, unit);
            // 维度显示不存缓存
            String dimMem = getModel().getValue(COMBO_DIM_MEM).toString();
            //放入返回结果
            Map<String, String> map = new HashMap<>(3);
            map.put("unit", unit);
            map.put("dimShow", dimMem);
            //放入缓存
            if (isDynamicReport()) {
                String emptyLine  = getModel().getValue(COMBO_EMPTY_LINE).toString();
                parentPageCache.put(COMBO_EMPTY_LINE + reportProcessId, emptyLine);
                map.put("emptyLine", emptyLine);
            }
            getView().returnDataToParent(map);
            getView().close();
        }
    }
}
