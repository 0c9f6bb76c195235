/*
 * Shows a list of files as RecyclerView rows, each a padded TextView holding the file name. A tap
 * on a row passes that row's File to the listener set with setOnClick; with no listener the tap
 * does nothing. The list is kept by reference, so changes to it show only once the adapter is
 * notified.
 */
package com.ralvinix.qekoanki;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.VH> {

    private List<File> list;
    private OnClickListener listener;

    public interface OnClickListener {
        void onClick(File file);
    }

    public MediaAdapter(List<File> list) {
        this.list = list;
    }

    public void setOnClick(OnClickListener l) {
        listener = l;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int type) {
        TextView tv = new TextView(parent.getContext());
        tv.setPadding(32, 32, 32, 32);
        tv.setTextSize(18);
        return new VH(tv);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        File f = list.get(position);
        holder.tv.setText(f.getName());
        // The listener field is read at tap time, so setOnClick still takes effect for rows bound
        // earlier.
        holder.tv.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(f);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView tv;

        VH(View v) {
            super(v);
            tv = (TextView) v;
        }
    }
}
