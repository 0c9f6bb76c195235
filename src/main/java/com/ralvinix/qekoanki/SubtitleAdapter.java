/*
 * Shows the text of each SubtitleItem as one padded TextView row in a RecyclerView, with no click
 * handling. Rows are created and bound the usual way, by position in the list.
 */
package com.ralvinix.qekoanki;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvinix.qekoanki.model.SubtitleItem;

import java.util.List;

class SubtitleAdapter extends RecyclerView.Adapter<SubtitleAdapter.VH> {
    /**
     * Only the reference is final; the caller may change the list's contents, but must then notify
     * the adapter.
     */
    private final List<SubtitleItem> data;

    SubtitleAdapter(List<SubtitleItem> data) {
        this.data = data;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView tv = new TextView(parent.getContext());
        tv.setPadding(24,24,24,24);
        return new VH(tv);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.tv.setText(data.get(position).text);
    }

    @Override public int getItemCount() { return data.size(); }

    static class VH extends RecyclerView.ViewHolder {
        TextView tv;
        VH(View v) { super(v); tv = (TextView) v; }
    }
}
