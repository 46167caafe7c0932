/*
 * Runs SetRingtoneService with an item, its asset folder and a ringtone type, then takes the first
 * action of the local broadcasts it sends, RINGTONE_SET or ERROR. For a bundled track, the default
 * ringtone must then hold the asset's exact bytes, and its MediaStore row must be marked as a
 * ringtone under the item's title. For a missing asset, the default alarm must stay unset.
 */
package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extras and broadcast actions are the service's class name plus a dot and a suffix.
     */
    private static final String PREFIX = "com.dalvitix.dev16.greekaudiobible.SetRingtoneService.";
    /** Audio239626's bundled tracks. */
    private static final String FOLDER = "Audio239626/playlist_351623_214224_239626";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions in order of arrival; only the first is used.
     */
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A filter passes intents whose categories it all lists, so adding DEFAULT admits
        // broadcasts with or without it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { received.add(intent.getAction()); }
        }, filter);
    }

    private String setRingtone(AudioItem item, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class)
            .putExtra(PREFIX + "AUDIO_ITEM", item)
            .putExtra(PREFIX + "AUDIO_FOLDER", FOLDER)
            .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // The service is created and given the intent once, with start id 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls up to 250 times at 20 ms, at least five seconds in all, running the main looper
        // each time; LocalBroadcastManager delivers on the main looper, so without the idle
        // nothing would arrive.
        for (int i = 0; i < 250 && received.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If no broadcast came, get(0) throws and the test fails there.
        return received.get(0);
    }

    @Test
    public void aBundledTrackBecomesTheRingtone() throws Exception {
        assertEquals(PREFIX + "RINGTONE_SET", setRingtone(new AudioItem("track_239626.ogg", "Track", null, AudioItem.Type.ASSET), RingtoneManager.TYPE_RINGTONE));

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream asset = app.getAssets().open(FOLDER + "/track_239626.ogg");
             InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
            // The ringtone's content must match the bundled asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        try (Cursor row = app.getContentResolver().query(ringtone, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // 1 marks the row as a ringtone.
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
            assertEquals("Track", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
        }
    }

    @Test
    public void aTrackThatCannotBeCopiedEndsInError() throws Exception {
        assertEquals(PREFIX + "ERROR", setRingtone(new AudioItem("missing.ogg", "Missing", null, AudioItem.Type.ASSET), RingtoneManager.TYPE_ALARM));
        // A failed copy must leave the alarm default as it was, still unset.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
