// Stand-in for malilib's ConfigBase: a config option's name and comment.
package fi.dy.masa.malilib.config.options;

import fi.dy.masa.malilib.config.IConfigBase;

public abstract class ConfigBase implements IConfigBase {
    private final String name;
    private final String comment;

    protected ConfigBase(String name, String comment) {
        this.name = name;
        this.comment = comment;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }
}
