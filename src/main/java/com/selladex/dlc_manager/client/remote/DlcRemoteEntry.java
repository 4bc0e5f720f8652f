package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.client.download.DlcDownloadEntry;

/**
 * An optional DLC file described by a .dc under remote/ (not remote/redirect/), downloaded into
 * the DLC root.
 */
public class DlcRemoteEntry extends DlcDownloadEntry {
}
