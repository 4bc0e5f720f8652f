// Stand-in for malilib's ConfigBoolean: an on/off option.
package fi.dy.masa.malilib.config.options;

/**
 * The prettyName argument is dropped here, while malilib's ConfigBoolean keeps it as the option's
 * pretty name.
 */
public class ConfigBoolean extends ConfigBase {
    private boolean value;

    public ConfigBoolean(String name, boolean defaultValue, String comment, String prettyName) {
        super(name, comment);
        this.value = defaultValue;
    }

    public boolean getBooleanValue() {
        return value;
    }

    public void setBooleanValue(boolean value) {
        this.value = value;
    }
}
