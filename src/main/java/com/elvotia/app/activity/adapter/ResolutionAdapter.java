/*
 * Lists camera resolutions as "width X height" rows and marks the one equal to the picture size
 * saved in PSSettings. Rows are compared with the saved width and height on every bind. A tap
 * rebinds all rows and passes the tapped index to the listener.
 */
package com.elvotia.app.activity.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elvotia.app.PSSettings;
import com.syrivo.document.scanner.R;

import io.fotoapparat.parameter.Resolution;

import java.util.ArrayList;

public class ResolutionAdapter extends RecyclerView.Adapter<ResolutionAdapter.resolutionHolder> {

    private Context context;
    private ArrayList<Resolution> arrayList;
    /**
     * Receives the tapped row's index; it may be null.
     */
    public positionClick listener;

    /**
     * Reports the index of the tapped resolution row.
     */
    public interface positionClick{
        void resolutionClick(int position);
    }

    public class resolutionHolder extends RecyclerView.ViewHolder{
        public TextView resolutionText;
        public resolutionHolder(@NonNull View itemView) {
            super(itemView);
            resolutionText = itemView.findViewById(R.id.txtResolution);
        }
    }

    public ResolutionAdapter(Context context, ArrayList<Resolution> sizes, positionClick position) {
        this.context=context;
        this.arrayList=sizes;
        this.listener=position;
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final resolutionHolder holder, final int position) {
        Log.e("adapter","onBindViewHolder: Width " + arrayList.get(position).width);
        Log.e("adapter","onBindViewHolder: Height" + arrayList.get(position).height);
        // For example, a 1920 by 1080 resolution shows "1920 X 1080".
        holder.resolutionText.setText(arrayList.get(position).width + " X " + arrayList.get(position).height);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index was captured when the row was bound.
                Log.e("Position","onClick: position ==> " + position);
                // The listener saves the tapped size; the full rebind that follows moves the
                // green, larger-text style to its row.
                notifyDataSetChanged();
                // Without a listener a tap only rebinds the rows.
                if (listener != null){
                    listener.resolutionClick(position);
                }
            }
        });

            // The row of the saved picture size is styled as selected; when no row has that size,
            // none is. Each branch sets both color and size so recycled holders never keep the
            // other state (16 sp selected, 12 sp otherwise).
            if (arrayList.get(position).width == PSSettings.sharedInstance().selectCustomCameraPictureResWidth
                    && arrayList.get(position).height == PSSettings.sharedInstance().selectCustomCameraPictureResHeight)
            {
                // Width and height must both match; with 1920 by 1080 saved, a 1920 by 1440 row
                // stays unmarked.
                holder.resolutionText.setTextColor(context.getResources().getColor(R.color.green));
                holder.resolutionText.setTextSize(16);
            }
            else {
                // Unmarked rows get a grey color.
                holder.resolutionText.setTextColor(Color.parseColor("#6b696a"));
                holder.resolutionText.setTextSize(12);
            }
    }

    @NonNull
    @Override
    public resolutionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row layout holds the txtResolution text view that the holder looks up.
        View resolutions= LayoutInflater.from(context).inflate(R.layout.list_item_resolution,parent,false);
        return new resolutionHolder(resolutions);
    }
}
