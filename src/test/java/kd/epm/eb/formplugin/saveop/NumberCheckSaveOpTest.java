/*
 * Tests the save operation's number and name validators in two ways. The first way runs the
 * operation class through HostRunner with "key=value" field arguments and counts the output lines
 * tagged "[validation error]". The second takes the validator the operation registers and runs it
 * directly over a batch of data entities. Both routes compare counts of errors, so a valid value
 * gives none and a value that breaks the rules gives a fixed count.
 */
package kd.epm.eb.formplugin.saveop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.runner.HostRunner;
import org.junit.jupiter.api.Test;

/** The save operation's number and name validators, run by the runner as the host runs an operation. */
class NumberCheckSaveOpTest {

    /**
     * Builds the runner arguments as operation class name, entity, app "eb", then the field
     * settings. For example, errors(NumberCheckSaveOp.class, "epm_entitymembertree",
     * "number=A_01.x") runs with four arguments. Only the returned lines matter, since the print
     * stream discards everything.
     */
    static List<String> errors(Class<?> op, String entity, String... fields) throws Exception {
        String[] args = new String[3 + fields.length];
        args[0] = op.getName();
        args[1] = entity;
        args[2] = "eb";
        System.arraycopy(fields, 0, args, 3, fields.length);
        return new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(args).stream()
                .filter(l -> l.startsWith("[validation error]")).collect(Collectors.toList());
    }

    @Test
    void badNumbersAndNamesAreRejected() throws Exception {
        assertTrue(errors(NumberCheckSaveOp.class, "epm_entitymembertree", "number=A_01.x").isEmpty());
        // The count of four is pinned, so adding or dropping a rule that "_A..1" breaks fails this
        // test.
        assertEquals(4, errors(NumberCheckSaveOp.class, "epm_entitymembertree", "number=_A..1").size());
        assertTrue(errors(NameCheckSaveOp.class, "epm_entitymembertree", "name=Sales (East)").isEmpty());
        assertEquals(4, errors(NameCheckSaveOp.class, "epm_entitymembertree", "name=Sa<les").size());
    }

    /** A batch (an import) is checked record by record: a bad number or name after a good one is rejected too. */
    @Test
    void everyRecordOfABatchIsChecked() throws Exception {
        assertEquals(4, batchErrors(new NumberCheckSaveOp(), "number", "A01", "_A..1"));
        assertEquals(4, batchErrors(new NameCheckSaveOp(), "name", "Sales", "Sa<les"));
    }

    /**
     * Takes the first validator from onAddValidators and wraps each value in its own DynamicObject
     * with row index i. It validates the whole batch at once and returns every error info. With a
     * good value then a bad one, four errors means only the second record was rejected.
     */
    static int batchErrors(kd.bos.entity.plugin.AbstractOperationServicePlugIn op, String field, String... values) {
        kd.bos.entity.plugin.AddValidatorsEventArgs e = new kd.bos.entity.plugin.AddValidatorsEventArgs();
        op.onAddValidators(e);
        kd.bos.entity.validate.AbstractValidator v = (kd.bos.entity.validate.AbstractValidator) e.getValidators().get(0);
        kd.bos.entity.ExtendedDataEntity[] batch = new kd.bos.entity.ExtendedDataEntity[values.length];
        for (int i = 0; i < values.length; i++) {
            kd.bos.dataentity.entity.DynamicObject data = new kd.bos.dataentity.entity.DynamicObject(
                    new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("epm_entitymembertree"));
            data.set(field, values[i]);
            batch[i] = new kd.bos.entity.ExtendedDataEntity(data, i);
        }
        v.setDataEntities(batch);
        v.validate();
        return v.validateResult.getAllErrorInfo().size();
    }

    @Test
    void roleNumbersListTheRulesInReverse() throws Exception {
        List<String> member = errors(NumberCheckSaveOp.class, "epm_entitymembertree", "number=-1");
        List<String> role = errors(NumberCheckSaveOp.class, "epm_perm_role", "number=-1");
        // The role entity reports the same four rules in reverse order, so the first and last
        // lines swap. Both lists must hold at least four lines or get() throws.
        assertEquals(member.get(0), role.get(3));
        assertEquals(member.get(3), role.get(0));
    }
}
