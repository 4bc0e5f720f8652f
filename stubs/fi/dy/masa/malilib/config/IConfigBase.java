// Stand-in for malilib's IConfigBase: a named config option with its comment.
package fi.dy.masa.malilib.config;

public interface IConfigBase {
    String getName();

    String getComment();

    default String getConfigGuiDisplayName() {
        return getName();
    }
}
