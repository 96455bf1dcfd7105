package com.velneza.sdk.mraid;

/**
 * The commands an ad sends as mraid://&lt;command&gt;?&lt;params&gt;.
 */
public enum MraidJavascriptCommand {
    CLOSE("close"),
    EXPAND("expand"),
    USE_CUSTOM_CLOSE("useCustomClose"),
    OPEN("open"),
    RESIZE("resize"),
    INIT_VPAID("initVpaid"),
    VPAID_END_VIDEO("endVideo"),
    VPAID_MUTE_VIDEO("muteVideo"),
    VPAID_UNMUTE_VIDEO("unmuteVideo"),
    VPAID_VIDEO_MAXIMIZE("maximizeVideo"),
    VPAID_VIDEO_MINIMIZE("minimizeVideo"),
    VPAID_ICONE_VIDEO_MAXIMIZE("maximizeIconVideo"),
    VPAID_VIDEO_REPLAY("replayVideo"),
    UNSPECIFIED("");

    private final String mJavascriptString;

    MraidJavascriptCommand(String javascriptString) {
        mJavascriptString = javascriptString;
    }

    public String toJavascriptString() {
        return mJavascriptString;
    }

    /**
     * Matching ignores case. Null or an unknown command gives UNSPECIFIED, never null.
     */
    public static MraidJavascriptCommand fromJavascriptString(String string) {
        if (string != null) {
            for (MraidJavascriptCommand command : MraidJavascriptCommand.values()) {
                // equalsIgnoreCase lets "CLOSE" and "Close" both map to CLOSE; values() is walked
                // in declaration order, and the first match is returned.
                if (command.mJavascriptString.equalsIgnoreCase(string)) {
                    return command;
                }
            }
        }
        return UNSPECIFIED;
    }
}
