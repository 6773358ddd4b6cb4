/*
 * Holds an ordered list of AudioItems with a current index, a repeat mode and a play order that is
 * either list order or a shuffled permutation. advance and previous walk the play order by
 * position and map positions back to item indexes, which is how the audio service moves between
 * tracks. PlaylistExpander builds a list from resource arrays, reading M3U files from assets or
 * over http, and PlaylistLoader writes a list to a JSON file and reads it back. Both nested
 * classes keep a state that cancel can set to CANCELLED, which no later step changes. The static
 * appContext, stored by every method that receives a context, lets an expander made without one
 * open assets.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with a current track and a play order. The id names the list, and is also its
 * namespace: the asset folder that its asset tracks live in.
 */
public class Playlist
{
    /**
     * The order tracks are played in.
     */
    public enum Order
    {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * What happens when a track ends.
     */
    public enum Repeat
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why the list moves on: MANUAL is the user's next, AUTOMATIC is the end of a track (which
     * stays on the track with Repeat.ONE_TRACK).
     */
    public enum Advance
    {
        MANUAL, AUTOMATIC
    }

    /**
     * How the playlist files named in the resource arrays are expanded.
     */
    public enum Expansion
    {
        AUTOMATIC
    }

    /**
     * The application context, kept from the last context handed to this class. The manager's
     * expander is made without a context and opens asset playlist files through it.
     */
    private static volatile Context appContext;

    /**
     * isSameAs compares lists by this value, and a null id only matches the same object.
     */
    public String id;
    public String name;

    /**
     * The asset folder that asset uris are relative to.
     */
    public String folder;

    /**
     * Read anew by advance and previous on each call, so a change takes effect at the next move.
     */
    public Repeat repeatMode = Repeat.OFF;
    /**
     * Switching to SHUFFLE makes playOrder build an order on its next use; switching back keeps
     * the shuffled array, which is reused later if the track count still fits.
     */
    public Order order = Order.SEQUENTIAL;
    /**
     * A copy of the service's state, written by its setState and saved in the JSON file.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    // Header fields, carried through expansion and saving.
    public String description;
    public String version;
    public String creator;
    public String date;
    public int complexity;
    public boolean featuredDescriptions;
    public boolean featuredFiles;
    public int maxDescriptionsPerItem;

    /**
     * Filled only by the expander's build and by fromJson; later changes happen through whole list
     * replacement.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();

    /**
     * The shuffled play order (item indexes), used while order is SHUFFLE.
     */
    private int[] shuffled;

    /**
     * -1 means no current track; setCurrentIndex accepts only -1 or a valid index.
     */
    private int currentIndex = -1;

