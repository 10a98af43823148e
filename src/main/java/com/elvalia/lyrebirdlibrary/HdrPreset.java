/*
 * Builds a filter preset from a raw text resource: load reads it line by line and hands each key
 * and value to set, which parses the value into the matching field. Curve values go through
 * curveLut, which turns control points into a 256-entry table using HdrLightHelper.buildCurveLut.
 * Any read or parse failure ends the load with an exception, so load never returns a half-read
 * preset.
 */
package com.elvalia.lyrebirdlibrary;

import android.content.Context;
import android.graphics.Color;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * One filter preset, the values HdrLightHelper.applyPreset hands to the native passes. A preset
 * file holds key=value lines; a key that is left out keeps its neutral value. Curves are written
 * as control points "x,y x,y ..." and become 256-entry tables. Ranges: contrast, brightness,
 * shadows, highlights -100..100; exposure in stops; saturation, vibrance, warmth, tint -1..1;
 * sharpness 0..100; fade, grain, intensity 0..1. The plasma fields are described at renderPlasma2
 * in hdrlight.c; plasmaColor is written as #rrggbb.
 */
public class HdrPreset {
    /**
     * The curves start as identity tables, where entry i is i, so a preset without a curve key
     * leaves every level as it is.
     */
    int[] curveR = identityLut();
    int[] curveG = identityLut();
    int[] curveB = identityLut();
    int[] curveRGB = identityLut();
    int contrast;
    int brightness;
    int shadows;
    float highlights;
    float exposure;
    float vibrance;
    float warmth;
    float tint;
    int sharpness;
    float saturation;
    float fade;
    float grain;
    int offsetX;
    int offsetY;
    /**
     * Unlike the other numeric fields, which default to 0, intensity starts at 1.
     */
    float intensity = 1.0f;
    int plasmaMode;
    int plasmaSize;
    float plasmaScale;
    float plasmaOpacity;
    int plasmaBlendMode;
    float plasmaHue;
    float plasmaSaturation;
    int plasmaColor = Color.WHITE;

    public float getIntensity() {
        return intensity;
    }

    /**
     * Reads a preset from a raw resource.
     */
    public static HdrPreset load(Context context, int rawRes) {
        HdrPreset preset = new HdrPreset();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(rawRes)));
            String line;
            while ((line = reader.readLine()) != null) {
                // split > 0 skips lines with no '=' and lines whose key would be empty, such as
                // blank lines or "=5". Both parts are trimmed, so "contrast = 20" works.
                int split = line.indexOf('=');
                if (split > 0) {
                    preset.set(line.substring(0, split).trim(), line.substring(split + 1).trim());
                }
            }
            reader.close();
        } catch (IOException e) {
            // The IOException is wrapped in an unchecked exception. Number and colour parse errors
            // from set also pass out of load unchanged.
            throw new RuntimeException(e);
        }
        return preset;
    }

    /**
     * When a key appears twice, the later line wins. Integer keys go through Integer.parseInt, so
     * a value such as "20.5" for contrast throws NumberFormatException.
     */
    void set(String key, String value) {
        switch (key) {
            case "curveR": curveR = curveLut(value); break;
            case "curveG": curveG = curveLut(value); break;
            case "curveB": curveB = curveLut(value); break;
            case "curveRGB": curveRGB = curveLut(value); break;
            case "contrast": contrast = Integer.parseInt(value); break;
            case "brightness": brightness = Integer.parseInt(value); break;
            case "shadows": shadows = Integer.parseInt(value); break;
            case "highlights": highlights = Float.parseFloat(value); break;
            case "exposure": exposure = Float.parseFloat(value); break;
            case "vibrance": vibrance = Float.parseFloat(value); break;
            case "warmth": warmth = Float.parseFloat(value); break;
            case "tint": tint = Float.parseFloat(value); break;
            case "sharpness": sharpness = Integer.parseInt(value); break;
            case "saturation": saturation = Float.parseFloat(value); break;
            case "fade": fade = Float.parseFloat(value); break;
            case "grain": grain = Float.parseFloat(value); break;
            case "offsetX": offsetX = Integer.parseInt(value); break;
            case "offsetY": offsetY = Integer.parseInt(value); break;
            case "intensity": intensity = Float.parseFloat(value); break;
            case "plasmaMode": plasmaMode = Integer.parseInt(value); break;
            case "plasmaSize": plasmaSize = Integer.parseInt(value); break;
            case "plasmaScale": plasmaScale = Float.parseFloat(value); break;
            case "plasmaOpacity": plasmaOpacity = Float.parseFloat(value); break;
            case "plasmaBlendMode": plasmaBlendMode = Integer.parseInt(value); break;
            case "plasmaHue": plasmaHue = Float.parseFloat(value); break;
            case "plasmaSaturation": plasmaSaturation = Float.parseFloat(value); break;
            case "plasmaColor": plasmaColor = Color.parseColor(value); break;
            // A misspelt key stops the whole load instead of being ignored.
            default: throw new IllegalArgumentException("Unknown preset key " + key);
        }
    }

    /**
     * Builds a table from "x,y x,y ..." points. Levels before the first point stay unchanged.
     */
    static int[] curveLut(String points) {
        // Points are split on runs of whitespace, so "0,0  128,150 255,255" gives three pairs.
        // Each pair must hold a comma, or reading xy[1] fails.
        String[] pairs = points.trim().split("\\s+");
        CurvePoint[] curve = new CurvePoint[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            String[] xy = pairs[i].split(",");
            curve[i] = new CurvePoint(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
        }
        // The table starts as identity and buildCurveLut fills it in place.
        int[] lut = identityLut();
        HdrLightHelper.buildCurveLut(curve, lut);
        return lut;
    }

    static int[] identityLut() {
        int[] lut = new int[256];
        for (int i = 0; i < 256; i++) {
            lut[i] = i;
        }
        return lut;
    }
}
