/*
 * Rewrites, during a data model import, the serialized row, column and page dimensions held in the
 * current line's value so that the ids they carry point at the target model. The Base64 text is
 * read back into a SchemeDimension under a class filter. Each dimension id, nonzero view id and
 * member id is then swapped through DataModelImportGetNewValue, and the result is serialized again
 * into the same line. Blank values and a null scheme leave the line unchanged.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Base64;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportGetNewValue;

public class DMSpecialFieldExecAnalyse {

    /**
     * A single shared instance; the class keeps no fields of its own, so each call works only on
     * the parameters it is given.
     */
    private static final DMSpecialFieldExecAnalyse INSTANCE = new DMSpecialFieldExecAnalyse();

    public static DMSpecialFieldExecAnalyse getInstance() {
        return INSTANCE;
    }

    /**
     * The dimensions of an execution analysis scheme (fmemberjson, the scheme's row, column and page
     * dimensions serialized as the scheme page saves them): each dimension, its view and its members take
     * their new ids, the members in the member table of their dimension.
     */
    public void getSpecialFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globalParams) {
        Object value = innerParam.getCurrentLine().getValue();
        if (value == null || StringUtils.isEmpty(value.toString())) {
            return;
        }
        SchemeDimension schemeDimension;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(value.toString())))) {
            // The filter admits classes under kd.epm.eb.common and its subpackages and the classes
            // of java.lang and java.util, and rejects any other class. readObject reports a
            // rejected class as an InvalidClassException, which is an IOException and is caught
            // below.
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("kd.epm.eb.common.**;java.lang.*;java.util.*;!*"));
            schemeDimension = (SchemeDimension) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // Bad Base64 text is not caught here, because Base64.Decoder throws
            // IllegalArgumentException; stream and class errors surface as IllegalStateException
            // and end the import of this line.
            throw new IllegalStateException(e);
        }
        if (schemeDimension == null) {
            return;
        }
        DataModelImportGetNewValue newValue = DataModelImportGetNewValue.getInstance();
        for (java.util.List<Dimension> dimensions : new java.util.List[]{schemeDimension.getRowDimensions(),
                schemeDimension.getColDimensions(), schemeDimension.getPageDimensions()}) {
            for (Dimension dimension : dimensions) {
                if (dimension.getId() != null) {
                    dimension.setId(newValue.getTargetValue(dimension.getId().toString(), "t_eb_dimension", globalParams, innerParam));
                }
                // A view id of 0 is kept as it is rather than mapped.
                if (dimension.getViewId() != null && dimension.getViewId() != 0L) {
                    dimension.setViewId(newValue.getTargetValue(dimension.getViewId().toString(), "t_eb_dimensionview", globalParams, innerParam));
                }
                // Members are mapped against the member table found by the dimension's number;
                // with no entry, the members keep their source ids while the dimension itself is
                // still mapped.
                String memberTable = globalParams.getDimenstionNumberMap().get(dimension.getNumber());
                for (Member member : dimension.getMembers()) {
                    if (member.getId() != null && memberTable != null) {
                        member.setId(newValue.getTargetValue(member.getId().toString(), memberTable, globalParams, innerParam));
                    }
                }
            }
        }
        innerParam.getCurrentLine().setValue(SerializationUtils.serializeToBase64(schemeDimension));
    }
}
