/*
 * Holds no state; its constructor ignores the given id.
 */
package kd.epm.eb.formplugin.memberedit;

public class EntityMemberSaveValidator {

    public EntityMemberSaveValidator(long id){

    }
}
