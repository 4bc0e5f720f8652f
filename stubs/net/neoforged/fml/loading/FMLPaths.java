// Stand-in for NeoForge's FMLPaths: the game directory is the JVM's working directory (user.dir).
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    public Path get() {
        return Path.of(System.getProperty("user.dir")).toAbsolutePath().normalize();
    }
}
