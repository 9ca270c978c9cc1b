/*
 * Runs a dialog where the user builds a naming rule for export file names or sheet names by moving
 * dimension properties from a candidate grid into an ordered selected grid. The page cache entry
 * "selectedFiledStr" holds the selected list as a Base64-serialized FiledMember list. After every
 * change to the selected grid (init, go, back, move up/down) that entry is rebuilt from the grid,
 * and every check and the final result read it. Confirm validates the selection and the fixed
 * value. It then returns a serialized map with the properties, joiner, fixed value and name source
 * to the parent.
 */
package kd.epm.eb.formplugin.report.excel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 补充命名规则-弹窗
 */
public class BgmReportExportFileRulePlugin extends AbstractFormPlugin {
    /**
     * Control and entry keys used throughout; the confirm button's key is also matched literally
     * in click.
     */
    public static final String  BGM_FILESHEETNAMERULE="bgm_filesheetnamerule";
    public static final String  BTN_GO="btngo";
    public static final String  BTN_BACK="btnback";
    public static final String  BTN_CONFIRM ="bar_confirm";
    public static final String  ENTRYENTITY_TOSELECT= "toselectentryentity";
    public static final String  ENTRYENTITY_SELECTED= "selectentryentity";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 待选维度属性成员
     */
    private List<FiledMember> getToSelectFiledMembers(){
        // Order matters: in file-name mode initPageData skips the first two entries, so report
        // number and report name must stay at indexes 0 and 1.
        return Arrays.asList(
                new FiledMember("report.number",ResManager.loadKDString("报表编码","BgmReportExportFileRulePlugin_01","epm-eb-formplugin"),false),
                new FiledMember("report.name",ResManager.loadKDString("报表名称","BgmReportExportFileRulePlugin_02","epm-eb-formplugin"),false),
                new FiledMember("entity.number",ResManager.loadKDString("组织编码","BgmReportExportFileRulePlugin_03","epm-eb-formplugin"),false),
                new FiledMember("entity.name",ResManager.loadKDString("组织名称","BgmReportExportFileRulePlugin_04","epm-eb-formplugin"),false),
                new FiledMember("period.number",ResManager.loadKDString("期间编码","BgmReportExportFileRulePlugin_05","epm-eb-formplugin"),false),
                new FiledMember("period.name",ResManager.loadKDString("期间名称","BgmReportExportFileRulePlugin_06","epm-eb-formplugin"),false),
                new FiledMember("datatype.number",ResManager.loadKDString("数据类型编码","BgmReportExportFileRulePlugin_07","epm-eb-formplugin"),false),
                new FiledMember("datatype.name",ResManager.loadKDString("数据类型名称","BgmReportExportFileRulePlugin_08","epm-eb-formplugin"),false),
                new FiledMember("version.number",ResManager.loadKDString("版本编码","BgmReportExportFileRulePlugin_09","epm-eb-formplugin"),false),
                new FiledMember("version.name",ResManager.loadKDString("版本名称","BgmReportExportFileRulePlugin_10","epm-eb-formplugin"),false),
                new FiledMember("fixvalue",ResManager.loadKDString("固定值","BgmReportExportFileRulePlugin_11","epm-eb-formplugin"),false)
        );
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Builds both grids when the form data is first created.
        initPageData();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after data binding, when initPageData has already cached the selection, so the
        // fixed-value field's enable state matches the initial rule.
        setFixValueEnable();
    }

