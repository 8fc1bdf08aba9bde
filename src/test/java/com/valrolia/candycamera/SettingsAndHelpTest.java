/*
 * Checks that the settings screen opened from the main activity edits the preferences that the
 * main activity reads back, and that help loads a page bundled in assets. The main activity is
 * stopped before the editor is built and restarted after it finishes, so the changed values are
 * read again on resume. Values are set through the preference objects themselves, and
 * CameraUtils.getPrefs() then shows what was stored.
 */
package com.valrolia.candycamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.valrolia.candycamera.util.CameraUtils;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndHelpTest {
    @Test
    public void settingsScreenEditsWhatTheAppReadsBack() {
        ActivityController<MainActivity> main = Host.startMain();
        MainActivity activity = main.get();
        // The first TextView in the content is the frame-rate label; by default it is hidden and
        // the target time is 400 ms.
        TextView fps = Host.find(Host.content(activity), TextView.class).get(0);
        assertEquals(View.INVISIBLE, fps.getVisibility());
        assertEquals(400, CameraUtils.getPrefs().getTargetMs());

        MainActivityTest.click(activity, MainActivityTest.SETTINGS);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsEditorActivity.class.getName(), intent.getComponent().getClassName());
        main.pause().stop();
        SettingsEditorActivity settings = Robolectric.buildActivity(SettingsEditorActivity.class, intent).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        // Four preferences are expected; each one set below is found by its key.
        assertEquals(4, screen.getPreferenceCount());
        ((EditTextPreference) screen.findPreference("targetMs")).setText("250");
        ((CheckBoxPreference) screen.findPreference("showFps")).setChecked(true);
        ((CheckBoxPreference) screen.findPreference("showDistortGrid")).setChecked(true);
        ((CheckBoxPreference) screen.findPreference("showTutorialMessages")).setChecked(false);
        settings.finish();

        // The restart cycle makes the activity read the preferences again: the label becomes
        // visible and the target is 250.
        main.restart().start().resume();
        assertEquals(View.VISIBLE, fps.getVisibility());
        assertEquals(250, CameraUtils.getPrefs().getTargetMs());
        assertTrue(CameraUtils.getPrefs().getShowDistortGrid());
        MainActivityTest.click(activity, MainActivityTest.DISTORT);
        // Tutorial messages were turned off, so the distort click must not show its tap hint.
        assertNotEquals("Tap to move distort center.", MainActivityTest.toast());
    }

    @Test
    public void helpShowsTheBundledPage() throws Exception {
        MainActivity activity = Host.startMain().get();
        MainActivityTest.click(activity, MainActivityTest.HELP);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        WebView page = Host.find(Host.content(help), WebView.class).get(0);
        // The page is loaded from the asset URL, not from inlined HTML.
        assertEquals("file:///android_asset/help/ui.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream in = help.getAssets().open("help/ui.html")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token.
            String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(html.contains("Distort"));
        }
        // The activity stays open after loading; nothing finishes it on setup.
        assertFalse(help.isFinishing());
    }
}
