/*
 * Models a screen's tracks and how playback moves through them, and builds, expands and stores
 * them. step walks the array that playOrder gives, either 0..n-1 or the shuffled order, and moves
 * currentIndex through it. Builder makes a playlist from resource arrays. PlaylistExpander, run on
 * a worker thread, first replaces feed tracks with downloaded episodes and builds only when that
 * finished. PlaylistLoader writes the fields to a JSON file and reads them back. Building and
 * reading hold the Playlist.class lock that sync() takes.
 */
package com.SolsaLix.goodapp;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's tracks with the current index, the shuffle order and the repeat mode. Its id is the
 * screen's playlist path, "folder/name": the folder is where its asset tracks lie in the assets.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user skips; AUTOMATIC: the track ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public enum ExpandMode { AUTOMATIC }

    /**
     * Has the form "folder/name" and must not be null, since the constructor splits it.
     */
    public final String id;
    public final String name;
    public final String folder;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /** The screen that shows this playlist. */
    public String activityClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The AudioService's player state while it holds this playlist; the screens save it. */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Kept as given; Playlist itself never adds or removes tracks, and Builder.build passes in a
     * copy.
     */
    private final List<AudioItem> items;
    /**
     * -1 for an empty playlist. setCurrentIndex and readPlaylist store any value, so readers check
     * it with isValidIndex.
     */
    private int currentIndex;
    /** Item indexes in shuffled play order; null until shuffled. */
    private int[] order;

    Playlist(final String id, final String name, final List<AudioItem> items) {
        this.id = id;
        // "music/rock" gives folder "music" and name "rock"; "rock" has no slash, so folder is ""
        // and substring(0) makes the name "rock".
        final int slash = id.lastIndexOf('/');
        this.folder = (slash < 0) ? "" : id.substring(0, slash);
        this.name = (name != null) ? name : id.substring(slash + 1);
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Playlists are built and read on the managers' worker threads and handed over through static
     * fields. Builder.build and PlaylistLoader.readPlaylist hold the same lock, so a caller that
     * calls this first sees a playlist completely.
     */
    public static synchronized void sync() {
    }

    /** True when the track arrays hold a podcast feed, which a PlaylistExpander expands. */
    public static boolean hasExpandableItems(final Context context, final int typesRes, final int filesRes) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesRes);
        final String[] files = res.getStringArray(filesRes);
        // Only the types decide; the files array just limits the loop to the shorter of the two. A
        // type name that is no AudioItem.Type constant makes valueOf throw
        // IllegalArgumentException.
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            if (AudioItem.Type.valueOf(types[i]) == AudioItem.Type.PODCAST_FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return (index >= 0) && (index < items.size());
    }

    /** Null for an invalid index. */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(final int index) {
        final AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        // No range check. An invalid index makes getCurrentItem return null and makes the next
        // step start from an end of the play order.
        currentIndex = index;
    }

    public boolean isCurrentIndex(final int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, not even a track whose uri is null.
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (by id); false for null. */
    public boolean isSameAs(final Playlist other) {
        return (other != null) && TextUtils.equals(id, other.id);
    }

    /** The same playlist with the same tracks in the same places. */
    public boolean matches(final Object other) {
        if (other == this) {
            return true;
        }
        // Ids and sizes must match before the uris are compared pair by pair, and TextUtils.equals
        // counts two null uris as equal. Titles, current index and order are not compared.
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other) || (((Playlist) other).size() != size())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(items.get(i).uri, ((Playlist) other).items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(final Playlist other) {
        // Compares the effective orders, so two sequential playlists of the same size always
        // match; a stored shuffle counts only in SHUFFLE mode.
        return (other != null) && Arrays.equals(playOrder(), other.playOrder());
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        // Every index but the current one is shuffled; with currentIndex -1, that is all of them.
        final List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        // The result is always a permutation of 0..n-1. With 4 tracks and current 2, rest [0,1,3]
        // shuffled to [3,0,1] gives [2,3,0,1]. It is stored even outside SHUFFLE mode but is used
        // only in it.
        order = new int[items.size()];
        int p = 0;
        if (isValidIndex(currentIndex)) {
            order[p++] = currentIndex;
        }
        for (final int i : rest) {
            order[p++] = i;
        }
    }

    /** Moves to the previous track in play order; false when there is none. */
    public boolean previous() {
        // MANUAL, so ONE_TRACK never holds the current track here.
        return step(-1, AdvanceType.MANUAL);
    }

    /**
     * Moves to the next track in play order; false when there is none. ONE_TRACK repeats the
     * current track when it ended; past either end only ALL_TRACKS wraps around.
     */
    public boolean next(final AdvanceType type) {
        return step(1, type);
    }

    private boolean step(final int delta, final AdvanceType type) {
        final int[] sequence = playOrder();
        // When a track ends in ONE_TRACK mode, currentIndex stays and the step reports success, so
        // the same track plays again.
        if ((repeatMode == RepeatMode.ONE_TRACK) && (type == AdvanceType.AUTOMATIC) && isValidIndex(currentIndex)) {
            return true;
        }
        int p = -1;
        // Finds the current track's position in the play order; p stays -1 when currentIndex is
        // not in it.
        for (int i = 0; i < sequence.length; i++) {
            if (sequence[i] == currentIndex) {
                p = i;
            }
        }
        // With no position, next starts at the first entry and previous at the last.
        p = (p < 0) ? ((delta > 0) ? 0 : sequence.length - 1) : p + delta;
        if ((p < 0) || (p >= sequence.length)) {
            // With 3 tracks in order, next from index 2 gives p = 3. ALL_TRACKS wraps it to
            // (3+3)%3 = 0; any other mode returns false and leaves currentIndex unchanged. The
            // length check keeps an empty playlist from a modulo by zero.
            if ((repeatMode != RepeatMode.ALL_TRACKS) || (sequence.length == 0)) {
                return false;
            }
            p = (p + sequence.length) % sequence.length;
        }
        currentIndex = sequence[p];
        return true;
    }

    private int[] playOrder() {
        // An order whose length differs from the track count, such as one read from a file saved
        // with other tracks, is ignored in favour of 0..n-1.
        if ((shuffleMode == ShuffleMode.SHUFFLE) && (order != null) && (order.length == items.size())) {
            return order;
        }
        final int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    /** Builds a screen's playlist from its track arrays. */
    public static class Builder {
        /** The playlist id, "folder/name". */
        public String path;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        /**
         * Null lets the Playlist constructor take the name from the path.
         */
        String name;
        /**
         * Collects tracks over several addTracks calls; build copies the list, so later builds are
         * independent.
         */
        final List<AudioItem> items = new ArrayList<>();

        /**
         * The context is not kept; PlaylistExpander passes null.
         */
        public Builder(final Context context) {
        }

        public Builder addTracks(final Context context, final int filesRes, final int titlesRes,
                                 final int descriptionsRes, final int typesRes) {
            final Resources res = context.getResources();
            final String[] files = res.getStringArray(filesRes);
            final String[] titles = res.getStringArray(titlesRes);
            final String[] descriptions = res.getStringArray(descriptionsRes);
            final String[] types = res.getStringArray(typesRes);
            // The files array sets the count. The other three arrays need at least as many
            // entries, and each type must name an AudioItem.Type constant, or this throws.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
            return this;
        }

        public Playlist build() {
            // Holds the same lock as sync() and readPlaylist, so a thread that calls sync()
            // afterwards sees the fields set here.
            synchronized (Playlist.class) {
                final Playlist playlist = new Playlist(path, name, new ArrayList<>(items));
                playlist.expandMode = expandMode;
                playlist.activityClassName = activityClassName;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    // The new playlist is on index 0 when it has tracks, so the shuffled order
                    // starts with the first track.
                    playlist.shuffle();
                }
                return playlist;
            }
        }
    }

    /**
     * Replaces each podcast feed among the tracks with the feed's episodes: every item with an
     * audio enclosure. Runs on a worker thread; cancel() may come from another one.
     */
    public static class PlaylistExpander extends Builder {
        /**
         * Volatile because cancel() sets it from another thread while expand loops on it.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * Set only while a feed is downloading, so that cancel() can disconnect it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(final String id, final String name) {
            super(null);
            this.path = id;
            this.name = name;
        }

        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                                       final String[] types) {
            // Only PENDING moves to RUNNING. After an early cancel() the state stays CANCELLED,
            // the loop never runs and build returns null.
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            try {
                // Checked before each track, so a cancel() stops between tracks as well as inside
                // a feed.
                for (int i = 0; (i < files.length) && (state == PlaylistLoader.LoaderState.RUNNING); i++) {
                    final AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                    if (type == AudioItem.Type.PODCAST_FEED) {
                        addEpisodes(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                if (state == PlaylistLoader.LoaderState.RUNNING) {
                    // Only a run that finished without a cancel becomes DONE, the one state build
                    // accepts.
                    state = PlaylistLoader.LoaderState.DONE;
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // An exception after cancel() leaves CANCELLED in place. Tracks added before the
                // failure stay in items, but build returns null.
                if (state == PlaylistLoader.LoaderState.RUNNING) {
                    state = PlaylistLoader.LoaderState.FAILED;
                }
            }
            return this;
        }

        private void addEpisodes(final String feedUrl) throws IOException, XmlPullParserException {
            final HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Stored before any blocking call, so cancel() can reach the connection while it
            // connects and reads.
            connection = c;
            try {
                // 15000 ms bound the connect and each read.
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                final XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the document itself.
                parser.setInput(c.getInputStream(), null);
                AudioItem episode = null;
                for (int event = parser.next(); (event != XmlPullParser.END_DOCUMENT)
                        && (state == PlaylistLoader.LoaderState.RUNNING); event = parser.next()) {
                    // getName is null for text and other events; the equals calls are made on the
                    // literals, so a null tag is harmless.
                    final String tag = parser.getName();
                    if ((event == XmlPullParser.START_TAG) && "item".equals(tag)) {
                        episode = new AudioItem(null, null, null, AudioItem.Type.REMOTE_FILE);
                    } else if ((event == XmlPullParser.START_TAG) && (episode != null)) {
                        // Child tags count only inside an item. The channel's own title and
                        // description arrive while episode is null and are ignored.
                        if ("title".equals(tag)) {
                            // nextText reads the element's text and moves the parser to its end
                            // tag.
                            episode.title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            episode.description = parser.nextText();
                        } else if ("enclosure".equals(tag)
                                && String.valueOf(parser.getAttributeValue(null, "type")).startsWith("audio/")) {
                            // String.valueOf turns a missing type attribute into "null", so that
                            // enclosure is skipped rather than throwing. When an item has several
                            // audio enclosures, the last url wins.
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if ((event == XmlPullParser.END_TAG) && "item".equals(tag) && (episode != null)) {
                        // Items without an audio enclosure are dropped.
                        if (episode.uri != null) {
                            items.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                // Runs whether parsing finished, failed or stopped on a cancel. The field is
                // cleared first, so cancel() no longer finds this connection.
                connection = null;
                c.disconnect();
            }
        }

        /** Null unless the expansion finished. */
        @Override
        public Playlist build() {
            if (state != PlaylistLoader.LoaderState.DONE) {
                // A partial track list from a failed or cancelled run never becomes a playlist.
                return null;
            }
            return super.build();
        }

        public void cancel() {
            // The state is set first, so every loop stops at its next check.
            state = PlaylistLoader.LoaderState.CANCELLED;
            // Read once into a local, since addEpisodes may clear the field between the null check
            // and the call.
            final HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON, with its save time, in the app's private files, and opens and
     * reads it back. Setting state to CANCELLED from another thread stops it.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED while open or save runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        /**
         * Needed only by save; the no-argument constructor leaves it null for open and
         * readPlaylist.
         */
        private final Playlist playlist;
        /**
         * Set by a successful open. readPlaylist reads it, so open must have ended in DONE first.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its timestamp; FileNotFoundException when it is missing. */
        public void open(final Context context, final String filename) throws IOException {
            // A CANCELLED state is kept, so nothing is read or parsed.
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.RUNNING;
            }
            try {
                final ByteArrayOutputStream text = new ByteArrayOutputStream();
                final InputStream in = context.openFileInput(filename);
                try {
                    final byte[] buffer = new byte[8192];
                    // The state is checked before each read, so a cancel stops the copy between
                    // buffers.
                    for (int n; (state == LoaderState.RUNNING) && ((n = in.read(buffer)) != -1); ) {
                        text.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancelled read skips parsing and leaves json and timestamp untouched.
                if (state == LoaderState.RUNNING) {
                    json = new JSONObject(text.toString("UTF-8"));
                    // A missing or non-numeric timestamp fails the whole open.
                    timestamp = json.getLong("timestamp");
                    state = LoaderState.DONE;
                }
            } catch (IOException | JSONException e) {
                // Any failure ends in FAILED, even after a cancel.
                state = LoaderState.FAILED;
                // JSON errors are wrapped, so callers catch only IOException.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        public Playlist readPlaylist(final Context context) throws IOException {
            try {
                // Holds the same lock as Builder.build; see sync().
                synchronized (Playlist.class) {
                    final JSONArray tracks = json.getJSONArray("items");
                    final List<AudioItem> items = new ArrayList<>();
                    for (int i = 0; i < tracks.length(); i++) {
                        final JSONObject t = tracks.getJSONObject(i);
                        // uri and type must be present. title, description, artist, album and year
                        // fall back to null when absent, matching save, where put drops any key
                        // whose value is null.
                        final AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
                                t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
                        item.artist = t.optString("artist", null);
                        item.album = t.optString("album", null);
                        item.year = t.optString("year", null);
                        items.add(item);
                    }
                    final Playlist p = new Playlist(json.getString("id"), json.optString("name", null), items);
                    p.activityClassName = json.optString("activityClassName", null);
                    // An unknown mode or type name throws IllegalArgumentException, which is
                    // wrapped below like a JSON error.
                    p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                    p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                    // Restored unchecked, replacing the constructor's default of 0 or -1.
                    p.currentIndex = json.getInt("currentIndex");
                    final JSONArray order = json.optJSONArray("order");
                    // A playlist saved without an order keeps order null, so it plays in sequence
                    // until shuffled.
                    if (order != null) {
                        p.order = new int[order.length()];
                        for (int i = 0; i < p.order.length; i++) {
                            p.order[i] = order.getInt(i);
                        }
                    }
                    return p;
                }
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        public void save(final Context context, final String filename) throws IOException {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.RUNNING;
            }
            try {
                final JSONArray order = new JSONArray();
                for (int i = 0; (playlist.order != null) && (i < playlist.order.length); i++) {
                    order.put(playlist.order[i]);
                }
                final JSONArray tracks = new JSONArray();
                for (final AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // put with a null value removes the key, so a never-shuffled playlist is saved
                // without "order" and reads back with order null. The timestamp is taken once,
                // here.
                final JSONObject out = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("activityClassName", playlist.activityClassName)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", tracks)
                        .put("order", (playlist.order != null) ? order : null)
                        .put("timestamp", System.currentTimeMillis());
                // Checked after the JSON is built and before the file is opened, so a cancelled
                // save leaves any existing file unchanged.
                if (state != LoaderState.RUNNING) {
                    return;
                }
                // MODE_PRIVATE replaces the file's previous contents.
                final OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    file.write(out.toString().getBytes("UTF-8"));
                } finally {
                    file.close();
                }
                // Read back from the saved object, so it equals the time written to the file.
                timestamp = out.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (IOException | JSONException e) {
                // As in open, any failure ends in FAILED and reaches the caller as an IOException.
                state = LoaderState.FAILED;
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
