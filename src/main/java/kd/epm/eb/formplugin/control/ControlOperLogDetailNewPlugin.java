/*
 * Shows the detail of one control operation log record as a drawn table whose rows open more
 * detail when clicked. getLogs reads the record's compressed JSON column by the "id" custom
 * parameter and parses it into a list of ControlLog. loadCustomControlMetas draws a title row and
 * a grid grouped by root type, then parent type, then log type. afterBindData stores the logs,
 * grouped by type, in the page cache. onGetControl turns cell keys that match a log type into
 * clickable labels, and click reads the cached group for that type and opens a modal form showing
 * the first log's detail or message.
 */
package kd.epm.eb.formplugin.control;

import com.fasterxml.jackson.databind.JavaType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.utils.CommonShowDetail;
import kd.epm.eb.common.utils.CommonShowDetailEntry;
import kd.epm.eb.common.utils.ControlLog;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.eums.ControlLogTypeEnum;
import kd.epm.eb.formplugin.control.bgavailablebalance.obj.FlexPanelBuilder;
import kd.epm.eb.formplugin.control.bgavailablebalance.obj.PanelUtils;

/**
 * 控制操作日志详情：按日志类型的三层结构（控制菜单、控制设置内容、日志类型）画表格，点击明细弹出详情。
 * @see kd.epm.eb.common.utils.CommonShowDetail
 * @see kd.epm.eb.common.utils.CommonShowDetailEntry
 */
public class ControlOperLogDetailNewPlugin extends AbstractBasePlugIn {
    private static final Log log = LogFactory.getLog(ControlOperLogDetailNewPlugin.class);

    /**
     * Height in px of one display line. Because it is a double, the strings built from it read
     * like "30.0px", and a cell N lines tall is HEIGH * N.
     */
    private static final double HEIGH = 30d;
    private static final String BORDER = "1px solid #B0C4D6" ;
    private static final String ALIGN_CENTER = "center";
    private static final String ALIGN_TEXT_LEFT = "flex-start";
    private static final String ALIGN_PANEL_LEFT = "flex-start";
    /**
     * Layout widths in abstract units. Cells turn them into percentages by dividing by
     * WIDTH_TOTAL, or by the reduced totals worked out in getGridPanel.
     */
    private int WIDTH_TOTAL = 1000;
    private int WIDTH_MENUTYPE = 120;
    private int WIDTH_CONTENTTYPE = 150;
    private int WIDTH_LOGTYPESHOW = 200;
    private int WIDTH_PICRESULT = 70;
    private int WIDTH_TIPS = 0;// 为0时隐藏提示字段
    /**
     * Worked out once when the plugin is built, as 1000 - 120 - 150 - 200 - 70 - 0 = 460. Changing
     * the other widths later does not update it.
     */
    private int WIDTH_CONTENT = WIDTH_TOTAL - WIDTH_MENUTYPE - WIDTH_CONTENTTYPE - WIDTH_LOGTYPESHOW - WIDTH_PICRESULT - WIDTH_TIPS;

    /**
     * Column keys used only to look up widths through getWidth.
     */
    private static final String COL_MENUTYPE = "MENUTYPE";
    private static final String  COL_CONTENTTYPE = "CONTENTTYPE";
    private static final String  COL_LOGTYPESHOW = "LOGTYPESHOW";
    private static final String  COL_PICRESULT = "PICRESULT";
    private static final String  COL_TIPS = "TIPS";
    private static final String  COL_CONTENT = "CONTENT";



