// Stand-in, not the real class: only what this project calls; execute reads each workbook's first sheet as an import
// template (field keys in row 1, data from row 3: number or shownumber, name, parent.number, simpleName, aggoprt) and
// saves the members of the context's dimension under their parent number (the dimension's root when empty) in its
// member entity: new ones with level, long number, dseq after the parent's children and the parent made non-leaf; an
// existing number is updated only by an add-and-update import. Rows with an error are left, their message by row index
// in the workbook's result; getSaveMemberNumbers gives the numbers saved.
package kd.epm.eb.olap.service.view.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.olap.service.view.context.MemberOperEnum;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;
import kd.epm.eb.olap.service.view.valid.ValidResult;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class MemberExcelImportHandler {

    private SaveMemberContext context;
    private final List<String> saveMemberNumbers = new ArrayList<>();

    public MemberExcelImportHandler() {
    }

    public MemberExcelImportHandler(Object saveCtx) {
        this.context = (SaveMemberContext) saveCtx;
    }

    public void execute(List workbooks, List workBookValid, LogStats stats) {
        FileImportUtils utils = FileImportUtils.getInstance();
        for (Object book : workbooks) {
            Sheet sheet = ((Workbook) book).getSheetAt(0);
            ValidResult<String> valid = new ValidResult<>();
            List<String> keys = new ArrayList<>();
            Row keyRow = utils.getRow(sheet, 1);
            for (int col = 0; col < keyRow.getLastCellNum(); col++) {
                keys.add(utils.getCellStringValue(keyRow.getCell(col)));
            }
            for (int r = 3; r <= sheet.getLastRowNum(); r++) {
                Map<String, String> values = new HashMap<>();
                Row row = sheet.getRow(r);
                for (int col = 0; row != null && col < keys.size(); col++) {
                    values.put(keys.get(col), utils.getCellStringValue(row.getCell(col)));
                }
                if (values.values().stream().allMatch(v -> v == null || v.isEmpty())) {
                    continue;
                }
                String error = save(values);
                if (error != null) {
                    valid.getValidResultMap().put(String.valueOf(r), error);
                }
            }
            workBookValid.add(valid);
        }
    }

    private String save(Map<String, String> values) {
        String number = !isEmpty(values.get("number")) ? values.get("number") : values.get("shownumber");
        String name = values.get("name");
        if (isEmpty(number) || isEmpty(name)) {
            return "number and name are required";
        }
        Long modelId = context.getModel().getId();
        String entity = context.getMemberModel();
        QFilter inModel = new QFilter("model", "=", modelId);
        List<DynamicObject> same = Store.find(entity, new QFilter[] {inModel, new QFilter("number", "=", number)}, null, 1);
        DynamicObject member;
        if (!same.isEmpty()) {
            if (MemberOperEnum.ADD.equals(context.getOperationType())) {
                return "member " + number + " exists";
            }
            member = same.get(0);
        } else {
            String parentNumber = isEmpty(values.get("parent.number")) ? context.getDimensionNumber() : values.get("parent.number");
            List<DynamicObject> parents = Store.find(entity, new QFilter[] {inModel, new QFilter("number", "=", parentNumber)}, null, 1);
            if (parents.isEmpty()) {
                return "parent " + parentNumber + " not found";
            }
            DynamicObject parent = parents.get(0);
            member = Store.newObject(entity);
            member.set("model", Store.byId("epm_model", modelId));
            member.set("dimension", Store.byId("epm_dimension", context.getDimensionId()));
            member.set("number", number);
            member.set("parent", parent);
            member.set("level", parent.getInt("level") + 1);
            member.set("longnumber", parent.getString("longnumber") + "!" + number);
            member.set("isleaf", true);
            member.set("enable", 1);
            int dseq = parent.getInt("dseq");
            for (DynamicObject child : Store.find(entity, new QFilter[] {inModel, new QFilter("parent", "=", parent.getPkValue())}, null, 0)) {
                dseq = Math.max(dseq, child.getInt("dseq"));
            }
            member.set("dseq", dseq + 1);
            parent.set("isleaf", false);
            Store.save(parent);
        }
        member.set("name", new kd.bos.dataentity.entity.OrmLocaleValue(name));
        member.set("shownumber", isEmpty(values.get("shownumber")) ? number : values.get("shownumber"));
        if (!isEmpty(values.get("simpleName"))) {
            member.set("simplename", values.get("simpleName"));
        }
        if (!isEmpty(values.get("aggoprt"))) {
            member.set("aggoprt", values.get("aggoprt"));
        }
        Store.save(member);
        saveMemberNumbers.add(number);
        return null;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public Object getSaveMemberNumbers() {
        return saveMemberNumbers;
    }
}
