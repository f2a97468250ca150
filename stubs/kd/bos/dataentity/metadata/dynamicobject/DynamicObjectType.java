/* Stand-in of the host platform: the type of a record, a table with its properties. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
    private final String name;
    private final String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    /** Host side: adds the properties of the type. */
    public DynamicObjectType addProperties(DynamicProperty... props) {
        for (DynamicProperty prop : props) {
            properties.add(prop);
        }
        return this;
    }

    public String getName() {
        return name;
    }

    /** The table of the type. */
    public String getAlias() {
        return alias;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }
}
