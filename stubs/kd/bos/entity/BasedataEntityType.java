/* Stand-in of the host platform: the type of base data; names its number, name, enable and status properties. */
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {
    public BasedataEntityType(String name, String alias, String dbRouteKey) {
        super(name, alias, dbRouteKey);
    }

    public String getNumberProperty() {
        return mainProperty("number");
    }

    public String getNameProperty() {
        return mainProperty("name");
    }

    public String getEnableProperty() {
        return mainProperty("enable");
    }

    public String getStatusProperty() {
        return mainProperty("status");
    }

    private String mainProperty(String name) {
        return getProperty(name) == null ? "" : name;
    }
}
