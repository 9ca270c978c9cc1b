/*
 * Drives the analysis-canvas pages through HostRunner (the list, the designer, the box list, the
 * image and category editors, the move dialog and the new-canvas editor) and asserts on the
 * returned output lines and on Store records. run() clears Store before each run. Several tests
 * then start a second HostRunner directly, without clearing and without DATA, so that run sees
 * what the first one saved, such as a copy, a new canvas or saved items. Sublists cut at event
 * lines keep an assertion to the output of one step.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import kd.bos.runner.HostRunner;
import kd.bos.runner.Store;
import org.junit.jupiter.api.Test;

/** Analysis canvases, run through the runner as the host opens them. */
class AnalysisCanvasListPluginTest {

    /**
     * Canvas fixture; a second run that omits it reuses the records already in Store.
     */
    static final String DATA = "data:src/test/resources/runner/analysis/canvas.txt";

    /**
     * Every call starts from an empty Store, so any data file the page needs must be among args.
     */
    static List<String> run(String... args) throws Exception {
        Store.clear();
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args);
    }

    @Test
    void theListShowsTheUsersCanvasesAndDeletesOnlyASelection() throws Exception {
        // The list loads its cards before the delete, which has no selection.
        List<String> shown = run(AnalysisCanvasListPlugin.class.getName(), "eb_analysiscanvas", "eb", DATA,
                "item:btn_del");
        assertTrue(shown.contains("[value] name[0] = Canvas 1"));
        assertTrue(shown.contains("[value] name[1] = Canvas 2"));
        // With nothing selected, itemClick throws, and that error is the final line.
        assertEquals("[exception] itemClick: 请选择数据。", shown.get(shown.size() - 1));
    }

    @Test
    void aSelectedCardIsCopiedAndTheCopyDeletedAfterTheConfirm() throws Exception {
        // Row 0 of the private node is Canvas 1 (see the tree test below), so that card is copied.
        List<String> shown = run(AnalysisCanvasListPlugin.class.getName(), "eb_analysiscanvas", "eb", DATA,
                "tree:c_private", "rows:entryentity=0", "item:btn_copy");
        assertTrue(shown.contains("[success] 复制成功。"), shown.toString());
        // Ordered by "id"; index 1 is read as the copy and index 0 as the source.
        List<kd.bos.dataentity.entity.DynamicObject> copies = Store.find("eb_analysiscanvas", new kd.bos.orm.query.QFilter("name", "=", "Canvas 1"), "id", 0);
        assertEquals(2, copies.size());
        // A copy starts at status "0", the status a saved canvas keeps until publishing moves it
        // to "1" in the publish test.
        assertEquals("0", copies.get(1).getString("status"));
        assertEquals("Sales", copies.get(1).getString("description"));
        // changed by the current user now (the source has no modifier or modify date): the card shows them
        assertEquals(1L, copies.get(1).getLong("modifier"));
        assertTrue(copies.get(1).getDate("modifydate") != null && shown.contains("[value] modifier[1] = 修改人：Admin"), shown.toString());
        // its card opens the designer on the copy's own boxes
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(AnalysisCanvasListPlugin.class.getName(), "eb_analysiscanvas",
                "eb", "tree:c_private", "rows:entryentity=1", "click:b_view", "child:" + AnalysisCanvasDesignPlugin.class.getName(), "back:");
        // The DATA_INIT payload ends with boxType "1" and canvasStatus "0", which shows the
        // designer loaded boxes for the unpublished copy.
        assertTrue(shown.stream().anyMatch(l -> l.endsWith("\"boxType\":\"1\",\"canvasStatus\":\"0\"},\"dataType\":\"DATA_INIT\"}")), shown.toString());
        // the copy is the second card of the user's private canvases: delete it
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(AnalysisCanvasListPlugin.class.getName(),
                "eb_analysiscanvas", "eb", "tree:c_private", "rows:entryentity=1", "item:btn_del", "confirm:Yes");
        assertTrue(shown.contains("[confirm] 请确认是否删除数据？") && shown.contains("[success] 删除成功。"), shown.toString());
        // Only id 31 is left named Canvas 1: the copy is gone and the source is untouched.
        assertEquals(List.of(31L), Store.find("eb_analysiscanvas", new kd.bos.orm.query.QFilter("name", "=", "Canvas 1"), null, 0)
                .stream().map(o -> o.getLong("id")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void aPublishedCanvasIsNotDeleted() throws Exception {
        List<String> shown = run(AnalysisCanvasListPlugin.class.getName(), "eb_analysiscanvas", "eb", DATA,
                "rows:entryentity=0,1", "item:btn_del");
        assertEquals("[exception] itemClick: 已发布的分析画布不允许删除。", shown.get(shown.size() - 1));
        // Store still holds both canvases, so no row of the selection was deleted.
        assertEquals(2, Store.find("eb_analysiscanvas", null, null, 0).size());
    }

    /** A card's hyperlink opens the designer on that card's canvas. */
    @Test
    void aCardsHyperlinkOpensTheDesignerOnItsCanvas() throws Exception {
        List<String> shown = run(AnalysisCanvasListPlugin.class.getName(), "eb_analysiscanvas", "eb", DATA,
                "data:src/test/resources/runner/analysis/canvasperm.txt", "tree:c_private", "link:name=0");
        // Only the pageId prefix is matched because the rest of the id varies; the custom
        // parameter carries canvas id 31.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[show form] FormShowParameter{pageId=eb_analysiscanvas_design_")
                && l.endsWith("customParams={id=31}")), shown.toString());
    }

    /** Of several boxes selected for delete, the base box (not the first selected) refuses the delete, and no box is deleted. */
    @Test
    void theBaseBoxIsNotDeletedAmongOtherSelectedBoxes() throws Exception {
        List<String> shown = run(AnalysisCanvasBoxListPlugin.class.getName(), "eb_analysiscanvas_boxlist", "eb", DATA, "canvasId=31",
                "select:43,41", "item:btn_del", "confirm:Yes");
        assertTrue(shown.contains("[exception] itemClick: 基准沙盘不允许删除。"), shown.toString());
        // Both boxes of canvas 31 remain after the confirm.
        assertEquals(2, Store.find("eb_analysiscanvas_box", new kd.bos.orm.query.QFilter("canvasid", "=", 31L), null, 0).size());
    }

    /** An image whose file name has an upper-case extension is saved. */
    @Test
    void anImageWithAnUpperCaseExtensionIsSaved() throws Exception {
        List<String> shown = run(AnalysisCanvasImgEditPlugin.class.getName(), "eb_analysiscanvas_img", "eb", "cateid=1",
                "change:fileurl=img/photo.PNG", "change:name=Photo", "op:save");
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[saved] eb_analysiscanvas_img ")), shown.toString());
    }

    /** A canvas collected under a category is listed on the collect tab under that category and the root above it. */
    @Test
    void aCollectedCanvasIsListedUnderItsCategoryAndTheRoot() throws Exception {
        List<String> shown = run(AnalysisCanvasListPlugin.class.getName(), "eb_analysiscanvas", "eb", DATA, "tree:c_private", "rows:entryentity=0",
                "item:btn_collect", "child:" + AnalysisCanvasMovePlugin.class.getName(), "tree:62", "click:btn_save", "back:", "tab:tabap=tab_collect");
        assertTrue(shown.contains("[success] 收藏成功。"), shown.toString());
        // Cut at the tab event so grid rows shown earlier on the private node cannot satisfy the
        // check.
        List<String> tab = shown.subList(shown.indexOf("[event] tab:tabap=tab_collect"), shown.size());
        assertTrue(tab.stream().anyMatch(l -> l.startsWith("[grid row] entryentity[0] {id=31,")), tab.toString());
    }

    /** A category takes no number or name another category has; with its own number and a new name it is saved. */
    @Test
    void aCategoryTakesNoNumberOrNameOfAnother() throws Exception {
        List<String> shown = run(AnalysisCanvasCateEditPlugin.class.getName(), "eb_analysiscanvas_cate", "eb", DATA, "pkId=62L", "status=EDIT",
                "change:number=K01", "op:save", "change:number=K02", "change:name=ml:Sales", "op:save", "change:name=ml:Rent", "op:save");
        assertTrue(shown.contains("[error] 分类编码已存在。") && shown.contains("[error] 分类名称已存在。"), shown.toString());
        // Rent reads back, so only the third save wrote the category.
        assertEquals("Rent", Store.byId("eb_analysiscanvas_cate", 62L).getString("name"));
    }

    @Test
    void theTreeNodesSplitOwnAndOthersCanvases() throws Exception {
        List<String> shown = run(AnalysisCanvasListPlugin.class.getName(), "eb_analysiscanvas", "eb", DATA,
                "tree:p_share", "tree:c_private");
        // Each sublist runs from one node's event to the next, so a card is checked only against
        // the node that listed it.
        List<String> others = shown.subList(shown.indexOf("[event] tree:p_share"), shown.indexOf("[event] tree:c_private"));
        List<String> ownPrivate = shown.subList(shown.indexOf("[event] tree:c_private"), shown.size());
        assertTrue(others.contains("[value] name[0] = Canvas 2"));
        assertFalse(others.contains("[value] name[1] = Canvas 1"));
        assertTrue(ownPrivate.contains("[value] name[0] = Canvas 1"));
        assertFalse(ownPrivate.contains("[value] name[1] = Canvas 2"));
    }

    @Test
    void theDesignPageSendsTheCanvasAndTheSaveEventToTheFrontEnd() throws Exception {
        List<String> shown = run(AnalysisCanvasDesignPlugin.class.getName(), "eb_analysiscanvas_design", "eb", DATA,
                "id=31L", "item:btn_save");
        // The designer shows box 41 on its sandbox button when it opens.
        assertTrue(shown.contains("[value] btn_sandbox = 41"));
        assertTrue(shown.stream().anyMatch(s -> s.startsWith("[control data] customcontrolap") && s.contains("\"dataType\":\"DATA_INIT\"")
                && s.contains("\"designMode\":true")));
        // btn_save only forwards a save event to the front end, and that is the last line.
        assertEquals("[control data] customcontrolap {\"data\":{\"eventName\":\"save\"},\"dataType\":\"EVENT\"}", shown.get(shown.size() - 1));
    }

    @Test
    void theFrontEndsSaveAndPublishLandInTheCanvasRecord() throws Exception {
        List<String> shown = run(AnalysisCanvasDesignPlugin.class.getName(), "eb_analysiscanvas_design", "eb", DATA, "id=31L",
                "custom:customcontrolap/save={\"item\":[{\"id\":\"i1\",\"name\":\"Sales\",\"type\":\"text\",\"c\":{\"text\":\"Q1\"}},"
                        + "{\"id\":\"i2\",\"title\":\"Costs\",\"type\":\"chart\"}],\"page\":{\"width\":1200}}");
        assertTrue(shown.contains("[success] 保存成功。"), shown.toString());
        kd.bos.dataentity.entity.DynamicObject canvas = Store.byId("eb_analysiscanvas", 31L);
        assertEquals("Sales", com.alibaba.fastjson.JSON.parseArray(canvas.getString("item")).getJSONObject(0).getString("name"));
        assertEquals("{\"width\":1200}", canvas.getString("page"));
        assertEquals("0", canvas.getString("status"));
        // The save stamps the current user, id 1, as modifier.
        assertEquals(1L, canvas.getLong("modifier")); // changed by the current user now
        assertTrue(canvas.getDate("modifydate") != null);
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(AnalysisCanvasDesignPlugin.class.getName(),
                "eb_analysiscanvas_design", "eb", "id=31L", "custom:customcontrolap/publish={\"item\":[],\"page\":{}}");
        // reopened, the canvas sends its saved items and page to the front end
        assertTrue(shown.contains("[control data] customcontrolap {\"data\":{\"pageConfig\":{\"width\":1200},\"customItems\":[{\"c\":{\"text\":\"Q1\"},"
                + "\"id\":\"i1\",\"name\":\"Sales\",\"type\":\"text\"},{\"id\":\"i2\",\"title\":\"Costs\",\"type\":\"chart\"}],\"designMode\":true,"
                + "\"boxType\":\"1\",\"canvasStatus\":\"0\"},\"dataType\":\"DATA_INIT\"}"), shown.toString());
        // The publish succeeds and sets status "1".
        assertTrue(shown.contains("[success] 发布成功。"), shown.toString());
        assertEquals("1", Store.byId("eb_analysiscanvas", 31L).getString("status"));
        // reloaded as released: the release buttons
        assertTrue(shown.contains("[visible] true: btn_sandbox, btn_close, btn_comment, btn_cover, btn_compare"), shown.toString());
    }

    /** A new canvas is saved with its base and sandbox boxes, opens in the design page and is listed for its maker (also a first canvas); a code ending with an underscore is refused. */
    @Test
    void aNewCanvasIsSavedWithItsBoxes() throws Exception {
        List<String> shown = run(AnalysisCanvasEditPlugin.class.getName(), "eb_analysiscanvas", "eb", DATA, "isAdd=true",
                "change:number=C03_", "change:name=ml:Canvas 3", "change:type=str:1", "op:save", "change:number=C03", "op:save");
        assertTrue(shown.contains("[tip] 编码只能包含数字、字母和下划线，且不能以下划线开头和结尾，请修改后重试。"), shown.toString());
        long id = Store.find("eb_analysiscanvas", new kd.bos.orm.query.QFilter("number", "=", "C03"), null, 0).get(0).getLong("id");
        // Boxes ordered by bseq: the first has type "1" and status "0", the second type "2" and
        // status "1".
        assertEquals(List.of("1 0", "2 1"), Store.find("eb_analysiscanvas_box", new kd.bos.orm.query.QFilter("canvasid", "=", id), "bseq", 0).stream()
                .map(b -> b.getString("type") + " " + b.getString("status")).collect(java.util.stream.Collectors.toList()));
        shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(AnalysisCanvasDesignPlugin.class.getName(),
                "eb_analysiscanvas_design", "eb", "id=" + id + "L");
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[control data] customcontrolap") && l.contains("\"dataType\":\"DATA_INIT\"")), shown.toString());
        // a user's first canvas (no canvas in the store), made from the list: its maker finds it among the canvases they created, with its
        // modifier and modify date, as the host fills a new record's
        shown = run(AnalysisCanvasListPlugin.class.getName(), "eb_analysiscanvas", "eb", "data:src/test/resources/runner/analysis/nocanvas.txt", "item:btn_new",
                "child:" + AnalysisCanvasEditPlugin.class.getName(), "change:number=C01", "change:name=ml:Canvas 1", "change:type=str:1", "op:save", "back:", "tree:create");
        // The regex requires the modifier and modify-date labels on the first created card.
        assertTrue(shown.stream().anyMatch(l -> l.matches("\\[grid row] entryentity\\[0] \\{id=\\d+, name=Canvas 1, .*, modifier=修改人：Admin, modifydate=修改时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d}")),
                shown.toString());
    }

    /** A private canvas is shared with two users, who then see it among others' canvases; sharing it again with one of them fails. */
    @Test
    void aCanvasIsSharedWithTheChosenUsers() throws Exception {
        List<String> shown = run(AnalysisCanvasListPlugin.class.getName(), "eb_analysiscanvas", "eb", DATA, "tree:c_private", "rows:entryentity=0",
                "item:btn_enjoy", "closed:btn_enjoy=rows:2,3", "item:btn_enjoy", "closed:btn_enjoy=rows:2");
        // Only success and error lines are kept, in order: the first share succeeds and the repeat
        // reports a failure.
        assertEquals(List.of("[success] 分享成功。", "[error] 分享存在失败，在分享记录查看详情。"), shown.stream()
                .filter(l -> l.startsWith("[success]") || l.startsWith("[error]")).collect(java.util.stream.Collectors.toList()));
        // Ordered by id: the repeated share to user 2 is stored as a third record with status "0".
        assertEquals(List.of("31 2 1", "31 3 1", "31 2 0"), Store.find("eb_analysiscanvas_share", null, "id", 0).stream()
                .map(r -> r.getLong("canvasid") + " " + r.getLong("receiver") + " " + r.getString("status")).collect(java.util.stream.Collectors.toList()));
        // The list is opened as user 2; the finally block restores user 1, which other tests
        // expect as modifier.
        kd.bos.context.RequestContext.get().userId = 2L;
        try {
            shown = new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(AnalysisCanvasListPlugin.class.getName(), "eb_analysiscanvas", "eb", "tree:p_private");
        } finally {
            kd.bos.context.RequestContext.get().userId = 1L;
        }
        // Cut at the node event, the check reads only the p_private node, where user 2 sees Canvas
        // 1 at row 0.
        assertTrue(shown.subList(shown.indexOf("[event] tree:p_private"), shown.size()).contains("[value] name[0] = Canvas 1"), shown.toString());
    }
}
