package com.elvalia.beautylib;

/**
 * The colour tables of the make-up tools (opaque ARGB).
 */
public class ColorType {
    /**
     * All entries are opaque. The adapters report a position in the table to their listeners, so
     * reordering or inserting entries changes which colour a stored position means.
     */
    public static final int[] lipColors = {
            0xFFC2185B, 0xFFD81B60, 0xFFE53935, 0xFFB71C1C, 0xFFAD1457, 0xFFF06292, 0xFFFF7043, 0xFFE57373,
            0xFF8E2442, 0xFF9C27B0, 0xFFC0605A, 0xFFFF8A80};
    /** Contact lens colours. */
    public static final int[] eyeColors = {
            0xFF3B7DD8, 0xFF1E88E5, 0xFF4FC3F7, 0xFF26A69A, 0xFF43A047, 0xFF8BC34A, 0xFF8D6E63, 0xFF6D4C41,
            0xFF9E9E9E, 0xFF7E57C2, 0xFFFFB300, 0xFF37474F};
    public static final int[] blushColors = {
            0xFFF48FB1, 0xFFF06292, 0xFFFF8A80, 0xFFFF7F6E, 0xFFE57373, 0xFFFFAB91, 0xFFEC407A, 0xFFD4727C,
            0xFFCE93D8, 0xFFFFA07A};
    /** Skin foundations; index 0 is the light, whitening one. */
    public static final int[] baseColors = {
            0xFFFBEDE3, 0xFFF5DCC8, 0xFFEFCFB4, 0xFFE8C1A0, 0xFFDDB08C, 0xFFD2A07A, 0xFFC08A64, 0xFFAA7652,
            0xFF8D5E3E, 0xFF6E452B};
}
