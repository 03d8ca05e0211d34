/*
 * Robolectric tests that drive MainActivity as a user would. start() builds a fresh activity.
 * Helpers idle the main looper, read the cards that are laid out, and tap a card's overflow popup
 * to pick a menu item. The effects are checked in the default SharedPreferences set "favoritos",
 * files in the public Downloads folder, the content resolver's recorded statements,
 * Settings.System and the MediaPlayer shadows. favouritesAre must run before start(), because the
 * cards reflect the stored favourites only when a new activity is built. Images load through Glide
 * off the main thread, so shows() polls for them and compares each image's centre colour.
 */
package com.dorlero.fernanfloo2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Native graphics mode makes Canvas and Bitmap draw real pixels, which the colour checks in
 * shows() depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Replaced on every start(); helpers always read the latest activity and its list.
     */
    private MainActivity activity;
    private RecyclerView list;

    /** Glide outlives a test; a load whose result the last test's looper reset dropped would never finish here. */
    @Before
    public void freshGlide() throws Exception {
        // tearDown is not public, so it is reached by reflection. It is invoked with a null
        // receiver because it is static.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
    }

    @Test
    public void startShowsOneCardPerSoundInAssetOrder() {
        start();
        // Titles are the asset names without ".mp3" and with spaces for underscores, e.g.
        // doble_pitido.mp3 gives "doble pitido". Without favourites they keep asset order.
        assertEquals(Arrays.asList("doble pitido", "pitido", "tono agudo", "tono grave"), titles());
    }

    @Test
    public void tapPlaysTheCardsSoundAndASecondTapReleasesTheFirstPlayer() throws Exception {
        // The host's part: Robolectric's player is told every source exists, and names a
        // descriptor source by its offset in the apk, which differs for each asset.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Each descriptor source becomes its offset string. source() builds the same string, so an
        // assertion can tell which asset a player was given.
        DataSource.setFileDescriptorTransform((fd, offset) -> String.valueOf(offset));
        start();
        AlbumsAdapter adapter = (AlbumsAdapter) list.getAdapter();

        card("pitido").findViewById(R.id.thumbnail).performClick();
        // The adapter keeps the current player in its mp field.
        MediaPlayer first = adapter.mp;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
        assertEquals(source("pitido.mp3"), shadowOf(first).getDataSource());

        card("tono grave").findViewById(R.id.thumbnail).performClick();
        // END is the state after release(), so the second tap released the first player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // A new player is made for each tap rather than the first one being reused.
        assertNotSame(first, adapter.mp);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(adapter.mp).getState());
        assertEquals(source("tono_grave.mp3"), shadowOf(adapter.mp).getDataSource());
    }

    @Test
    public void addingAFavouriteStoresItAndListsItFirstWithTheStarAndTheOtherMenu() {
        start();
        pick("tono agudo", R.id.favs);

        // The stored value is the asset file name, not the title.
        assertEquals(new HashSet<String>(Arrays.asList("tono_agudo.mp3")), favourites());
        // The new favourite moves to the front; the rest keep asset order.
        assertEquals(Arrays.asList("tono agudo", "doble pitido", "pitido", "tono grave"), titles());
        assertTrue(shows(star("tono agudo"), R.drawable.btn_star_big_on));
        assertTrue(shows(star("pitido"), R.drawable.nada));
        // A favourite's menu offers favsno in place of favs, and the other three items follow in
        // the same order.
        assertEquals(Arrays.asList(R.id.favsno, R.id.compartir, R.id.ringtone, R.id.notificacion), menuIds(openMenu("tono agudo")));
    }

    @Test
    public void removingAFavouriteReturnsTheCardAmongTheOthers() {
        // Seeded before start() so that the list is built with both favourites.
        favouritesAre("pitido.mp3", "tono_grave.mp3");
        start();
        pick("tono grave", R.id.favsno);

        assertEquals(new HashSet<String>(Arrays.asList("pitido.mp3")), favourites());
        // The remaining favourite leads, and tono grave goes back to its asset position, last.
        assertEquals(Arrays.asList("pitido", "doble pitido", "tono agudo", "tono grave"), titles());
        assertTrue(shows(star("tono grave"), R.drawable.nada));
        assertEquals(Arrays.asList(R.id.favs, R.id.compartir, R.id.ringtone, R.id.notificacion), menuIds(openMenu("tono grave")));
    }

    @Test
    public void shareCopiesTheSoundToDownloadsAndOffersIt() throws Exception {
        start();
        pick("doble pitido", R.id.compartir);

        File copy = download("doble_pitido.mp3");
        assertArrayEquals(asset("doble_pitido.mp3"), Files.readAllBytes(copy.toPath()));
        // The share arrives as a chooser wrapping a SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mp3", send.getType());
        // The stream is a file Uri of the Downloads copy, not of the asset.
        assertEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void ringtoneRegistersTheCopyAndMakesItTheDefault() throws Exception {
        // Ringtone and notification differ only in the settings key and the MediaStore flag column
        // that should be true.
        setsDefault(R.id.ringtone, Settings.System.RINGTONE, MediaStore.Audio.Media.IS_RINGTONE);
    }

    @Test
    public void notificationRegistersTheCopyAndMakesItTheDefault() throws Exception {
        setsDefault(R.id.notificacion, Settings.System.NOTIFICATION_SOUND, MediaStore.Audio.Media.IS_NOTIFICATION);
    }

    @Test
    public void favouritesComeFirstWithTheStarAndCaraImagesRotate() {
        start();
        List<Integer> rotation = Arrays.asList(R.drawable.cara_1, R.drawable.cara_2, R.drawable.cara_3, R.drawable.cara_1);
        // With no favourites the images cycle cara_1, cara_2, cara_3 and wrap, so the fourth card
        // shows cara_1 again.
        assertEquals(rotation, thumbnails());

        // The set iterates pitido, then tono_agudo: the image index runs on over the sounds
        // scanned before each favourite and wraps, then the others restart at cara_1.
        favouritesAre("pitido.mp3", "tono_agudo.mp3");
        start();
        assertEquals(Arrays.asList("pitido", "tono agudo", "doble pitido", "tono grave"), titles());
        assertEquals(Arrays.asList(R.drawable.cara_2, R.drawable.cara_1, R.drawable.cara_1, R.drawable.cara_2), thumbnails());
        assertTrue(shows(star("pitido"), R.drawable.btn_star_big_on));
        assertTrue(shows(star("tono agudo"), R.drawable.btn_star_big_on));
        assertTrue(shows(star("doble pitido"), R.drawable.nada));
    }

    @Test
    public void aDuplicateAddAndAnUnknownRemovalChangeNothing() {
        start();
        AlbumsAdapter adapter = (AlbumsAdapter) list.getAdapter();
        // The listener is built directly with an asset name, bypassing the popup. RoboMenuItem
        // carries only the item id.
        adapter.new MyMenuItemClickListener("pitido.mp3").onMenuItemClick(new RoboMenuItem(R.id.favs));
        adapter.new MyMenuItemClickListener("pitido.mp3").onMenuItemClick(new RoboMenuItem(R.id.favs));
        adapter.new MyMenuItemClickListener("tono_grave.mp3").onMenuItemClick(new RoboMenuItem(R.id.favsno));
        // Runs the posted list updates before the checks read the cards.
        shadowOf(Looper.getMainLooper()).idle();

        // The repeated add leaves a single entry, and removing a name that was never stored leaves
        // the set unchanged.
        assertEquals(new HashSet<String>(Arrays.asList("pitido.mp3")), favourites());
        // The single favourite still moves to the front.
        assertEquals(Arrays.asList("pitido", "doble pitido", "tono agudo", "tono grave"), titles());
    }

    @Test
    public void ringtoneAndNotificationWithoutTheSoundShowTheToastAndSetNothing() {
        start();
        AlbumsAdapter adapter = (AlbumsAdapter) list.getAdapter();
        String message = "Necesita aceptar los permisos y permitir editar los ringtones!";
        for (int item : new int[]{R.id.ringtone, R.id.notificacion}) {
            // Cleared on each pass so that each item's toast is checked on its own.
            ShadowToast.reset();
            // "falta.mp3" names none of the four assets, so there is no sound to copy.
            adapter.new MyMenuItemClickListener("falta.mp3").onMenuItemClick(new RoboMenuItem(item));
            assertEquals(message, ShadowToast.getTextOfLatestToast());
        }
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        // Neither item added a MediaStore row.
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }

    /**
     * Picks the item on tono agudo. It expects the Downloads copy, then a delete of rows whose
     * DATA is the copy's path, then an insert at the same Uri. Only the requested flag may be
     * true, and the setting must point at the inserted row.
     */
    private void setsDefault(int item, String setting, String flag) throws Exception {
        start();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        pick("tono agudo", item);

        File copy = download("tono_agudo.mp3");
        assertArrayEquals(asset("tono_agudo.mp3"), Files.readAllBytes(copy.toPath()));
        // Takes the first delete the resolver recorded; the test has made none before.
        ShadowContentResolver.DeleteStatement delete = resolver.getDeleteStatements().get(0);
        assertArrayEquals(new String[]{copy.getAbsolutePath()}, delete.getSelectionArgs());
        assertEquals(MediaStore.MediaColumns.DATA + "=?", delete.getWhere());
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(delete.getUri(), insert.getUri());
        ContentValues values = insert.getContentValues();
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        for (String column : new String[]{MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_MUSIC}) {
            // The column name is the failure message, so a mismatch shows which flag was wrong.
            assertEquals(column, column.equals(flag), values.getAsBoolean(column));
        }
        // The host's resolver numbers the rows it inserts from 1.
        assertEquals(insert.getUri() + "/1", Settings.System.getString(activity.getContentResolver(), setting));
    }

    private void start() {
        // setup() takes the activity through create, start, resume and becoming visible. Each call
        // gives a new instance with a new list.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    private void favouritesAre(String... names) {
        // commit() writes before returning, so the next start() reads the seeded set. The
        // application and the activity share the default preferences file.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("favoritos", new HashSet<String>(Arrays.asList(names))).commit();
    }

    private HashSet<String> favourites() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Precondition: the key must already be stored, since a null result cannot be copied into
        // a HashSet. The copy keeps callers off the set the preferences returned.
        return new HashSet<String>(prefs.getStringSet("favoritos", null));
    }

    private List<String> titles() {
        // Only laid-out children are read, so every card must fit in the visible grid.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private View card(String title) {
        int position = titles().indexOf(title);
        // indexOf gives -1 for a missing title; the title becomes the failure message.
        assertTrue(title, position >= 0);
        return list.getChildAt(position);
    }

    /** Opens the card's menu as a user does: a tap on its overflow control. */
    private ListView openMenu(String title) {
        card(title).findViewById(R.id.overflow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup menu's content is a ListView of its MenuItems.
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private List<Integer> menuIds(ListView menu) {
        ListAdapter items = menu.getAdapter();
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < items.getCount(); i++) {
            ids.add(((MenuItem) items.getItem(i)).getItemId());
        }
        return ids;
    }

    private void pick(String title, int itemId) {
        ListView menu = openMenu(title);
        int position = menuIds(menu).indexOf(itemId);
        // The row view is built just to be passed along. performItemClick returns true only when a
        // click listener handled it, which the assertion needs.
        assertTrue(menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ImageView star(String title) {
        return (ImageView) card(title).findViewById(R.id.star);
    }

    private List<Integer> thumbnails() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> shown = new ArrayList<Integer>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView thumbnail = (ImageView) list.getChildAt(i).findViewById(R.id.thumbnail);
            for (int cara : new int[]{R.drawable.cara_1, R.drawable.cara_2, R.drawable.cara_3}) {
                if (shows(thumbnail, cara)) {
                    shown.add(cara);
                }
            }
        }
        return shown;
    }

    /** Glide loads off the main thread: waits for the image, then compares its centre colour. */
    private boolean shows(ImageView view, int drawableId) {
        // Polls up to 250 times with 20 ms sleeps, about five seconds, idling the looper so that
        // Glide's posted result can be set.
        for (int i = 0; i < 250 && view.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        Drawable shown = view.getDrawable();
        assertNotNull("no image loaded", shown);
        Bitmap bitmap = Bitmap.createBitmap(shown.getIntrinsicWidth(), shown.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        shown.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        shown.draw(new Canvas(bitmap));
        Bitmap expected = BitmapFactory.decodeResource(activity.getResources(), drawableId);
        // Only the centre pixel of each image is compared.
        int got = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        int want = expected.getPixel(expected.getWidth() / 2, expected.getHeight() / 2);
        // Glide's disk cache keeps opaque images as JPEG, which shifts a colour slightly.
        return Math.abs(Color.red(got) - Color.red(want)) + Math.abs(Color.green(got) - Color.green(want))
                + Math.abs(Color.blue(got) - Color.blue(want)) < 16;
    }

    private DataSource source(String asset) throws Exception {
        // Same offset string that the transform in the playback test produces.
        return DataSource.toDataSource(String.valueOf(activity.getAssets().openFd(asset).getStartOffset()));
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = activity.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    private File download(String name) {
        // Fails unless the copy exists as a regular file in the public Downloads folder.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        assertTrue(copy.isFile());
        return copy;
    }
}
