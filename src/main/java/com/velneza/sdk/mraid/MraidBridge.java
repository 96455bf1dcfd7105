/*
 * Connects an ad's WebView to native code in both directions. Inbound, dispatchCommand turns a
 * command URI into a call on the listener through a private handler, then reports completion to
 * the page. Outbound, the notify methods and startAd build JavaScript calls on the page's
 * mraidbridge and vpaidbridge objects and send them through injectJavascript. Listener failures on
 * expand and resize become error events on the page rather than exceptions to the caller.
 */
package com.velneza.sdk.mraid;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.velneza.sdk.common.AdState;
import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MraidBridge {
    /**
     * Target of every injected script; it must be non-null, since injectJavascript uses it without
     * a check.
     */
    private WebView mWebView;
    /**
     * May be null; each handler that uses it checks it first and otherwise only logs, while the
     * page still gets its completion event.
     */
    private MraidBridgeListener mListener;

    public interface MraidBridgeListener {
        boolean onJsAlert(@NonNull String url, @NonNull JsResult result);
        boolean onConsoleMessage(@NonNull ConsoleMessage message);
        void onPageLoaded();
        void onOpen(Uri uri);
        void onClose();
        void onExpand(Map<String, String> params) throws MraidException;
        void onCollapse() throws MraidException;
        void onResize(int width, int height, int offsetX, int offsetY) throws MraidException;
        void onVisibilityChanged(boolean isVisible);
        void onUseCustomClose(boolean shouldUseCustomClose);

        //VIDEO COMMANDS
        void onPlayVideo(URI uri);
        void onEndVideo(String url);
        void onUnmuteVideo();
        void onMuteVideo();
        void onReplayVideoPress();
        void onMaximizeVideo();
        void onMinimizeVideo();
        void onMaximizeIconeVideo();
    }

    public MraidBridge(WebView webView, MraidBridgeListener listener) {
        mWebView = webView;
        mListener = listener;
    }

    /**
     * Acts only when the page sent a url parameter; the raw string goes through Uri.parse with no
     * further checking.
     */
    public void open(Map<String, String> params) {
        String url = params.get("url");
        AgLog.d("MRAID requested to open URL " + url);
        if (mListener != null && url != null) {
            mListener.onOpen(Uri.parse(url));
        }
    }

    public void close(Map<String, String> unused) {
        AgLog.d("MRAID requested to close");
        if (mListener != null) {
            mListener.onClose();
        }
    }

    /**
     * A MraidException from the listener is sent back to the page as an expand error carrying the
     * exception's message.
     */
    private void expand(Map<String, String> params) {
        AgLog.d("MRAID requested to expand ad");
        if (mListener != null) {
            try {
                mListener.onExpand(params);
            } catch (MraidException ex) {
                AgLog.d("Expand got exception", ex);
                fireErrorEvent(MraidJavascriptCommand.EXPAND, ex.getMessage());
            }
        }
    }

    /**
     * All four of width, height, x and y are needed: a missing or non-numeric one makes
     * Integer.valueOf throw NumberFormatException, which reports "Invalid resize parameters"
     * without calling the listener. For example width=320, height=50, x=0, y=0 gives onResize(320,
     * 50, 0, 0).
     */
    private void resize(Map<String, String> params) {
        AgLog.d("MRAID resize event received");
        if (mListener != null) {
            try {
                mListener.onResize(Integer.valueOf(params.get("width")), Integer.valueOf(
                        params.get("height")), Integer.valueOf(params.get("x")), Integer.valueOf(
                        params.get("y")));
            } catch (MraidException e) {
                AgLog.d("Resize got an exception", e);
                fireErrorEvent(MraidJavascriptCommand.RESIZE, e.getMessage());
            } catch (NumberFormatException e) {
                AgLog.d("Resize got invalid parameters", e);
                fireErrorEvent(MraidJavascriptCommand.RESIZE, "Invalid resize parameters");
            }
        }
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any case, so a missing or misspelt
     * parameter means false.
     */
    private void useCustomClose(Map<String, String> params) {
        String useCustomCloseRawValue = params.get("shouldUseCustomClose");
        AgLog.d(String.format("MRAID use custom close request received with param: %s",
                useCustomCloseRawValue));
        if (mListener != null) {
            mListener.onUseCustomClose(Boolean.parseBoolean(useCustomCloseRawValue));
        }
    }

    private void initVpaid(Map<String, String> params) {
        AgLog.d("Initializing VPAID interface");
        String vpaidObject = params.get("vpaidObject");
        subscribeVpaidEvents(vpaidObject);
    }

    /**
     * The url parameter is passed as is and is null when the page did not send it.
     */
    private void endVideo(Map<String, String> params) {
        AgLog.d("Got End-Video event");
        if (mListener != null) {
            mListener.onEndVideo(params.get("url"));
        }
    }

    private void unmuteVideo(Map<String, String> params) {
        AgLog.d("Unmuting video according to request from the ad unit");
        if (mListener != null) {
            mListener.onUnmuteVideo();
        }
    }

    private void muteVideo(Map<String, String> params) {
        AgLog.d("Muting video according to request from the ad unit");
        if (mListener != null) {
            mListener.onMuteVideo();
        }
    }


    private void maximizeVideo(Map<String, String> params) {
        AgLog.d("Maximize video according to request from the ad unit");
        if (mListener != null) {
            mListener.onMaximizeVideo();
        }
    }

    private void minimizeVideo(Map<String, String> params) {
        AgLog.d("Minimize video according to request from the ad unit");
        if (mListener != null) {
            mListener.onMinimizeVideo();
        }
    }

    private void maximizeIconVideo(Map<String, String> params) {
        AgLog.d("Minimize video according to request from the ad unit");
        if (mListener != null) {
            mListener.onMaximizeIconeVideo();
        }
    }

    private void replayVideoBtnPress(Map<String, String> params) {
        AgLog.d("Replay video according to request from the ad unit");
        if (mListener != null) {
            mListener.onReplayVideoPress();
        }
    }

    public void dispatchCommand(Uri uri) {
        // The URI host selects the command.
        MraidJavascriptCommand command = MraidJavascriptCommand.fromJavascriptString(uri.getHost());

        // Each query name maps to its first value, since getQueryParameter returns only the first
        // when a name repeats.
        Map<String, String> params = new HashMap<String, String>();
        for (String p : uri.getQueryParameterNames()) {
            params.put(p, uri.getQueryParameter(p));
        }

        switch (command) {
            case CLOSE:
                close(params);
                break;
            case EXPAND:
                expand(params);
                break;
            case USE_CUSTOM_CLOSE:
                useCustomClose(params);
                break;
            case OPEN:
                open(params);
                break;
            case RESIZE:
                resize(params);
                break;
            case INIT_VPAID:
                initVpaid(params);
                break;
            case VPAID_END_VIDEO:
                endVideo(params);
                break;
            case VPAID_MUTE_VIDEO:
                muteVideo(params);
                break;
            case VPAID_UNMUTE_VIDEO:
                unmuteVideo(params);
                break;
            case VPAID_VIDEO_MAXIMIZE:
                maximizeVideo(params);
                break;
            case VPAID_VIDEO_MINIMIZE:
                minimizeVideo(params);
                break;
            case VPAID_ICONE_VIDEO_MAXIMIZE:
                maximizeIconVideo(params);
                break;
            case VPAID_VIDEO_REPLAY:
                replayVideoBtnPress(params);
                break;
            // Commands with no case here do nothing natively.
            default:
                break;
        }
        // Sent after every command, including unhandled ones, so the page learns the call
        // finished; an error event from expand or resize is injected before it.
        fireNativeCommandCompleteEvent(command);
    }

    /**
     * Same sequence as notifyPageReady, but the ready event carries the quoted "icon" argument.
     */
    public void notifyIconReady() {
        notifyViewState(AdState.DEFAULT);
        notifyViewability(true);
        injectJavascript("mraidbridge.notifyReadyEvent(" + JSONObject.quote("icon") + ")");
    }

    /**
     * State and viewability are injected first so they precede the ready event the page reacts to.
     */
    public void notifyPageReady() {
        notifyViewState(AdState.DEFAULT);
        notifyViewability(true);
        injectJavascript("mraidbridge.notifyReadyEvent()");
    }

    public void notifyPlacementType(AdType placementType) {
        // Sends the AdType's lower-cased constant name, e.g. VIDEO_MPU becomes "video_mpu".
        injectJavascript("mraidbridge.setPlacementType(" + JSONObject.quote(placementType.toJavascriptString()) + ")");
    }

    void notifyViewability(boolean isViewable) {
        injectJavascript("mraidbridge.setIsViewable(" + isViewable + ")");
    }

    void notifyViewState(AdState adState) {
        // JSONObject.quote yields a quoted, escaped JavaScript string literal, so the state name
        // cannot break the script.
        injectJavascript("mraidbridge.setState(" + JSONObject.quote(adState.toJavascriptString()) + ")");
    }

    void notifySupports(boolean sms, boolean tel, boolean calendar, boolean storePicture, boolean inlineVideo, boolean vpaid) {
        // Each %b prints true or false, giving for example
        // setSupports(false,true,false,false,true,true) in the order sms, tel, calendar,
        // storePicture, inlineVideo, vpaid.
        injectJavascript(String.format("mraidbridge.setSupports(%b,%b,%b,%b,%b,%b)", sms, tel, calendar, storePicture, inlineVideo, vpaid));
    }

    //Vpaid
    public void notifyMuteState(Boolean isMuted) {
        // Writes a bare true or false literal into the call.
        injectJavascript("vpaidbridge.setIsMuted(" + (isMuted ? "true" : "false") + ")");
    }

    public void notifyPlatformType(String element) {
        injectJavascript("vpaidbridge.setPlatform('" + element + "')");
    }

    public void notifyScreenOrientationSide(String orientation) {
        // The orientation is quoted and escaped the same way as the MRAID state.
        injectJavascript("vpaidbridge.notifyScreenOrientationSide(" + JSONObject.quote(orientation) + ")");
    }

    public void notifyVideoPause() {
        injectJavascript("vpaidbridge.notifyVideoPause()");
    }

    public void notifyVideoResume() {
        injectJavascript("vpaidbridge.notifyVideoResume()");
    }

    //INIT
    void subscribeVpaidEvents(String vpaidBridge) {
        injectJavascript("vpaidBridge.subscribe()");
    }

    public void startAd() {
        injectJavascript("vpaidbridge.startAd();");
    }

    @NonNull
    private String stringifyRect(Rect rect) {
        // Gives left,top,width,height; a Rect(10, 20, 330, 70) becomes "10,20,320,50".
        return rect.left + "," + rect.top + "," + rect.width() + "," + rect.height();
    }

    @NonNull
    private String stringifySize(Rect rect) {
        // Gives only width,height, e.g. "320,50" for the same Rect.
        return rect.width() + "," + rect.height();
    }

    public void notifyScreenMetrics(@NonNull MraidScreenMetrics metrics) {
        // All four setters go in one script: screen size, maximum size from the root view, then
        // current and default ad positions, each in dips.
        injectJavascript("mraidbridge.setScreenSize(" + stringifySize(metrics.getScreenRectDips()) + ");" +
                "mraidbridge.setMaxSize(" + stringifySize(metrics.getRootViewRectDips()) + ");" +
                "mraidbridge.setCurrentPosition(" + stringifyRect(metrics.getCurrentAdRectDips()) + ");" +
                "mraidbridge.setDefaultPosition(" + stringifyRect(metrics.getDefaultAdRectDips()) + ")");

        // Injected separately after the setters, so the page's size-change handlers see the new
        // values; the size is the current ad rect's width and height.
        injectJavascript("mraidbridge.notifySizeChangeEvent(" + stringifySize(metrics.getCurrentAdRectDips()) + ")");
    }

    private void fireNativeCommandCompleteEvent(@NonNull MraidJavascriptCommand command) {
        // Tells the page the native side has finished the named command.
        injectJavascript("window.mraidbridge.nativeCallComplete(" + JSONObject.quote(command.toJavascriptString()) + ")");
    }

    private void fireErrorEvent(@NonNull MraidJavascriptCommand command, @NonNull String message) {
        // Both command name and message are quoted, so characters in an exception message cannot
        // break the script.
        injectJavascript("window.mraidbridge.notifyErrorEvent(" +
                JSONObject.quote(command.toJavascriptString()) + ", " + JSONObject.quote(message)
                + ")");
    }

    @SuppressLint("NewApi")
    public void injectJavascript(@NonNull final String js) {
        AgLog.d("Injecting JavaScript: " + js);
        // evaluateJavascript exists only from API 19, so older versions run the script by loading
        // a javascript: URL instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // API 19
            AgLog.d("Injecting JavaScript: use loadUrl");
            mWebView.loadUrl("javascript:" + js);
        } else {
            // The null callback means any value the script returns is discarded.
            mWebView.evaluateJavascript("javascript:" + js, null);
        }
    }
}
