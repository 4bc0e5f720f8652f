// Stand-in for NeoForge's FMLEnvironment: the host (the example or a test) sets the side it runs.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
