// Stand-in for malilib's ConfigString: a text option.
package fi.dy.masa.malilib.config.options;

public class ConfigString extends ConfigBase {
    private String value;

    public ConfigString(String name, String defaultValue, String comment) {
        super(name, comment);
        this.value = defaultValue;
    }

    public String getStringValue() {
        return value;
    }

    /**
     * No change callback runs here, unlike malilib's ConfigString, which notifies on a changed
     * value.
     */
    public void setValueFromString(String value) {
        this.value = value;
    }
}
