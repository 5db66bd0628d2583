/*
 * Holds a playlist's fields and four parallel track lists, plus two helpers that work on them.
 * PlaylistLoader saves a playlist as a timestamp, six strings, a track count and four strings per
 * track, and reads it back in two steps: load reads the file and its timestamp, then getPlaylist
 * decodes the rest. PlaylistBuilder gathers fields and tracks and makes a Playlist with copies of
 * its lists. Both helpers keep a volatile state, and their end methods never overwrite CANCELLED,
 * so once set it sticks through later steps.
 */
package com.dranenex.rayyanstudio;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A playlist and its tracks. The four track lists run in step: one entry per track.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String cover;
    public String creator;
    public String category;
    public List<String> files = new ArrayList<>();
    public List<String> titles = new ArrayList<>();
    public List<String> descriptions = new ArrayList<>();
    public List<String> trackTypes = new ArrayList<>();

    /** The i-th entry of a track list, or "" when it has none. */
    static String at(List<String> values, int i) {
        // Pads short lists and null entries with "", so each track still gets four strings; with
        // files of size 3 and titles of size 1, at(titles, 2) is "".
        return i < values.size() && values.get(i) != null ? values.get(i) : "";
    }

    /**
     * Reads and writes a playlist as the app's private file of a given name: a header with the
     * time it was saved, then the playlist. The state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoadState { READY, LOADING, SAVING, DONE, ERROR, CANCELLED }

        /**
         * Volatile so a CANCELLED set on one thread is seen by the loop checks on the thread doing
         * the work.
         */
        public volatile LoadState state = LoadState.READY;
        /** When the file read by load() was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * The playlist to save, or the last one decoded; getPlaylist returns it unchanged when
         * there is nothing to decode.
         */
        private Playlist playlist;
        /**
         * The file's bytes, positioned just after the timestamp, between load and getPlaylist;
         * null until load gets that far.
         */
        private DataInputStream in;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the whole file and its header; getPlaylist reads the rest. A missing file throws
         * FileNotFoundException.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancelled loader does not start, and its state stays CANCELLED instead of turning
            // to LOADING.
            if (isCancelled()) return;
            state = LoadState.LOADING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                FileInputStream file = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    // The cancel check follows each read, so one more buffer may be read after a
                    // cancel; the whole file is held in memory so getPlaylist decodes without the
                    // file open.
                    for (int n; (n = file.read(buffer)) > 0 && !isCancelled(); ) bytes.write(buffer, 0, n);
                } finally {
                    file.close();
                }
                // A cancelled read leaves in null, so a later getPlaylist returns the held
                // playlist instead of decoding part of a file.
                if (isCancelled()) return;
                in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
                // The first eight bytes are the save time written by save; a shorter file throws
                // EOFException, an IOException, so the loader ends in ERROR. On success the state
                // stays LOADING until getPlaylist ends it.
                timestamp = in.readLong();
            } catch (IOException e) {
                // end keeps a CANCELLED state; the exception is rethrown so the caller gets the
                // cause as well as the state.
                end(LoadState.ERROR);
                throw e;
            }
        }

        /** Returns null when cancelled or when nothing was loaded. */
        public Playlist getPlaylist(Context context) throws IOException {
            // With no successful load this returns the playlist given to the constructor, or null
            // after the no-argument one, and leaves the state as it was.
            if (in == null || isCancelled()) return playlist;
            try {
                Playlist p = new Playlist();
                // Fields are read in the exact order save writes them; changing one side alone
                // misreads every later field.
                p.id = in.readUTF();
                p.title = in.readUTF();
                p.description = in.readUTF();
                p.cover = in.readUTF();
                p.creator = in.readUTF();
                p.category = in.readUTF();
                // The count is the track count save wrote; zero or a negative count gives a
                // playlist with no tracks.
                for (int count = in.readInt(); count > 0; count--) {
                    // A cancel mid-list returns null with the state still CANCELLED; the partly
                    // read playlist is dropped and the held one is kept.
                    if (isCancelled()) return null;
                    p.files.add(in.readUTF());
                    p.titles.add(in.readUTF());
                    p.descriptions.add(in.readUTF());
                    p.trackTypes.add(in.readUTF());
                }
                // Only a fully decoded playlist replaces the held one, so a failure or cancel
                // keeps the previous one.
                playlist = p;
                end(LoadState.DONE);
                return p;
            } catch (IOException e) {
                end(LoadState.ERROR);
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Sets SAVING with no cancel check first, so a CANCELLED state is replaced and the
            // save runs.
            state = LoadState.SAVING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeLong(System.currentTimeMillis());
                // Null fields are written as "" because writeUTF cannot take null, so a saved null
                // reads back as "".
                String[] fields = { playlist.id, playlist.title, playlist.description, playlist.cover, playlist.creator, playlist.category };
                for (String field : fields) out.writeUTF(field == null ? "" : field);
                // files sets the track count: with 2 files and 3 titles the third title is not
                // saved, and missing entries are written as "" through at.
                int count = playlist.files.size();
                out.writeInt(count);
                for (int i = 0; i < count; i++) {
                    out.writeUTF(at(playlist.files, i));
                    out.writeUTF(at(playlist.titles, i));
                    out.writeUTF(at(playlist.descriptions, i));
                    out.writeUTF(at(playlist.trackTypes, i));
                }
                // The file is opened only after the whole payload is encoded, so an encoding
                // failure such as a string too long for writeUTF leaves the old file as it was.
                FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    file.write(bytes.toByteArray());
                } finally {
                    file.close();
                }
                end(LoadState.DONE);
            } catch (IOException e) {
                end(LoadState.ERROR);
                throw e;
            }
        }

        private void end(LoadState result) {
            // Keeps a cancel from being overwritten by a later result.
            if (!isCancelled()) state = result;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoadState.ERROR;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }
    }

    /**
     * Builds a playlist from an id and title, the fields copied in, and the tracks added.
     */
    public static class PlaylistBuilder {
        private enum BuildState { READY, ADDING_TRACKS, BUILDING, DONE, CANCELLED }

        /**
         * Volatile so a cancel from another thread stops the addTracks loop and makes build return
         * null.
         */
        private volatile BuildState state = BuildState.READY;
        private final String id;
        private final String title;
        public String description;
        public String cover;
        public String creator;
        public String category;
        public List<String> files = new ArrayList<>();
        public List<String> titles = new ArrayList<>();
        public List<String> descriptions = new ArrayList<>();
        public List<String> trackTypes = new ArrayList<>();

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per file; a missing title, description or type reads as "". The lists
         * are copied first, so lists taken from another playlist are left as they are.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) return this;
            state = BuildState.ADDING_TRACKS;
            this.files = new ArrayList<>(this.files);
            this.titles = new ArrayList<>(this.titles);
            this.descriptions = new ArrayList<>(this.descriptions);
            this.trackTypes = new ArrayList<>(this.trackTypes);
            // A null array becomes an empty list, so every added track gets "" in that column.
            List<String> titleList = asList(titles), descriptionList = asList(descriptions), typeList = asList(trackTypes);
            // files sets the count, so longer title, description or type arrays are cut to its
            // length; a cancel mid-loop keeps the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                this.files.add(files[i]);
                this.titles.add(at(titleList, i));
                this.descriptions.add(at(descriptionList, i));
                this.trackTypes.add(at(typeList, i));
            }
            // Back to READY so more tracks can be added or build called; a cancel during the loop
            // stays.
            end(BuildState.READY);
            return this;
        }

        private static List<String> asList(String[] values) {
            return values == null ? new ArrayList<String>() : Arrays.asList(values);
        }

        public Playlist build() {
            if (isCancelled()) return null;
            state = BuildState.BUILDING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.cover = cover;
            playlist.creator = creator;
            playlist.category = category;
            // Copies, so later changes to the builder's lists do not reach the built playlist and
            // the builder can build again.
            playlist.files = new ArrayList<>(files);
            playlist.titles = new ArrayList<>(titles);
            playlist.descriptions = new ArrayList<>(descriptions);
            playlist.trackTypes = new ArrayList<>(trackTypes);
            end(BuildState.DONE);
            return playlist;
        }

        private void end(BuildState result) {
            if (!isCancelled()) state = result;
        }

        /**
         * One-way: end never overwrites it, and addTracks and build return early from then on.
         */
        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public boolean isAddingTracks() {
            return state == BuildState.ADDING_TRACKS;
        }

        public boolean isBuilding() {
            return state == BuildState.BUILDING;
        }
    }
}
