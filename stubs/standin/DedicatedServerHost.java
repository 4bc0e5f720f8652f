// Stand-in for NeoForge's loader and a dedicated server: loads the mods on the class path (and
// marks the mod ids given as arguments loaded too), runs the server in the working directory (the
// game directory) until Ctrl-C, then stops it.
package standin;

import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Each mod id in the class folder's META-INF/neoforge.mods.toml is constructed through the class
 * there whose @Mod names it, with its own event bus. Each argument is a further mod id marked
 * loaded, for mods the project only looks for (e.g. tacz).
 * Run: mvn -q -f <project>/pom.xml compile exec:java [-Dexec.args=tacz] (from the game directory)
 */
public final class DedicatedServerHost {
    private DedicatedServerHost() {
    }

    public static void main(String[] args) throws Exception {
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        for (String modId : args) {
            ModList.get().addLoaded(modId);
        }
        Path classes = Path.of(DedicatedServerHost.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Matcher modIds = Pattern.compile("\\[\\[mods]][^\\[]*?\\bmodId\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(classes.resolve("META-INF/neoforge.mods.toml")));
        List<String> wanted = modIds.results().map(match -> match.group(1)).toList();
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                String name = classes.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                Class<?> type = Class.forName(name.substring(0, name.length() - 6), false, DedicatedServerHost.class.getClassLoader());
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && wanted.contains(mod.value())) {
                    ModList.get().addLoaded(mod.value());
                    // Nothing is ever posted on this bus here, while NeoForge posts setup events
                    // such as FMLCommonSetupEvent on each mod's bus.
                    type.getConstructor(IEventBus.class).newInstance(new EventBus());
                }
            }
        }
        MinecraftServer server = new MinecraftServer(true);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.halt(true)));
        server.start();
        while (server.isRunning()) {
            Thread.sleep(500);
        }
    }
}
