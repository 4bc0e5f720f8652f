package com.selladex.dlc_manager.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored state of each DLC item by scanner id, in config/dlc_manager_state.json of the game
 * directory: {"<id>": {"enabled": true, "appliedTargets": ["mods/a.jar"]}}. Loaded on first use,
 * and again when the game directory changes; save() writes it.
 */
public final class DlcConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * A LinkedHashMap keeps the ids in file order when loading and saving.
     */
    private static final Type STATES_TYPE = new TypeToken<LinkedHashMap<String, DlcState>>() { }.getType();
    private static Path loadedPath;
    private static Map<String, DlcState> states = new LinkedHashMap<>();

    private DlcConfig() {
    }

    /**
     * Null for an id with no stored state.
     */
    public static synchronized DlcState getState(String id) {
        return states().get(id);
    }

    public static synchronized void setState(String id, DlcState state) {
        states().put(id, state);
    }

    /**
     * A failed write is dropped silently: the file keeps its old content and the states stay only
     * in memory.
     */
    public static synchronized void save() {
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(states(), STATES_TYPE));
        } catch (IOException ignored) {
        }
    }

    private static Path file() {
        return DlcPaths.gameDir().resolve("config").resolve("dlc_manager_state.json");
    }

    private static Map<String, DlcState> states() {
        Path file = file();
        // Keyed on the resolved path, so a change of game directory throws away the in-memory
        // states, including unsaved ones, and reads the new directory's file.
        if (!file.equals(loadedPath)) {
            // Set before the read, so a missing or broken file is not read again on every call.
            loadedPath = file;
            states = new LinkedHashMap<>();
            try (Reader reader = Files.newBufferedReader(file)) {
                Map<String, DlcState> read = GSON.fromJson(reader, STATES_TYPE);
                if (read != null) {
                    states.putAll(read);
                }
            } catch (Exception ignored) {
                // A missing or broken file starts empty.
            }
        }
        return states;
    }

    public static class DlcState {
        public boolean enabled;
        /** Game-relative when inside the game directory, absolute otherwise; may be null. */
        public List<String> appliedTargets;
    }
}
