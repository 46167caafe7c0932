/*
 * Checks how Playlist moves between tracks under each shuffle and repeat mode, and that a playlist
 * survives a save and load through PlaylistLoader. The helper builds every playlist the same way,
 * through PlaylistExpander, so each test starts from a known track list at index 0. Movement is
 * driven by next with an AUTOMATIC or MANUAL reason and by previous, and each call's boolean
 * result is checked along with the index it leaves behind.
 */
package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

/** The rules of Playlist that playback and the managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Builds size asset tracks, where track i has file "t<i>.ogg", title "Track <i>" and an empty
	 * description, so size 3 gives t0.ogg to t2.ogg. The two modes are set on the expander before
	 * build, so the built playlist starts with them.
	 */
	private static Playlist playlist(final int size, final Playlist.ShuffleMode shuffle, final Playlist.RepeatMode repeat) {
		String[] files = new String[size], titles = new String[size], descriptions = new String[size], types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "t" + i + ".ogg";
			titles[i] = "Track " + i;
			descriptions[i] = "";
			types[i] = "asset";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List");
		expander.shuffleMode = shuffle;
		expander.repeatMode = repeat;
		return expander.addTracks(files, titles, descriptions, types).build();
	}

	@Test
	public void sequentialStopsAtTheEndsUnlessRepeatingAll() {
		Playlist off = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		assertTrue(off.next(Playlist.AdvanceReason.AUTOMATIC));
		assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, off.getCurrentIndex());
		assertFalse(off.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, off.getCurrentIndex());
		off.setCurrentIndex(0);
		assertFalse(off.previous());

		Playlist all = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
		assertTrue(all.previous());
		assertEquals(2, all.getCurrentIndex());
		assertTrue(all.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, all.getCurrentIndex());
	}

	@Test
	public void repeatOneTrackRepeatsAFinishedTrackButSkipsOnRequest() {
		Playlist one = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
		assertTrue(one.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, one.getCurrentIndex());
		assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, one.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
		// The playlist is built sequential and set to index 5 before the mode is switched and
		// shuffle is called, so the shuffled order must begin at track 5.
		Playlist shuffled = playlist(8, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		shuffled.setCurrentIndex(5);
		shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		shuffled.shuffle();
		Set<Integer> seen = new HashSet<Integer>();
		seen.add(shuffled.getCurrentIndex());
		while (shuffled.next(Playlist.AdvanceReason.AUTOMATIC)) assertTrue(seen.add(shuffled.getCurrentIndex()));
		assertEquals(8, seen.size());
		int last = shuffled.getCurrentIndex();
		// Seven steps back (8 tracks minus the first) return to track 5. One more previous fails
		// because repeat is OFF, and since all 8 indices are distinct, the last one cannot be 5.
		for (int i = 0; i < 7; i++) assertTrue(shuffled.previous());
		assertEquals(5, shuffled.getCurrentIndex());
		assertFalse(shuffled.previous());
		assertTrue(last != 5);
	}

	@Test
	public void saveAndLoadGiveBackTheSamePlaylistInTheSameOrder() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Playlist saved = playlist(6, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
		saved.folder = "Audio239626/playlist";
		saved.setCurrentIndex(3);
		new Playlist.PlaylistLoader(saved).save(context, "list.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "list.json");
		Playlist loaded = loader.getPlaylist(context);
		// The loader's timestamp is the modification time of the file it read from the app's files
		// directory.
		assertEquals(new File(context.getFilesDir(), "list.json").lastModified(), loader.timestamp);
		assertTrue(loaded.isSamePlaylist(saved));
		assertTrue(loaded.hasSameOrder(saved));
		assertEquals(3, loaded.getCurrentIndex());
		assertEquals("Audio239626/playlist", loaded.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
	}

	@Test(expected = FileNotFoundException.class)
	public void loadingAMissingFileThrowsFileNotFound() throws Exception {
		new Playlist.PlaylistLoader().load(RuntimeEnvironment.getApplication(), "missing.json");
	}

	@Test
	public void aCancelledLoadGivesNoPlaylist() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		new Playlist.PlaylistLoader(playlist(2, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF)).save(context, "c.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.state = Playlist.PlaylistLoader.LoadState.STOPPED;
		loader.load(context, "c.json");
		assertTrue(loader.isCancelled());
		assertEquals(null, loader.getPlaylist(context));
	}
}
