/*
 * Drives a dialog that spreads yearly totals of selected budget cells across period columns, and
 * writes the period values back to the OLAP store. The page domain comes from the form's custom
 * parameter and is kept as JSON in the page cache, so later requests rebuild it from there. On
 * open, the data is queried once and each cell becomes one entry row, with its total split by the
 * domain's period rates. Edits to a row's total, a period value or the shared rate row recompute
 * the other figures of that row or of the selected rows. Saving turns every row and period into
 * one cell, runs the period-distribution rule chain and refreshes the parent list.
 */
package kd.epm.eb.formplugin.perioddistribution;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.perioddistribution.domain.PeriodDisPageDomain;
import kd.epm.eb.common.perioddistribution.domain.PeriodDisPeriodInfo;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.task.command.PeriodDistributionCommand;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class PeriodDistributionPlugin extends AbstractListPlugin {

    /**
     * Page-cache key for the JSON map of page dimensions, each of which has a single member in the
     * selection.
     */
    private final static String PAGE_ENTRYS = "pageEntrys";
    /**
     * Entry field that holds a row's yearly total; an edit to it redistributes the whole row.
     */
    private static final String ALLYEAR = "allyear";

    /**
     * Loaded lazily by getPageDomain; the rate edits change it in place and write it back to the
     * page cache.
     */
    private PeriodDisPageDomain pageDomain;


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        PeriodDisPageDomain pageDomain = getPageDomain();
        hideRateEntity(pageDomain.getType());

        hidePeriodCell(pageDomain.getPeriodInfos());
        Map<String, Set<String>> selectCells = getSelectCells(pageDomain.getCells());
        doFillPageDim(selectCells);

        Map<MembersKey, Object> cellSets = fillEntryEntity(pageDomain, selectCells);
        doInsertRow(pageDomain, cellSets);
        setPeriodEnable(pageDomain);
    }

    /**
     * Locks the period columns of one row in rate mode. The field names are "period" plus each
     * period's suffix, and only periods in the domain are locked.
     */
    private void setPeriodEnable(PeriodDisPageDomain pageDomain, int rowIndex) {
        if (PeriodDistributionCommand.TypeEnum.rate.getDescription().equals(pageDomain.getType())) {
            String[] strings = new String[pageDomain.getPeriodInfos().size()];
            for ( int i = 0; i < pageDomain.getPeriodInfos().size(); i++) {
                PeriodDisPeriodInfo periodInfo = pageDomain.getPeriodInfos().get(i);
                Integer suff = periodInfo.getSuff();
                strings[i]="period"+suff;
            }
            getView().setEnable(false,rowIndex,strings);
        }
    }

    /**
     * Same as the row overload but for every current entry row, so in rate mode the period values
     * can only change through the rate row or the yearly total.
     */
    private void setPeriodEnable(PeriodDisPageDomain pageDomain) {
        if (PeriodDistributionCommand.TypeEnum.rate.getDescription().equals(pageDomain.getType())) {
            int rowCount = getModel().getEntryRowCount("entryentity");
            String[] strings = new String[pageDomain.getPeriodInfos().size()];
            for ( int i = 0; i < pageDomain.getPeriodInfos().size(); i++) {
                PeriodDisPeriodInfo periodInfo = pageDomain.getPeriodInfos().get(i);
                Integer suff = periodInfo.getSuff();
                strings[i]="period"+suff;
            }
            for ( int i = 0; i < rowCount; i++) {
                getView().setEnable(false,i,strings);
            }
        }
    }


    /**
     * In rate mode this labels the first two rows of the rate entry and assumes both already
     * exist; get(0) or get(1) throws if they do not.
     */
    private void hideRateEntity(String type) {
        if (!PeriodDistributionCommand.TypeEnum.rate.getDescription().equals(type)) {
            getView().setVisible(false,"ratepage");
        } else {
            DynamicObjectCollection rateentity = getModel().getEntryEntity("rateentity");
            DynamicObject doj1 = rateentity.get(0);
            doj1.set("description", ResManager.loadKDString("占比%","PeriodDistributionPlugin_0","epm-eb-formplugin",new Object[0]));
            DynamicObject doj2 = rateentity.get(1);
            doj2.set("description", ResManager.loadKDString("参考值","PeriodDistributionPlugin_1","epm-eb-formplugin",new Object[0]));
            getView().updateView("rateentity");
        }

    }

    /**
     * The form has fixed columns numbered 1 to 12; any suffix not used by the domain's periods has
     * both its rate and its period column hidden.
     */
    private void hidePeriodCell(List<PeriodDisPeriodInfo> periodInfos) {
        Set<Integer> collect = periodInfos.stream().map(PeriodDisPeriodInfo::getSuff).collect(Collectors.toSet());
        for (int i = 1; i < 13; i++) {
            if (!collect.contains(i)) {
                getView().setVisible(false,"rate"+i);
                getView().setVisible(false,"period"+i);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propKey = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        BigDecimal newValue = (BigDecimal) changeData.getNewValue();
        BigDecimal oldValue = (BigDecimal) changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        if (ALLYEAR.equals(propKey)) {
            changeCurrRow(rowIndex,newValue);
        } else if (propKey.startsWith("period")){
            changeCurrRow(rowIndex, propKey, newValue, oldValue);
        }
        else if (propKey.startsWith("rate")){
            changeRate(rowIndex,propKey);
        }
    }

    /**
     * Row 0 of the rate entry holds percentages, and row 1 holds reference amounts that are turned
     * back into percentages. When row 0 totals exactly 100, the new rates go into the shared
     * domain and the selected rows are redistributed.
     */
    private void changeRate(int rowIndex, String propKey) {
        PeriodDisPageDomain pageDomain = getPageDomain();
        List<PeriodDisPeriodInfo> periodInfos = pageDomain.getPeriodInfos();
        BigDecimal oneHe = new BigDecimal("100");
        if (rowIndex==0){

            DynamicObject rateRow = getModel().getEntryRowEntity("rateentity", 0);
            // allcount is the total of all percentages; allcount2 leaves out the column just
            // edited, so it can cap that column.
            BigDecimal allcount = new BigDecimal("0");
            BigDecimal allcount2 = new BigDecimal("0");
            for (PeriodDisPeriodInfo periodInfo : periodInfos) {
                String propertyName = "rate"+periodInfo.getSuff();
                if (!propKey.equals(propertyName)) {
                    allcount2 = allcount2.add(rateRow.getBigDecimal(propertyName));
                }
                allcount = allcount.add(rateRow.getBigDecimal(propertyName));
            }
            rateRow.set("count",allcount);
            rateRow.set("count1",allcount.intValue()+"%");

            // Rates are stored only when the percentages total exactly 100. Below 100, only the
            // totals are updated and the old rates stay in the domain.
            if (allcount.compareTo(oneHe)==0) {
                for (PeriodDisPeriodInfo periodInfo : periodInfos) {
                    // Percent to fraction at four places, HALF_UP, for example 33.33 becomes
                    // 0.3333.
                    periodInfo.setRate(rateRow.getBigDecimal("rate"+periodInfo.getSuff()).divide(oneHe,4,4));
                }
                getPageCache().put("pageDomain", JSON.toJSONString(pageDomain));
                DynamicObject amountRow = getModel().getEntryRowEntity("rateentity", 1);
                BigDecimal count;
                String count1 = amountRow.getString("count1");
                // A blank or zero reference total falls back to 1000, so the amount row always
                // shows something. At 25% the amount is 1000 × 0.2500 = 250.
                if (StringUtils.isBlank(count1) || new BigDecimal(count1).compareTo(BigDecimal.ZERO) == 0) {
                    count = new BigDecimal("1000");
                    amountRow.set("count",count);
                    amountRow.set("count1","1000");
                }else {
                    count = new BigDecimal(count1);
                }
                for (PeriodDisPeriodInfo periodInfo : periodInfos) {
                    BigDecimal rate = periodInfo.getRate();
                    if (rate!=null) {
                        amountRow.set("rate"+periodInfo.getSuff(), count.multiply(rate));
                    }
                }
                EntryGrid entryGrid = this.getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                // An empty selection becomes null, which refreshPeriodEntity reads as every row.
                if (selectRows.length == 0) {
                    selectRows=null;
                }
                refreshPeriodEntity(selectRows);

            } else if (allcount.compareTo(oneHe)>0){
                BigDecimal realRate = oneHe.subtract(allcount2);
                getModel().setValue(propKey,realRate,rowIndex);
            }
            getView().updateView("rateentity");

        } else {
            DynamicObject rateRow = getModel().getEntryRowEntity("rateentity", 0);
            DynamicObject amountRow = getModel().getEntryRowEntity("rateentity", 1);

            BigDecimal allcount = new BigDecimal("0");
            for (PeriodDisPeriodInfo periodInfo : periodInfos) {
                allcount = allcount.add(amountRow.getBigDecimal("rate"+periodInfo.getSuff()));
            }
            BigDecimal allRate = new BigDecimal("0");
            int lastIndex = getLastIndex(amountRow, periodInfos, "rate");
            for ( int i=0;i<periodInfos.size(); i++) {
                if (i!=lastIndex) {
                    PeriodDisPeriodInfo periodInfo = periodInfos.get(i);
                    String propertyName = "rate"+periodInfo.getSuff();
                    BigDecimal divide ;
                    // A zero total gives zero rates instead of dividing by zero.
                    if (allcount.compareTo(BigDecimal.ZERO)==0) {
                        divide = BigDecimal.ZERO;
                    } else {
                        BigDecimal bigDecimal = amountRow.getBigDecimal(propertyName);
                        // For example, amounts 1, 1, 1 give a total of 3 and rates 0.3333, 0.3333,
                        // then 1 − 0.6666 = 0.3334 for the last.
                        divide = bigDecimal.divide(allcount, 4, 4);
                    }
                    rateRow.set(propertyName,divide.multiply(oneHe));
                    periodInfo.setRate(divide);
                    allRate = allRate.add(divide);
                }
            }
            if (lastIndex > -1) {
                PeriodDisPeriodInfo periodInfo = periodInfos.get(lastIndex);
                BigDecimal subtract = BigDecimal.ONE.subtract(allRate);
                periodInfo.setRate(subtract);
                rateRow.set("rate"+periodInfo.getSuff(),subtract.multiply(oneHe));
                rateRow.set("count",oneHe);
                rateRow.set("count1",oneHe.intValue()+"%");
            } else {
                rateRow.set("count",BigDecimal.ZERO);
                rateRow.set("count1",BigDecimal.ZERO.intValue()+"%");
            }

            // The domain is cached again so the new rates survive into later requests.
            getPageCache().put("pageDomain", JSON.toJSONString(pageDomain));
            amountRow.set("count",allcount);
            amountRow.set("count1",allcount.intValue());
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                selectRows=null;
            }
            refreshPeriodEntity(selectRows);
            getView().updateView("rateentity");
        }
    }

    /**
     * Rows whose total is zero are skipped. The others are split with the shared domain rates at
     * their own scale, not with any rates saved per row.
     */
    private void refreshPeriodEntity(int[] selectRows) {
        PeriodDisPageDomain pageDomain = getPageDomain();
        List<PeriodDisPeriodInfo> periodInfos = pageDomain.getPeriodInfos();
        DynamicObjectCollection entryentitys = getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryentitys.size(); i++) {
            if (selectRows == null || Ints.contains(selectRows, i)) {
                DynamicObject entryentity = entryentitys.get(i);
                int scale = entryentity.getInt("scale");
                BigDecimal allyear = entryentity.getBigDecimal("allyear");
                if (allyear.compareTo(BigDecimal.ZERO) != 0) {
                    putIntoEntity(periodInfos, scale, allyear, entryentity);
                }
            }
        }
        setPeriodEnable(pageDomain);
        getView().updateView("entryentity");
        // The selection given in is applied again after the grid is redrawn.
        if (selectRows != null) {
            EntryGrid entryGrid = this.getControl("entryentity");
            entryGrid.selectRows(selectRows,0);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only "ok" and "exit" act; "refresh" and unknown keys do nothing here.
        switch (key) {
            case "ok":
                saveReportData();
                break;
            case "exit":
                getView().close();
                break;
            case "refresh":
            default:
                break;
        }
    }

    /**
     * Entry row i matches cells.get(i), so the rows must still be in the order doInsertRow created
     * them.
     */
    private void saveReportData() {

        PeriodDisPageDomain pageDomain = getPageDomain();
        Long modelId = pageDomain.getModelId();
        Long dataSetId = pageDomain.getDataSetId();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        List<String[]> cells = pageDomain.getCells();
        Integer periodIndex = pageDomain.getPeriodIndex();
        List<PeriodDisPeriodInfo> periodInfos = pageDomain.getPeriodInfos();
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        List<BGCell> bgCellList = Lists.newLinkedList();
        String[] dimensionNumberStringArray = modelCacheHelper.getDimensionNums(dataSetId);
        for ( int i = 0; i < cells.size(); i++) {

            String[] metaData = cells.get(i);
            DynamicObject doj = entryentity.get(i);
            for (PeriodDisPeriodInfo periodInfo : periodInfos) {
                // Each period works on its own copy of the cell before the period position is
                // overwritten, so earlier BGCells keep their own members.
                metaData = metaData.clone();
                metaData[periodIndex] =  periodInfo.getNumber();
                // A cell whose width differs from the dataset's dimension count is skipped,
                // because its members could not be paired with dimensions.
                if(dimensionNumberStringArray.length!=metaData.length){
                    continue;
                }
                // A linked map keeps the members in the dataset's dimension order.
                Map<String, String> memberMap = Maps.newLinkedHashMap();

                for (int j=0;j<metaData.length;j++) {

                    memberMap.put(dimensionNumberStringArray[j],metaData[j]);
                }
                BGCell bgCell = new BGCell();
                bgCell.setMemberMap(memberMap);
                BigDecimal bigDecimal = doj.getBigDecimal("period" + periodInfo.getSuff());
                // Zero is saved as null, so a zero period is written as an empty cell and not as
                // an explicit 0.
                if (bigDecimal.compareTo(BigDecimal.ZERO)==0) {
                    bgCell.setValue(null);
                } else {
                    bgCell.setValue(bigDecimal);
                }
                bgCellList.add(bgCell);

            }
        }

        // With no cells, no save, rules or parent refresh happen, but the success message below is
        // still shown.
        if(CollectionUtils.isNotEmpty(bgCellList)) {
            SaveRequest saveRequest = new SaveRequest();
            saveRequest.setModelId(modelId);
            saveRequest.setDatasetId(dataSetId);
            saveRequest.setDatas(bgCellList);
            saveRequest.setViewMap(pageDomain.getDimensionView());
            OlapCommService.getInstance().save(saveRequest);
            // Rules run on the same cell list after the save, tagged with the period-distribution
            // execution type.
            RuleExecutionService.getInstance().executeRuleChain(new RuleTemplateInfo(modelId, getTemplateId()), dataSetId, modelId, bgCellList, RuleExecuteTypeEnum.PERIOD_DISTRIBUTION.getType());
            IFormView parentView = getView().getParentView();
            if (parentView != null) {
                FormViewPluginProxy proxy = (FormViewPluginProxy) parentView.getService(FormViewPluginProxy.class);
                // The first plugin of the parent that is an AbstractListPlugin gets a synthetic
                // "refresh" click. sendFormAction then pushes the parent's updated view.
                Optional<IFormPlugin> optional = proxy.getPlugIns().stream().filter(AbstractListPlugin.class::isInstance).findFirst();
                if (optional.isPresent()) {
                    IFormPlugin plugin = optional.get();
                    plugin.itemClick(new ItemClickEvent(plugin,"refresh",""));
                    getView().sendFormAction(parentView);
                }
            }
        }
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DynamicTemplateProcess_10", "epm-eb-formplugin",new Object[0]));

    }

    /**
     * A period edit changes the row total by the difference: total 300 with a period going from
     * 100 to 130 gives 330. The row's own rates are then derived from its current period values.
     */
    private void changeCurrRow(int rowIndex, String propKey, BigDecimal newValue, BigDecimal oldValue) {

        DynamicObject entryentity = getModel().getEntryRowEntity("entryentity", rowIndex);
        String periodinfo = entryentity.getString("periodinfo");

        List<PeriodDisPeriodInfo> periodInfos;
        // A row that has no rates of its own starts from the shared domain rates.
        if (periodinfo==null || periodinfo.isEmpty()) {
            PeriodDisPageDomain pageDomain = getPageDomain();
            periodInfos = pageDomain.getPeriodInfos();
        } else {
            periodInfos = JSON.parseArray(periodinfo, PeriodDisPeriodInfo.class);
        }

        BigDecimal allyear = entryentity.getBigDecimal("allyear");
        int scale = entryentity.getInt("scale");
        // Mode 4 is HALF_UP; the entered value is cut to the row's scale before it is used.
        newValue = newValue.setScale(scale,4);
        int rateScale = Math.max(scale * 4, 16);

        allyear = allyear.add(newValue).subtract(oldValue);

        // raise the rate precision until the rate reproduces the entered value
        while (true) {
            boolean zeroTotal = allyear.compareTo(BigDecimal.ZERO) == 0;
            // Rates start at max(scale × 4, 16) places and grow by two until total × rate, rounded
            // to the scale, gives back the entered value. For example, 100 of 300 at scale 2 gives
            // 0.3333333333333333, and 300 × that rounds to 100.00, so one pass is enough.
            BigDecimal rate = zeroTotal ? BigDecimal.ZERO : newValue.divide(allyear, rateScale, 4);
            if(zeroTotal || newValue.compareTo(allyear.multiply(rate).setScale(scale,4))==0) {
                if (allyear.compareTo(BigDecimal.ZERO)!=0) {
                    BigDecimal allRate = new BigDecimal("0");
                    // The last column with a non-zero value takes 1 minus the other rates, so the
                    // row's rates total exactly 1.
                    int lastIndex = getLastIndex(entryentity, periodInfos, "period");
                    for ( int i=0;i<periodInfos.size(); i++) {
                        if (i!=lastIndex) {
                            PeriodDisPeriodInfo periodInfo = periodInfos.get(i);
                            Integer suff = periodInfo.getSuff();
                            BigDecimal bigDecimal = entryentity.getBigDecimal("period" + suff);
                            BigDecimal rate1 = bigDecimal.divide(allyear, rateScale, 4);
                            periodInfo.setRate(rate1);
                            allRate = allRate.add(rate1);
                        }
                    }
                    if (lastIndex > -1) {
                        periodInfos.get(lastIndex).setRate(BigDecimal.ONE.subtract(allRate));
                    }

                    // The row keeps its own rates as JSON, so later total edits split in the same
                    // shape. A zero total clears them, and the row goes back to the shared rates.
                    entryentity.set("periodinfo",JSON.toJSONString(periodInfos));
                } else {
                    entryentity.set("periodinfo",null);
                }
                entryentity.set("allyear",allyear);
                // The row is rewritten from the new total and rates, so rounding leftovers land in
                // the last non-zero column.
                putIntoEntity(periodInfos, scale, allyear, entryentity);
                getView().updateView("entryentity");
                break;
            }
            rateScale+=2;
        }
    }

    /**
     * Returns the position, in list order, of the last period whose field (prefix plus suffix) is
     * not zero, or -1 when all are zero.
     */
    private int getLastIndex(DynamicObject entryentity, List<PeriodDisPeriodInfo> periodInfos, String pre) {
        int lastIndex = -1;
        for ( int i=periodInfos.size()-1;i>=0; i--) {
            PeriodDisPeriodInfo periodInfo = periodInfos.get(i);
            Integer suff = periodInfo.getSuff();
            BigDecimal bigDecimal = entryentity.getBigDecimal(pre+suff);
            if (bigDecimal.compareTo(BigDecimal.ZERO)!=0) {
                lastIndex= i;
                break;
            }
        }
        return lastIndex;
    }

    /**
     * A new yearly total is split by the row's saved rates, or by the shared rates if the row has
     * none.
     */
    private void changeCurrRow(int rowIndex, BigDecimal newValue) {
        PeriodDisPageDomain pageDomain = getPageDomain();
        List<PeriodDisPeriodInfo> periodInfos = null;
        DynamicObject entryentity = getModel().getEntryRowEntity("entryentity", rowIndex);
        String periodinfo = entryentity.getString("periodinfo");
        int scale = entryentity.getInt("scale");
        if (periodinfo==null || periodinfo.isEmpty()) {
            periodInfos = pageDomain.getPeriodInfos();
        } else {
            periodInfos = JSON.parseArray(periodinfo, PeriodDisPeriodInfo.class);
        }
        // The period writes are bracketed in the model's init mode, so they are not handled as
        // edits that would re-enter propertyChanged.
        getModel().beginInit();
        putIntoEntity(periodInfos, scale, newValue, entryentity);
        getModel().endInit();
        // A zero total clears the row's saved rates, so later edits use the shared ones.
        if (newValue.compareTo(BigDecimal.ZERO)==0) {
            entryentity.set("periodinfo",null);
        }

        setPeriodEnable(pageDomain);
        getView().updateView("entryentity");
    }


    /**
     * Dimensions other than account, metric, budget period and entity that have exactly one member
     * in the selection become page dimensions. They are left out of each row's "otherdim" text.
     */
    private void doFillPageDim(Map<String, Set<String>> selectCells) {
        Map<String, String> pageEntrys = new HashMap<>(16);
        selectCells.forEach((k, v) -> {
            if (!SysDimensionEnum.Account.getNumber().equals(k) && !SysDimensionEnum.Metric.getNumber().equals(k) &&
                    !SysDimensionEnum.BudgetPeriod.getNumber().equals(k) && !SysDimensionEnum.Entity.getNumber().equals(k) &&
                    v.size() < 2) {
                pageEntrys.put(k, v.iterator().next());
            }
        });
        getPageCache().put(PAGE_ENTRYS, JSONObject.toJSONString(pageEntrys));
    }

    /**
     * Groups the selected cells by dimension, using the dataset's dimension order.
     */
    private Map<String, Set<String>> getSelectCells(List<String[]> cells) {

        IModelCacheHelper modelCache = getIModelCacheHelper();
        String[] dimensionNums = modelCache.getDimensionNums(getDataSetId());
        Map<String, Set<String>> selectCells = cell2Map(dimensionNums, cells);
        return selectCells;
    }

    /**
     * Keys each numeric OLAP value by its member tuple in dataset dimension order, so doInsertRow
     * can look it up with the cell array. Non-numeric values are skipped.
     */
    private Map<MembersKey, Object> fillEntryEntity(PeriodDisPageDomain pageDomain, Map<String, Set<String>> selectCells) {

        IModelCacheHelper modelCache = getIModelCacheHelper();
        String[] dimensionNums = modelCache.getDimensionNums(pageDomain.getDataSetId());

        QueryRequest request = new QueryRequest(getModelId(), getDataSetId(), selectCells);
        List<BGCell> bgCells = OlapCommService.getInstance().queryList(request);
        String[] cells = new String[dimensionNums.length];
        Map<MembersKey, Object> cellSets = Maps.newHashMapWithExpectedSize(bgCells.size());
        for (BGCell bgCell : bgCells) {
            if (!(bgCell.getValue() instanceof Number)) {
                continue;
            }
            Map<String, String> memberMap = bgCell.getMemberMap();
            for (int i = 0; i < dimensionNums.length; i++) {
                cells[i] = memberMap.get(dimensionNums[i]);
            }
            cellSets.put(MembersKey.of(cells), ConvertUtils.toDecimal(bgCell.getValue()));
        }
        return cellSets;
    }

    /**
     * Builds a select command over all dimensions, filtered by each dimension's selected member
     * set.
     */
    private SelectCommandInfo doCreateSelectCommand(String[] dimensionNums, Map<String, Set<String>> cells) {
        SelectCommandInfo selectCommandInfo = new SelectCommandInfo();
        selectCommandInfo.addDims(dimensionNums);
        cells.forEach((k, v) -> selectCommandInfo.addFilter(k, v.toArray(new String[0])));
        return selectCommandInfo;
    }

    /**
     * Cell arrays are positional: member i belongs to dimension i. Each dimension collects the
     * distinct members used at its position.
     */
    private Map<String, Set<String>> cell2Map(String[] dimensionNums, List<String[]> cells) {
        Map<String, Set<String>> selectCells = new HashMap<>(16);
        getIModelCacheHelper();
        for (String[] cell : cells) {
            for (int i = 0; i < dimensionNums.length; i++) {
                String dimensionNum = dimensionNums[i];
                String memberNumber = cell[i];
                selectCells.computeIfAbsent(dimensionNum, v -> new HashSet<>(16)).add(memberNumber);
            }
        }
        return selectCells;
    }


    /**
     * Rebuilds the entry with one row per cell, in cell order. A cell with no stored value keeps
     * an empty row, because its total and periods are never set.
     */
    private void doInsertRow(PeriodDisPageDomain pageDomain, Map<MembersKey, Object> results) {

        List<String[]> cells = pageDomain.getCells();
        getModel().deleteEntryData("entryentity");
        getModel().batchCreateNewEntryRow("entryentity", cells.size());

        Map<String, String> pageEntitys = getPageEntitys();
        Map<String, Integer> dimIndexMapping = getDimIndexMapping();
        Set<String> pageDims = pageEntitys.keySet();
        Integer metricIndex = pageDomain.getMetricIndex();

        Map<String, Integer> metricScale = pageDomain.getMetricScale();
       Map<String, Long> dimensionView = pageDomain.getDimensionView();
          for (int i = 0; i < cells.size(); i++) {
            String[] cell = cells.get(i);
            DynamicObject entryentity = getModel().getEntryRowEntity("entryentity", i);
            insertIntoEntityFieldCell(entryentity, cell, pageDims, dimIndexMapping,dimensionView);
            MembersKey membersKey = MembersKey.of(cell);
            String metricNumber = cell[metricIndex];
            // The metric's configured precision gives the row scale, and 2 is used when the metric
            // has no entry.
            Integer scale = metricScale.getOrDefault(metricNumber,2);
            BigDecimal value = (BigDecimal) results.get(membersKey);
            if (value!=null) {
                entryentity.set("allyear",value);
                putIntoEntity(pageDomain.getPeriodInfos(), scale, value, entryentity);
            }
        }

        getView().updateView("entryentity");
    }

    /**
     * Writes the split into the period fields and only overwrites the non-null parts. It also
     * records the scale that later edits of the row will round to.
     */
    private void putIntoEntity(List<PeriodDisPeriodInfo> periodInfos, Integer scale, BigDecimal value, DynamicObject entryentity) {

        BigDecimal[] decimals = partValue(periodInfos, scale, value);
        for (int j=0; j<periodInfos.size(); j++) {
            PeriodDisPeriodInfo periodInfo = periodInfos.get(j);
            Integer suff = periodInfo.getSuff();
            BigDecimal decimal = decimals!=null && decimals.length>j ? decimals[j]: null;
            if (decimal!=null) {
                entryentity.set("period"+suff, decimal);
            }
        }
        entryentity.set("scale",scale);
    }

    /**
     * Returns null for a missing value or an empty period list. Otherwise it returns one part per
     * period that totals exactly the value.
     */
    private BigDecimal[] partValue(List<PeriodDisPeriodInfo> periodInfos, Integer scale, BigDecimal value) {
        if (value==null || periodInfos==null || periodInfos.isEmpty()) {
            return null;
        }
        BigDecimal[] bigDecimals = new BigDecimal[periodInfos.size()];
        // The even share, used for periods with no rate. For example, 100 over 3 periods at scale
        // 2 gives 33.33.
        BigDecimal multiply = value.divide(new BigDecimal(String.valueOf(periodInfos.size())), scale,4);
        BigDecimal allCount = new BigDecimal("0");
        BigDecimal currencyCell = null;
        int lastIndex = getLastIndex(periodInfos);
        for ( int i=0;i<periodInfos.size(); i++) {
            if (i!=lastIndex) {
                PeriodDisPeriodInfo periodInfo = periodInfos.get(i);
                BigDecimal rate = periodInfo.getRate();
                if (rate != null) {
                    // With a rate, the part is value × rate rounded HALF_UP to the scale: 10 ×
                    // 0.25 gives 2.50.
                    currencyCell = value.multiply(rate).setScale(scale, 4);
                } else {
                    currencyCell = multiply;
                }
                allCount = allCount.add(currencyCell);
                bigDecimals[i] = currencyCell;
            }
        }
        if (lastIndex > -1) {
            // The last index takes what is left: 100 − 66.66 = 33.34, so rounding never changes
            // the total.
            bigDecimals[lastIndex] = value.subtract(allCount);
        }
        return bigDecimals;
    }

    /**
     * In average mode the last period always takes the remainder. Otherwise it is the last period
     * with a non-zero rate, or the last period when none has one.
     */
    private int getLastIndex(List<PeriodDisPeriodInfo> periodInfos) {
        PeriodDisPageDomain pageDomain = getPageDomain();
        if (PeriodDistributionCommand.TypeEnum.average.getDescription().equals(pageDomain.getType())) {
            return periodInfos.size()-1;
        }
        int lastIndex = -1;
        for ( int i=periodInfos.size()-1;i>=0; i--) {
            PeriodDisPeriodInfo periodInfo = periodInfos.get(i);
            if (periodInfo.getRate()!=null && periodInfo.getRate().compareTo(BigDecimal.ZERO)!=0) {
                lastIndex= i;
                break;
            }
        }
        if (lastIndex==-1)  {
            lastIndex = periodInfos.size()-1;
        }
        return lastIndex;
    }

    /**
     * Account and metric names go into their own fields. Every other dimension, apart from the
     * page dimensions and the budget period, is added as "dimension:member", one per line.
     */
    private void insertIntoEntityFieldCell(DynamicObject entryentity, String[] cell, Set<String> pageDims, Map<String, Integer> dimIndexMapping,Map<String, Long> dimensionView) {
        StringBuilder sb = new StringBuilder();
        IModelCacheHelper modelCache = getIModelCacheHelper();
        for (Map.Entry<String, Integer> entry : dimIndexMapping.entrySet()) {
            String dimNum = entry.getKey();
            if (pageDims.contains(entry.getKey()) || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNum)) {
                continue;
            }
            String memNum = cell[entry.getValue()];
            if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
                // Account and metric members are found without a view; the other dimensions use
                // the domain's dimension view.
                entryentity.set("account",modelCache.getMember(SysDimensionEnum.Account.getNumber(),null,memNum).getName());
            } else if (SysDimensionEnum.Metric.getNumber().equals(dimNum)) {
                entryentity.set("metric",modelCache.getMember(SysDimensionEnum.Metric.getNumber(),null,memNum).getName());

            } else {
                if (sb.length() != 0) {
                    sb.append("\r\n");
                }
                Dimension dimension = modelCache.getDimension(dimNum);
                Member member = modelCache.getMember(dimNum,dimensionView.get(dimNum),memNum);

                sb.append(dimension.getName()).append(':').append(member.getName());
            }
        }
        entryentity.set("otherdim",sb.toString());
    }

    private Integer getDimIndex(String number) {
        return getDimIndexMapping().get(number);
    }

    /**
     * The dataset's dimension-to-position map; its positions index the cell arrays.
     */
    private Map<String, Integer> getDimIndexMapping() {
        IModelCacheHelper modelCache = getIModelCacheHelper();
        Map<String, Integer> dimIndexMap = modelCache.getDimIndexMap(getDataSetId(),false);
        return dimIndexMap;
    }

    public Map<String, String> getPageEntitys() {
        // Reads back the page dimensions stored by doFillPageDim, so it must run after that
        // method.
        return JSONObject.parseObject(getPageCache().get(PAGE_ENTRYS), Map.class);
    }

    /**
     * The first call in a request rebuilds the domain from the page cache. On the very first load
     * it comes from the custom parameter, which is then copied into the cache for the requests
     * that follow.
     */
    private PeriodDisPageDomain getPageDomain() {
        if (pageDomain == null) {
            String seriz = getPageCache().get("pageDomain");
            if (StringUtils.isEmpty(seriz)) {
                seriz = (String) getFormCustomParam("pageDomain");
                getPageCache().put("pageDomain",seriz);
            }
            pageDomain = JSON.parseObject(seriz, PeriodDisPageDomain.class);
        }
        return pageDomain;
    }

    @Override
    public Long getModelId() {
        return getPageDomain().getModelId();
    }

    public Long getTemplateId() {
        return getPageDomain().getTemplateId();
    }

    public Long getDataSetId() {
        return getPageDomain().getDataSetId();
    }
}
