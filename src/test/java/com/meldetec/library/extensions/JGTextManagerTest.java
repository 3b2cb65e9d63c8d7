/*
 * Checks JGTextManager against the app's string resources, covering lookups by key with their
 * fallbacks, token replacement in texts and alerts, distance formatting and language-specific
 * column names. Each test first initializes the manager with the application context and
 * AppText.TextKeys and then works through the singleton.
 */
package com.meldetec.library.extensions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.meldetec.rutando.rcisneros.AppText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JGTextManagerTest {

    private JGTextManager texts;

    /**
     * initialize runs before getInstance, so every test sees a manager loaded from the same key
     * class.
     */
    @Before
    public void setUp() {
        JGTextManager.initialize(RuntimeEnvironment.getApplication(), AppText.TextKeys.class);
        texts = JGTextManager.getInstance();
    }

    @Test
    public void readsTextsByKeyFromTheStringResources() {
        // A plain lookup keeps the $[guide] token; it is only replaced where a replacement is
        // passed in.
        assertEquals("La guía $[guide] se ha descargado.", texts.getText("download_finished"));
        // A missing key comes back as the key itself, while getTextOrDefault gives the supplied
        // default instead.
        assertEquals("no_such_key", texts.getText("no_such_key"));
        assertEquals("%s", texts.getTextOrDefault("no_such_key", "%s"));
    }

    @Test
    public void alertShowsTheKeysTextWithItsTokensReplaced() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The array pairs each token with its value, so $[guide] becomes Valle in the dialog
        // message.
        texts.showAlert("download_finished", null, activity, new String[]{"$[guide]", "Valle"});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("La guía Valle se ha descargado.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void formatsDistancesInMetresBelowOneKilometre() {
        // 999 is the last value shown in metres; from 1000 the value is shown in km with one
        // decimal, so 12345 gives 12.3 km.
        assertEquals("999 m", JGTextManager.formatDistance(999));
        assertEquals("1.0 km", JGTextManager.formatDistance(1000));
        assertEquals("12.3 km", JGTextManager.formatDistance(12345));
    }

    @Test
    public void replacesTokens() {
        // Tokens and values alternate, so $z becomes 16, $l becomes 8001, $t 3050, $w 2 and $h 1.
        assertEquals("16/8001_3050_2_1.pkg", JGTextManager.replaceParams("$z/$l_$t_$w_$h.pkg",
                new String[]{"$z", "16", "$l", "8001", "$t", "3050", "$w", "2", "$h", "1"}));
        // addReplacement returns the list it was given, so the calls nest; each name is matched in
        // its $[name] form.
        assertEquals("Ruta Mudéjar - Valle", JGTextManager.replaceTokens("$[guideName] - $[guide]",
                JGTextManager.addReplacement("guide", "Valle",
                        JGTextManager.addReplacement("guideName", "Ruta Mudéjar", new ArrayList<String>()))));
    }

    @Test
    public void namesDataColumnsInTheBestOfTheDataLanguages() {
        // With Spanish as the only language, localizedKey appends _es and localize turns %@ into
        // _es.
        texts.setTextLanguages(texts.toLanguages(Arrays.asList("es-ES")));
        assertEquals("titulo_es", texts.localizedKey("titulo"));
        assertEquals("text_es", JGTextManager.localize("text%@"));
        // Of the two offered languages, only es matches the text languages set above.
        assertEquals(Arrays.asList("es"), texts.filterLanguages(Arrays.asList("es", "en")));
    }
}
