/*
 * Feeds card-number text to CardIconUpdater and checks which accessory's image it asks ImageLoader
 * to load into the ImageView. The accessories are parsed from JSON. The first entry has no regex,
 * and the other two match card-number prefixes.
 */
package com.fenvevo.merchant.ui;

import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.serverdriven.model.Accessory;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The card-brand icon the manual card entry shows for the digits typed so far. */
@RunWith(RobolectricTestRunner.class)
public class CardIconUpdaterTest {

    @Test
    public void brandOfTheTypedPrefixIsShownAndTheDefaultOtherwise() throws Exception {
        // CoreState is initialised only when no instance exists yet, so a run where another test
        // already did it reuses that instance.
        if (CoreState.Instance() == null) {
            CoreState.init(RuntimeEnvironment.getApplication());
        }
        ImageView icon = new ImageView(RuntimeEnvironment.getApplication());
        // Each accessory carries only an mdpi URI. Only the URI the updater requests is checked,
        // never a loaded bitmap.
        CardIconUpdater updater = new CardIconUpdater(RuntimeEnvironment.getApplication(), icon, Arrays.asList(
                JsonHelperFactory.getParser().parseModelList("[{image:'card',image_multi_res:{mdpi:'http://localhost:1/card'}},"
                        + "{image:'visa',regex:'^4',image_multi_res:{mdpi:'http://localhost:1/visa'}},"
                        + "{image:'mastercard',regex:'^(5[1-5]|2[2-7])',image_multi_res:{mdpi:'http://localhost:1/mastercard'}}]",
                        Accessory[].class).toArray(new Accessory[0])));

        // Before any input, the entry without a regex is the one shown.
        assertIcon("card", icon);
        updater.updateDrawableForInput("4111 1");
        assertIcon("visa", icon);
        // 2221 starts with 22, which matches the 2[2-7] branch of the third entry's regex.
        updater.updateDrawableForInput("2221 00");
        assertIcon("mastercard", icon);
        // 6011 matches neither regex, so the icon falls back to the entry without one.
        updater.updateDrawableForInput("6011");
        assertIcon("card", icon);
    }

    private static void assertIcon(String name, ImageView icon) {
        // The loader's key for a view is the URI followed by an underscore and further text, so
        // only the prefix is compared. The assertion message is the key itself, so a failure shows
        // what was requested.
        String loading = ImageLoader.getInstance().getLoadingUriForView(icon);
        assertTrue(loading, loading.startsWith("http://localhost:1/" + name + "_"));
    }
}
