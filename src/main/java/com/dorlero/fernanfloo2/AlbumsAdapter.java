/*
 * Builds the card list of a sound board and handles taps on its cards. prepareAlbums fills the
 * shared album list by pairing every .mp3 file in the assets root with drawables named cara_1,
 * cara_2 and so on, favorites first, and onBindViewHolder shows each entry. Tapping a thumbnail
 * plays its sound through the one MediaPlayer the adapter holds. The overflow popup adds or
 * removes favorites in the default SharedPreferences under "favoritos" and then rebuilds the list.
 * It can also copy the asset into the public Downloads folder to share it or to register it in
 * MediaStore as the default ringtone or notification sound.
 */
package com.dorlero.fernanfloo2;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

    /**
     * Adaptador
     */
    public class AlbumsAdapter extends RecyclerView.Adapter<AlbumsAdapter.MyViewHolder> {

        public String path;
        public String exStoragePath;
        public MediaPlayer mp;
        InterstitialAd mInterstitialAd;



        private Context mContext;
        private List<Album> albumList;





        /**
         * Caches the views of one album_card row and, in sonido, the asset file name of the sound
         * currently bound to that row.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView title, count;
            public ImageView thumbnail, overflow;
            /**
             * Overwritten on every bind, so the click listeners, which read it when tapped, always
             * use the row's current sound even after the holder is recycled.
             */
            public String sonido;
            public ImageView star;

            public MyViewHolder(View view) {
                super(view);
                title = (TextView) view.findViewById(R.id.title);
                thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                overflow = (ImageView) view.findViewById(R.id.overflow);
                sonido = "";
                star = (ImageView) view.findViewById(R.id.star);
            }
        }


        /**
         * Keeps the caller's list itself, so prepareAlbums clearing and refilling albumList also
         * changes the list the caller holds.
         */
        public AlbumsAdapter(Context mContext, List<Album> albumList) {
            this.mContext = mContext;
            this.albumList = albumList;

        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.album_card, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // Favorites are built with numOfSongs 2 and other sounds with 1 in prepareAlbums, so
            // that value drives both the star icon and the popup menu.
            Album album = albumList.get(position);
            holder.title.setText(album.getName());
            holder.sonido = album.getsonido();
            // Copied into a final local so the overflow listener can use it. The value stays the
            // one from this bind.
            final int tipoimagen = album.getNumOfSongs();

            // loading album cover using Glide library
            Glide.with(mContext).load(album.getThumbnail()).into(holder.thumbnail);

            // Only favorites (value 2) get the big star. Other rows load R.drawable.nada, so a
            // recycled holder does not keep a previous row's star.
            if (album.getNumOfSongs() == 2) {
                Glide.with(mContext).load(R.drawable.btn_star_big_on).into(holder.star);

            } else {
                Glide.with(mContext).load(R.drawable.nada).into(holder.star);
            }


            holder.overflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads holder.sonido when the click happens rather than when the listener was
                    // created.
                    showPopupMenu(holder.overflow, holder.sonido, tipoimagen);
                }
            });

            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        // Stops and releases any sound already playing, so tapping quickly across
                        // cards never leaves two players running.
                        stopPlaying();
                        mp = new MediaPlayer();
                        // Opens the asset as a file descriptor range within the APK. If the asset
                        // cannot be opened this way, the exception is caught below and nothing
                        // plays.
                        AssetFileDescriptor afd = mContext.getAssets().openFd(holder.sonido);
                        mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        // MediaPlayer has already taken the descriptor range, so the asset
                        // descriptor can be closed before prepare.
                        afd.close();
                        // Synchronous prepare: the tap handler blocks until the sound is ready,
                        // then starts it.
                        mp.prepare();
                        mp.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Showing popup menu when tapping on 3 dots
         */
        private void showPopupMenu(View view, String sonido, int tipoimagen) {
            // inflate menu
            PopupMenu popup = new PopupMenu(mContext, view);
            MenuInflater inflater = popup.getMenuInflater();

            // Favorite rows (value 2) get menu_album2 and all other rows get menu_album, so each
            // kind of row can offer different actions.
            if (tipoimagen == 2) {
                inflater.inflate(R.menu.menu_album2, popup.getMenu());
            } else {
                inflater.inflate(R.menu.menu_album, popup.getMenu());
            }

            // Each popup gets its own listener bound to the sound name of the row that opened it.
            popup.setOnMenuItemClickListener(new MyMenuItemClickListener(sonido));
            popup.show();
        }

        /**
         * Click listener for popup menu items
         */
        class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

            /**
             * Asset file name that every menu action works on. It is used both as the asset to
             * open and as the file name in Downloads.
             */
            String sonidoCompartir;

            public MyMenuItemClickListener(String sonido) {
                this.sonidoCompartir = sonido;
            }

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                InputStream in = null;
                FileOutputStream fout = null;

                switch (menuItem.getItemId()) {
                    case R.id.favs:

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                        // Returns null when no favorite has ever been saved. That case starts from
                        // an empty list.
                        Set<String> st = prefs.getStringSet("favoritos", null);
                        List<String> aux;

                        if (st != null) {
                            aux = new ArrayList<String>(st);
                        } else {
                            aux = new ArrayList<String>();
                        }

                        aux.add(sonidoCompartir);

                        SharedPreferences.Editor edit = prefs.edit();
                        // Writes a new set instead of changing the one getStringSet returned.
                        // Duplicates collapse here, so favoriting an already-favorite sound leaves
                        // one entry.
                        Set<String> setAux = new HashSet<String>();
                        setAux.addAll(aux);
                        edit.putStringSet("favoritos", setAux);
                        // commit writes synchronously, so prepareAlbums below reads the updated
                        // favorites.
                        edit.commit();

                        // Rebuilds the whole list so the new favorite moves to the top with a
                        // star.
                        albumList.clear();
                        prepareAlbums();


                        return true;

                    case R.id.compartir:

                        AssetManager assets = mContext.getAssets();
                        try {
                            in = assets.open(sonidoCompartir);
                            // Copies into the public Downloads folder under the asset's own name.
                            // Any earlier copy with that name is overwritten.
                            String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                            fout = new FileOutputStream(new File(dirPath + "/" + sonidoCompartir));


                            byte[] buffer = new byte[1024];
                            int read;
                            // Copies in 1 KB chunks until read returns -1. Only the bytes actually
                            // read are written, so the last partial chunk is not padded.
                            while ((read = in.read(buffer, 0, buffer.length)) != -1) {

                                fout.write(buffer, 0, read);
                            }
                            // Shares a file Uri to the copy, not the asset, because other apps
                            // cannot read this app's assets.
                            Uri myUri = Uri.fromFile(new File(dirPath + "/" + sonidoCompartir));
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("audio/mp3");
                            share.putExtra(Intent.EXTRA_STREAM, myUri);
                            mContext.startActivity(Intent.createChooser(share, "Share Sound File"));

                        } catch (FileNotFoundException fnfe1) {
                            fnfe1.printStackTrace();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        } finally {
                            // Both streams are closed here whether the copy succeeded or failed,
                            // each in its own try so a failure closing one still closes the other.
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (fout != null) {
                                try {
                                    fout.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        return true;
                    case R.id.ringtone:

                        AssetManager ams = mContext.getAssets();
                        try {
                            // Same copy-to-Downloads step as sharing. The copy must exist before
                            // MediaStore can index its path.
                            InputStream inp = ams.open(sonidoCompartir);
                            String dirPathp = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

                            FileOutputStream foutp = new FileOutputStream(new File(dirPathp + "/" + sonidoCompartir));


                            byte[] buffer = new byte[1024];
                            int read;
                            while ((read = inp.read(buffer, 0, buffer.length)) != -1) {

                                foutp.write(buffer, 0, read);
                            }
                            inp.close();
                            foutp.close();

                            File k = new File(dirPathp + "/" + sonidoCompartir);


                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
                            values.put(MediaStore.MediaColumns.TITLE, sonidoCompartir);
                            values.put(MediaStore.MediaColumns.SIZE, 215454);
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                            values.put(MediaStore.Audio.Media.DURATION, 230);
                            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                            values.put(MediaStore.Audio.Media.IS_ALARM, false);
                            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                            Uri uri = MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath());

                            // Removes any MediaStore row already pointing at this path, so
                            // repeated use replaces the entry instead of inserting a duplicate.
                            mContext.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{k.getAbsolutePath()});

                            Uri newUri = mContext.getContentResolver().insert(uri, values);

                            System.out.println("uri==" + uri);
                            // Makes the newly inserted entry the system's default ringtone.
                            RingtoneManager.setActualDefaultRingtoneUri(mContext.getApplicationContext(), RingtoneManager.TYPE_RINGTONE, newUri);

                        } catch (Exception a) {
                            // Any failure in the copy, the MediaStore calls or the ringtone
                            // setting ends here and shows only this toast.
                            Toast.makeText(mContext, "Necesita aceptar los permisos y permitir editar los ringtones!", Toast.LENGTH_SHORT).show();
                        }
                        return true;

                    // Mirrors the ringtone case step for step; only the flags and the
                    // RingtoneManager type differ.
                    case R.id.notificacion:

                        AssetManager amsd = mContext.getAssets();
                        try {
                            InputStream notiss = amsd.open(sonidoCompartir);
                            String pathNotis = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

                            FileOutputStream foutp = new FileOutputStream(new File(pathNotis + "/" + sonidoCompartir));


                            byte[] buffer = new byte[1024];
                            int read;
                            while ((read = notiss.read(buffer, 0, buffer.length)) != -1) {

                                foutp.write(buffer, 0, read);
                            }
                            notiss.close();
                            foutp.close();

                            File k = new File(pathNotis + "/" + sonidoCompartir);


                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
                            values.put(MediaStore.MediaColumns.TITLE, sonidoCompartir);
                            values.put(MediaStore.MediaColumns.SIZE, 215454);
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                            values.put(MediaStore.Audio.Media.DURATION, 230);
                            // IS_NOTIFICATION is true and IS_RINGTONE is false here, the reverse
                            // of the ringtone case.
                            values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                            values.put(MediaStore.Audio.Media.IS_ALARM, false);
                            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                            Uri uri = MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath());

                            mContext.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{k.getAbsolutePath()});

                            Uri newUri = mContext.getContentResolver().insert(uri, values);

                            System.out.println("uri==" + uri);
                            RingtoneManager.setActualDefaultRingtoneUri(mContext.getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION, newUri);

                        } catch (Exception a) {
                            Toast.makeText(mContext, "Necesita aceptar los permisos y permitir editar los ringtones!", Toast.LENGTH_SHORT).show();
                        }

                        return true;


                    case R.id.favsno:

                        SharedPreferences prefsno = PreferenceManager.getDefaultSharedPreferences(mContext);
                        Set<String> stno = prefsno.getStringSet("favoritos", null);
                        List<String> auxno;

                        if (stno != null) {
                            auxno = new ArrayList<String>(stno);
                        } else {
                            auxno = new ArrayList<String>();
                        }

                        // Removing a name that is not in the list does nothing, and the rest of
                        // the favorites are saved back unchanged.
                        auxno.remove(sonidoCompartir);

                        SharedPreferences.Editor editno = prefsno.edit();
                        Set<String> setAuxno = new HashSet<String>();
                        setAuxno.addAll(auxno);
                        editno.putStringSet("favoritos", setAuxno);
                        editno.commit();

                        // Rebuilds the list so the sound drops out of the favorites at the top.
                        albumList.clear();
                        prepareAlbums();

                        return true;

                    default:
                }


                // Reached by the default branch: ids not handled above report the click as not
                // consumed.
                return false;
            }
        }

        @Override
        public int getItemCount() {
            return albumList.size();
        }

        /**
         * Releases the shared player and nulls it, so the next call does nothing until a new
         * player is created.
         */
        private void stopPlaying() {
            if (mp != null) {
                mp.stop();
                mp.release();
                mp = null;
            }
        }

        /**
         * Appends to albumList; callers clear it first. Favorites come first, then the remaining
         * sounds, and each row gets an image by cycling through the drawables.
         */
        void prepareAlbums() {

            /**
             * Llenar array de imagenes con el recurso
             */
            int imgnum = 1;
            ArrayList<Integer> images = new ArrayList();
            int resID;
            // Probes cara_1, cara_2, and so on until getIdentifier returns 0. For example, if
            // cara_1 to cara_3 exist, images holds 3 ids and the loop ends after the probe for
            // cara_4.
            do {
                resID = mContext.getResources().getIdentifier("cara_"+imgnum , "drawable", mContext.getPackageName());
                if(resID!=0){ images.add(resID); }
                imgnum=imgnum+1;
            } while (resID!=0);

            /**
             * Llenar array con sonidos
             */
            int totalImagenes = images.size();
            // Last valid index into images, used to wrap the image cursor j back to 0.
            int largo = totalImagenes-1;
            ArrayList<String> sonidos = new ArrayList<String>();
            try {
                AssetManager assetManager = mContext.getApplicationContext().getAssets();
                // Lists only the root of the assets and keeps names ending in .mp3. An exception
                // is swallowed and leaves the list empty or partial.
                for (String file : assetManager.list("")) {
                    if (file.endsWith(".mp3")) {
                        sonidos.add(file);
                    }
                }
            } catch (Exception e) {
            }

            /**
             * Asociar los sonidos a las imagenes por orden de aparicion
             */

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            Set<String> st = prefs.getStringSet("favoritos", null);
            List<String> aux;

            if (st != null) {
                aux = new ArrayList<String>(st);
            } else {
                aux = new ArrayList<String>();
            }

            int j = 0;
            // Keeps favorites in the preference set's iteration order. j is not reset between
            // favorites, and it advances once for each non-matching sound compared. On a match it
            // breaks before advancing, so the image a favorite gets depends on where its sound
            // sits in the asset list.
            for (String sound : aux) {
                for (String sonidoi : sonidos) {
                    if (sound.equals(sonidoi)) {

                        // Title comes from the file name: for example, "hola_mundo.mp3" becomes
                        // "hola mundo". Value 2 marks the entry as a favorite.
                        Album alb = new Album(sonidoi.replace("_"," ").replace(".mp3",""), 2, images.get(j), sonidoi);
                        albumList.add(alb);
                        break;
                    }

                    // Wraps with 3 images (largo 2): j runs 0, 1, 2, 0, 1, and so on.
                    if (j == largo) {
                        j = 0;
                    } else {
                        j = j + 1;
                    }
                }
            }


            // Drops the saved favorites from the sound list so they are not added a second time as
            // plain entries. A saved name with no matching asset is simply skipped.
            for (String sound : aux) {
                sonidos.remove(sound);
            }

            // The non-favorite rows restart the image cycle at the first drawable.
            j=0;
            for (String sonidoi : sonidos) {


                // Value 1 gives a plain row: no star, and the popup uses menu_album.
                Album alb = new Album(sonidoi.replace("_"," ").replace(".mp3",""), 1, images.get(j), sonidoi);
                albumList.add(alb);


                if (j == largo) {
                    j = 0;
                } else {
                    j = j + 1;
                }
            }


            // Redraws every row, because the list was both cleared and refilled.
            notifyDataSetChanged();

        }

    }
