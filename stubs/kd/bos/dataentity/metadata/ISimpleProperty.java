// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
