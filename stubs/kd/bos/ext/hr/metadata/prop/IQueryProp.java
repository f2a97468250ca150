/* Stand-in of the host platform: marks a field that references a query entity. */
package kd.bos.ext.hr.metadata.prop;

public interface IQueryProp {
}
