/*
 * Shows a list of video files as RecyclerView rows, each row displaying the file's name. The
 * adapter reads the list passed to its constructor directly, so the row count follows that list. A
 * click on a row hands that row's File to the listener set through setOnClick.
 */
package com.ralvinix.qekoanki.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvinix.qekoanki.R;

import java.io.File;
import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VH> {

    private final Context context;
    private final List<File> videoList;
    /**
     * Stays null until setOnClick is called, and clicks before then are ignored.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onClick(File file);
    }

    public VideoListAdapter(Context context, List<File> videoList) {
        this.context = context;
        this.videoList = videoList;
    }

    public void setOnClick(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_video, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        File file = videoList.get(position);
        holder.title.setText(file.getName());
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onClick(file);
        });
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView title;
        public VH(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.videoTitle);
        }
    }
}
