package com.selladex.dlc_manager.client.required;

import com.selladex.dlc_manager.client.download.DlcDownloadEntry;

/**
 * A file the pack needs, described by a .dc under required/ (not required/notice.dc), downloaded
 * next to its .dc and installed to its appliedTarget or the mods folder.
 */
public class DlcRequiredEntry extends DlcDownloadEntry {
}
