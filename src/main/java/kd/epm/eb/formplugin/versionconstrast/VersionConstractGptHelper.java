/*
 * Turns the version-comparison differences into character-budgeted JSON chunks, sends them one at
 * a time to an asynchronous AI prompt service, and streams each answer back into the form. openGpt
 * applies a license gate, and openGptByToken then stores a chunk queue per process id under
 * "gptTokens" in the page cache. oneGptByToken pops one chunk and calls asyncCall, and
 * startGptResultStream maps the returned request id to that process id under "gptRequestMap".
 * appendGptResultStream appends each streamed piece, saves it and, on a final or error piece,
 * calls oneGptByToken for the next chunk until the queue is empty. Both maps live only as JSON in
 * the page cache, so every change is parsed, edited and written back.
 */
package kd.epm.eb.formplugin.versionconstrast;

import com.fasterxml.jackson.databind.JavaType;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.IFormView;
import kd.bos.form.control.Html;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.VersionConstrastConstants;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.gpt.GptCommonServerHelper;
import kd.epm.eb.common.markdown.node.Node;
import kd.epm.eb.common.markdown.parser.Parser;
import kd.epm.eb.common.markdown.renderer.Renderer;
import kd.epm.eb.common.markdown.renderer.html.HtmlRenderer;
import kd.epm.eb.common.markdown.renderer.text.TextContentRenderer;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.common.versionconstrast.VersionConstrastNode;
import kd.epm.eb.common.versionconstrast.VersionConstrastParam;
import kd.epm.eb.common.versionconstrast.VersionConstrastSimpleData;
import kd.epm.eb.control.utils.BgControlLogUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Holds only static helpers and one static field; every method takes the plugin explicitly and
 * keeps its state in that plugin's page cache or cached pojos.
 */
public class VersionConstractGptHelper implements VersionConstrastConstants {
    private static final Log log = LogFactory.getLog(VersionConstractGptHelper.class);

    /**
     * Id of the gai_prompt record: it is loaded to size the prompt template, passed to asyncCall
     * as the prompt to run, and probed by checkHasGpt.
     */
    private static Long propmtId = 1970392733545786368L;

    /**
     * gpt分段接受，每次发送数据的token进行估算
     */
    public static void openGptByToken(VersionConstrastPlugin versionConsPlugin) {
        //显示面版
        setVisableGpt(versionConsPlugin, true);
        // The panel is made visible before any check, so each early return below leaves it shown
        // with whatever result the pojo already holds.
        try {
            VersionConstrastPojo pojo = versionConsPlugin.getConstrastVersion();
            if (pojo == null) {
                log.info("versionconstrast-gpt-openGpt-pojo-null");
                return;
            }

            //查询prompt模版，估算token
            DynamicObject prompt = queryPrompt();
            if (prompt == null) {
                log.info("versionconstrast-gpt-propmt-no-exists");
                return;
            }
            // An empty or missing prompt text costs nothing, leaving the whole budget to the data.
            int promptcount = 0;
            if (StringUtils.isNotEmpty(prompt.getString("prompt"))) {
                promptcount = calcToken(prompt.getString("prompt"));
            }

            // Each element is one JSON array of rows already sized to fit the budget left after
            // the prompt.
            LinkedList<String> datas = buildVcDataByToken(versionConsPlugin, promptcount);
            if (datas == null || datas.isEmpty()) {
                log.info("versionconstrast-gpt-openGpt-datas-null");
                return;
            }
            Map<String, LinkedList<String>> gptTokens = getGptTokens(versionConsPlugin);
            final Object processId = new VersionConstrastHelper().getProcessId(versionConsPlugin.getView());
            // Putting the new list under this process id replaces any earlier queue for it, so a
            // restart drops chunks not yet sent by a previous run.
            gptTokens.put(String.valueOf(processId), datas);

            // Marks the run as in progress; only oneGptByToken sets it back to true, once it finds
            // the queue missing or empty.
            setGptState(versionConsPlugin, processId, false);

            // Clears the earlier answer so the streamed pieces of this run are appended to an
            // empty result.
            pojo.setGptResult(null);
            versionConsPlugin.cacheVersionConstrast(pojo);

            // The queue must be in the page cache before the first step, because oneGptByToken
            // reads it back from there rather than taking the list.
            cacheGptTokens(versionConsPlugin, gptTokens);

            // Sends only the first chunk; later chunks are sent from appendGptResultStream or from
            // the error branch of startGptResultStream.
            oneGptByToken(versionConsPlugin, processId);
        } catch (Throwable e) {
            log.error("openGpt", e);
            CommonServiceHelper.dealExceptionNoShowForm(versionConsPlugin.getView(), "openGpt", e);
        }
    }

