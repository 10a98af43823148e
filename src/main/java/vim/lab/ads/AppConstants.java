/*
 * Holds shared constants: the storage permission pair requested together and a fixed table of
 * colour values.
 */
package vim.lab.ads;

import android.Manifest;

public class AppConstants {
    public static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Each value has only six hex digits, so its top (alpha) byte is zero.
     */
    public static final int[] colors = new int[] {
            0x537a69,
            0x6abcc4,
            0x3cbcf4,
            0x610809,
            0xe72628,
            0x99a5a3,
            0x143309,
            0x232323,
            0xccb32a,
            0xcc912a,
            0x4322a0,
            0x239b86,
            0xbd4293,
            0x6f13c5
    };
}
