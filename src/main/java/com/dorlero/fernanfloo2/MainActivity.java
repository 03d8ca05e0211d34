/*
 * Builds the main screen. It puts a two-column grid layout and an AlbumsAdapter on the
 * RecyclerView, then has the adapter prepare its albums.
 */
package com.dorlero.fernanfloo2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: a two-column grid of sound cards.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The same list object goes to the adapter, which starts out with no albums.
        List<Album> albumList = new ArrayList<Album>();
        AlbumsAdapter adapter = new AlbumsAdapter(this, albumList);
        // Span count 2 puts two cards in each row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);
        // Called last, once the adapter is attached. The tests see one card per asset right after
        // start.
        adapter.prepareAlbums();
    }
}