    /**
     * The application context is kept rather than an activity, so the static field does not keep
     * an activity alive; a context without one is kept itself.
     */
    private static void remember(Context context)
    {
        if (context != null)
        {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    /**
     * @return The number of tracks.
     */
    public int size()
    {
        return items.size();
    }

    /**
     * @return The track at index, or null when index is out of range.
     */
    public AudioItem getItem(int index)
    {
        return hasIndex(index) ? items.get(index) : null;
    }

    /**
     * @return True when index is the index of a track.
     */
    public boolean hasIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /**
     * @return True when index is a track that has a uri to play.
     */
    public boolean isPlayable(int index)
    {
        AudioItem item = getItem(index);
        // A missing or empty uri makes a track not playable.
        return item != null && item.uri != null && item.uri.length() > 0;
    }

    /**
     * @return True when index is the index of the current track.
     */
    public boolean isCurrentIndex(int index)
    {
        // -1 does not count as current even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    /**
     * @return The uri of the track at index (its cache key), or null.
     */
    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * @return The index of the current track, or -1 for none.
     */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * Sets the current track. An index that is neither -1 nor a track is ignored.
     */
    public void setCurrentIndex(int index)
    {
        // Example: in a 3-track list 2 and -1 are taken, while 3 or -2 leave the index as it was.
        if (index == -1 || hasIndex(index))
        {
            currentIndex = index;
        }
    }

    /**
     * @return The current track, or null.
     */
    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * @return The index of the first track that matches item, or -1.
     */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // With repeated tracks the first match wins.
            if (items.get(i).matches(item))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return The index of the first track with this uri, or -1.
     */
    public int indexOf(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // A null uri matches no track.
            if (uri != null && uri.equals(items.get(i).uri))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * The play order: the shuffled order while order is SHUFFLE (made when missing), else null
     * for the list order.
     */
    private int[] playOrder()
    {
        if (order != Order.SHUFFLE)
        {
            return null;
        }
        // Rebuilt when missing or when the track count changed, so the order's length always
        // equals the track count.
        if (shuffled == null || shuffled.length != items.size())
        {
            shuffle();
        }
        return shuffled;
    }

    private int itemAt(int position)
    {
        int[] playOrder = playOrder();
        // Turns a position in play order into an item index; in list order the two are equal.
        return playOrder == null ? position : playOrder[position];
    }

    /**
     * The reverse of itemAt: an item index to its play position, or -1 when the shuffled order
     * lacks it.
     */
    private int positionOf(int index)
    {
        int[] playOrder = playOrder();
        if (playOrder == null)
        {
            return index;
        }
        for (int i = 0; i < playOrder.length; i++)
        {
            if (playOrder[i] == index)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new shuffled play order. The current track, if any, comes first, so that the rest
     * of the list follows it.
     */
    public void shuffle()
    {
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
        {
            if (i != currentIndex)
            {
                rest.add(i);
            }
        }
        // Collections.shuffle uses its default random source, so each call gives a new order.
        Collections.shuffle(rest);
        int[] playOrder = new int[items.size()];
        int next = 0;
        // With no current track all tracks are shuffled. Example: 4 tracks with current 2 give an
        // order that starts with 2, followed by 0, 1 and 3 in random order.
        if (hasIndex(currentIndex))
        {
            playOrder[next++] = currentIndex;
        }
        for (Integer index : rest)
        {
            playOrder[next++] = index;
        }
        shuffled = playOrder;
    }

    /**
     * Moves to the previous track in play order. Before the first track it wraps with
     * Repeat.ALL_TRACKS and stays on the first track otherwise. With no current track it goes to
     * the last one.
     *
     * @return The new current index.
     */
    public int previous()
    {
        int size = items.size();
        if (size == 0)
        {
            currentIndex = -1;
            return currentIndex;
        }
        // With no current track the position starts one past the end, so the decrement lands on
        // the last position.
        int position = currentIndex == -1 ? size : positionOf(currentIndex);
        position--;
        if (position < 0)
        {
            // Example: on the first position, repeat OFF or ONE_TRACK stays at position 0 and
            // ALL_TRACKS goes to position size - 1.
            position = repeatMode == Repeat.ALL_TRACKS ? size - 1 : 0;
        }
        currentIndex = itemAt(position);
        return currentIndex;
    }

    /**
     * Moves to the next track in play order. An AUTOMATIC advance with Repeat.ONE_TRACK stays on
     * the current track. After the last track it wraps with Repeat.ALL_TRACKS, and otherwise the
     * current index becomes -1 (the end of the list). With no current track it goes to the first.
     *
     * @param reason Why the list moves on.
     *
     * @return The new current index, -1 at the end.
     */
    public int advance(Advance reason)
    {
        int size = items.size();
        if (size == 0)
        {
            currentIndex = -1;
            return currentIndex;
        }
        // Only an automatic advance keeps ONE_TRACK on the track; a manual next moves on.
        if (reason == Advance.AUTOMATIC && repeatMode == Repeat.ONE_TRACK && currentIndex != -1)
        {
            return currentIndex;
        }
        // Example: 3 tracks in list order with current 2 give position 3, which reaches the size,
        // so repeat OFF sets -1 and ALL_TRACKS goes to position 0, track 0.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) + 1;
        if (position >= size)
        {
            if (repeatMode != Repeat.ALL_TRACKS)
            {
                currentIndex = -1;
                return currentIndex;
            }
            position = 0;
        }
        currentIndex = itemAt(position);
        return currentIndex;
    }

    /**
     * @return True when other is the same list (same id), whatever its contents.
     */
    public boolean isSameAs(Playlist other)
    {
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /**
     * @return True when other is this list, or the same list with the same tracks in the same
     * play order and the same current track.
     */
    public boolean isEqualTo(Object other)
    {
        if (other == this)
        {
            return true;
        }
        if (!(other instanceof Playlist))
        {
            return false;
        }
        Playlist list = (Playlist) other;
        // All of id, tracks, play order and current track must match.
        return isSameAs(list) && hasSameOrder(list) && currentIndex == list.currentIndex;
    }

    /**
     * @return True when other holds the same tracks in the same list order.
     */
    public boolean hasSameTracks(Playlist other)
    {
        if (other == null || other.items.size() != items.size())
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).matches(other.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * @return True when other holds the same tracks and plays them in the same order.
     */
    public boolean hasSameOrder(Playlist other)
    {
        // orderArray may build a shuffled order on either list as a side effect of the comparison.
        return other == this ||
            (hasSameTracks(other) && Arrays.equals(orderArray(), other.orderArray()));
    }

    private int[] orderArray()
    {
        // Spells the play order out as item indexes: 0..n-1 in list order, the shuffled array
        // otherwise.
        int[] result = new int[items.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = itemAt(i);
        }
        return result;
    }

    /**
     * @return True when the arrays name a playlist file to expand: a track type "playlist" or a
     * file ending in .m3u.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId)
    {
        remember(context);
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayId);
        String[] files = res.getStringArray(filesArrayId);
        // The longer array sets the count, so a type or file without a partner is still checked.
        for (int i = 0; i < Math.max(types.length, files.length); i++)
        {
            if (isPlaylistFile(at(types, i), at(files, i)))
            {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistFile(String type, String file)
    {
        // Either is enough: type "playlist" with any file, or any type with a name ending in .m3u
        // in any case.
        return "playlist".equalsIgnoreCase(type) ||
            (file != null && file.toLowerCase(Locale.US).endsWith(".m3u"));
    }

    private static String at(String[] array, int index)
    {
        // Entries past the end, or of a missing array, come back as null instead of throwing.
        return array != null && index < array.length ? array[index] : null;
    }

    /**
     * @return The empty item, which stands for no track.
     */
    public static AudioItem noTrack()
    {
        return AudioItem.empty();
    }

    /**
     * Builds a playlist, either from the resource arrays at once (setResources), or by expanding
     * the playlist files that the arrays name into their tracks (addStreams, run by the manager).
     */
    public static class PlaylistExpander
    {
        /**
         * The id and asset folder of the list, e.g. "Audio372141/playlist_839073_731979_372141".
         */
        public String namespace;

        public Expansion expandType = Expansion.AUTOMATIC;
        public Order order = Order.SEQUENTIAL;
        public Repeat repeatMode = Repeat.OFF;

        /**
         * The class name of the activity that shows the list; it becomes the list's name.
         */
        public String ownerName;

        // Header fields, copied to the list.
        public String description;
        public String version;
        public String creator;
        public String date;
        public int complexity;
        public boolean featuredDescriptions;
        public boolean featuredFiles;
        public int maxDescriptionsPerItem;

        /**
         * Set by the manager's constructor; build falls back to ownerName when it is null.
         */
        private String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that a cancel from another thread is seen by the loops of addStreams and
         * addPlaylistFile.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * Constructor for an activity, which sets the fields itself.
         */
        public PlaylistExpander(Context context)
        {
            // Stores the context for asset reads; the activity then sets namespace, ownerName and
            // the other fields itself.
            remember(context);
        }

        /**
         * Constructor for the manager: a list with this id (which is also its namespace) and name.
         */
        public PlaylistExpander(String id, String name)
        {
            this.namespace = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the resource arrays (files, titles, descriptions, types).
         *
         * @return This expander.
         */
        public PlaylistExpander setResources(Context context, int files, int titles,
            int descriptions, int types)
        {
            remember(context);
            Resources res = context.getResources();
            return addStreams(res.getStringArray(files), res.getStringArray(titles),
                res.getStringArray(descriptions), res.getStringArray(types));
        }

        /**
         * Adds one track per entry. An entry of type "playlist" (or an .m3u file) is read, as an
         * asset relative to the namespace or as an http url, and its tracks are added in its
         * place. A file that cannot be read makes build() fail.
         *
         * @return This expander.
         */
        public PlaylistExpander addStreams(String[] urls, String[] titles, String[] descriptions,
            String[] types)
        {
            // Does nothing once cancelled, so a cancel made before this call ends the loop at
            // once.
            moveTo(PlaylistLoader.LoaderState.RUNNING);
            // A cancel is checked before each entry, so it takes effect after the entry being
            // read.
            for (int i = 0; urls != null && i < urls.length && !isCancelled(); i++)
            {
                String url = urls[i];
                String type = at(types, i);
                if (isPlaylistFile(type, url))
                {
                    try
                    {
                        addPlaylistFile(url, at(descriptions, i));
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                        // FAILED makes build return null, dropping the tracks that were already
                        // added.
                        moveTo(PlaylistLoader.LoaderState.FAILED);
                        break;
                    }
                }
                else
                {
                    // titles, descriptions and types may be shorter than urls; their missing
                    // entries become null.
                    items.add(new AudioItem(url, at(titles, i), at(descriptions, i),
                        AudioItem.sourceOf(type, url)));
                }
            }
            return this;
        }

        /**
         * Reads an M3U file: "#EXTINF:seconds,title" lines give the title of the next uri line.
         * Relative uris are relative to the file.
         */
        private void addPlaylistFile(String file, String description) throws IOException
        {
            // Only http and https urls are fetched; anything else is taken as an asset name.
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            InputStream in;
            if (remote)
            {
                URLConnection connection = new URL(file).openConnection();
                // Connecting and each read wait at most 15 s, so a silent server fails the
                // expansion instead of blocking it.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            }
            else
            {
                Context context = appContext;
                if (context == null)
                {
                    // With no context remembered the asset cannot be opened, and the expansion
                    // fails.
                    throw new IOException("No context to open the asset " + file);
                }
                // Asset files are opened under the namespace folder when there is one, else by
                // their bare name.
                String folder = namespace;
                in = context.getAssets().open(folder != null && folder.length() > 0 ?
                    folder + "/" + file : file);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try
            {
                String title = null;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled())
                {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:"))
                    {
                        // An #EXTINF line without a comma clears the title, so the next uri is
                        // named after its file.
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    }
                    else if (line.length() > 0 && !line.startsWith("#"))
                    {
                        // A uri without "://" and not starting with "/" is relative: an asset file
                        // "lists/a.m3u" turns "b.mp3" into "lists/b.mp3", and a remote file's url
                        // resolves it; other uris are used as they are.
                        String uri = line;
                        if (!uri.contains("://") && !uri.startsWith("/"))
                        {
                            uri = remote ? new URL(new URL(file), line).toString() :
                                file.substring(0, file.lastIndexOf('/') + 1) + line;
                        }
                        if (title == null || title.length() == 0)
                        {
                            // Example: "music/song.mp3" without a title gets "song.mp3".
                            title = line.substring(line.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(uri, title, description,
                            AudioItem.sourceOf("audio", uri)));
                        // A title applies to the next uri only.
                        title = null;
                    }
                }
            }
            finally
            {
                reader.close();
            }
        }

        /**
         * @return The playlist, or null when the expansion was cancelled or failed.
         */
        public Playlist build()
        {
            // A cancel or failure makes build return null and leaves the state as it is.
            if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED)
            {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = namespace;
            playlist.name = name != null ? name : ownerName;
            playlist.folder = namespace;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.version = version;
            playlist.creator = creator;
            playlist.date = date;
            playlist.complexity = complexity;
            playlist.featuredDescriptions = featuredDescriptions;
            playlist.featuredFiles = featuredFiles;
            playlist.maxDescriptionsPerItem = maxDescriptionsPerItem;
            playlist.items.addAll(items);
            // The first track in play order becomes current; with SHUFFLE this call also builds
            // the shuffled order, whose first entry is random since currentIndex is still -1.
            playlist.currentIndex = items.isEmpty() ? -1 : playlist.itemAt(0);
            // A cancel that came during the build keeps CANCELLED, although the list is still
            // returned.
            moveTo(PlaylistLoader.LoaderState.DONE);
            return playlist;
        }

        private synchronized void moveTo(PlaylistLoader.LoaderState newState)
        {
            // CANCELLED is final; no later step overwrites it.
            if (state != PlaylistLoader.LoaderState.CANCELLED)
            {
                state = newState;
            }
        }

        /**
         * Cancels an expansion that has not finished.
         */
        public synchronized void cancel()
        {
            // DONE and FAILED expansions keep their state.
            if (isPending() || isRunning())
            {
                state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        public boolean isCancelled()
        {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending()
        {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files directory, and reads one back whole.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * The state; the manager sets CANCELLED from another thread.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        /**
         * The modification time of the file that open read, in milliseconds.
         */
        public long lastModified;

        /**
         * The list to save, or the list that open read.
         */
        private Playlist playlist;

        /**
         * Constructor for loading.
         */
        public PlaylistLoader()
        {
        }

        /**
         * Constructor for saving playlist.
         */
        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        private synchronized void moveTo(LoaderState newState)
        {
            if (state != LoaderState.CANCELLED)
            {
                state = newState;
            }
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        /**
         * Reads and parses the playlist file. Nothing is read once cancelled.
         *
         * @throws FileNotFoundException When the file does not exist.
         * @throws IOException When it cannot be read or parsed.
         */
        public void open(Context context, String filename) throws IOException
        {
            remember(context);
            // A loader cancelled before open stays CANCELLED and reads nothing.
            moveTo(LoaderState.RUNNING);
            if (isCancelled())
            {
                return;
            }
            File file = new File(context.getFilesDir(), filename);
            try
            {
                if (!file.isFile())
                {
                    throw new FileNotFoundException(file.getPath());
                }
                // Taken before reading, so it belongs to the file as it was opened.
                lastModified = file.lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = new FileInputStream(file);
                try
                {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Stops at end of file or on a cancel; a cancelled read is discarded below.
                    while ((count = in.read(buffer)) > 0 && !isCancelled())
                    {
                        bytes.write(buffer, 0, count);
                    }
                }
                finally
                {
                    in.close();
                }
                // A cancelled load keeps the old playlist field and the CANCELLED state, so
                // readPlaylist returns null.
                if (!isCancelled())
                {
                    playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                    moveTo(LoaderState.DONE);
                }
            }
            catch (JSONException | IllegalArgumentException ex)
            {
                moveTo(LoaderState.FAILED);
                throw new IOException("Bad playlist file " + filename, ex);
            }
            catch (IOException ex)
            {
                moveTo(LoaderState.FAILED);
                throw ex;
            }
        }

        /**
         * @return The playlist that open read, or null.
         */
        public Playlist readPlaylist(Context context)
        {
            remember(context);
            // Only DONE gives a list, which after a successful save is the saved one.
            return state == LoaderState.DONE ? playlist : null;
        }

        /**
         * Writes the playlist to the file, replacing it.
         */
        public void save(Context context, String filename) throws IOException
        {
            remember(context);
            moveTo(LoaderState.RUNNING);
            try
            {
                if (playlist == null)
                {
                    throw new IOException("No playlist to save");
                }
                // The JSON is built before the file is opened, so a toJson error leaves the old
                // file as it was; opening the stream then truncates it.
                byte[] data = toJson(playlist).toString().getBytes("UTF-8");
                OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
                try
                {
                    out.write(data);
                }
                finally
                {
                    out.close();
                }
                moveTo(LoaderState.DONE);
            }
            catch (JSONException ex)
            {
                moveTo(LoaderState.FAILED);
                throw new IOException("Cannot write playlist " + filename, ex);
            }
            catch (IOException ex)
            {
                moveTo(LoaderState.FAILED);
                throw ex;
            }
        }

        private static JSONObject toJson(Playlist list) throws JSONException
        {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so null fields are absent from the
            // file and optString reads them back as null.
            json.put("id", list.id);
            json.put("name", list.name);
            json.put("folder", list.folder);
            json.put("repeatMode", list.repeatMode.name());
            json.put("order", list.order.name());
            json.put("playerState", list.playerState.name());
            json.put("currentIndex", list.currentIndex);
            json.put("description", list.description);
            json.put("version", list.version);
            json.put("creator", list.creator);
            json.put("date", list.date);
            json.put("complexity", list.complexity);
            json.put("featuredDescriptions", list.featuredDescriptions);
            json.put("featuredFiles", list.featuredFiles);
            json.put("maxDescriptionsPerItem", list.maxDescriptionsPerItem);
            // The shuffled order is saved even while order is SEQUENTIAL, so switching back to
            // SHUFFLE after loading reuses it.
            if (list.shuffled != null)
            {
                JSONArray shuffled = new JSONArray();
                for (int index : list.shuffled)
                {
                    shuffled.put(index);
                }
                json.put("shuffled", shuffled);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : list.items)
            {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                // source is required: fromJson fails on a missing or unknown name.
                entry.put("source", item.source.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            Playlist list = new Playlist();
            list.id = json.optString("id", null);
            list.name = json.optString("name", null);
            list.folder = json.optString("folder", null);
            // The enum fields use getString and valueOf, so a missing or unknown name fails the
            // whole read.
            list.repeatMode = Repeat.valueOf(json.getString("repeatMode"));
            list.order = Order.valueOf(json.getString("order"));
            list.playerState = AudioService.State.valueOf(json.getString("playerState"));
            list.description = json.optString("description", null);
            list.version = json.optString("version", null);
            list.creator = json.optString("creator", null);
            list.date = json.optString("date", null);
            list.complexity = json.optInt("complexity");
            list.featuredDescriptions = json.optBoolean("featuredDescriptions");
            list.featuredFiles = json.optBoolean("featuredFiles");
            list.maxDescriptionsPerItem = json.optInt("maxDescriptionsPerItem");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++)
            {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("uri", null),
                    entry.optString("title", null), entry.optString("description", null),
                    AudioItem.Source.valueOf(entry.getString("source")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                list.items.add(item);
            }
            JSONArray shuffled = json.optJSONArray("shuffled");
            // An order whose length differs from the track count is dropped, and playOrder makes a
            // new one when needed.
            if (shuffled != null && shuffled.length() == list.items.size())
            {
                list.shuffled = new int[shuffled.length()];
                for (int i = 0; i < shuffled.length(); i++)
                {
                    list.shuffled[i] = shuffled.getInt(i);
                }
            }
            // setCurrentIndex ignores a saved index outside the list, which leaves -1.
            list.setCurrentIndex(json.optInt("currentIndex", -1));
            return list;
        }
    }
}
