/*
 * Binds State items to list rows. Each row is inflated from the given layout, gets its thumbnail
 * loaded by Glide, shows its timestamp in Unix seconds as a local date and time, shows its URL as
 * text and gets a badge if it is marked fresh.
 */
package com.gallebex.gallebex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class StateAdapter extends ArrayAdapter<State> {
    private LayoutInflater inflater;
    private int layout;
    private List<State> states;
    private Context context;

    public StateAdapter(Context context, int resource, List<State> states) {
        super(context, resource, states);
        this.context = context;
        this.states = states;
        this.layout = resource;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = inflater.inflate(this.layout, parent, false);
        ImageView imgView = view.findViewById(R.id.image);
        TextView dateView = view.findViewById(R.id.date);
        TextView urlView = view.findViewById(R.id.urlimage);
        ImageView imgfresh = view.findViewById(R.id.fresh);

        State state = states.get(position);

        Glide.with(context)
                .load(state.getImage())
                .placeholder(R.drawable.waiting)
                .into(imgView);

        // The date string must hold whole seconds since the epoch: 1500000000 becomes
        // 1500000000000 ms before formatting, and a value that is not a number throws
        // NumberFormatException.
        long unixSeconds = Long.parseLong(state.getDate());
        Date date = new Date(unixSeconds*1000L); // conversion unix to date
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = sdf.format(date);

        // Nothing clears the badge on rows that are not fresh; this works because every call
        // inflates a new row view.
        if (state.getFresh() == true) {
            Glide.with(context)
                    .load(R.drawable.fresh)
                    .into(imgfresh);
        }

        dateView.setText(formattedDate);
        urlView.setText(state.getUrlimage());
        return view;
    }
}
