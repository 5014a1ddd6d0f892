/*
 * Lazily loads six OpenSans typefaces from the app's assets into static fields, the first time
 * getInstance is called, and then hands them out by enum value. The instance holds no state of its
 * own; it only guards that one load. Until getInstance has run, setTypeface applies null and
 * getTypeFace returns null.
 */
package com.cydebex.speedflex.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class FontManager {

    private static Typeface boldFont;
    private static Typeface lightFont;
    private static Typeface semiBold;
    private static Typeface semiboldItalicFont;
    private static Typeface regularFont;
    private static Typeface ligthItalic;

    /**
     * Set once on the first getInstance call and reused after that.
     */
    private static FontManager instance = null;

    /**
     * The context is used only on the first call, and later calls ignore it. Loading on first use
     * means the assets are read once per process.
     */
    public static FontManager getInstance(Context context) {
        if (instance == null) {
            instance = new FontManager();
            initFonts(context);
        }
        return instance;
    }

    /**
     * Each null check skips fonts that are already loaded, so only missing ones are read from
     * assets.
     */
    private static void initFonts(Context context) {
        if (boldFont == null) {
            boldFont = Typeface.createFromAsset(context.getAssets(),  "fonts/OpenSans-Bold.ttf");
        }
        if (lightFont == null) {
            lightFont = Typeface.createFromAsset(context.getAssets(),  "fonts/OpenSans-Light.ttf");
        }
        if (semiBold == null) {
            semiBold = Typeface.createFromAsset(context.getAssets(),  "fonts/OpenSans-Semibold.ttf");
        }
        if (semiboldItalicFont == null) {
            semiboldItalicFont = Typeface.createFromAsset(context.getAssets(),  "fonts/OpenSans-SemiboldItalic.ttf");
        }
        if (regularFont == null) {
            regularFont = Typeface.createFromAsset(context.getAssets(),  "fonts/OpenSans-Regular.ttf");
        }
        if (ligthItalic == null) {
            ligthItalic = Typeface.createFromAsset(context.getAssets(),  "fonts/OpenSans-LightItalic.ttf");
        }
    }

    /**
     * A null view is ignored. A null fontStyle throws a NullPointerException, because a switch on
     * a null enum does.
     */
    public void setTypeface(TextView textView, Font fontStyle){
        if(textView != null){
            switch (fontStyle){
                case BOLD:
                    textView.setTypeface(boldFont);
                    break;
                case LIGHT:
                    textView.setTypeface(lightFont);
                    break;
                case SEMI_BOLD:
                    textView.setTypeface(semiBold);
                    break;
                case SEMI_BOLD_ITALIC:
                    textView.setTypeface(semiboldItalicFont);
                    break;
                case REGULAR:
                    textView.setTypeface(regularFont);
                    break;
                case  LIGHT_ITALIC:
                    textView.setTypeface(ligthItalic);
                    break;
            }
        }
    }

    /**
     * Returns null when no font has been loaded yet.
     */
    public Typeface getTypeFace(Font fontStyle) {
        Typeface typeface = null;
        switch (fontStyle) {
            case BOLD:
                typeface = boldFont;
                break;
            case LIGHT:
                typeface = lightFont;
                break;
            case SEMI_BOLD:
                typeface = semiBold;
                break;
            case SEMI_BOLD_ITALIC:
                typeface = semiboldItalicFont;
                break;
            case REGULAR:
                typeface = regularFont;
                break;
            case LIGHT_ITALIC:
                typeface = ligthItalic;
                break;
        }
        return typeface;
    }

    /**
     * Both switches match by constant name, so the order of these values does not affect which
     * typeface is chosen.
     */
    public enum Font{
        LIGHT,
        BOLD,
        REGULAR,
        SEMI_BOLD_ITALIC,
        SEMI_BOLD,
        LIGHT_ITALIC
    }
}