    /**
     * Maps a column key to its width. An unknown key gets 0, and a width of 0 makes addTitle hide
     * that title cell.
     */
    private int getWidth(String colKey){
        switch (colKey){
            case COL_MENUTYPE :
                return WIDTH_MENUTYPE;
            case COL_CONTENTTYPE :
                return  WIDTH_CONTENTTYPE;
            case  COL_LOGTYPESHOW :
                return  WIDTH_LOGTYPESHOW;
            case  COL_PICRESULT :
                return WIDTH_PICRESULT;
            case COL_TIPS :
                return WIDTH_TIPS;
            case  COL_CONTENT :
                return WIDTH_CONTENT;
            default:
                return 0;
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // The id must match the "flexpanelap" id that fillValue fills, so that clicks inside the
        // drawn panel reach this plugin.
        Container netherEntryGrid = this.getView().getControl("flexpanelap");
        netherEntryGrid.addClickListener(this);
    }


    /**
     * 界面-数据绑定后
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 按类型分组的日志放入缓存，点击时取该类型第一个数据的详情
        List<ControlLog> logs = getLogs(null);
        LinkedHashMap<String, List<ControlLog>> logMap = buildLinkedMap(logs);
        storeLogMapToCache(logMap);
    }
    /**
     * 自定义控件事件
     *  画日志控件
     * @param e
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The logs are read again here from the event source's show parameter, so drawing does not
        // depend on the cache built in afterBindData.
        List<ControlLog> logs =getLogs(e);
        fillValue(e, this.getModel(), logs);
    }

    /**
     * 序列化后长度小于限制时才放入页面缓存
     * @param logMap
     */
    private void storeLogMapToCache(LinkedHashMap<String, List<ControlLog>> logMap) {
        // Anything of 10,000,000 characters or more is not cached. getLogMapFromCache then runs
        // the database query again on each click.
        String cacheString =  SerializationUtils.serializeToBase64(logMap);
        if (cacheString.length() < 10000000) {
            this.getPageCache().put("logMap", SerializationUtils.serializeToBase64(logMap));
        }
    }
    private LinkedHashMap<String, List<ControlLog>>  getLogMapFromCache(){
        // The cast is unchecked and relies on storeLogMapToCache having written exactly this map
        // type under "logMap".
        String logstring = this.getPageCache().get("logMap");
        if (StringUtils.isNotEmpty(logstring)) {
            return (LinkedHashMap<String, List<ControlLog>>) SerializationUtils.deSerializeFromBase64(logstring);
        }else{// 未缓存时重新查询日志
            List<ControlLog> logs = getLogs(null);
            LinkedHashMap<String, List<ControlLog>> logMap = buildLinkedMap(logs);
            return logMap;
        }
    }

    /**
     * Keys keep the order in which each type first appears in logs. A null or empty list gives an
     * empty map, and click then logs "no-found-log" and returns.
     */
    private LinkedHashMap<String, List<ControlLog>> buildLinkedMap( List<ControlLog> logs){
        /*
         * key为日志类型，相同类型的日志按顺序放入列表
         */
        LinkedHashMap<String, List<ControlLog>> logMap = new LinkedHashMap<>(20);
        if (logs != null) {
            ControlLogTypeEnum type = null;
            for (ControlLog controllog : logs) {
                logMap.computeIfAbsent(controllog.getType(), f -> new ArrayList<>(2))
                        .add(controllog);
            }
        }
        return logMap;
    }

    /**
     * <p> 展现
     * 标题和明细表格
     * @param dataModel
     */
    private void fillValue(LoadCustomControlMetasArgs e, IDataModel dataModel, List<ControlLog> logs) {
        // With no logs nothing is added, so the container keeps whatever items it was designed
        // with.
        if (logs != null && !logs.isEmpty()) {
            FlexPanelAp gridflex = FlexPanelBuilder.buildMainAp("flexpanelap","column", ALIGN_TEXT_LEFT,"stretch")
                    .addItems(drawTitle())
                    .addItems(drawGrid(logs))
                    .setName(PanelUtils.getCaptionCalData())
                    .get();
            // The entry's id points at the existing "flexpanelap" container, so the front end
            // takes the built title and grid as that container's items.
            Map<String, Object> mapHead = new HashMap<>();
            mapHead.put("id",  "flexpanelap");
            mapHead.put("items", gridflex.createControl().get("items"));
            e.getItems().add(mapHead);
        }
    }

    private FlexPanelAp drawGrid( List<ControlLog> logs) {
        int size = calcSize(logs);
        // One extra line is added for the title. For example, logs with line counts 1 and 2 give
        // 30.0 * 4 = "120.0px". drawGgrid may later override this.
        String height = (HEIGH * (size +1)) +"px";
        FlexPanelBuilder builder = FlexPanelBuilder.build(ALIGN_TEXT_LEFT, true, null,height)
                .setOverflow("auto");
        drawGgrid(builder, logs);
        return builder.get();
    }

    /**
     * Adds up lineCount over the logs. A log whose lineCount is still 0 adds nothing, and a null
     * or empty list gives 0.
     */
    private int calcSize(List<ControlLog> logs) {
        if (logs != null && !logs.isEmpty()) {
            int size = 0;
            for (ControlLog log : logs) {
                size = size + log.getLineCount();
            }
            return size;
        }
        return 0;
    }

    private FlexPanelAp drawTitle() {

        // The header width is 1000 - 10 = "990px". Each title cell gets width * 100 / 1000
        // percent: 12, 15, 20, 7, 0 and 46.
        FlexPanelBuilder headAp = FlexPanelBuilder.build(ALIGN_CENTER,false,WIDTH_TOTAL-10+"px","100%")
                .addBorder(BORDER)
                .setBackColor("#F2F2F2")
                .setKey("maintitle");
        addTitle(headAp, ResManager.loadKDString("控制菜单", "ControlLog_MenuType", "epm-eb-business"),COL_MENUTYPE);
        addTitle(headAp, ResManager.loadKDString("控制设置内容", "ControlLog_ContentType", "epm-eb-business"),COL_CONTENTTYPE);
        addTitle(headAp, ResManager.loadKDString("控制关键配置项", "ControlLog_LogTypeShow", "epm-eb-business"),COL_LOGTYPESHOW);
        addTitle(headAp, ResManager.loadKDString("检查结果", "ControlLog_PicResult", "epm-eb-business"),COL_PICRESULT);
        addTitle(headAp, ResManager.loadKDString("提示信息", "ControlLog_Tips", "epm-eb-business"),COL_TIPS);
        addTitle(headAp, ResManager.loadKDString("控制详细信息（点击查看详细）", "ControlLog_Content", "epm-eb-business"),COL_CONTENT);
        return headAp.get();
    }

    private void addTitle(FlexPanelBuilder headAp, String title,String colKey) {
        FlexPanelAp leftFlex =FlexPanelBuilder.build()
                .addCell(title
                        , getWidth(colKey)*100 / WIDTH_TOTAL + "%", HEIGH + "px")
                .setJustifyContent(ALIGN_PANEL_LEFT)
                .addPadding(null,null,null,"5px")
                .get();
        // The tips title is hidden while WIDTH_TIPS is 0, which matches the hidden tips cell in
        // each grid row.
        if(getWidth(colKey) ==0){
            leftFlex.setHidden(true);
        }
        headAp.addItems(leftFlex);
    }

    /**
     * The grid panel is filled first. For zero or one log, the height is then reset to one row,
     * replacing the (size + 1) rows set in drawGrid.
     */
    private void drawGgrid(FlexPanelBuilder builder, List<ControlLog> logs) {
        getGridPanel(builder,logs);
        // 无数据或只有一条时固定为一行高度
        if (logs == null || logs.isEmpty() || logs.size() == 1) {
            builder.setHeight(HEIGH + "px");
        }
    }
    // 画条目列表详细数据
    private void getGridPanel(FlexPanelBuilder builder, List<ControlLog> logs) {
        if (logs != null && !logs.isEmpty()) {
            /*
             * key为第一层类型，值按第二层类型分组；MAP保证按顺序存储，前台按这个顺序展现
             */
            Map<String, Map<String, List<ControlLog>>> logMap = new LinkedHashMap<>(10);
            // Total display lines per root type. Each root block's height is this total times
            // HEIGH.
            Map<String, Integer> typeCount = new HashMap<>(10);
            ControlLogTypeEnum type = null;
            ControlLogTypeEnum type1 = null;
            ControlLogTypeEnum type2 = null;
            for (ControlLog controllog : logs) {
                // Each log climbs two parent links: log type, then parent type, then root type. If
                // any level cannot be resolved, the log is logged and left out of the grid.
                type = ControlLogTypeEnum.valueOfNumber(controllog.getType());
                if (type == null) {
                    log.info("fillValue-type-error:" + controllog.getType());
                    continue;
                }
                 type2 = ControlLogTypeEnum.valueOfNumber(type.getParentnumber());
                if (type2 == null) {
                    log.info("fillValue-type-error:" + type.getParentnumber());
                    continue;
                }
                 type1 = ControlLogTypeEnum.valueOfNumber(type2.getParentnumber());
                if (type1 == null) {
                    log.info("fillValue-type-error:" + type2.getParentnumber());
                    continue;
                }
                logMap.computeIfAbsent(type1.getNumber(), f -> new LinkedHashMap<>())
                        .computeIfAbsent(type2.getNumber(), f -> new ArrayList<>(10))
                        .add(controllog);
                // Setting the count on the log itself means every later calcSize and row height
                // treats the log as at least one line.
                if(controllog.getLineCount() ==0){
                    controllog.setLineCount(1);//默认为1
                }
                if(typeCount.containsKey(type1
                        .getNumber())){
                    typeCount.put(type1
                            .getNumber(),typeCount.get(type1
                            .getNumber()) + controllog.getLineCount());
                }else{
                    typeCount.put(type1.getNumber(), controllog.getLineCount());
                }
            }

            FlexPanelBuilder menuLeft = null;
            FlexPanelBuilder menuRight = null;
            FlexPanelBuilder contenttypeLeft = null;
            FlexPanelBuilder contenttypeRight = null;
            FlexPanelBuilder row = null;
            String height1;
            String h;
            int width1;
            int width2;
            int totalwidth1 = WIDTH_TOTAL;
            int totalwidth2 = 0;
            int totalWidth3 = 0;

            for (Map.Entry<String, Map<String, List<ControlLog>>> entrymenu : logMap.entrySet()) {
                // This lookup always finds the key, because the loop above fills typeCount for
                // every root it adds to logMap.
                int maxChildCount = typeCount.get(entrymenu.getKey());
                height1 = (HEIGH * maxChildCount) + "px";
                FlexPanelBuilder contentBuilder = FlexPanelBuilder.build(ALIGN_PANEL_LEFT, true, WIDTH_TOTAL - 10 + "px", height1)
                        .setOverflow("hide");
                // Worked example: 120 * 100 / 1000 = 12, so the root column takes 12% and the
                // right side takes 88%.
                width1 = getWidth(COL_MENUTYPE)*100 / totalwidth1;
                ControlLogTypeEnum root = ControlLogTypeEnum.valueOfNumber(entrymenu.getKey());
                // Only the control result root is drawn as a hyperlink, keyed by its own number.
                // click maps that key to CONTROLRESULT and shows its detail.
                if(ControlLogTypeEnum.P_CONTROLRESULT ==root ){
                    menuLeft  = FlexPanelBuilder.build()
                            .addHyperLink(root.getAlias(), null, entrymenu.getKey(), width1+"%", height1,null,null,BORDER,BORDER)
                            .setJustifyContent(ALIGN_PANEL_LEFT)
                            .addPadding(null,null,null,"5px");
                }else{
                    menuLeft  = FlexPanelBuilder.build()
                            .addCell(root.getAlias(), width1+"%", height1,null,null,BORDER,BORDER)
                            .setJustifyContent(ALIGN_PANEL_LEFT)
                            .addPadding(null,null,null,"5px");
                }
                menuRight = FlexPanelBuilder.build(ALIGN_PANEL_LEFT, true,(100-width1)+"%", height1)
                        .setOverflow("hide");
                for (Map.Entry<String, List<ControlLog>> entrycontenttype : entrymenu.getValue().entrySet()) {
                    // The right side's width in units: 1000 * 88 / 100 = 880.
                    totalwidth2 = (totalwidth1 * (100-width1))/100 ;
                    // Integer division gives 150 * 100 / 880 = 17, so the content type column
                    // takes 17%. This block's height is the summed line count of its logs.
                    width2 = getWidth(COL_CONTENTTYPE)*100 / totalwidth2;
                    h = (HEIGH * calcSize(entrycontenttype.getValue())) + "px";
                    // valueOfNumber is not null-checked here. That holds because every key was
                    // added from a resolved type2 in the grouping loop.
                    contenttypeLeft = FlexPanelBuilder.build()
                            .addCell(ControlLogTypeEnum.valueOfNumber(entrycontenttype.getKey()).getAlias(), width2+"%", h, null,BORDER,BORDER,BORDER)
                            .setJustifyContent(ALIGN_PANEL_LEFT)
                            .addPadding(null,null,null,"5px");

                    contenttypeRight = FlexPanelBuilder.build(ALIGN_CENTER, true, (100-width2)+"%", h)
                            .setOverflow("hide");
                    // The width left for the row cells: 880 * 83 / 100 = 730 units.
                    totalWidth3 =  (totalwidth2 * (100-width2))/100;
                    for (ControlLog controllog : entrycontenttype.getValue()) {
                        h = (HEIGH*controllog.getLineCount()) + "px";
                        row = FlexPanelBuilder.build(ALIGN_CENTER, true, "100%", h)
                                .setOverflow("hide");
                        /** 详细数据 每行按GBK字节超过60省略（...），且只保留行限制数 */
                        String message = controllog.getShowMessage() + (getWidth(COL_TIPS)==0 && StringUtils.isNotEmpty(controllog.getTips()) ? "("+controllog.getTips()+")" :"");
                        StringBuilder showmsg = new StringBuilder();
                        int count =0;
                        // Lines are split on "\r\n". Once lineCount lines have been kept, "..." is
                        // added straight after the last kept line and the rest is dropped.
                        for(String msg : message.split("\r\n")){
                            if(count >= controllog.getLineCount()){
                                showmsg.append("...");
                                break;
                            }
                            if(showmsg.length()>0){
                                showmsg.append("\r\n");
                            }
                            try{
                                // Each character's GBK byte length is summed, and a line is cut at
                                // the first index where the sum before it exceeds 60. Two-byte
                                // characters reach 62 at index 31, so 31 are kept. Single-byte
                                // text is cut at index 61. Shorter lines are left unchanged.
                                int MAX = 60;
                                int l = 0;
                                int inx =0;
                                for(int cn =0 ; cn <msg.length() ; cn ++){
                                    if(l>MAX){
                                        inx = cn;
                                        break;
                                    }
                                    l = l +String.valueOf(msg.charAt(cn)).getBytes("GBK").length;
                                }
                                if(inx>0){
                                    msg = msg.substring(0,inx) +"...";
                                }
                            }catch (Throwable tt){
                                if(msg.length() > 30){
                                    msg =msg.substring(0,30) +"...";
                                }
                            }
                            showmsg.append(msg);
                            count++;
                        }

                        // The type is not null here, because logs whose type could not be resolved
                        // were never grouped.
                        type = ControlLogTypeEnum.valueOfNumber(controllog.getType());

                        String bottomBorder = BORDER;
                       // Row cell widths as a share of 730 units: 200 -> 27%, 70 -> 9%, tips 0 ->
                       // 0% and hidden, 460 -> 63%.
                       row.addItems(
                                FlexPanelBuilder.build()
                                    .addCell(type.getAlias()
                                            , getWidth(COL_LOGTYPESHOW)*100 / totalWidth3+ "%", h,null,BORDER,bottomBorder,null )
                                    .setJustifyContent(ALIGN_PANEL_LEFT)
                                    .addPadding(null,null,null,"5px")
                                    .get()).addItems(
                                FlexPanelBuilder
                                        .addImage(controllog.getResultImageKey(),getWidth(COL_PICRESULT)*100 / totalWidth3+ "%", h,null,BORDER,bottomBorder,null)
                                        .setJustifyContent(ALIGN_CENTER)
                                        .get())
                                .addItems(FlexPanelBuilder.build()
                                        .addCell(controllog.getTips(), getWidth(COL_TIPS)*100 / totalWidth3 + "%", h,null,BORDER,bottomBorder,null)
                                        .setJustifyContent(ALIGN_PANEL_LEFT).addPadding(null,null,null,"5px").setHiden(getWidth(COL_TIPS) ==0)
                                        .get())
                                .addItems(FlexPanelBuilder.build()
                                        .addHyperLink(showmsg.toString(), message, controllog.getType(),getWidth(COL_CONTENT) * 100 / totalWidth3 + "%", h, null,BORDER,bottomBorder,null)
                                        .setKey(controllog.getType())
                                        .setJustifyContent(ALIGN_PANEL_LEFT)
                                        .addPadding(null,null,null,"5px")
                                        .setOverflow("hide")
                                        .get());
                        contenttypeRight.addItems(row.get());
                    }
                    menuRight.addItems(contenttypeLeft.get());
                    menuRight.addItems(contenttypeRight.get());
                }
                contentBuilder.addItems(menuLeft.get());
                contentBuilder.addItems(menuRight.get());
                builder.addItems(contentBuilder.get());
            }
        }
    }

    protected  List<ControlLog> getLogs( LoadCustomControlMetasArgs e){
        // The id comes from the event's show parameter when drawing, and from the view's show
        // parameter otherwise. If no id resolves, an empty list is returned and no query runs.
        Long globalId = 0l;
        Object obj = null;
        if(e !=null && e.getSource() instanceof FormShowParameter){
            obj = ((FormShowParameter)e.getSource()).getCustomParam("id");
        }else if  (this.getView() !=null){
            obj = this.getView().getFormShowParameter().getCustomParam("id");
        }
        if(obj !=null){
            globalId = IDUtils.toLong(obj);
        }

        if(IDUtils.isNull(globalId)){
            return new ArrayList<>(1);
        }


        SqlBuilder sql = new SqlBuilder();
        // Only the first row for the id is read. The flogs bytes are decompressed to JSON, and the
        // JSON is parsed as a List of ControlLog.
        sql.append("select flogs from t_eb_bgcontrollogdetail where fid = ?",globalId);
        try (DataSet ds = DB.queryDataSet("queryDetailLogs", BgBaseConstant.epm, sql)) {
            if(ds.hasNext()){
                byte[] logs = (byte[]) ds.next().get("flogs");
                if (logs != null && logs.length > 0) {
                    // 解压缩和解序列化
                    String logJson = ObjectSerialUtil.uncompress(logs);
                    if (!StringUtils.isEmpty(logJson)){
                        // The full decompressed JSON is written to the info log on every read.
                        log.info("detail-logs:"+logJson);
                        // 类似于 TypeReference，用于指定 List<ControlLog> 的类型信息
                        JavaType logType = JSONUtils.getMapper().getTypeFactory().constructCollectionType(List.class, ControlLog.class);
                        return (List<ControlLog>) JSONUtils.parse(logJson, logType);
                    }
                }
            }
        }
        return new ArrayList<>(1);

    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        // A Label with a click listener is supplied only for keys that match a log type number,
        // ignoring case. Other keys keep the default control lookup.
        ControlLogTypeEnum type = ControlLogTypeEnum.valueOfNumberIgnoreCase(e.getKey());
        if (type != null) {
            Label label = new Label();
            label.setKey(e.getKey());
            label.setView(this.getView());
            label.addClickListener(this);
            e.setControl(label);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only Label sources are handled. Their key is the log type number set on the grid cells.
        if (evt.getSource() instanceof Label) {
            //超链接字段展示值和详情字段值使用规则
            boolean isShowDetail = true;
            ControlLogTypeEnum type = ControlLogTypeEnum.valueOfNumberIgnoreCase(((Label) evt.getSource()).getKey());
            if (type == null) {
                return ;
            }
            /*
              校验结果只展示 showMessage；点击其上级汇总节点时按校验结果取详情
             */
            if (type == ControlLogTypeEnum.CONTROLRESULT) {
                isShowDetail = false;
            } else if (type == ControlLogTypeEnum.P_CONTROLRESULT) {
                type = ControlLogTypeEnum.CONTROLRESULT;
            }


            // 从缓存获取按类型分组的日志
            LinkedHashMap<String, List<ControlLog>> logMap = getLogMapFromCache();
            if (!logMap.containsKey(type.getNumber())) {
                log.info("no-found-log = " + type.getNumber());
                return;
            }

            List<ControlLog> logs = logMap.get(type.getNumber());
            if (logs.isEmpty()) {
                log.info("empty-log = " + type.getNumber());
                return;
            }

            // From here on, `log` is this ControlLog and no longer the static logger.
            ControlLog log = logs.get(0) ;

            // A detail map with two or more entries opens the shared list form with the whole map
            // and its titles. A map with one entry falls through to the single-detail path.
            if(isShowDetail && !(log.getDetailMap() ==null || log.getDetailMap().size() <=1)){
                String title = ResManager.loadKDString("控制详细信息", "ControlOperLogDetailNewPlugin_0", "epm-eb-formplugin");
                Map<String, Object> params = new HashMap<>(16);
                params.put("detaildata", CommonShowDetail.compressDetail(log.getDetailMap()));
                params.put("detailtitle", title);
                params.put("detailtypetitle", log.getDetailMapTitle());
                params.put("detailcompress", "detailcompress");
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("eb_bgcommonshowlist");
                parameter.setCustomParams(params);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(parameter);
            }else {
                Serializable detail = log.getDetail();
                if(detail ==null && log.getDetailMap() !=null
                        && log.getDetailMap().size()==1){
                    // A missing detail is filled from the single value of a one-entry detail map.
                    detail = (Serializable) log.getDetailMap().values().iterator().next();
                }
                // 详情为空时，取同一上级下其他类型日志的详情
                if( detail==null && log.isFindParent()){
                    // The search runs in enum declaration order and takes the first other type
                    // under the same parent whose first cached log has a non-null detail.
                    for(ControlLogTypeEnum type1 : ControlLogTypeEnum.values()){
                        if(type1 == type || type1.getParentnumber() ==null){
                            continue;
                        }
                        if(type1.getParentnumber().equals(type.getParentnumber())
                                && logMap.get(type1.getNumber()) !=null
                                && !logMap.get(type1.getNumber()).isEmpty()
                                && logMap.get(type1.getNumber()).get(0).getDetail() !=null
                        ){
                            detail = logMap.get(type1.getNumber()).get(0).getDetail();
                            break;
                        }
                    }
                }

                if(isShowDetail && detail instanceof CommonShowDetail) {
                    String title = ResManager.loadKDString("控制详细信息", "ControlOperLogDetailNewPlugin_0", "epm-eb-formplugin");
                    Map<String, Object> params = new HashMap<>(16);
                    // When control result details are shown, every column's maximum show length is
                    // set to 300 before the detail is compressed.
                    if(ControlLogTypeEnum.CONTROLRESULT ==type){
                        CommonShowDetail _detail = ((CommonShowDetail)detail);
                        for(CommonShowDetailEntry entry :_detail.getEntryMap().values() ){
                            for(CommonShowDetailEntry.Column col : entry.getColumns()){
                                col.setMaxShowLength(300);
                            }
                        }
                    }
                    params.put("detaildata", CommonShowDetail.compressDetail(detail));
                    params.put("detailtitle", title);
                    params.put("detailcompress", "detailcompress");
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("eb_bgcommonshowlist");
                    parameter.setCustomParams(params);
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    getView().showForm(parameter);
                }else{
                    // 不展示详情时只显示日志信息
                    String msg = isShowDetail ? StringUtils.toNoEmptyString(detail) : log.getShowMessage() ;
                    // 为空则使用日志信息
                    if(StringUtils.isEmpty(msg)){
                        msg = log.getShowMessage();
                    }
                    Map<String, Object> params = new HashMap<>(16);
                    params.put("detailmessage",msg);
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("eb_bgcontrollogdetail");
                    parameter.setCustomParams(params);
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    getView().showForm(parameter);
                }
            }


        }
    }

}