    /**
     * Loads the fixed prompt record with only its id and text; callers treat a null result as the
     * prompt not being set up.
     */
    public static DynamicObject queryPrompt() {
        return BusinessDataServiceHelper.loadSingleFromCache(propmtId,
                "gai_prompt", "id,prompt");
    }

    /**
     * One step of the chunk loop, keyed by the process whose queue is running, which need not be
     * the one on screen.
     */
    public static void oneGptByToken(VersionConstrastPlugin versionConsPlugin, Object processId) {
        try {

            Map<String, LinkedList<String>> gptTokens = getGptTokens(versionConsPlugin);
            // A missing queue ends the run the same way as an exhausted one, setting gptEnd to
            // true.
            if (gptTokens == null || gptTokens.isEmpty() || gptTokens.get(String.valueOf(processId)) == null) {
                log.info("versionconstrast-gpt-oneGptByToken-gptTokens-null");
                setGptState(versionConsPlugin, processId, true);
                return;
            }

            LinkedList<String> thisTokens = gptTokens.get(String.valueOf(processId));
            if (thisTokens.isEmpty()) {
                log.info("versionconstrast-gpt-oneGptByToken-thisTokens-null");
                //结束
                setGptState(versionConsPlugin, processId, true);
                return;
            }

            // The variables are rebuilt on every step from the pojo that is currently shown.
            Map<String, String> varParams = buildGptParam(versionConsPlugin);
            if (varParams == null || varParams.isEmpty()) {
                log.info("versionconstrast-gpt-oneGptByToken-varParams-null");
                return;
            }

            // The head is removed and the shortened queue written back before the service call, so
            // a nested step from the error path, or a call that throws, never resends this chunk.
            String data = thisTokens.pop();
            cacheGptTokens(versionConsPlugin, gptTokens);

            // DATA1 carries this chunk's JSON array; the other variables stay the same for every
            // chunk of a run.
            varParams.put("DATA1", data);


            // This routing map is passed to asyncCall together with Boolean.TRUE, the prompt id,
            // the localized input text and the variables.
            Map<String, String> callbackinfo = new HashMap<>();
            //调用函数
            callbackinfo.put("cloudId", "epm");
            callbackinfo.put("appId", "eb");
            callbackinfo.put("serviceName", "GPTCallBackService");
            callbackinfo.put("methodName", "versionConstrast");

            String input = ResManager.loadKDString("关键差异分析", "VersionConstrastPlugin_12", "epm-eb-formplugin", new Object[0]);

            Object obj = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService",
                    "asyncCall", new Object[]{callbackinfo, Boolean.TRUE, propmtId, input, varParams});

            // The response is handed over with the pojo of the queued process, so its answer is
            // written to that process even if the user has switched views.
            startGptResultStream(versionConsPlugin, versionConsPlugin.getConstrastVersion(processId), processId, obj);

        } catch (Throwable e) {
            log.error("openGpt", e);
            CommonServiceHelper.dealExceptionNoShowForm(versionConsPlugin.getView(), "openGpt", e);
        }
    }

    /**
     * Changes the flag on the pojo cached for the given process rather than on the shown one, and
     * does nothing when none is cached.
     */
    private static void setGptState(VersionConstrastPlugin versionConsPlugin, Object processId, boolean isEnd) {
        VersionConstrastPojo pojo = versionConsPlugin.getConstrastVersion(processId);
        if (pojo == null) {
            log.info("versionconstrast-gpt-oneGptByToken-pojo-null");
            return;
        }
        //结束
        pojo.setGptEnd(isEnd);
        versionConsPlugin.cacheVersionConstrast(pojo, processId);
    }

    /**
     * The estimate is a plain character count: "abc" gives 3, and null gives 0.
     */
    private static int calcToken(String string) {
        if (string == null) {
            return 0;
        }
        return string.length();
    }

    /**
     * The license gate only runs when group PRO_GPTFAS has products. A user without a license in
     * group 618 gets the check's message and stops there. Any exception during the check is only
     * logged, and the analysis then goes ahead.
     */
    public static void openGpt(VersionConstrastPlugin versionConsPlugin, boolean isStream) {
        //增加智算开关控制
        try {
            String groupnumber = "PRO_GPTFAS";
            List<Map<String, String>> prods = LicenseServiceHelper.getProdInfosByGroup(groupnumber);
            if (prods != null && !prods.isEmpty()) {
                Long currUserId = RequestContext.get().getCurrUserId();
                LicenseCheckResult r = LicenseServiceHelper.checkUserInGroup(currUserId, 618L);
                if (r != null && !r.getHasLicense()) {

                    if (versionConsPlugin != null) {
                        versionConsPlugin.getView().showTipNotification(r.getMsg());
                    }

                    return;
                }
            }
        } catch (Throwable e) {
            log.error(e);
        }


        // With isStream false the method does nothing after the license check.
        if (isStream) {
            openGptByToken(versionConsPlugin);
            return;
        }

    }

    /**
     * Returns an empty map when no pojo is shown, and callers stop on that; REPORTNAME is added
     * only when the process record is found.
     */
    private static Map<String, String> buildGptParam(VersionConstrastPlugin versionConsPlugin) {
        Map<String, String> varParams = new HashMap<>();
        VersionConstrastPojo pojo = versionConsPlugin.getConstrastVersion();
        if (pojo == null) {
            log.info("versionconstrast-gpt-openGpt-pojo-null");
            return varParams;
        }

        varParams.put("CURRENTVERSION", pojo.getCurVersion().getName());
        varParams.put("CURRENTDATATYPE", pojo.getCurDataType().getName());
        varParams.put("TARGETVERSION", pojo.getTargetVersion().getName());
        varParams.put("TARGETDATATYPE", pojo.getTargetDataType().getName());

        // The record is loaded by the shown view's process id, and only the template name is read
        // through its reference path.
        DynamicObject report = BusinessDataServiceHelper.loadSingleFromCache(new VersionConstrastHelper()
                        .getProcessId(versionConsPlugin.getView()),
                "eb_reportprocess",
                "template.name");
        if (report != null) {
            varParams.put("REPORTNAME", report.getString("template.name"));
        }

        return varParams;
    }


    /**
     * Handles one streamed piece: the request id is mapped back to its process through
     * gptRequestMap. Pieces with no task id, or for a request that is no longer registered, are
     * ignored.
     */
    public static void appendGptResultStream(VersionConstrastPlugin versionConsPlugin, Object gptResult) {
        String requestId = GptCommonServerHelper.getTaskId(gptResult);
        if (StringUtils.isEmpty(requestId)) {
            return;
        }

        Map<String, String> gptRequestMap = getGptRequestMap(versionConsPlugin);
        String processId = gptRequestMap.get(requestId);
        if (StringUtils.isEmpty(processId)) {
            log.info("versionconstrast-gpt-appendGptResultStream-processid-null");
            return;
        }

        VersionConstrastPojo pojo = versionConsPlugin.getConstrastVersion(processId);
        if (pojo == null) {
            log.info("versionconstrast-gpt-appendGptResultStream-pojo-null");
            return;
        }

        String result = null;
        // When the piece carries an error, its message takes the place of the model text and is
        // appended to the result.
        String errMsg = GptCommonServerHelper.getErrorMsg(gptResult);
        if (GptCommonServerHelper.hasErrorMsg(gptResult)) {
            result = errMsg;

        } else {
            result = GptCommonServerHelper.getLlmValue(gptResult);
        }
        pojo.appendGptResult(result);

        // On the final piece the request is dropped from both the page map and the global cache,
        // so any later piece for it is ignored by the checks above.
        if (GptCommonServerHelper.isEnd(gptResult)) {
            //移除
            gptRequestMap.remove(requestId);
            cacheGptReuestMap(versionConsPlugin, gptRequestMap);

            CacheServiceHelper.remove(requestId);

            try {
                // Logs the full answer Base64-encoded using the platform default charset; a
                // failure here is only logged.
                log.info("versionconstrast-gpt-appendGptResultStream-Base64: " + Base64.getEncoder().encodeToString(pojo.getGptResult().getBytes()));
            } catch (Throwable ex) {
                log.error(ex);
            }
        }

        // The pojo is cached and saved on every piece, so the row holds the partial answer while
        // streaming continues.
        versionConsPlugin.cacheVersionConstrast(pojo, processId);

        //回写数据库，用以回显
        DynamicObject dyobj = BusinessDataServiceHelper.loadSingle(pojo.getId(), "bgm_versioncontrast");
        dyobj.set("gptresult", pojo.getGptResult());
        SaveServiceHelper.save(new DynamicObject[]{dyobj});

        //设置view内容
        if (processId.equals(String.valueOf(new VersionConstrastHelper().getProcessId(versionConsPlugin.getView())))) {
            // Redraws only when the piece belongs to the process on screen; the ids are compared
            // as strings.
            loadGptResult(versionConsPlugin);
        }

        // A finished or failed answer moves the loop on to the next queued chunk; an empty queue
        // ends the run.
        if (GptCommonServerHelper.isEnd(gptResult) || GptCommonServerHelper.hasErrorMsg(gptResult)) {
            //结束请求，如果有下一轮则请求
            oneGptByToken(versionConsPlugin, processId);
        }
    }

    /**
     * Processes the immediate reply of asyncCall. A reply that is not a Map is only logged, and no
     * further chunk is sent for it.
     */
    private static void startGptResultStream(VersionConstrastPlugin versionConsPlugin, VersionConstrastPojo pojo, Object processId, Object obj) {
        //这里需要注意一下do线程的问题，缓存应该使用实时的进行处理的map
        log.info("versionconstrast-gpt-startGptResultStream:" + JSONUtils.toString(obj));
        if (obj instanceof Map) {
            // The empty line is added before each chunk's answer, separating the answers to
            // successive chunks in one result.
            final Map<String, Object> gptResult = (Map<String, Object>) obj;

            //增加一个空行
            pojo.newLineGptResult();

            String errMsg = GptCommonServerHelper.getErrorMsg(gptResult);
            if (GptCommonServerHelper.hasErrorMsg(gptResult)) {
                //返回失败信息
                pojo.appendGptResult(errMsg);

                // On an immediate error the message is shown, the follow-up button is disabled and
                // the next chunk is sent at once.
                versionConsPlugin.getView().setEnable(false, new String[]{"gptagain"});

                versionConsPlugin.cacheVersionConstrast(pojo, processId);
                loadGptResult(versionConsPlugin);

                //结束请求，如果有下一轮则请求
                oneGptByToken(versionConsPlugin, processId);

                return;
            }

            String requestId = GptCommonServerHelper.getTaskId(gptResult);
            String taskId = null;
            // Without a request id nothing is registered, so no streamed piece can be matched to
            // this process later.
            if (StringUtils.isNotEmpty(requestId)) {
                //异步调用，记录下当前的request
                Map<String, String> gptRequestMap = getGptRequestMap(versionConsPlugin);
                // The request is keyed to the process whose queue is being run.
                gptRequestMap.put(requestId, String.valueOf(processId));
                // The request id is also stored against the page id in the global cache, outside
                // this page's cache.
                cacheGptReuestMap(versionConsPlugin, gptRequestMap);

                //记录一下缓存
                CacheServiceHelper.put(requestId, versionConsPlugin.getView().getPageId());

                // This reads the same task id again and stores it on the pojo as the running task.
                taskId = GptCommonServerHelper.getTaskId(gptResult);
                pojo.setGptEnd(false);
                pojo.setTaskProcessId(taskId);
            }

            // The follow-up button is enabled only while a task id was returned.
            if (StringUtils.isEmpty(taskId)) {
                versionConsPlugin.getView().setEnable(false, new String[]{"gptagain"});
            } else {
                versionConsPlugin.getView().setEnable(true, new String[]{"gptagain"});
            }

            versionConsPlugin.cacheVersionConstrast(pojo, processId);
            loadGptResult(versionConsPlugin);

            // Asks the client to call back with "gptCallBack" after 1000 ms.
            versionConsPlugin.getView().addClientCallBack("gptCallBack", 1000);
        }

    }


    /**
     * Returns a fresh parsed copy of the request-to-process map, or an empty one when nothing is
     * cached, so changes last only after cacheGptReuestMap writes them back.
     */
    private static Map<String, String> getGptRequestMap(VersionConstrastPlugin versionConsPlugin) {
        Map<String, String> gptRequestMap;
        String cache = versionConsPlugin.getPageCache().get("gptRequestMap");
        if (StringUtils.isNotEmpty(cache)) {
            gptRequestMap = (Map) JSONUtils.parse(cache, Map.class);
        } else {
            gptRequestMap = new HashMap<>(16);
        }
        return gptRequestMap;
    }

    private static void cacheGptReuestMap(VersionConstrastPlugin versionConsPlugin, Map<String, String> gptRequestMap) {
        versionConsPlugin.getPageCache().put("gptRequestMap", JSONUtils.toString(gptRequestMap));
    }


    /**
     * Same read-back pattern for the chunk queues, keyed by process id as a string.
     */
    private static Map<String, LinkedList<String>> getGptTokens(VersionConstrastPlugin versionConsPlugin) {
        Map<String, LinkedList<String>> gptRequestMap;
        String cache = versionConsPlugin.getPageCache().get("gptTokens");
        if (StringUtils.isNotEmpty(cache)) {
            // The map type is built explicitly so each value is parsed as a LinkedList, which pop
            // needs; the element type is left raw, and JSON strings come back as strings.
            JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructMapType(HashMap.class, String.class, LinkedList.class);
            gptRequestMap = (Map) JSONUtils.parse(cache, javaType);
        } else {
            gptRequestMap = new HashMap<>(16);
        }
        return gptRequestMap;
    }

    private static void cacheGptTokens(VersionConstrastPlugin versionConsPlugin, Map<String, LinkedList<String>> gptTokens) {
        versionConsPlugin.getPageCache().put("gptTokens", JSONUtils.toString(gptTokens));
    }

    /**
     * Always draws the pojo on screen, never a background process, into three controls: a
     * plain-text field, an HTML control and a markdown control.
     */
    public static void loadGptResult(VersionConstrastPlugin versionConsPlugin) {
        VersionConstrastPojo pojo = versionConsPlugin.getConstrastVersion();
        if (pojo == null) {
            log.info("versionconstrast-gpt-loadGptResult-pojo-null");
            return;
        }
        log.debug("versionconstrast-gpt-loadGptResult: GptResult = " + (pojo == null ? "nullpojo" : pojo.getGptResult()));

        Markdown markdown = (Markdown) (Object) versionConsPlugin.getControl("markdowngptresult");

        if (pojo != null && pojo.getGptResult() != null) {
            versionConsPlugin.getModel().setValue("textgptreslut", convertToText(pojo.getGptResult()));

            Html html = (Html) (Object) versionConsPlugin.getControl("htmlgptresult");
            html.setConent(convertToHtml(pojo.getGptResult()));

            markdown.setText(pojo.getGptResult());
        } else {
            versionConsPlugin.getModel().setValue("textgptreslut", "");

            Html html = (Html) (Object) versionConsPlugin.getControl("htmlgptresult");
            html.setConent("");

            // The markdown control gets a single space rather than an empty string when there is
            // no result.
            markdown.setText(" ");
        }
    }

    /**
     * isStart forces the panel open. Otherwise the stored show flag decides, but the panel is
     * hidden anyway when the shown pojo has no result.
     */
    public static void setVisableGpt(VersionConstrastPlugin versionConsPlugin, boolean isStart) {

        boolean isshow = false;
        boolean hasGpt = false;
        if (isStart) {
            isshow = true;
            hasGpt = true;
        } else {
            isshow = new VersionConstrastHelper().isShowGptStats(versionConsPlugin);
            //隐藏的后，再看下还有没有内容
            VersionConstrastPojo dto = versionConsPlugin.getConstrastVersion();
            if (dto != null && StringUtils.isNotEmpty(dto.getGptResult())) {
                hasGpt = true;
            } else {
                hasGpt = false;
                isshow = false;
            }
        }


        versionConsPlugin.getView().setVisible(isshow, new String[]{"gptdetail"});
        versionConsPlugin.getView().setVisible(isshow, new String[]{"gptbottom"});

        //修改高度
        HashMap<String, Object> fieldMap = new HashMap<>();
        // Shown panels are set to 299px unless exporting, where the map stays empty; hidden panels
        // are set to 40px.
        if (isshow) {
            if (VersionConstrastExportHelper.isExport(versionConsPlugin.getView())) {
                //不要处理
            } else {
                fieldMap.put("h", "299px");
            }
        } else {
            fieldMap.put("h", "40px");
        }
        versionConsPlugin.getView().updateControlMetadata("gptpanelap", fieldMap);
        versionConsPlugin.getView().updateView("gptdetail");
        versionConsPlugin.getView().updateView("gptbottom");
        versionConsPlugin.getView().updateView("gptpanelap");


        //如果不存在Gpt并且没有开启gpt界面，清空向量图标
        if (!hasGpt) {
            // Without any result both icons are hidden; with one, exactly one of them shows,
            // depending on whether the panel is open.
            versionConsPlugin.getView().setVisible(false, new String[]{"vectoraphide"});
            versionConsPlugin.getView().setVisible(false, new String[]{"vectorapshowgpt"});

        } else {

            versionConsPlugin.getView().setVisible(isshow, new String[]{"vectoraphide"});
            versionConsPlugin.getView().setVisible(!isshow, new String[]{"vectorapshowgpt"});
        }


        // The start button appears only when there is no result, so it is hidden right after a run
        // starts.
        versionConsPlugin.getView().setVisible(!hasGpt, new String[]{"btnstartgpt"});

    }

    /**
     * Opens the side-bar conversation on the main view, or the parent view when there is none,
     * seeded with the current answer. It then stores the show flag as false and collapses the
     * panel.
     */
    public static void gptagain(VersionConstrastPlugin versionConsPlugin) {
        IFormView iFormView = versionConsPlugin.getView().getMainView();
        if (iFormView == null) {
            iFormView = versionConsPlugin.getView().getParentView();
        }
        if (iFormView == null) {
            log.info("versionconstrast-gpt-gptagain-iFormView-null");
            return;
        }

        VersionConstrastPojo pojo = versionConsPlugin.getConstrastVersion();
        if (pojo == null) {
            log.info("versionconstrast-gpt-gptagain-pojo-null");
            return;
        }


        String rootPageId = iFormView.getPageId();

        GaiInitConfig gaiInitConfig = new GaiInitConfig();
        gaiInitConfig.setSwitchSide(true);
        gaiInitConfig.setLockSide(true);
        gaiInitConfig.setStartProcessId("1970413283714519040");
        Map<String, String> varparams = buildGptParam(versionConsPlugin);
        // With no shown pojo the variables are empty and nothing is opened.
        if (varparams == null || varparams.isEmpty()) {
            //错误
            return;
        }
        // The answer is passed twice: as plain text taken from the markdown, and as the raw
        // markdown.
        varparams.put("GPTRESULT", convertToText(pojo.getGptResult()));
        varparams.put("GPTRESULT_MARKDOWN",  pojo.getGptResult());
        gaiInitConfig.setStartParams(varparams);

        DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService",
                "sideBarInit", new Object[]{rootPageId, JSONUtils.toString(gaiInitConfig)});

        new VersionConstrastHelper().setShowGptStats(versionConsPlugin, false);

        setVisableGpt(versionConsPlugin, false);
    }


    /**
     * Queries up to the configured row count of page 1, and turns each row into a map of dimension
     * names to member names plus the two values. The maps are packed into JSON chunks within the
     * character budget, and at most maxloop chunks are returned.
     */
    private static LinkedList<String> buildVcDataByToken(VersionConstrastPlugin versionConsPlugin, int propmtLength) {
        //查询数据，组合json
        VersionConstrastParam param = versionConsPlugin.getParam();


        //最多处理多少页
        int maxloop = CommonUtils.getVersionContrastLoog();
        //gpt最大token长度，目前是按字符的count
        int maxtoken = CommonUtils.getVersionContrastMaxToken();

        // An empty list is returned when there is no parameter or no data, and the caller then
        // stops.
        LinkedList<String> result = new LinkedList<>();
        if (param == null) {
            return result;
        }

        IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(param.getModelId());
        int maxCount = BgControlLogUtils.getVersionConstrastGptSize();
        List<VersionConstrastSimpleData> datas = new VersionConstrastHelper().queryVersionConstrastDatas(versionConsPlugin, versionConsPlugin.getVersionConstastDto(),
                modelcache, param, maxCount, 1, false, new VersionConstrastSimpleData());
        if (datas == null || datas.isEmpty()) {
            return result;
        }

        VersionConstrastCheckDto dto = versionConsPlugin.getVersionConstastDto();
        // This map is filled by the BuildMembers callback during buildDtoMember, keyed by row id.
        Map<Long, List<String[]>> memberMap = new HashMap<>();
        VersionConstrastPojo pojo = versionConsPlugin.getConstrastVersion();
        new VersionConstrastHelper().buildDtoMember(dto, pojo, modelcache, new BuildMembers(memberMap));

        //pojo转map
        List<Map<String, Object>> results = new ArrayList<>(datas.size());

        String curvaluealias = ResManager.loadKDString("当前版本数", "VersionConstractGptHelper_0", "epm-eb-formplugin", new Object[0]);
        String targetvaluealias = ResManager.loadKDString("对比版本数", "VersionConstractGptHelper_1", "epm-eb-formplugin", new Object[0]);

        //数据
        VersionConstrastHelper helper = new VersionConstrastHelper();


        //估算token
        int versionlength = calcToken(pojo.getCurVersion().getName())
                + calcToken(pojo.getCurDataType().getName())
                + calcToken(pojo.getTargetVersion().getName())
                + calcToken(pojo.getTargetDataType().getName());

        // tokenlength is the size of the open chunk; thistokenlength is the size of the current
        // row.
        int tokenlength = 0;
        int thistokenlength = 0;


        for (VersionConstrastSimpleData data : datas) {
            // Each row's unit is set to yuan before its values are formatted, so every chunk uses
            // one unit.
            Map<String, Object> r = new HashMap<>(10);

            //元
            data.setUnit(DataUnitEnum.YUAN);
            // Dynamic rows produce an empty map: their small size still counts toward the chunk,
            // but the map itself is not added below.
            if (!data.isDynamicrow()) {
                //维度成员
                List<String[]> members = memberMap.get(data.getId());
                if (members != null) {
                    for (String[] member : members) {
                        addValue(r, member[0], member[1]);
                    }
                }
                //数值
                addValue(r, curvaluealias, helper.formatValue(data, data.getCurValue(), false));
                // addValue drops blank values, so a row with no members and no values stays empty.
                addValue(r, targetvaluealias, helper.formatValue(data, data.getTargetValue(), false));
            }

            //json长度加上分隔符等额外长度
            thistokenlength = calcToken(JSONUtils.toString(r)) + 3 + 0;
            // Example: with a budget of 1000, a prompt of 200 and names of 40, 760 is left. Seven
            // rows of 100 make 700; the eighth would make 800, so the seven are closed as a chunk
            // and the eighth starts the next one at 100.
            if (tokenlength + thistokenlength > maxtoken - propmtLength - versionlength) {
                result.add(JSONUtils.toString(results));

                tokenlength = thistokenlength;
                results.clear();

                //超过最大处理页，就处理完毕结束
                if (result.size() >= maxloop) {
                    // Once maxloop chunks exist the loop stops, and the row that triggered the
                    // split is dropped with the remaining rows.
                    break;
                }
            } else {
                tokenlength += thistokenlength;
            }


            //过滤掉空的
            if (!r.isEmpty()) {
                // The row joins the open chunk after any split, so it becomes the first row of the
                // new chunk.
                results.add(r);
            }

        }

        // The last partial chunk is added only while still under the chunk limit.
        if (result.size() < maxloop && !results.isEmpty()) {
            result.add(JSONUtils.toString(results));
        }

        return result;
    }

    private static void addValue(Map<String, Object> r, String alias, Object value) {
        // Skips a null map, an empty alias, or a value that toNoEmptyString turns into an empty
        // string.
        if (r == null || StringUtils.isEmpty(alias) || StringUtils.isEmpty(StringUtils.toNoEmptyString(value))) {
            return;
        }
        r.put(alias, value);
    }

    /**
     * Unregisters a request of the shown process, so that later pieces from it are ignored by
     * appendGptResultStream.
     */
    public static void removeRequest(VersionConstrastPlugin versionConsPlugin) {
        if (versionConsPlugin == null) {
            return;
        }
        final String procesId = StringUtils.toNoEmptyString(new VersionConstrastHelper().getProcessId(versionConsPlugin.getView()));
        if (StringUtils.isEmpty(procesId)) {
            return;
        }

        Map<String, String> gptRequestMap = getGptRequestMap(versionConsPlugin);
        String requestId = null;

        //需要优化，建立反向的索引
        if (gptRequestMap != null) {
            // A linear search that stops at the first entry whose value is this process id, so at
            // most one request is removed per call.
            for (Map.Entry<String, String> entry : gptRequestMap.entrySet()) {
                if (procesId.equals(entry.getValue())) {
                    requestId = entry.getKey();
                    break;
                }
            }
        }

        if (StringUtils.isNotEmpty(requestId) && gptRequestMap != null) {
            //移除
            gptRequestMap.remove(requestId);
            cacheGptReuestMap(versionConsPlugin, gptRequestMap);
            CacheServiceHelper.remove(requestId);
        }
    }

    /**
     * Renders the markdown answer to HTML for the html control.
     */
    public static String convertToHtml(String gptResult) {
        HtmlRenderer render = HtmlRenderer.builder().build();
        return convert(gptResult, render, null);
    }


    /**
     * Strips the markdown to plain text for the text field and the side-bar variables.
     */
    public static String convertToText(String gptResult) {
        TextContentRenderer render = TextContentRenderer.builder().build();
        return convert(gptResult, render, null);
    }

    private static String convert(String gptResult, Renderer render, Appendable appendable) {
        // A null or empty input is returned unchanged, without parsing.
        if (StringUtils.isEmpty(gptResult)) {
            return gptResult;
        }
        Parser parser = Parser.builder().build();
        Node document = parser.parse(gptResult);

        // Without an Appendable the renderer returns a string; with one, output goes into it and
        // its toString is returned.
        if (appendable == null) {
            return render.render(document);
        } else {
            render.render(document, appendable);
            return appendable.toString();
        }
    }


    /**
     * Callback for buildDtoMember that records, per comparison node id, the [dimension name,
     * member name] pairs of the shown dimensions.
     */
    static class BuildMembers implements VersionConstrastHelper.IBuildMember {
        private Map<Long, List<String[]>> membersMap = null;

        public BuildMembers(@NotNull Map<Long, List<String[]>> membersMap) {
            this.membersMap = membersMap;
        }

        @Override
        public void build(VersionConstrastNode node,
                          Map<Long, Long> memberMap,
                          Map<String, String> memberNumberMap,
                          VersionConstrastCheckDto dto,
                          VersionConstrastPojo pojo,
                          IModelCacheHelper modelCache) {
            // Without shown dimensions no entry is made, so the rows carry only their values.
            if (dto.getShowDimensions() == null) {
                return;
            }

            List<String[]> members = new ArrayList<>(dto.getShowDimensions().size());

            // The pairs follow the order of the shown dimensions, and dimensions absent from the
            // node's member map are left out.
            for (Long dimId : dto.getShowDimensions()) {
                if (memberMap.containsKey(dimId)) {
                    Dimension dim = modelCache.getDimension(dimId);
                    members.add(new String[]{
                            dim.getName(),
                            new VersionConstrastHelper().getMember(dim.getNumber(), memberMap.get(dimId), dto.getViewGroupViewsMap(), modelCache).getName()
                    });
                }
            }

            // A repeated node id replaces the earlier list.
            membersMap.put(node.getId(), members);
        }
    }

    /**
     * Reports whether the prompt record can be loaded; any exception is logged and counts as
     * false.
     */
    public static boolean checkHasGpt() {
        try {
            DynamicObject prop = queryPrompt();
            return prop != null;
        } catch (Throwable e) {
            log.error(e);
            return false;
        }
    }
}
