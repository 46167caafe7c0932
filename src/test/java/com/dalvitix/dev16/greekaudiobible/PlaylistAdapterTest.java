/*
 * Lays a PlaylistAdapter out in a RecyclerView on a Robolectric activity, then reads the bound
 * rows back to check titles, descriptions, the current-track marker, click and long-press
 * callbacks, playlist replacement and out-of-range lookups. showPlaylist builds three asset
 * tracks, makes the middle one current and gives it an empty description, and records callback
 * positions in two lists. It also measures and lays out the view at 480 × 800 so that rows exist
 * as children.
 */
package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    private final List<Integer> clicked = new ArrayList<Integer>();
    private final List<Integer> menus = new ArrayList<Integer>();
    private RecyclerView recycler;
    private Playlist playlist;
    private PlaylistAdapter adapter;

    @Before
    public void showPlaylist() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        playlist = new Playlist.PlaylistExpander("list", "List")
            .addTracks(new String[] {"one.mp3", "two.mp3", "three.mp3"},
                new String[] {"First", "Second", "Third"},
                new String[] {"The first", "", "The third"},
                new String[] {"asset", "asset", "asset"})
            .build();
        // Makes row 1 the current track.
        playlist.setCurrentIndex(1);

        adapter = new PlaylistAdapter(activity,
            new PlaylistAdapter.ItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    clicked.add(position);
                }
            },
            new PlaylistAdapter.ContextMenuListener() {
                @Override
                public void onCreateItemContextMenu(ContextMenu menu, int position) {
                    menus.add(position);
                }
            },
            playlist, R.layout.audio_list_row_audio239626);

        recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        // Child rows exist only after an explicit measure and layout.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
    }

    private String text(int row, int id) {
        // The child index equals the adapter position here because the list has not scrolled.
        return ((TextView)recycler.getChildAt(row).findViewById(id)).getText().toString();
    }

    private int visibility(int row, int id) {
        return recycler.getChildAt(row).findViewById(id).getVisibility();
    }

    @Test
    public void rowsShowEachTrackAndMarkTheCurrentOne() {
        assertEquals(3, recycler.getChildCount());
        assertEquals("First", text(0, R.id.track_list_title));
        assertEquals("The first", text(0, R.id.track_list_description));
        assertEquals("Third", text(2, R.id.track_list_title));
        // An empty description is hidden with GONE, not left blank.
        assertEquals(View.GONE, visibility(1, R.id.track_list_description));

        // The rows that are not current keep their marker's space (INVISIBLE rather than GONE).
        assertEquals(View.INVISIBLE, visibility(0, R.id.current_track_indicator));
        assertEquals(View.VISIBLE, visibility(1, R.id.current_track_indicator));
        assertEquals(View.INVISIBLE, visibility(2, R.id.current_track_indicator));
    }

    @Test
    public void newPlaylistReplacesTheRows() {
        adapter.setPlaylist(new Playlist.PlaylistExpander("other", "Other")
            .addTracks(new String[] {"x.mp3"}, new String[] {"Only"}, new String[] {"Alone"}, new String[] {"asset"})
            .build());
        // Measuring and laying out again rebinds the rows after setPlaylist.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        assertEquals(1, recycler.getChildCount());
        assertEquals("Only", text(0, R.id.track_list_title));
        // The single row of the new playlist is marked as current.
        assertEquals(View.VISIBLE, visibility(0, R.id.current_track_indicator));
        // Index 1 lies past the single track, so no item comes back.
        assertNull(adapter.getItem(1));
    }

    @Test
    public void tapAndLongPressReachTheScreenWithTheRow() {
        recycler.getChildAt(2).performClick();
        recycler.getChildAt(0).performLongClick();

        // Each listener receives the adapter position of the row: 2 for the tap, 0 for the long
        // press.
        assertEquals(List.of(2), clicked);
        assertEquals(List.of(0), menus);
    }

    @Test
    public void noTrackOutsideThePlaylist() {
        assertEquals("Second", adapter.getItem(1).title);
        assertNull(adapter.getItem(-1));
        assertNull(adapter.getItem(3));
        // An adapter with a null playlist and null listeners returns null instead of throwing.
        assertNull(new PlaylistAdapter(recycler.getContext(), null, null, null, R.layout.audio_list_row).getItem(0));
    }
}
