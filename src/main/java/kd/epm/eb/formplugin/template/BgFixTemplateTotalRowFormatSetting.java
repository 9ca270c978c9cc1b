/*
 * Drives a dialog for setting how fixed-template total-row titles are formatted for each
 * dimension, with a format, a prefix and a suffix per dimension. On creation it reads the
 * dimension numbers and any saved settings from the caller's custom parameters, builds the
 * dimension combo from the model cache and fills one entry row per dimension. On OK it validates
 * the rows (no empty dimension, no duplicates, allowed characters, at most 20 characters), then
 * returns a list of FixReportTotalTitleFormatDto to the parent. An empty grid returns the string
 * "reset", and cancel returns the settings the caller passed in.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class BgFixTemplateTotalRowFormatSetting extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two buttons are registered, so in click any key other than btn_ok is the
        // cancel button.
        this.addClickListeners("btn_ok", "btn_cancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The grid is built only when the caller supplied dimension numbers; otherwise the entry
        // stays empty, and OK will then return "reset".
        List<String> formatDimNumber = getFormatDimNumber();
        if(CollectionUtils.isNotEmpty(formatDimNumber)){
            setDimCombo(formatDimNumber);
        }
        // The caller's floatrange value is copied into the model as is, with no conversion.
        Object floatrange = this.getView().getFormShowParameter().getCustomParam("floatrange");
        if(floatrange != null){
            this.getModel().setValue("floatrange",floatrange);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl=(Control)evt.getSource();
        String key=ctrl.getKey();
        if("btn_ok".equals(key)){
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // An empty grid is not an error: the parent receives the marker string "reset" instead
            // of a list.
            if(CollectionUtils.isNotEmpty(entryentity)){
                // Empty dimensions are rejected before the duplicate check, so that rows without a
                // dimension cannot be reported as duplicates.
                Optional<DynamicObject> dim_combo1 = entryentity.stream().filter(x -> x.getString("dimnumber") == null).findFirst();
                if(dim_combo1.isPresent()){
                    this.getView().showTipNotification(ResManager.loadKDString("维度不能为空。", "FixReportProcessCustomSortPlugin_1", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                Set<Object> dim_combo = entryentity.stream().map(x -> x.get("dimnumber")).collect(Collectors.toSet());
                // Duplicates show up as a set smaller than the row count; for example, rows with
                // dimensions A, B, A give a set of 2 against 3 rows, so the dialog stays open with
                // an error.
                if(entryentity.size() > dim_combo.size()){
                    this.getView().showErrorNotification(ResManager.loadKDString("维度重复，请去除重复项，再重试。", "FixReportProcessCustomSortPlugin_0", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                //标题前缀或标题后缀只能使用汉字，英文（）_、
                boolean ruleCheckResult = checkFixRule(entryentity);
                // Character rules are checked before length, so a 25-character prefix with a digit
                // in it reports the character error first.
                if(!ruleCheckResult){
                    this.getView().showErrorNotification(ResManager.loadKDString("标题前缀或标题后缀只能使用汉字，英文（）_、", "BgFixTemplateTotalRowFormatSetting_1", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                boolean lengthCheckResult = checkFixLength(entryentity);
                if(!lengthCheckResult){
                    this.getView().showErrorNotification(ResManager.loadKDString("标题前缀或标题后缀长度不能超过20字符。",
                            "BgFixTemplateTotalRowFormatSetting_0", "epm-eb-formplugin", new Object[0]));
                    return;
                }

                List<FixReportTotalTitleFormatDto> formatDiminfoDtos = new ArrayList<>(entryentity.size());
                // One DTO per row, in grid order; the values are already validated at this point.
                for(int i = 0 ; i < entryentity.size() ; i ++){
                    DynamicObject dynamicObject = entryentity.get(i);
                    FixReportTotalTitleFormatDto temp = new FixReportTotalTitleFormatDto(
                            dynamicObject.getString("dimnumber"), dynamicObject.getString("format"),
                            dynamicObject.getString("suffix"), dynamicObject.getString("prefix"));
                    formatDiminfoDtos.add(temp);
                }

                this.getView().returnDataToParent(formatDiminfoDtos);
                this.getView().close();
            }else{
                this.getView().returnDataToParent("reset");
                this.getView().close();
            }
        }else{
            // Cancel returns the caller's original settings unchanged, so the parent can treat
            // both outcomes the same way.
            List<FixReportTotalTitleFormatDto> formatInfo = getFormatInfo();
            this.getView().returnDataToParent(formatInfo);
            this.getView().close();
        }
    }

    /**
     * Fails on the first prefix or suffix longer than 20 characters: 20 passes and 21 fails. Empty
     * values are skipped.
     */
    private boolean checkFixLength(DynamicObjectCollection entryentity) {
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject dynamicObject = entryentity.get(i);
            String suffix = dynamicObject.getString("suffix");
            String prefix = dynamicObject.getString("prefix");
            if(StringUtils.isNotEmpty(suffix) && suffix.length() > 20){
                return false;
            }
            if(StringUtils.isNotEmpty(prefix) && prefix.length() > 20){
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false as soon as any row's prefix or suffix fails checkFix; it passes only when
     * every row is valid.
     */
    private boolean checkFixRule(DynamicObjectCollection entryentity) {
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject dynamicObject = entryentity.get(i);
            String suffix = dynamicObject.getString("suffix");
            String prefix = dynamicObject.getString("prefix");
            boolean suffixValid = checkFix(suffix);
            boolean prefixValid = checkFix(prefix);
            if(!suffixValid || !prefixValid){
                return false;
            }

        }
        return  true;
    }

    
    /**
     * Empty text passes. Otherwise the whole text must be made of CJK ideographs in the range
     * U+4E00 to U+9FA5, Latin letters, underscore, the ideographic comma, or full-width or ASCII
     * parentheses. The single-character pattern has no end anchor, but matches() still needs the
     * whole one-character string to match.
     */
    public static boolean checkFix(String context) {
        if(!StringUtils.isEmpty(context)){
            String regEx;
            if(context.length() == 1){
                regEx = "^[\\u4e00-\\u9fa5_a-zA-Z、（）()]";
            }else{
                regEx = "^[a-zA-Z_、（）()\\u4e00-\\u9fa5]+$";
            }

            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(context);
            return matcher.matches();
        }else{
            return true;
        }
    }

    /**
     * Combo items come from the model cache, and numbers with no cached dimension are left out of
     * the list. If no cache helper is found, it returns before any rows are created.
     */
    private void setDimCombo(List<String> formatDimNumber) {
        ComboEdit control = (ComboEdit) this.getControl("dimnumber");
        List<ComboItem> items = new ArrayList<>();
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        if(orCreate == null)
            return;
        for(String dimNumber :formatDimNumber){
            Dimension dimension = orCreate.getDimension(dimNumber);
            if(dimension != null){
                items.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
            }
        }
        control.setComboItems(items);
        control.setComboInputable(true);
        // One row is created for each supplied number, including any that was left out of the
        // combo list, so row i lines up with formatDimNumber index i.
        this.getModel().batchCreateNewEntryRow("entryentity", formatDimNumber.size());
        List<FixReportTotalTitleFormatDto> formatInfo = getFormatInfo();
        for(int i = 0 ; i < formatDimNumber.size() ; i ++){
            String dimNumber = formatDimNumber.get(i);
            this.getModel().setValue("dimnumber",dimNumber, i);
            //查询到缓存的format后缀前缀
            // 匹配维度  然后下面有format suffix prefix 先拿到数据，然后循环根据维度来设置值
            FixReportTotalTitleFormatDto fixReportTotalTitleFormatDto = null;
            // Saved settings are matched by dimension number and the first match wins; rows with
            // no saved entry keep empty format, suffix and prefix.
            for(FixReportTotalTitleFormatDto  reportTotalTitleFormatDto : formatInfo){
                if(reportTotalTitleFormatDto.getDimNumber().equals(dimNumber)){
                    fixReportTotalTitleFormatDto = reportTotalTitleFormatDto;
                    break;
                }
            }
            if(fixReportTotalTitleFormatDto != null){
                this.getModel().setValue("format",fixReportTotalTitleFormatDto.getFormat(), i);
                this.getModel().setValue("suffix",fixReportTotalTitleFormatDto.getSuffix(), i);
                this.getModel().setValue("prefix",fixReportTotalTitleFormatDto.getPrefix(), i);
            }
        }

    }

    @Override
    public Long getModelId() {
        Object modelid = this.getView().getFormShowParameter().getCustomParam("modelid");
        if (modelid != null) {
            return IDUtils.toLong(modelid);
        }
        return 0L;
    }

    /**
     * dimNumbers arrives as a JSON array string; if it is absent, an empty list is returned and no
     * grid is built.
     */
    private List<String> getFormatDimNumber(){
        String dimNumbers = (String)this.getView().getFormShowParameter().getCustomParam("dimNumbers");
        if(dimNumbers != null){
            List<String> deSerializedByte = SerializationUtils.fromJsonString(dimNumbers, List.class);
            return deSerializedByte;
        }
        return new ArrayList<>(16);
    }

    /**
     * fixTotalRowFormat holds the serialized DTO list as a string; if it is absent, an empty list
     * is returned, so cancel then sends an empty list to the parent.
     */
    private List<FixReportTotalTitleFormatDto> getFormatInfo(){
        Object fixTotalRowFormat = this.getView().getFormShowParameter().getCustomParam("fixTotalRowFormat");
        if(fixTotalRowFormat != null){
            List<FixReportTotalTitleFormatDto> list = (List<FixReportTotalTitleFormatDto>) ObjectSerialUtil.deSerializedBytes((String) fixTotalRowFormat);
            return list;
        }
        return new ArrayList<>(16);
    }
}
