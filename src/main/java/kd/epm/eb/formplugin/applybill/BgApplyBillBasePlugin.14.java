package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.utils.CodeRuleUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtAllCfgEntity;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.centralapproval.AdjustRecordColInfo;
import kd.epm.eb.common.centralapproval.AppRecordColType;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * 申请单基类
 */
public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener, TabSelectListener, BeforeF7SelectListener, RowClickEventListener, UploadListener, AttachmentDownloadListener, AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill, MainPage {



    /**
     * 字段与分录的对应关系，主单据和拆分单据的都放进去
     */
    private Map<String,String> columnMapEntry = null;


    /**
     * Assigns a number only when the bill has none, so an existing number is never overwritten. If
     * the code rule gives an empty number, saving stops with an error. For a collect bill, every
     * "-SB-" segment of the generated number is replaced with "-HZ-".
     */
    private void setBillNumber(String billType) {
        String billNumber = this.getBillNumber();
        if (StringUtils.isEmpty(billNumber)) {
            String codeRuleNumber = CodeRuleUtil.getCodeRuleNumber("eb_bgapplybill", this.getModel().getDataEntity());
            if (StringUtils.isEmpty(codeRuleNumber)) {
                throw new KDBizException("CodeRule not find");
            } else {
                if (isCollectBill()) {
                    codeRuleNumber = codeRuleNumber.replaceAll("-SB-", "-HZ-");
                }
                this.getModel().setValue("billnumber", codeRuleNumber);
            }
        }
    }


    /**
     * 值为空时按字段类型填充默认值
     * @param val 字段的值
     * @param column 字段配置
     */
    protected Object setDefaultData(Object val, BaseColumn column){
        // Fills in only a null value. Field types not listed here, such as dates and enums, stay
        // null. IntField gets an Integer 0 while BaseDataField gets a Long 0L, and the emptiness
        // checks below treat only the Long as empty.
        if(val==null){
            FieldTypeEnum fieldtype = column.getFieldtype();
            if(fieldtype!=null){
                switch (fieldtype){
                    case IntField:
                        val=0;
                        break;
                    case NumberField:
                        val=this.getZero();
                        break;
                    case TextField:
                    case LongText:
                        val="";
                        break;
                    case BaseDataField:
                        val=0L;
                        break;
                    case Boolean:
                        val=Boolean.FALSE;
                        break;
                }
            }
        }
        return val;
    }

    /**
     * Returns a new empty map when nothing is cached. Changes to the returned map are not kept
     * until cacheChangedRowIds is called with it.
     */
    protected Map<String, Set<Long>> getChangedRowIds() {
        String cacheStr = this.getPageCache().get("ChangedRowIds");
        if (cacheStr == null) {
            return new HashMap<>(16);
        } else {
            return (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(cacheStr);
        }

    }


    protected void cacheChangedRowIds(Map<String, Set<Long>> changedRowIds) {
        this.getPageCache().put("ChangedRowIds", SerializationUtils.serializeToBase64(changedRowIds));

    }

    /**
     * 把一行的数据取出来
     * @param main_columns 选取数据的字段
     * @param rowObj 行数据
     * @param rowVal  接收数据的对象
     * @param unitData 金额数据需要修改值
     */
    protected void selectRowVal(List<BaseColumn> main_columns, DynamicObject rowObj, Object[] rowVal, Set<String> currencyColumnKeys, BigDecimal unitData) {
        // Column values start right after the fixed key slots, in the order of main_columns.
        // rowVal must hold at least fixEntityTableKey.length + main_columns.size() entries.
        int valIndex = ApplyBillConstant.fixEntityTableKey.length;
        for (BaseColumn column : main_columns) {
            Object columnVal = this.selectColumnVal(column, rowObj, currencyColumnKeys, unitData);
            rowVal[valIndex] = columnVal;
            valIndex++;
        }
    }

    /**
     * 从一行的数据取出维度顺序的成员值
     */
    protected String seletRowDimMembIds(Object[] rowVals, List<String> dimColumnKeys, Map<String,Integer> columnIndex){
        return BgApplyBillUtils.getInstance().seletRowDimMembIds(rowVals, dimColumnKeys, columnIndex);
    }

    /**
     * 检查行维度是否有空的， 和修改字段是否空的
     * @param rowVal 行数据
     * @param modifKeys 修改字段
     * @param rowDimColumnKeys 维度字段的key
     * @param columnIndex 字段和位置的对应关系
     * @return first true 有空的维度字段 false 没有空的维度字段; second true 修改字段全部为空
     *                  false 修改字段不全部为空
     */
    protected Pair<Boolean,Boolean> checkRowValDimAndModifColVal(Object[] rowVal, Set<String> modifKeys,List<String> rowDimColumnKeys,Map<String,Integer> columnIndex){
        //是否有空的维度
        boolean rowDimHasEmpty = false;
        //修改字段都为null
        boolean modifColumnAllEmpty = true;

        // A dimension counts as empty when it is null or Long 0, which is how selectColumnVal
        // stores an unset base data field. Every key must be present in columnIndex, because
        // unboxing a missing index throws.
        for (String columnKey : rowDimColumnKeys) {
            int index = columnIndex.get(columnKey);
            if(rowVal[index]==null||rowVal[index].equals(0L)){
                rowDimHasEmpty = true;
                break;
            }
        }
        // With no modify keys, the row is reported as having all modify columns empty.
        for (String columnKey : modifKeys) {
            int index = columnIndex.get(columnKey);
            Object val = rowVal[index];
            if(!checkValIsEmpty(val)){
                modifColumnAllEmpty = false;
                break;
            }
        }
        return new Pair<>(rowDimHasEmpty,modifColumnAllEmpty);
    }

    /**
     * Only null, a BigDecimal equal to zero by compareTo (so 0.00 counts), an empty String and
     * Long 0 are empty. An Integer 0 or a Boolean is never empty.
     */
    private boolean checkValIsEmpty(Object val){
        if(val==null){
            return true;
        }
        if(val instanceof BigDecimal){
            if(BigDecimal.ZERO.compareTo((BigDecimal) val)==0){
                return true;
            }
        }
        if(val instanceof String){
            if(StringUtils.isEmpty((String) val)){
                return true;
            }
        }
        if(val instanceof Long){
            if(val.equals(0L)){
                return true;
            }
        }
        return false;
    }

    protected Object selectColumnVal(BaseColumn column, DynamicObject rowObj, Set<String> currencyColumnKeys, BigDecimal unitData) {
        Object val = rowObj.get(column.getKey());
        val = this.selectColumnVal(column,val,currencyColumnKeys, unitData);
        return val;

    }

    protected Object selectColumnVal(BaseColumn column,Object val,Set<String> currencyColumnKeys,BigDecimal unitData){
        // The field type must not be null, because a switch on a null enum throws. Types not
        // listed here pass through unchanged, and IntField values may stay null.
        switch (column.getFieldtype()) {
            case BaseDataField:
                // Base data is reduced to its primary key, and an unset value becomes 0L.
                val = val == null ? 0L : ((DynamicObject)val).getPkValue();
                break;
            case NumberField:
                if (val == null) {
                    val = BigDecimal.ZERO;
                    break;
                }
                // Only currency columns are scaled by the unit. A null number becomes ZERO without
                // scaling.
                if (currencyColumnKeys.contains(column.getKey())) {
                    val = this.changeValByUnit(val, unitData);
                    break;
                }
                break;
            case IntField:
                break;
            case Date:
                val = val == null ? null : this.formatDateToTimestamp((Date)val);
                break;
            case TextField:
                if (val == null) {
                    val = "";
                }
                break;
            case EnumField:
                val = val==null?"":val.toString();
                break;

        }
        return val;
    }

    protected Timestamp formatDateToTimestamp(Date date) {
        Timestamp timestamp = new Timestamp(date.getTime());
        return timestamp;
    }


    protected void cleanChangeCache() {
        this.getPageCache().remove("ChangedRowIds");
        this.getPageCache().remove("ChangeAuditData");

    }

    /**
     * 字段按比例
     */
    protected Object changeValByUnit(Object oldVal, BigDecimal unit, boolean isUp) {
        // true multiplies by the unit, false divides by it.
        if (isUp) {
            
            return this.changeValByUnit(oldVal, unit);
        } else {
            
            return this.changeValByDivideUnit(oldVal, unit);
        }
    }


    protected Object changeValByUnit(Object oldVal, BigDecimal unit) {
        BigDecimal bigDecimal = ConvertUtils.toDecimal(oldVal);
        if (bigDecimal != null) {
            // Example: 12.5 with a unit of 10000 gives 125000 before deleNumberProces is applied
            // with 10. A value that cannot be converted becomes ZERO.
            return this.deleNumberProces(new BigDecimal(bigDecimal.multiply(unit).toString()), 10);
        } else {
            return BigDecimal.ZERO;
        }

    }

    /**
     * 字段除以比例
     */
    protected Object changeValByDivideUnit(Object oldVal,BigDecimal unit){
        // divide without a MathContext throws ArithmeticException for a zero unit or a
        // non-terminating quotient such as 1/3. Values that are not BigDecimal are only re-parsed
        // from their text and are not divided.
        if (oldVal instanceof BigDecimal){
            oldVal = ((BigDecimal) oldVal).divide(unit);
        }
        return this.deleNumberProces(new BigDecimal(oldVal.toString()),10);
    }

    protected BigDecimal getUnitData(String unitStr) {
        return BgApplyBillUtils.getInstance().getUnitData(unitStr);
    }

    /**
     * 获取或缓存分录的单位设置
     * @param unitSet 为 null 时从缓存读取，否则写入缓存
     */
    protected Map<String,String> getOrCacheEntityUnitSet(Map<String,String> unitSet){
        // With a null argument, the set is read from the cache, or an empty map is returned when
        // none is cached. With a non-null argument, the set is written to the cache and returned
        // as is.
        if (unitSet==null){
            String cacheStr = this.getPageCache().get("EntityUnitSet");
            if(cacheStr == null){
                unitSet = new HashMap<>(16);
            }else{
                unitSet = (Map<String,String>) SerializationUtils.fromJsonString(cacheStr, HashMap.class);
            }
        }else {
            this.getPageCache().put("EntityUnitSet",SerializationUtils.toJsonString(unitSet));
        }
        return unitSet;
    }

    protected void saveAuditDataToOlap(BillSaveEventArgs eventArgs) {
        // 相应的数据写入olap
        Map<String, EntryTemplateConfig> entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig();
        Map<String, List<AuditRecordObj>> allChangeRecord = eventArgs.getAllChangeRecord();
        // With no change records there is nothing to write, so the template config query is
        // skipped.
        if(allChangeRecord==null||allChangeRecord.isEmpty()){
            return;
        }
        Set<Long> tempIds = new HashSet<>(16);
        entryTemplateConfig.values().forEach(config -> {
            tempIds.add(config.getTemplateID());
        });
        // Template id 0 is dropped before the query.
        tempIds.remove(0L);
        FormTypeEnum formTypeEnum = ApplyTemplateColCfgService.getInstance().getFormTypeEnumByBillType(getBillType());
        Map<Long, Map<String, ApplyTemplateAtAllCfgEntity>> auditTrailAllCfg  = ApplyTemplateColCfgService.getInstance().queryColAuditTrailAllCfgByTemplateId(tempIds, formTypeEnum);
        handleLogInfo("AuditTrailAllCfg",auditTrailAllCfg);

        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        entryTemplateConfig.forEach((key, value) -> {
            // Only main entries are written. Split entries are skipped.
            if (isMainEntry(key)) {
                // Source data may be absent as a whole or for this entry, and is then passed on as
                // null.
                DetailMembBillData detailMembBillData = eventArgs.getAllEntitySourceData()==null?null:(DetailMembBillData) eventArgs.getAllEntitySourceData().get(key);
                ApplyBillPluginUitl.saveAuditBillOlapData(eventArgs.isBlendedSaveOlap(),allChangeRecord.get(key),
                        value, detailMembBillData,
                        modelCacheHelper,auditTrailAllCfg.get(Long.valueOf(value.getTemplateID())),getBillType());
            }
        });

    }

    protected void handleLogInfo(String preSign,Object data){
        // The log is written only when a sign like "AuditTrailAllCfg-X001" (prefix, dash, bill
        // number) is among the form's log signs.
        String sign  = preSign+"-"+this.getBillNumber();
        Set<String> logSignsFromForm = getLogSignsFromForm();
        if(logSignsFromForm.contains(sign)){
            CommonServiceHelper.handleLog(this.getLog(),sign,SerializationUtils.toJsonString(data));
        }
    }


    /**
     * A new row has no initial values and no final data, so every non-null modified value counts
     * as a change.
     */
    protected AuditRecordObj selectNewRowAuditRecord(Object[] rowVals, EntryTemplateConfig templateConfig){
        return this.selectRowAuditRecord(rowVals, templateConfig,true,true,null,null);
    }


    /**
     * 把一行数据转换成批注
     * @param rowVals 行数据
     * @param templateConfig  字段的对应信息
     * @param initVals 行数据的原始值，新增一行时为null
     * @param finalData 字段对应的最终数据，新增一行时为null
     * @return null 是没有发生变化
     */
    protected AuditRecordObj selectRowAuditRecord(Object[] rowVals, EntryTemplateConfig templateConfig,boolean isNew, boolean isDetail,Map<String, Object> initVals,Map<String, BigDecimal> finalData){
        // 获取修改字段对应的值
        Map<String, Object> adjustVals = this.selectRowChangeVal(templateConfig.getModifKeys(), rowVals,initVals, templateConfig.getColumnIndex());
        // 从一行的数据取出维度顺序的成员值
        Map<String, Long> dimMembList = BgApplyBillUtils.getInstance().getDimMembList(templateConfig.getDimKeysList(),templateConfig.selectColumnMapDimNum(),rowVals,  templateConfig.getColumnIndex());
        AuditRecordObj recordObj = this.selectAuditRecord(adjustVals,initVals,finalData,templateConfig.selectColumnMap(),isNew,isDetail,dimMembList);
        return recordObj;
    }



    /**
     * 把批注对象增加模板信息， 两个id
     * @param templateConfig 模板配置
     * @param billNumber 单据编号
     * @param recordObj 批注对象
     * @param recordObjList 接收批注的列表
     */
    protected void addBaseInfo2AuditReocrd(EntryTemplateConfig templateConfig, String billNumber, AuditRecordObj recordObj, List<AuditRecordObj> recordObjList){
        if(recordObj!=null){
            recordObj.setTemplateId(templateConfig.getTemplateID());
            recordObj.setDataSetId(templateConfig.getDatasetId());
            recordObjList.add(recordObj);
        }
    }



    /**
     * 把变化的数据提取出来
     * @param nowVals 修改的数据，
     * @param rowObj 原始行数据
     * @param initVals 原始数据
     * @param templateConfig 模板配置
     */
    protected AuditRecordObj selectOldRowAuditRecord(Map<String, Object> nowVals, DynamicObject rowObj, Map<String, Object> initVals, EntryTemplateConfig templateConfig,boolean isNew, boolean isDetail){

        // initVals must not be null here, because a null result reaches adjustVals.isEmpty() in
        // selectAuditRecord.
        Map<String, Object> adjustVals = selectOldRowAdjustVal(initVals, nowVals);
        // 从一行的数据取出维度顺序的成员值
        Map<String,Long> dimMembList = getDimMembList(rowObj,templateConfig.getDimKeysList(),templateConfig.selectColumnMapDimNum());
        AuditRecordObj recordObj = this.selectAuditRecord(adjustVals,initVals,null, templateConfig.selectColumnMap(),isNew,isDetail,dimMembList);
        return recordObj;
    }



    /**
     * 选取当前行变化的数据批注对象
     * @param modifKeys 修改字段key
     * @param rowVals 当前行数据
     * @param changeRecord 批注记录
     * @param columnIndexKey 每个单元格对应的位置
     */
    private Map<String,Object> selectRowChangeVal(Set<String> modifKeys, Object[] rowVals, Map<String,Object> changeRecord, Map<String,Integer> columnIndexKey) {

        Map<String, Object>  changeVals = new HashMap<>(16);
        Map<String, EntryTemplateConfig> entityTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig();

        // Each key must be present in columnIndexKey.
        for (String key : modifKeys) {
            // 获取当前值
            Object nowVal = rowVals[columnIndexKey.get(key)];
            Object initVal = null;
            // 填充默认值
            initVal = setDefaultVal(key, initVal,entityTemplateConfig);
            // 非新增行
            if (changeRecord != null) {
                // On an existing row, a key missing from changeRecord has its current value
                // dropped. A number column then compares ZERO with ZERO and records nothing.
                if(!changeRecord.containsKey(key)){
                    nowVal = null;
                }else {
                    // 接收为 调整后的值 减去 修改前的值
                    initVal = changeRecord.get(key);
                }
            }
            selectOldRowAdjustVal(nowVal,initVal,key,changeVals);
        }
        return changeVals;
    }

    /**
     * Builds the empty value for the column by passing null through selectColumnVal: ZERO for
     * numbers, "" for text and enums, 0L for base data.
     */
    private Object setDefaultVal(String key, Object initVal, Map<String, EntryTemplateConfig> entityTemplateConfig) {
        EntryTemplateConfig templateConfig = entityTemplateConfig.get(getCurrentEntityKey());
        List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
        Optional<BaseColumn> first = entryColumns.stream().filter(e -> e.getKey().equals(key)).findFirst();
        if(first.isPresent()){
            BaseColumn baseColumn = first.get();
            Object object = null;
            initVal = selectColumnVal(baseColumn, object, templateConfig.getCurrencyColumnKeys(), getUnitData(templateConfig.getUnit()));
        }
        return initVal;
    }

    /**
     * 把行数据填充， 过滤掉相同的数据
     * @param initVals 初始数据
     * @param nowVals 当前的值
     * @return 返回有变化的值
     */
    private Map<String, Object> selectOldRowAdjustVal(Map<String, Object> initVals, Map<String, Object> nowVals) {
        Map<String, Object> adjustVals = new HashMap<>(16);
        if (initVals == null) {
            return null;
        }
        // 减去调整前的值
        for (Map.Entry<String,Object> changedEntry: nowVals.entrySet()){
            String columnKey = changedEntry.getKey();
            Object nowVal = changedEntry.getValue();
            Object initVal = initVals.get(columnKey);
            selectOldRowAdjustVal(nowVal,initVal,columnKey, adjustVals);
        }
        return adjustVals;
    }

    /**
     * For numbers, the difference is stored: initial 100 and current 130 give 30, and a null
     * current value gives -100. A BigDecimal initial value requires a BigDecimal or null current
     * value. For text, the new value is stored. Other non-null initial types never record a
     * change. With no initial value, any non-null current value is recorded as is.
     */
    private void selectOldRowAdjustVal(Object nowVal,Object initVal, String columnKey,Map<String, Object> changeVals){
        if (initVal != null) {
            if (initVal instanceof BigDecimal) {
                if (nowVal == null) {
                    nowVal = BigDecimal.ZERO;
                }
                if (((BigDecimal) initVal).compareTo((BigDecimal) nowVal) != 0) {
                    changeVals.put(columnKey, ((BigDecimal) nowVal).subtract((BigDecimal) initVal));
                }
            }else if(initVal instanceof String){
                if(!initVal.equals(nowVal)){
                    changeVals.put(columnKey, nowVal);
                }
            }
        } else if (nowVal != null) {
            changeVals.put(columnKey, nowVal);
        }
    }

    /**
     * 选取批注
     * @param adjustVals 调整的数据
     * @param initVals 初始数据
     * @param finalData 最终数据
     * @param columnMap 字段配置
     * @param isNew 添加标识
     */
    private AuditRecordObj selectAuditRecord(Map<String,Object> adjustVals,Map<String,Object> initVals, Map<String, BigDecimal> finalData, Map<String, BaseColumn> columnMap, boolean isNew, boolean isDetail, Map<String,Long> dimMembInfo) {
        // An empty adjustment map means the row did not change, and null is returned. Every
        // adjusted key must be in columnMap.
        if(!adjustVals.isEmpty()){
            AuditRecordObj obj = new AuditRecordObj();
            obj.setNew(isNew);
            // 把修改数据填入
            for (Map.Entry<String, Object> adjustValEntry: adjustVals.entrySet()){
                // 调整字段key
                String columnKey = adjustValEntry.getKey();
                AdjustRecordColInfo adjustInfo  = new AdjustRecordColInfo();
                BaseColumn column = columnMap.get(columnKey);

                adjustInfo.setKey(columnKey);
                if(ApplyTemplateUtils.isMeasureColumn(column)){
                    adjustInfo.setType(AppRecordColType.MEASURE);
                }else {
                    adjustInfo.setType(AppRecordColType.NOT_MEASURE);
                }
                // 修改后的状态
                adjustInfo.setAdjust(adjustValEntry.getValue());
                // 有最终数据时，调整前的值由最终数据减去调整值得出
                if(finalData!=null&&finalData.containsKey(columnKey)){
                    // Example: final 500 and adjustment 30 give a pre-adjust value of 470 and an
                    // after-adjust value of 500.
                    BigDecimal afterData = finalData.get(columnKey);
                    BigDecimal adjData = (BigDecimal)adjustInfo.getAdjust();
                    adjustInfo.setPreAdjust(afterData.subtract(adjData));
                    adjustInfo.setAfterAdjust(afterData);
                }else {
                    // 调整前
                    if(initVals!=null){
                        adjustInfo.setPreAdjust(initVals.get(columnKey));
                    }

                    if(column.getFieldtype()==FieldTypeEnum.NumberField){
                        // Example: pre-adjust 100 and adjustment 30 give 130. A missing pre-adjust
                        // value counts as zero.
                        BigDecimal preData = adjustInfo.getPreAdjust()==null?BigDecimal.ZERO: (BigDecimal) adjustInfo.getPreAdjust();
                        BigDecimal adjData = (BigDecimal)adjustInfo.getAdjust();
                        adjustInfo.setAfterAdjust(preData.add(adjData));
                    }else if(column.getFieldtype()==FieldTypeEnum.IntField){
                        // The pre-adjust value is parsed from its text, while the adjustment must
                        // already be an Integer.
                        Integer preData = adjustInfo.getPreAdjust()==null?0: Integer.parseInt(adjustInfo.getPreAdjust().toString());
                        Integer adjData = (Integer)adjustInfo.getAdjust();
                        adjustInfo.setAfterAdjust(preData+adjData);
                    }else{
                        // Non-numeric columns store the new value itself, so before and after are
                        // the plain values.
                        adjustInfo.setAfterAdjust(adjustValEntry.getValue());
                    }
                }
                obj.getChangeDataInfos().add(adjustInfo);
            }

            obj.getRowDimGroup().putAll(dimMembInfo);

            obj.setDetail(isDetail);
            return  obj;
        }else {
            return  null;
        }
    }

    /**
     * Keys are dimension numbers and values are member ids. getDimMembNumList instead keys by
     * column and stores member numbers.
     */
    private Map<String,Long> getDimMembList(DynamicObject rowObj, List<String> dimKeysList,Map<String,String> columnMapDimNum) {
        Map<String,Long> dimMembs = new HashMap<>(dimKeysList.size());

        for (String dimColumnKey : dimKeysList) {
            String dimNum = columnMapDimNum.get(dimColumnKey);
            dimMembs.put(dimNum,rowObj.getDynamicObject(dimColumnKey).getLong("id"));
        }
        return dimMembs;
    }

    protected Map<String,String> getDimMembNumList(Long rowId, String entryKey, DynamicObject rowObj, List<String> dimKeysList) {
        // Without a row object, the row is looked up by id in the entry. If no row matches, an
        // empty map is returned.
        if(rowObj==null){
            DynamicObjectCollection rows = this.getModel().getEntryEntity(entryKey);
            for (DynamicObject row : rows) {
                if(rowId.equals(row.getLong("id"))){
                    rowObj = row;
                    break;
                }
            }
        }
        Map<String,String> dimMembs = new HashMap<>(dimKeysList.size());
        if(rowObj==null){
            return dimMembs;
        }
        for (String dimColumnKey : dimKeysList) {
            dimMembs.put(dimColumnKey,rowObj.getDynamicObject(dimColumnKey).getString("number"));
        }
        return dimMembs;
    }

    /**
     * 把各分录的行标记为已修改
     */
    protected void setEntryRowChanged() {
        BgApplyENtryInfo bgApplyENtryInfo = this.getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryconfiginfo = bgApplyENtryInfo.getEntryTemplateConfig();
        for (String entityname : entryconfiginfo.keySet()) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityname);
            for (DynamicObject row : entryEntity)  {
                // Every row of every configured entry is flagged, and each entry is then passed
                // back through updateEntryCache.
                row.getDataEntityState().setBizChanged(2, true);
            }
            this.getModel().updateEntryCache(entryEntity);
        }
    }

    protected String getCurrentEntityKey() {
        Tab tab = (Tab)this.getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // Example: tab "tabentryentity1" maps to entry "entryentity1". Tab keys must follow this
        // pattern.
        return currentTab.replaceAll("tabentryentity", "entryentity");
    }


    private void initColumnMapEntry(BgApplyENtryInfo bgApplyENtryInfo) {
        Map<String, String> columnMapEntry = new HashMap(16);
        // Split entries are added first, so when a column key appears in both, the main entry
        // overwrites it.
        this.initColumnMapEntry(bgApplyENtryInfo.getSplitEntryConfig(), columnMapEntry);
        this.initColumnMapEntry(bgApplyENtryInfo.getEntryTemplateConfig(), columnMapEntry);

        this.columnMapEntry = columnMapEntry;
        this.getPageCache().put("ColumnMapEntry", SerializationUtils.toJsonString(this.columnMapEntry));

    }

    private void initColumnMapEntry(Map<String, EntryTemplateConfig> entryConfig, Map<String, String> columnMapEntry) {
        entryConfig.forEach((entryKey, tempConfig) -> {
            tempConfig.getEntryColumns().forEach((column) -> {
                columnMapEntry.put(column.getKey(), entryKey);
            });
        });
    }



}
