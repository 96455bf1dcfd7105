/*
 * Checks that each enum converts to its javascript string and back to the same constant, and that
 * unknown strings and null map to a fallback constant. DeviceInfo is the exception: its two
 * directions use different strings.
 */
package com.velneza.sdk.common;

import static org.junit.Assert.assertEquals;

import com.velneza.sdk.mraid.MraidJavascriptCommand;

import org.junit.Test;

/** The enums' javascript strings: matching ignores case, anything else falls back, never null. */
public class EnumsTest {

    @Test
    public void adTypeRoundTripsAndFallsBack() {
        for (AdType type : AdType.values()) {
            // A round trip over every constant, so a new constant whose string does not parse back
            // fails here.
            assertEquals(type, AdType.fromJavascriptString(type.toJavascriptString()));
        }
        // The constant's name in upper case parses to that constant.
        assertEquals(AdType.VIDEO_MPU, AdType.fromJavascriptString("VIDEO_MPU"));
        assertEquals(AdType.UNKNOWN, AdType.fromJavascriptString("popup"));
        assertEquals(AdType.UNKNOWN, AdType.fromJavascriptString(null));
    }

    @Test
    public void deviceInfoReadsTypeStringsAndWritesNames() {
        // DeviceInfo reads "ANDROID" but writes "android_phone", and its own written form parses
        // to UNKNOWN, so no round trip holds for it.
        assertEquals(DeviceInfo.ANDROID_PHONE, DeviceInfo.fromJavascriptString("ANDROID"));
        assertEquals("android_phone", DeviceInfo.ANDROID_PHONE.toJavascriptString());
        assertEquals(DeviceInfo.UNKNOWN, DeviceInfo.fromJavascriptString("android_phone"));
        assertEquals(DeviceInfo.UNKNOWN, DeviceInfo.fromJavascriptString(null));
    }

    @Test
    public void deviceTiltAndMraidCommandsIgnoreCase() {
        assertEquals(DeviceTilt.LANDSCAPE, DeviceTilt.fromJavascriptString("Landscape"));
        assertEquals(DeviceTilt.UNKNOWN, DeviceTilt.fromJavascriptString("upright"));
        assertEquals(DeviceTilt.UNKNOWN, DeviceTilt.fromJavascriptString(null));
        assertEquals("portrait", DeviceTilt.PORTRAIT.toJavascriptString());

        for (MraidJavascriptCommand command : MraidJavascriptCommand.values()) {
            // Each command's string is upper-cased before parsing, so every command has to match
            // in any case.
            assertEquals(command, MraidJavascriptCommand.fromJavascriptString(command.toJavascriptString().toUpperCase()));
        }
        // A string outside the command set, here playVideo, gives UNSPECIFIED rather than null.
        assertEquals(MraidJavascriptCommand.UNSPECIFIED, MraidJavascriptCommand.fromJavascriptString("playVideo"));
        assertEquals(MraidJavascriptCommand.UNSPECIFIED, MraidJavascriptCommand.fromJavascriptString(null));
    }
}