    /**
     * 初始化待选和已选维度属性
     */
    private void initPageData(){
        boolean isfileNameSelect = this.isFileNameSelect();
        List<FiledMember> selectedFiledMember = this.getSelectedFiledMember();
        boolean isExistSelected = CollectionUtils.isNotEmpty(selectedFiledMember);

        // Grid building is wrapped in beginInit/endInit so the model writes are done as one
        // initialization batch.
        this.getModel().beginInit();

        this.getModel().deleteEntryData(ENTRYENTITY_TOSELECT);
        Set<String> selectedFiledMemberNumberSet = selectedFiledMember.stream().map(FiledMember::getFiledNumber).collect(Collectors.toSet());

        List<FiledMember> toSelectFiledMembers = this.getToSelectFiledMembers();
        // E.g. 11 candidates in file-name mode give 9 rows, starting at organization code; in
        // sheet-name mode all 11 are shown.
        for (int i = isfileNameSelect?2:0; i < toSelectFiledMembers.size(); i++) {
            FiledMember filedMember = toSelectFiledMembers.get(i);
            int newEntryRow = this.getModel().createNewEntryRow(ENTRYENTITY_TOSELECT);
            this.getModel().setValue("tobeselectobj",filedMember.getFiledName(),newEntryRow);
            this.getModel().setValue("tobeselectnumber",filedMember.getFiledNumber(),newEntryRow);
            if(isExistSelected){
                // Candidates already in the rule are flagged isselect = "1" so the grid marks
                // which properties are in use.
                if(selectedFiledMemberNumberSet.contains(filedMember.getFiledNumber()))
                {
                    this.getModel().setValue("isselect","1",newEntryRow);
                }
            }
        }

        this.getModel().deleteEntryData(ENTRYENTITY_SELECTED);
        if(isExistSelected){
            // Selected rows are created in the stored order, which is the order of the parts in
            // the name.
            int[] ints = this.getModel().batchCreateNewEntryRow(ENTRYENTITY_SELECTED, selectedFiledMember.size());
            int i=0;
            for (FiledMember filedMember : selectedFiledMember) {
                this.getModel().setValue("selectedobj",filedMember.getFiledName(),ints[i]);
                this.getModel().setValue("selectednumber",filedMember.getFiledNumber(),ints[i]);
                i++;
            }
        }
        // The joiner and the fixed value are restored from the opener's parameters.
        this.getModel().setValue("joiner",this.getView().getFormShowParameter().getCustomParam("joiner"));
        this.getModel().setValue("fixvalue",this.getView().getFormShowParameter().getCustomParam("fixvalue"));

        this.getModel().endInit();
        // Caching after the grid is filled makes later checks read the same list the grid shows.
        cacheSelectedFiledMember();
    }

    private List<FiledMember> getSelectedFiledMember(){
        // The page cache is tried first because it reflects the user's edits in this dialog; the
        // opener's parameter serves only the first load, and if neither exists an empty list is
        // returned.
        String selectedFiledStr = this.getView().getPageCache().get("selectedFiledStr");
        if(selectedFiledStr==null)
        {
            selectedFiledStr = (String)this.getView().getFormShowParameter().getCustomParam("selectedFiledStr");
        }
        if(selectedFiledStr==null){
            return new ArrayList<FiledMember>();
        }
        List<FiledMember> selectedFiledMember = (List<FiledMember>) SerializationUtils.deSerializeFromBase64(selectedFiledStr);
        return selectedFiledMember;
    }

