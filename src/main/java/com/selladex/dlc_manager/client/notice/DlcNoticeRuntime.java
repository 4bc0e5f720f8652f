/*
 * Decides, at each of two entry points, whether the notice configuration should be handed out for
 * display, and reloads the stored config on every call. The title screen only shows notices set to
 * once per game launch, while the manager covers the every-open, once-per-session and one-time
 * frequencies. The two static flags record, for the life of the running process, that a
 * once-per-launch or once-per-session notice was already given out. The one-time case instead
 * persists neverShow, so it also holds across restarts.
 */
package com.selladex.dlc_manager.client.notice;

import com.selladex.dlc_manager.core.DlcNoticeConfig;

public final class DlcNoticeRuntime {
    /**
     * Nothing in this class sets these back to false, so each one fires at most once per process.
     */
    private static boolean shownOnGameLaunch = false;
    private static boolean shownOnManagerOpen = false;

    private DlcNoticeRuntime() {
    }

    /**
     * 在标题界面调用：按显示频率规则判断是否需要弹出公告。
     */
    public static DlcNoticeConfig consumeTitleNoticeConfig() {
        DlcNoticeConfig config = DlcNoticeConfig.load();
        if (!config.isNoticeEnabled() || config.isNeverShow()) {
            return null;
        }

        if (config.getShowFrequency() == DlcNoticeConfig.ShowFrequency.PER_LAUNCH_GAME) {
            if (shownOnGameLaunch) {
                return null;
            }
            shownOnGameLaunch = true;
            return config;
        }

        return null;
    }

    /**
     * 在 DLC 管理打开时调用。
     */
    public static DlcNoticeConfig consumeManagerNoticeConfig() {
        DlcNoticeConfig config = DlcNoticeConfig.load();
        if (!config.isNoticeEnabled() || config.isNeverShow()) {
            return null;
        }

        if (config.getShowFrequency() == DlcNoticeConfig.ShowFrequency.PER_LAUNCH_MANAGER) {
            return config;
        }

        if (config.getShowFrequency() == DlcNoticeConfig.ShowFrequency.PER_GAME_SESSION) {
            if (shownOnManagerOpen) {
                return null;
            }
            shownOnManagerOpen = true;
            return config;
        }

        if (config.getShowFrequency() == DlcNoticeConfig.ShowFrequency.ONCE) {
            if (config.isNeverShow()) {
                return null;
            }
            config.setNeverShow(true);
            config.save();
            return config;
        }

        return null;
    }

    /**
     * 强制获取当前有效配置，不受显示频率限制。
     */
    public static DlcNoticeConfig forceNoticeConfig() {
        DlcNoticeConfig config = DlcNoticeConfig.load();
        return config.isNoticeEnabled() ? config : null;
    }

    public static boolean isNoticeEnabled() {
        return DlcNoticeConfig.load().isNoticeEnabled();
    }
}
