// Stand-in for the client options: only the selected language.
package net.minecraft.client;

public class Options {
    public String languageCode = "en_us";
}
