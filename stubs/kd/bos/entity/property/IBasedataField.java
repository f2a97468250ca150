/* Stand-in of the host platform: a field that references base data. */
package kd.bos.entity.property;

import kd.bos.entity.MainEntityType;

public interface IBasedataField {
    MainEntityType getComplexType();
}
