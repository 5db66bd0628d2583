/*
 * Shows a grid of labels from a string array resource and opens what a tapped label stands for.
 * onCreate gives the list a column grid layout and an EntryAdapter. Each EntryHolder the adapter
 * makes listens for clicks on its own label and passes its adapter position to open, which starts
 * one of two player activities or runs the store link.
 */
package com.dranenex.rayyanstudio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher screen: one entry each for the two audio players and the store link.
 */
public class DashboardActivity extends Activity {
    /** The preferred column count; the grid adapts it to the screen. */
    static final int COLUMNS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        DetachingRecyclerView list = (DetachingRecyclerView) findViewById(R.id.dashboard_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        list.setAdapter(new EntryAdapter());
    }

    /** Opens the entry at the position: the two players, then the store link. */
    void open(int position) {
        // Entries are matched by position alone: 0 and 1 open the players, and any other position
        // runs the store link, so the array's order must follow this chain.
        if (position == 0) startActivity(new Intent(this, Audioplayer_1602556541_8754ce83a2.class));
        else if (position == 1) startActivity(new Intent(this, Audioplayer_1602556543_9025978937.class));
        else new GooglePlayMarketLink().runIntent(this);
    }

    final class EntryAdapter extends RecyclerView.Adapter<EntryHolder> {
        /**
         * Read once when the adapter is built, which needs the activity's resources, so the
         * adapter is made in onCreate; the array's length is the item count.
         */
        private final String[] entries = getResources().getStringArray(R.array.dashboard_entries);

        @Override
        public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The item layout's root must be a TextView, because the inflated view is cast to one;
            // attachToRoot is false because RecyclerView attaches the view itself.
            return new EntryHolder((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_item, parent, false));
        }

        @Override
        public void onBindViewHolder(EntryHolder holder, int position) {
            holder.label.setText(entries[position]);
        }

        @Override
        public int getItemCount() {
            return entries.length;
        }
    }

    final class EntryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView label;

        EntryHolder(TextView label) {
            super(label);
            this.label = label;
            // The holder is its own click listener, so each label is wired once when the holder is
            // made, and rebinding only changes the text.
            label.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, not kept from binding, so a recycled holder
            // opens the entry it now shows.
            open(getAdapterPosition());
        }
    }
}
