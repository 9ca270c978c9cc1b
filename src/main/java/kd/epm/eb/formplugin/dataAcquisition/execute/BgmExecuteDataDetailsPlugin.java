/*
 * Shows gathered data entries in a list, filtered to the dimension combinations the caller passes
 * in, with one text column per dimension placed in front. Parameters come from the parent page
 * cache or the custom parameters: eb_datadetails_dim_key lists the dimensions,
 * eb_datadetails_cn_key maps them to captions, and eb_datadetails_data_key holds the combinations.
 * setFilter reloads the combinations and scans every entry of the model. It keeps the ids of
 * entries whose ebdim JSON matches a combination and pushes each matched entry's member names into
 * per-column queues in queueMap. packageData then takes one value from a column's queue per cell,
 * so the n-th cell packaged for a column gets the n-th value queued.
 */
package kd.epm.eb.formplugin.dataAcquisition.execute;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 采集执行 数据明细 动态表单插件
 */
public class BgmExecuteDataDetailsPlugin extends AbstractFormPlugin {

    private final static Log LOG = LogFactory.getLog(BgmExecuteDataDetailsPlugin.class);

    private final static String DATA_DATAGATHERDATA_ID = "eb_datagatherdata";

    private final static String BILLLISTAP = "billlistap";

    /**
     * Starts at 0L; getModelId replaces it whenever IDUtils.isNull holds.
     */
    private Long modelId = 0L;
    //维度与显示名称
    private Map<String, String> cnNameMap = new HashMap<>(16);
    //页面传入的维度数据
    private List<Map<String, String>> dimensionlist = new ArrayList<>(10);
    //页面传入的维度数据的hashcode
    private List<Integer> hashcodeList = new ArrayList<>(10);
    //需要展示到界面的维度数据，放入队列
    private Map<String, Queue<String>> queueMap = new HashMap<>(10);

    /**
     * Set by getModelId. loadDynamicColumnValueToQueue uses it to turn member numbers into names,
     * so setFilter calls getModelId before any queue is filled.
     */
    private IModelCacheHelper modelCacheHelper;

    @Override
    public void initialize() {
        super.initialize();
        // Listeners attach only when the billlistap list exists, and paging is turned on for it.
        BillList billList = this.getView().getControl(BILLLISTAP);
        if (billList == null) {
            return;
        }
        billList.addCreateListColumnsListener(this::createColumns);
        billList.setSplitPage(true);
        billList.addSetFilterListener(this::setFilter);
        billList.addPackageDataListener(this::packageData);
    }

    private void packageData(PackageDataEvent packageDataEvent) {
        Object source = packageDataEvent.getSource();
        // Only dynamic text columns take values from the queues; other columns keep their own
        // data.
        if (!(source instanceof DynamicTextColumnDesc)) {
            return;
        }
        DynamicTextColumnDesc desc = (DynamicTextColumnDesc) source;
        String key = desc.getKey();
        Queue<String> queue = queueMap.get(key);
        // poll removes the value, so each queued value is used for one cell only; an empty queue
        // yields null.
        String poll = queue.poll();
        desc.setFormatExpression(poll);
        packageDataEvent.setFormatValue(poll);
    }

    private void createColumns(BeforeCreateListColumnsArgs beforeCreateListColumnsArgs) {
        // Dimension columns come first, and the list's original columns are appended after them.
        // Example: dims Entity and Account give columns entity, account, then the original ones.
        List<String> rowAndColDims = loadRowAndColDims();
        if (rowAndColDims == null || rowAndColDims.size() == 0) {
            return;
        }
        List<IListColumn> listColumns = beforeCreateListColumnsArgs.getListColumns();
        beforeCreateListColumnsArgs.setListColumns(new ArrayList<>());
        for (String dimKey : rowAndColDims) {
            DynamicTextListColumn listColumn = new DynamicTextListColumn();
            // Keys are lower-cased with the English locale so they match the queueMap keys built
            // in loadDynamicColumnValueToQueue.
            String key = dimKey.toLowerCase(Locale.ENGLISH);
            listColumn.setListFieldKey(key);
            listColumn.setKey(key);
            listColumn.setFieldName(key);
            listColumn.setEntityName(DATA_DATAGATHERDATA_ID);
            // The caption is looked up by the original key, not the lower-cased one.
            String chineseName = loadCnName(dimKey);
            listColumn.setCaption(new LocaleString(chineseName));
            listColumn.setVisible(11);
            listColumn.setTextAlign("center");
            beforeCreateListColumnsArgs.addListColumn(listColumn);
        }
        for (IListColumn listColumn : listColumns) {
            beforeCreateListColumnsArgs.addListColumn(listColumn);
        }
    }

