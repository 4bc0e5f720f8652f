// Stand-in for malilib's IConfigBase: a named config option.
package fi.dy.masa.malilib.config;

public interface IConfigBase {
    String getName();

    default String getConfigGuiDisplayName() {
        return getName();
    }
}