    private void cacheSelectedFiledMember(){
        List<FiledMember> selectedFiledMember = new ArrayList<>();
        // Rebuilt from the selected grid in grid order, so a reorder by move up/down is kept; an
        // empty grid caches an empty list.
        DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRYENTITY_SELECTED);
        if(CollectionUtils.isNotEmpty(entity))
        {
            for (DynamicObject object : entity) {
                FiledMember filedMember = new FiledMember();
                filedMember.setFiledName(object.getString("selectedobj"));
                filedMember.setFiledNumber(object.getString("selectednumber"));
                filedMember.setSelected(true);
                selectedFiledMember.add(filedMember);
            }
        }
        this.getView().getPageCache().put("selectedFiledStr",SerializationUtils.serializeToBase64(selectedFiledMember));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_GO,BTN_BACK,BTN_CONFIRM);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control)evt.getSource()).getKey();
        // Go and back are cancelled when their source grid has no selected row, so dealGo and
        // dealBack are not reached with nothing selected.
        if(BTN_GO.equals(key) || BTN_BACK.equals(key))
        {
            if(this.checkSelectRows(key))
            {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。","BgmReportExportFileRulePlugin_12","epm-eb-formplugin"));
                evt.setCancel(true);
            }
        }
        else if (BTN_CONFIRM.equals(key))
        {
            // Confirm is cancelled when validation returns true; the messages are shown inside the
            // checks.
            if(this.beforeConfirmCheck())
            {
                evt.setCancel(true);
            }
        }
    }

    /**
     * Returns true to block confirm: when the cached selection is empty, or when the fixed-value
     * check fails.
     */
    private boolean beforeConfirmCheck() {
        List<FiledMember> selectedFiled = this.getSelectedFiledMember();
        if (selectedFiled.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择待选属性。","BgmReportExportFileRulePlugin_13","epm-eb-formplugin"));
            return true;
        }
        Set<String> selectedFiledMemberNumberSet = selectedFiled.stream().map(FiledMember::getFiledNumber).collect(Collectors.toSet());
        return this.checkFixValueFormat(selectedFiledMemberNumberSet);
    }

    private boolean checkFixValueFormat(Set<String> selectedFiledMemberNumberSet) {
        // 选中固定值校验该字段是否为空
        String fixValue = (String) this.getModel().getValue("fixvalue");
        // The fixed value is required only when the "fixvalue" property is part of the rule.
        if (selectedFiledMemberNumberSet.contains("fixvalue") && StringUtils.isEmpty(fixValue)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写固定值。","BgmReportExportFileRulePlugin_14","epm-eb-formplugin"));
            return true;
        }

        // The value may only contain characters in the CJK range, ASCII letters and digits, and
        // matches() checks the whole string: "Plan01" passes, "Plan_01" fails.
        Pattern pattern = Pattern.compile("[\\u4E00-\\u9FA5A-Za-z0-9]+$");
        Matcher matcher = pattern.matcher(fixValue == null ? "" : fixValue);
        if (selectedFiledMemberNumberSet.contains("fixvalue") && !matcher.matches()) {
            this.getView().showTipNotification(ResManager.loadKDString("固定值只允许包含汉字、字母和数字。","BgmReportExportFileRulePlugin_15","epm-eb-formplugin"));
            return true;
        }
        return false;
    }



    /**
     * Returns true when nothing is selected: the candidate grid is checked for go, and the
     * selected grid otherwise.
     */
    private boolean checkSelectRows(String key){
        EntryGrid entryGrid=null;
        EntryGrid toSelectEntryGrid;
        entryGrid = (EntryGrid)this.getControl(ENTRYENTITY_SELECTED);
        toSelectEntryGrid = (EntryGrid)this.getControl(ENTRYENTITY_TOSELECT);
        if(BTN_GO.equals(key))
        {
            return toSelectEntryGrid.getSelectRows().length==0;
        }
        else
        {
            return entryGrid.getSelectRows().length==0;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case BTN_GO:
                dealGo();
                // Go and back can add or remove the fixed-value property, so the field's enable
                // state is refreshed after each.
                setFixValueEnable();
                break;
            case BTN_BACK:
                dealBack();
                setFixValueEnable();
                break;
            case "bar_confirm":
                dealConfirm();
                break;
            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        // Move up/down reorders the selected grid; the cache is rebuilt so confirm returns the new
        // order.
        if ("moveentryup".equals(key) || "moveentrydown".equals(key))
        {
            // 移动
            cacheSelectedFiledMember();
        }
    }

    private void dealConfirm() {
        Map<String,Object> nameFormatInfo = new HashMap<>(4);

        // Reads the cached list, so the returned order is the grid order at the last cache
        // rebuild.
        List<FiledMember> selectedFiled = this.getSelectedFiledMember();
        if (selectedFiled.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择待选属性。","BgmReportExportFileRulePlugin_13","epm-eb-formplugin"));
            return;
        }

        String joiner = (String) this.getModel().getValue("joiner");
        String fixvalue = (String) this.getModel().getValue("fixvalue");

        nameFormatInfo.put("selectedFiled",selectedFiled);
        nameFormatInfo.put("joiner",joiner);
        nameFormatInfo.put("fixvalue",fixvalue);
        // Tells the parent whether this rule is for file names or sheet names.
        nameFormatInfo.put("namesource",this.isFileNameSelect()?"filename":"sheetname");

        // The map is Base64-serialized, which FiledMember's Serializable support allows.
        this.getView().returnDataToParent(SerializationUtils.serializeToBase64(nameFormatInfo));
        this.getView().close();
    }

    private void dealBack() {
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRYENTITY_SELECTED);
        int[] rows = entryGrid.getSelectRows();
        // Removes the chosen rows, then recaches before recomputing the flags, so the flags come
        // from the remaining selection.
        this.getModel().deleteEntryRows(ENTRYENTITY_SELECTED, rows);

        cacheSelectedFiledMember();
        Set<String> selectedFiledMemberNumberSet = this.getSelectedFiledMember().stream().map(FiledMember::getFiledNumber).collect(Collectors.toSet());

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection selectedEntity = dataEntity.getDynamicObjectCollection(ENTRYENTITY_TOSELECT);
        // Every candidate's flag is recomputed: it stays "1" while any remaining selected row
        // carries its number, and becomes "0" otherwise.
        for (DynamicObject object : selectedEntity) {
            boolean isSelected = selectedFiledMemberNumberSet.contains(object.getString("tobeselectnumber"));
            object.set("isselect",isSelected?"1":"0");
        }
        // The flags were written on the data entity directly, so the candidate grid is refreshed
        // explicitly.
        this.getView().updateView(ENTRYENTITY_TOSELECT);
    }

    private void dealGo() {
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRYENTITY_TOSELECT);
        int[] rows = entryGrid.getSelectRows();
        this.getModel().beginInit();
        // Each chosen candidate row is appended at the end of the selected grid and flagged on the
        // candidate side.
        for (int row : rows)
        {
            String name = (String)this.getModel().getValue("tobeselectobj",row);
            String number = (String)this.getModel().getValue("tobeselectnumber",row);
            int newRow = this.getModel().createNewEntryRow(ENTRYENTITY_SELECTED);
            this.getModel().setValue("selectedobj",name,newRow);
            this.getModel().setValue("selectednumber",number,newRow);
            this.getModel().setValue("isselect","1",row);
        }

        this.getModel().endInit();
        // Both grids are refreshed after endInit so the rows written during initialization appear.
        this.getView().updateView(ENTRYENTITY_SELECTED);
        this.getView().updateView(ENTRYENTITY_TOSELECT);

        cacheSelectedFiledMember();
    }

    private void setFixValueEnable()
    {
        List<FiledMember> selectedFiledMember = this.getSelectedFiledMember();
        Set<String> selectedFiledMemberNumberSet = selectedFiledMember.stream().map(FiledMember::getFiledNumber).collect(Collectors.toSet());
        // The fixed-value field is editable only while "fixvalue" is in the cached selection.
        this.getView().setEnable(selectedFiledMemberNumberSet.contains("fixvalue"),"fixvalue");
    }

    private boolean isFileNameSelect(){
        // Only a "source" parameter exactly equal to "filename" selects file-name mode; any other
        // value or no value means sheet-name mode.
        Object isFileNameSelect = this.getView().getFormShowParameter().getCustomParams().get("source");
        if(isFileNameSelect!=null)
        {
            return StringUtils.equals("filename",isFileNameSelect.toString());
        }
        return false;
    }

    /**
     * Carries one property of the rule; it is Serializable because lists of it go through Base64
     * serialization for the page cache, the opener's parameter and the parent's result.
     */
    public static class FiledMember implements Serializable{
        private static final long serialVersionUID = -63398745577377277L;
        private String filedName;
        private String filedNumber;
        private boolean isSelected;

        public FiledMember(){

        }

        /**
         * The argument order is number first, then name, the reverse of the field order.
         */
        public FiledMember(String filedNumber, String filedName,boolean isSelected){
            this.filedName = filedName;
            this.filedNumber = filedNumber;
            this.isSelected = isSelected;
        }

        public String getFiledName() {
            return filedName;
        }

        public void setFiledName(String filedName) {
            this.filedName = filedName;
        }

        public String getFiledNumber() {
            return filedNumber;
        }

        public void setFiledNumber(String filedNumber) {
            this.filedNumber = filedNumber;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }
    }
}