    private void setFilter(SetFilterEvent setFilterEvent) {
        // Each filter call clears dimensionlist, hashcodeList and the column queues before
        // reloading them.
        dimensionlist.clear();
        hashcodeList.clear();
        queueMap.clear();
        loadDimensionData();
        List<String> rowAndColDims = loadRowAndColDims();//需要过滤的维度
        QFilter qFilter = new QFilter("model", "=", getModelId());
        // Reads the ebdim of every entry in the model and matches the entries in memory.
        DynamicObjectCollection ebdim = QueryServiceHelper.query(DATA_DATAGATHERDATA_ID, "entryentity.id,entryentity.ebdim", qFilter.toArray());
        List<Long> ids = new ArrayList<>(16);//需要过滤的分录id
        if (ebdim != null && ebdim.size() > 0) {
            for (DynamicObject dynamicObject : ebdim) {
                String ebdimStr = dynamicObject.getString("entryentity.ebdim");
                // Entries whose ebdim is empty, not wrapped in braces or not parsable are skipped.
                Map<String, String> map = checkJsonFormatAndLoadMap(ebdimStr);
                if (map == null || map.size() == 0) {
                    continue;
                }
                // The hash lookup is a pre-check that needs an entry's whole map to hash like one
                // of the page maps. compareMap then checks every page key against the entry,
                // ignoring case.
                int indexOf = hashcodeList.indexOf(map.hashCode());
                if (indexOf <= -1) {
                    continue;
                }
                // An entry that matches more than one page map adds its id and its queue values
                // once per match.
                for (Iterator<Map<String, String>> iterator = dimensionlist.iterator(); iterator.hasNext(); ) {
                    Map<String, String> pageDimenData = iterator.next();
                    boolean b = compareMap(pageDimenData, map);
                    if (b) {
                        long id = dynamicObject.getLong("entryentity.id");
                        ids.add(id);
                        loadDynamicColumnValueToQueue(map,rowAndColDims);
                    }
                }
            }
        }
        // When nothing matches, the in-filter gets an empty id list.
        qFilter.and(new QFilter("entryentity.id", "in", ids));
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        qFilters.addAll(Arrays.asList(qFilter.toArray()));
    }

    private Map<String, String> checkJsonFormatAndLoadMap(String ebdimStr) {
        if (StringUtils.isEmpty(ebdimStr)) {
            return null;
        }
        // Only text wrapped in braces is parsed. A parse failure is logged and returns null.
        if (!ebdimStr.startsWith("{") || !ebdimStr.endsWith("}")) {
            return null;
        }
        Map<String, String> map = null;
        try {
            map = JSON.parseObject(ebdimStr, Map.class);
        } catch (Exception e) {
            LOG.warn(String.join("", ebdimStr, " is not json format."), e);
        }
        return map;
    }

    private void loadDynamicColumnValueToQueue(Map<String, String> map, List<String> rowAndColDims) {
        if (rowAndColDims == null || rowAndColDims.size() == 0) {
            return;
        }
        if(map == null || map.size() == 0) {
            return;
        }
        for (String dimKey : rowAndColDims) {
            // If the cache finds no member for a number, the raw number from ebdim is queued in
            // place of the name.
            String memberNumber = map.get(dimKey);
            // A queue is created the first time a lower-cased key is seen and is stored back after
            // each offer.
            Queue<String> queue = queueMap.get(dimKey.toLowerCase(Locale.ENGLISH));
            if(queue == null) {
                queue = new LinkedList<>();
            }
            Member member = modelCacheHelper.getMember(dimKey, 0L, memberNumber);
            if (member == null) {
                queue.offer(memberNumber);
            } else {
                queue.offer(member.getName());
            }
            queueMap.put(dimKey.toLowerCase(Locale.ENGLISH),queue);
        }
    }

