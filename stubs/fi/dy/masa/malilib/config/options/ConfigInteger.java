// Stand-in for malilib's ConfigInteger: a whole-number option kept within its minimum and maximum.
package fi.dy.masa.malilib.config.options;

public class ConfigInteger extends ConfigBase {
    private final int minValue;
    private final int maxValue;
    private int value;

    public ConfigInteger(String name, int defaultValue, int minValue, int maxValue, String comment) {
        super(name, comment);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.value = defaultValue;
    }

    public int getIntegerValue() {
        return value;
    }

    public void setIntegerValue(int value) {
        this.value = Math.max(minValue, Math.min(maxValue, value));
    }
}
