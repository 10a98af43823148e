/*
 * Inflates one selector colour resource through ColorStateListInflater and checks the colour that
 * each state set resolves to, along with the stored state lists. The same checks run twice, once
 * without a theme and once with the application theme, and both runs must give the same result.
 */
package android.support.v7.content.res;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vim.lab.beautycamera.R;

@RunWith(RobolectricTestRunner.class)
public class ColorStateListInflaterTest {
    private static final int PRESSED = android.R.attr.state_pressed;
    private static final int ENABLED = android.R.attr.state_enabled;

    @Test
    public void selectorGivesEachStateItsColourWithAlpha() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Resources resources = context.getResources();
        // A null theme is passed on purpose, and createFromXml must work with it.
        for (Resources.Theme theme : new Resources.Theme[] {null, context.getTheme()}) {
            ColorStateList colors = ColorStateListInflater.createFromXml(resources, resources.getXml(R.color.test_states), theme);
            // android:alpha wins over app:alpha; alpha scales the colour's own alpha.
            assertEquals(0x802196F3, colors.getColorForState(new int[] {PRESSED, ENABLED}, 0));
            // An empty state set skips the pressed item. It then matches the item that needs
            // enabled to be false, because nothing is enabled here.
            assertEquals(0x40FF0000, colors.getColorForState(new int[] {}, 0));
            // Enabled alone fails both the pressed item and the not-enabled item. It falls through
            // to the last item, which has no states and so matches anything.
            assertEquals(0xFF00FF00, colors.getColorForState(new int[] {ENABLED}, 0));
            // Colour and alpha attributes are no states; a false state is stored negated.
            assertArrayEquals(new int[][] {{PRESSED}, {-ENABLED}, {}}, colors.getStates());
        }
    }
}
