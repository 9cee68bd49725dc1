/*
 * Tests setting a track as the ringtone, notification or alarm sound from the audio screen's
 * long-press menu. A menu item's group picks the sound type and its id picks the track. The screen
 * starts SetRingtoneService; its request is taken from the started-service queue and run directly,
 * and the service's local broadcasts are recorded by short name. The tests check that each system
 * setting points to a media-store entry in the matching folder with the expected bytes, and they
 * cover the toasts for refused requests and the write-settings and storage-permission dialogs.
 */
package com.ValteLin.music;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Audio589924 activity;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Storage is mounted for every test; one test removes it to check the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = TrackInfoTest.launch();
        IntentFilter filter = new IntentFilter("com.ValteLin.music.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.ValteLin.music.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so RINGTONE_SET or ERROR is stored.
                broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    private void select(int group, int index) {
        // The item id is the track index; the group is the sound type, with 1 for the ringtone, 2
        // for the notification sound and 3 for the alarm, as the tests below use them.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /** The request SetRingtoneService was started with, or null. */
    private Intent ringtoneRequest() {
        // Intents for other services are removed while searching.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Sets the sound of the long-press group for the track and runs the service's request. */
    private void setSound(int group, int index) {
        select(group, index);
        Intent request = ringtoneRequest();
        // The service is built with its request and the worker method is called on the test
        // thread; idling then delivers its broadcast.
        Robolectric.buildService(SetRingtoneService.class, request).create().get().onHandleIntent(request);
        ShadowLooper.idleMainLooper();
    }

    /** What the user chose for the app on the system's write-settings screen. */
    private void writeSettings(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    /** The setting names a sound in the media store that is in the folder and holds the bytes. */
    private void assertSound(String setting, String folder, byte[] bytes) throws Exception {
        // The setting holds a content URI. Its bytes are read and its file path is queried, and
        // the path's parent folder name is compared.
        Uri uri = Uri.parse(Settings.System.getString(activity.getContentResolver(), setting));
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertArrayEquals(bytes, in.readAllBytes());
            assertTrue(cursor.moveToFirst());
            assertEquals(folder, new File(cursor.getString(0)).getParentFile().getName());
        }
    }

    private static void clickOk() {
        // Presses OK on the most recent dialog, then runs what the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private AudioItem track(int index) {
        // The screen's playlist is private, so it is read by reflection.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        return playlist.itemAt(index);
    }

    @Test
    public void setsEachSoundTypeFromBundledTrack() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        byte[] tone;
        try (InputStream in = activity.getAssets().open("tone1.wav")) {
            tone = in.readAllBytes();
        }
        String[][] types = {{Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES},
                {Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS},
                {Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS}};
        // Group g is checked against types[g - 1], each time with track 0, the bundled tone.
        for (int group = 1; group <= 3; group++) {
            setSound(group, 0);
            assertSound(types[group - 1][0], types[group - 1][1], tone);
        }
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void setsWebFileAsNotificationSound() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // A local server on a free port serves four bytes at /song.mp3 only; any other path gets a
        // 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[]{'I', 'D', '3', 4});
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The first attempt fails on the missing path and broadcasts ERROR; the second, at the
            // real path, sets the sound.
            track(3).url = url + "/gone.mp3";
            setSound(2, 3);
            track(3).url = url + "/song.mp3";
            setSound(2, 3);
        } finally {
            // Stopped even if a step throws, so the port is released.
            server.stop(0);
        }
        assertSound(Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, new byte[]{'I', 'D', '3', 4});
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // A single media entry shows the failed download added none.
            assertEquals(1, cursor.getCount());
        }
        assertEquals(List.of("ERROR", "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void refusesLiveStreamRingtoneWithoutTelephonyAndNoStorage() {
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Track 4 is a live stream, so the alarm group refuses it before any service starts.
        select(3, 4);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // With no phone type, a ringtone is refused even for a bundled track.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals("A ringtone can't be set on a device without telephony", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(2, 0);
        assertEquals("No external storage to set the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneRequest());
    }

    @Test
    public void writeSettingsGrantedThenStorageDenied() {
        // With the write-settings op not allowed, the screen shows a dialog whose OK opens the
        // system screen for this package.
        writeSettings(AppOpsManager.MODE_ERRORED);
        select(2, 0);
        clickOk();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.ValteLin.music", settings.getDataString());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Once the result comes back, a rationale is due, so a dialog is shown before the
        // permission request (code 2) is made.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        shadowOf(activity).receiveResult(settings, 0, null);
        clickOk();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granting the permission starts the service with the notification type.
        activity.onRequestPermissionsResult(2, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                ringtoneRequest().getIntExtra("com.ValteLin.music.SetRingtoneService.RINGTONE_TYPE", 0));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        // With no rationale due, the permission is requested at once, here with code 3; a denial
        // starts no service.
        select(3, 0);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ringtoneRequest());
    }
}