    private boolean compareMap(Map<String, String> pageDimenData, Map<String, String> map) {
        // An empty page map, or any null value in it, never matches. Keys found only in the entry
        // map are ignored.
        if (pageDimenData == null || pageDimenData.size() == 0) {
            return false;
        }
        if(map == null) {
            return false;
        }
        for (Iterator<Map.Entry<String, String>> it = pageDimenData.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            String key = entry.getKey();
            String value = entry.getValue();
            if(value == null) {
                return false;
            }
            String mapToValue = map.get(key);
            if (!value.equalsIgnoreCase(mapToValue)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public Long getModelId() {
        // Resolves once: first from the base plugin, then from the model parameter in the parent
        // page cache or the custom parameters; it also creates the cache helper.
        if (IDUtils.isNull(modelId)) {
            modelId = super.getModelId();
            if (IDUtils.isNull(modelId)) {
                String modelIdStr = getParamByKey(getView(), "model");
                if (StringUtils.isNotEmpty(modelIdStr)) {
                    modelId = Long.valueOf(modelIdStr);
                }
            }
        }
        if (IDUtils.isNotNull(modelId) && modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelId;
    }


    private List<String> loadRowAndColDims() {
        String dims = getParamByKey(getView(), "eb_datadetails_dim_key");
        // The dimension keys are parsed from a JSON list, and a null parse result gives an empty
        // list.
        List<String> dimKeys = JSON.parseObject(dims, List.class);
        if (dimKeys == null) {
            return new ArrayList<>(0);
        }
        return dimKeys;
    }

    private Map<String, String> loadDimCnName() {
        // Captions are parsed once and cached in cnNameMap. An empty parameter returns a new empty
        // map and caches nothing.
        if (cnNameMap.size() > 0) {
            return cnNameMap;
        }
        String cnNameStr = getParamByKey(this.getView(), "eb_datadetails_cn_key");
        if (StringUtils.isEmpty(cnNameStr)) {
            return new HashMap<>(0);
        } else {
            cnNameMap = JSON.parseObject(cnNameStr, Map.class);
            return cnNameMap;
        }
    }

    private String loadCnName(String dimKey) {
        return loadDimCnName().get(dimKey);
    }

    private void loadDimensionData() {
        String cnNameStr = getParamByKey(this.getView(), "eb_datadetails_data_key");
        if (StringUtils.isEmpty(cnNameStr)) {
            return;
        }
        // The parameter is a JSON object whose values are dimension-to-member maps. Its keys are
        // ignored, and each value's hashCode is stored at the same index for the pre-check in
        // setFilter.
        Map<String, Map<String, String>> datas = JSON.parseObject(cnNameStr, Map.class);
        if (datas != null && datas.size() > 0) {
            datas.forEach((k, v) -> {
                dimensionlist.add(v);
                hashcodeList.add(v.hashCode());
            });
        }
    }

    /**
     * 先从父视图页面缓存取参数，取不到再从表单自定义参数取
     */
    private String getParamByKey(IFormView view, String key) {
        String cnNameStr = null;
        if (view == null) {
            return cnNameStr;
        }
        IFormView parentView = view.getParentView();
        if (parentView != null) {
            // The parent page cache wins. Custom parameters are read only when the cached value is
            // null or empty, and a null view or show parameter gives null.
            cnNameStr = parentView.getPageCache().get(key);
        }
        if (StringUtils.isEmpty(cnNameStr)) {
            FormShowParameter formShowParameter = view.getFormShowParameter();
            if (formShowParameter == null) {
                return cnNameStr;
            }
            cnNameStr = (String) formShowParameter.getCustomParam(key);
        }
        return cnNameStr;
    }

}
