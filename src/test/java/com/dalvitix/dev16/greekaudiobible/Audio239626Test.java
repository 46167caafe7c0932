/*
 * Drives the Audio239626 screen under Robolectric against services that the ServiceHost runs, with
 * the TrackServer and ShoutcastStation loopback servers started fresh for each test. Each test
 * opens the screen through open(), which waits until the adapter has five tracks: three of the
 * screen's own and two from the expanded feed. Actions go through small helpers (tap, menu,
 * choose, play), and each one ends with services.run() or services.until(...) so the services
 * handle the request before the asserts. Static state (analytics events, the current playlist,
 * media durations) is reset in setUp, and every controller that was opened is torn down after the
 * test.
 */
package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Every job of the first screen, Audio239626, run from the screen (tall enough to show every row). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class Audio239626Test {

  /**
   * The remote track's URL on the loopback TrackServer; the tests compare it with the playing
   * item's uri, the shared text and the cache key.
   */
  private static final String REMOTE = "http://127.0.0.1:8089/audio/track02.ogg";
  /** The context menu groups of the screen's track actions. */
  private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;

  /**
   * The application context that the tests use for the files directory, the cache paths,
   * permissions and RingtoneManager.
   */
  private final android.app.Application context = RuntimeEnvironment.getApplication();
  /**
   * Every controller opened by a test, including second openings, so that tearDown can pause, stop
   * and destroy each one.
   */
  private final List<ActivityController<Audio239626>> opened = new ArrayList<>();
  private ServiceHost services;
  private Audio239626 screen;

  @Before
  public void setUp() throws Exception {
    TrackServer.start();
    ShoutcastStation.start();
    // Every data source reports a 2000 ms duration, which is where the "0:02" total, the seek bar
    // maximum of 2000 and the end of a track after two seconds of looper time come from.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    // Static state carries over between tests, so the recorded events and the current playlist are
    // cleared before the screen opens.
    Analytics.events.clear();
    Audio239626_PlaylistManager.setCurrentPlaylist(null);
    services = new ServiceHost();
    // Opened after the servers and the ServiceHost exist, because open() waits for the feed's
    // tracks.
    screen = open();
  }

  @After
  public void tearDown() {
    // The screens go down before the services and the servers they talk to are stopped.
    for (ActivityController<Audio239626> controller : opened) {
      controller.pause().stop().destroy();
    }
    services.stop();
    ShoutcastStation.stop();
    TrackServer.stop();
  }

  /** Opens the screen and waits for its playlist: the expanded feed's tracks with the others. */
  private Audio239626 open() {
    // setup() takes the activity through create, start, resume and visible, so its views and menu
    // exist.
    ActivityController<Audio239626> controller = Robolectric.buildActivity(Audio239626.class).setup();
    opened.add(controller);
    Audio239626 activity = controller.get();
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    // Five items means the feed has been expanded: three built-in tracks plus the feed's two
    // episodes.
    services.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
    // Gives the RecyclerView a frame to lay out its rows; the tall screen qualifier lets all five
    // rows fit, so the child count equals the item count.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    assertEquals(5, list.getChildCount());
    return activity;
  }

  /**
   * The child index equals the adapter position only because no row is scrolled off the screen.
   */
  private View row(int position) {
    return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
  }

  private String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  /**
   * Clicks the view, then lets the services process what the click sent.
   */
  private void tap(int id) {
    screen.findViewById(id).performClick();
    services.run();
  }

  /**
   * Clicking a row starts it; the helper returns only once the audio service reports that it is
   * playing.
   */
  private void play(int position) {
    row(position).performClick();
    services.until(() -> services.audio.isPlaying());
  }

  /** Chooses the options menu item, as the screen's toolbar shows the menu. */
  private void menu(Audio239626 activity, int id) {
    // Runs posted work so the toolbar's menu has been inflated before it is read.
    shadowOf(Looper.getMainLooper()).idle();
    android.view.Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    assertNotNull(menu.findItem(id));
    // Dispatches the item as if the user had picked it, which reaches the screen's options-item
    // handling.
    menu.performIdentifierAction(id, 0);
    services.run();
  }

  /**
   * Builds the row's context menu and returns the first item in the given group, or null when the
   * row offers none; the sound tests rely on that null.
   */
  private MenuItem contextItem(int position, int group) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(position).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
    }
    return null;
  }

  /** Chooses the item of the track's context menu. */
  private void choose(int position, int group) {
    MenuItem item = contextItem(position, group);
    assertNotNull("no item of group " + group, item);
    screen.onContextItemSelected(item);
    services.run();
  }

  /** Within the time a few frames of the screen take (the clock moves on as it draws). */
  private static void assertNear(int expected, int actual) {
    // Allows 50 ms of drift, because the looper clock moves while the screen draws.
    assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) <= 50);
  }

  private String playingTitle() {
    // Returns null while nothing plays, so a stale current item can't pass a title check.
    return services.audio.isPlaying() ? services.audio.getCurrentItem().title : null;
  }

  @Test
  public void opensWithItsTracksListed() {
    assertEquals("Audio 239626", screen.getTitle());
    String[] titles = {"Bundled track", "Remote track", "Live station", "episode01.ogg", "track02.ogg"};
    for (int i = 0; i < titles.length; i++) {
      assertEquals(titles[i], text(row(i), R.id.track_list_title));
    }
    assertEquals("A file fetched from the loopback server", text(row(1), R.id.track_list_description));
    assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
  }

  @Test
  public void aTappedTrackPlaysWithItsTitleTimesAndSeekBar() {
    play(1);

    assertEquals(AudioService.PlaybackState.Playing, services.audio.getState());
    assertEquals(REMOTE, services.audio.getCurrentItem().uri);
    View window = screen.getWindow().getDecorView();
    assertEquals(services.audio.getNowPlayingText(), text(window, R.id.track_title));
    // 2000 ms from the media info gives 2 whole seconds, shown as m:ss, so "0:02".
    assertEquals("0:02", text(window, R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    assertTrue(Analytics.events.contains("event Audio/Play/Audio239626"));

    // After 1100 ms the position is at least 1000; 1100 / 1000 = 1 second, shown as "0:01".
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    assertEquals(2000, seekBar.getMax());
    assertTrue(seekBar.getProgress() >= 1000);
    assertEquals("0:01", text(window, R.id.time_current));
  }

  @Test
  public void theControlsPauseResumeSeekStepAndStop() {
    play(0);
    // Plays for 500 ms so that the paused position is not zero and the resume check means
    // something.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    tap(R.id.pause);
    assertTrue(services.audio.isPaused());
    int position = services.audio.getPosition();
    tap(R.id.play);
    assertEquals("Bundled track", playingTitle());
    assertNear(position, services.audio.getPosition());

    // a drag of the seek bar seeks the player
    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    // fromUser is true, as in a drag; this is what makes the screen seek the player.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
    services.run();
    assertNear(1500, services.audio.getPosition());
    // 1500 ms truncates to 1 whole second, so "0:01".
    assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_current));

    // The next and previous buttons step through the playlist in list order, from row 0 to row 1
    // and back.
    tap(R.id.next);
    assertEquals("Remote track", playingTitle());
    tap(R.id.prev);
    assertEquals("Bundled track", playingTitle());

    menu(screen, R.id.stop);
    assertTrue(services.audio.isStopped());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void shuffleAndRepeatFromTheIndicatorsAndMenuAreRememberedOnTheNextOpening() {
    play(0);
    // Each indicator tap moves its mode on by one step and reports the new mode in a toast.
    tap(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, services.audio.getPlaylist().shuffleMode);
    tap(R.id.indicator_repeat);
    assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, services.audio.getRepeatMode());

    // The menu sets the modes directly; shuffle is turned off and on again so that the final state
    // comes from the menu.
    menu(screen, R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.audio.getRepeatMode());
    menu(screen, R.id.shuffle_mode_off);
    menu(screen, R.id.shuffle_mode_on);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, services.audio.getPlaylist().shuffleMode);

    // A second opening of the screen must check the menu items from the saved modes.
    Audio239626 again = open();
    Toolbar toolbar = (Toolbar) again.findViewById(R.id.toolbar);
    assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
    assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
  }

  @Test
  public void goToTheCurrentTrackTellsThatNoneIsShown() {
    menu(screen, R.id.goto_current_track);
    assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void refreshExpandsAndSavesThePlaylistWhichTheNextOpeningLoads() {
    File saved = new File(context.getFilesDir(), "Audio239626_playlist.json");
    // the first opening expanded and saved it already
    services.until(() -> Audio239626_PlaylistManager.getStatus(context) == PlaylistStatus.SAVED);
    // Deleting the saved file means its return proves that the refresh wrote it again.
    assertTrue(saved.delete());

    menu(screen, R.id.refresh);
    // the status is still SAVED from the first opening until the refresh's worker starts
    services.until(() -> saved.exists() && Audio239626_PlaylistManager.getStatus(context) == PlaylistStatus.SAVED);
    services.run();
    assertTrue(Analytics.events.contains("event Audio/Refresh/Audio239626"));
    assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());

    // without the feed's server, only the saved playlist can give the feed's tracks
    TrackServer.stop();
    screen = open();
    assertEquals("episode01.ogg", text(row(3), R.id.track_list_title));
  }

  @Test
  public void aTrackIsSharedFromItsMenuAndThePlayingOneFromTheOptionsMenu() {
    choose(1, SHARE);
    Intent shared = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, shared.getAction());
    // A remote track's share text carries its URL after the title; the bundled track's text below
    // carries only the title.
    assertEquals("Listening to Remote track " + REMOTE, shared.getStringExtra(Intent.EXTRA_TEXT));

    play(0);
    // The options menu shares the playing track, so a track must be playing first.
    menu(screen, R.id.share);
    assertEquals("Listening to Bundled track",
        shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  /** Asks for the track's info and gives the info dialog. */
  private View trackInfo(int position) {
    // Dismisses an info dialog left by an earlier call, so that the latest dialog found below is
    // the new one.
    Dialog shown = ShadowDialog.getLatestDialog();
    if (shown instanceof AlertDialog && shown.isShowing()) {
      ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Robolectric prepares a managed dialog only when it makes it; Android prepares it at each show
    screen.removeDialog(2);
    choose(position, TRACK_INFO);
    // Waits for the screen's flag that the info dialog is up, since fetching the info runs in the
    // background.
    services.until(() -> screen.showingTrackInfo);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // The fields are looked up under the dialog's scroll view.
    return dialog.findViewById(R.id.scrollview);
  }

  @Test
  public void theTrackInfoDialogShowsABundledARemoteAndALiveTrack() throws Exception {
    View info = trackInfo(0);
    assertEquals("Bundled track", text(info, R.id.title_text));
    assertEquals("A short tone that ships with the app", text(info, R.id.description_text));
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

    info = trackInfo(1);
    assertEquals("Remote track", text(info, R.id.title_text));

    // Sets the song title that the loopback station reports on its status page.
    ShoutcastStation.start().setTitle("Evening hymns");
    info = trackInfo(2);
    String nl = System.getProperty("line.separator");
    // The song title follows the track's title after two line separators.
    assertEquals("Live station" + nl + nl + "Evening hymns", text(info, R.id.title_text));
    String station = text(info, R.id.shoutcast_text);
    assertTrue(station, station.startsWith("Station is on-line"));
    assertTrue(station, station.contains("Bitrate: "));
    // Only a status page that parses sends the "Valid 7.html" action.
    assertTrue(Analytics.events.contains("action Audio/Show Track Info/Valid 7.html"));
  }

  @Test
  public void aStationThatCannotBeReadLeavesItsStatusOut() {
    // With the station down no status can be read, so the station text stays hidden.
    ShoutcastStation.stop();
    View info = trackInfo(2);

    assertEquals("Live station", text(info, R.id.title_text));
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    // The field the screen keeps for an unreadable page is checked against the stream's address.
    assertEquals("http://127.0.0.1:8090/stream", screen.lastInvalidPageHtml);
    assertTrue(Analytics.events.contains("action Audio/Show Track Info/Invalid 7.html"));
  }

  @Test
  public void soundsAreNotOfferedByThisScreen() {
    // With the screen's sound switches at their defaults, rows offer no ringtone, notification or
    // alarm items.
    assertNull(contextItem(0, RINGTONE));
    assertNull(contextItem(0, NOTIFICATION));
    assertNull(contextItem(0, ALARM));
  }

  @Test
  public void withSoundsSwitchedOnATrackBecomesRingtoneNotificationAndAlarmThroughThePrompts() throws Exception {
    // the screen's own switches, as a build that offers sounds sets them
    for (String name : new String[] {"canSetRingtone", "canSetNotificationSound", "canSetAlarmSound"}) {
      // The switches are private fields, so reflection turns them on for this screen only.
      java.lang.reflect.Field field = Audio239626.class.getDeclaredField(name);
      field.setAccessible(true);
      field.setBoolean(screen, true);
    }
    // Storage is reported as mounted, so the screen goes on to save files.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
    // Write-settings access is denied at first, so choosing a ringtone must prompt and send the
    // user to the system settings.
    shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);

    // ringtone: first the app is sent to allow modifying the settings, then it asks to save files
    choose(0, RINGTONE);
    AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
    prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent settings = shadowOf(screen).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    // Access is allowed before the result arrives, so on return the screen moves on to ask for
    // storage, with RINGTONE as the request code.
    shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
    assertEquals(RINGTONE, shadowOf(screen).getLastRequestedPermission().requestCode);
    shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Hands the screen the granted result itself, since the shadow does not call back on its own.
    screen.onRequestPermissionsResult(RINGTONE, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    // The default ringtone is set in the background; the test waits until RingtoneManager has a
    // URI for it.
    services.until(() -> RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE) != null);

    // with the permissions given, notification and alarm sounds are set at once
    choose(0, NOTIFICATION);
    services.until(() -> RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION) != null);
    choose(0, ALARM);
    services.until(() -> RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM) != null);

    // a live stream is refused
    choose(2, ALARM);
    assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aRemoteTrackIsDownloadedPlayedOfflineAndDeleted() {
    // The path where the cache keeps its copy of REMOTE.
    File copy = AudioCacheService.cacheFile(context, REMOTE);
    choose(1, PlaylistAdapter.GROUP_DOWNLOAD);
    services.until(copy::exists);
    assertEquals(CacheItem.CacheState.DOWNLOADED, services.cache.getItem(REMOTE).state);

    play(1);
    // Not streaming means the player took the local copy rather than the URL.
    assertFalse("the offline copy plays", services.audio.isStreaming());

    choose(1, PlaylistAdapter.GROUP_DELETE);
    assertFalse(copy.exists());
    assertFalse(services.cache.isReady(REMOTE));
  }

  @Test
  public void aCancelledDownloadKeepsNoCopy() {
    // Both choices are made before services.run(), so the cancel is handled in the same pass as
    // the download request; the item must end in NONE with no file.
    screen.onContextItemSelected(contextItem(1, PlaylistAdapter.GROUP_DOWNLOAD));
    screen.onContextItemSelected(contextItem(1, PlaylistAdapter.GROUP_CANCEL_DOWNLOAD));
    services.run();

    assertEquals(CacheItem.CacheState.NONE, services.cache.getItem(REMOTE).state);
    assertFalse(AudioCacheService.cacheFile(context, REMOTE).exists());
  }

  @Test
  public void downloadAndPlayPlaysTheOfflineCopy() {
    choose(1, PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY);
    // Download-and-play needs no second step: playback starts once the copy is there.
    services.until(() -> services.audio.isPlaying());

    assertTrue(AudioCacheService.cacheFile(context, REMOTE).exists());
    assertEquals("Remote track", playingTitle());
    assertFalse(services.audio.isStreaming());
  }

  @Test
  public void theContextMenuPlaysPausesRestartsAndStopsATrack() {
    choose(0, PlaylistAdapter.GROUP_PLAY);
    assertEquals("Bundled track", playingTitle());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    choose(0, PlaylistAdapter.GROUP_PAUSE);
    assertTrue(services.audio.isPaused());
    // Restart puts the position back to 0 from the 500 ms reached above.
    choose(0, PlaylistAdapter.GROUP_RESTART);
    assertEquals(0, services.audio.getPosition());
    choose(0, PlaylistAdapter.GROUP_STOP);
    assertTrue(services.audio.isStopped());
  }

  @Test
  public void mistakesShowTheirMessages() {
    // an unknown track
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    // An item added by hand has no row behind it, so the screen can't find a track for it.
    screen.onContextItemSelected(menu.add(SHARE, 99, 0, "Share"));
    assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());

    // a step before the screen has its playlist
    Audio239626_PlaylistManager.setCurrentPlaylist(null);
    // This controller goes into opened, so tearDown closes it too.
    ActivityController<Audio239626> controller = Robolectric.buildActivity(Audio239626.class).setup();
    opened.add(controller);
    controller.get().findViewById(R.id.next).performClick();
    assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
  }
}
