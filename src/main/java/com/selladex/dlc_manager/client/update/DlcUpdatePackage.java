package com.selladex.dlc_manager.client.update;

import java.nio.file.Path;

/**
 * One update package found in the update folder: a folder or .zip holding update.dc (or
 * update.json) and its payload, or a loose manifest file with no payload.
 */
public class DlcUpdatePackage {
    private final String name;
    private final Path source;
    private final DlcUpdateManifest manifest;

    /**
     * Package-private: DlcUpdateService builds these only after a manifest was read, so manifest
     * is set.
     */
    DlcUpdatePackage(String name, Path source, DlcUpdateManifest manifest) {
        this.name = name;
        this.source = source;
        this.manifest = manifest;
    }

    public DlcUpdateManifest getManifest() {
        return manifest;
    }

    /**
     * The file or folder name in the update folder.
     */
    public String getName() {
        return name;
    }

    /**
     * The folder, zip or manifest file the package was read from.
     */
    Path getSource() {
        // A folder, a .zip, or a loose manifest file. openPayload gives a null payload for the
        // last.
        return source;
    }
}
