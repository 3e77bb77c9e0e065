/*
 * Lists PDF size names and marks the row whose index is stored under the key "position" in the
 * "MyPREFERENCES" file. A tap stores the tapped index, rebinds every row so the highlight moves,
 * then reports the index to the listener. The preferences field is assigned in onCreateViewHolder,
 * which runs before any bind that reads it.
 */
package com.elvotia.app.activity.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elvotia.app.model.PDFSize;

import java.util.ArrayList;

import pub.devrel.easypermissions.R;

/**
 * Highlights the row whose index is stored as "position" in "MyPREFERENCES".
 */
public class PDFSizeAdapter extends RecyclerView.Adapter<PDFSizeAdapter.sizeHolder> {

    private Context context;
    private ArrayList<PDFSize> sizes;
    public positionClick listener;
    /**
     * Null until the first view holder is created.
     */
    public SharedPreferences sharedPreferences;

    /**
     * Receives the tapped row's index.
     */
    public interface positionClick{
        void sizeClick(int position);
    }

    public class sizeHolder extends RecyclerView.ViewHolder{

        public TextView sizeText;

        public sizeHolder(@NonNull View itemView) {
            super(itemView);
            // The imported R is the easypermissions one, so the app's view IDs are named in full.
            sizeText=itemView.findViewById(com.syrivo.document.scanner.R.id.txtSize);
        }

    }
    public PDFSizeAdapter(Context context, ArrayList<PDFSize> sizes, positionClick position) {
        this.context=context;
        this.sizes=sizes;
        this.listener=position;
    }

    @Override
    public int getItemCount() {
        return sizes.size();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onBindViewHolder(@NonNull final sizeHolder holder, final int position) {

        // Each row shows the text from getSize().
        holder.sizeText.setText(sizes.get(position).getSize());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("Position","onClick: position ==> " + position);
                // The index is committed before the rebind so that every row bound next reads the
                // new value.
                SharedPreferences.Editor editor= sharedPreferences.edit();
                editor.putInt("position", position);
                editor.commit();
                // A full rebind recolors every row, clearing the previous highlight.
                notifyDataSetChanged();
                if (listener != null){
                    listener.sizeClick(position);
                }
            }
        });
        try {
            // With no stored value the index reads as 0, so the first row is highlighted; for
            // example, a stored 2 highlights only row 2.
            if (sharedPreferences.getInt("position", 0)==position)
            {
                // Up to API level M the color is read through ContextCompat; later versions call
                // Context.getColor.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    holder.sizeText.setTextColor(ContextCompat.getColor(context,R.color.colorPrimaryDark));
                } else {
                    holder.sizeText.setTextColor(context.getColor(R.color.colorPrimaryDark));
                }
            }
            else {
                // Every other row is set to white, so a recycled holder never keeps the highlight
                // color.
                holder.sizeText.setTextColor(Color.parseColor("#ffffff"));
            }
        }catch (Exception e){
            // On an exception the row keeps whatever color its holder had before.
            e.printStackTrace();
        }

    }

    @NonNull
    @Override
    public sizeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View Sizes= LayoutInflater.from(context).inflate(com.syrivo.document.scanner.R.layout.list_item_pdf_size,parent,false);
        // Runs for each new holder and assigns the same preferences file every time.
        sharedPreferences= context.getSharedPreferences("MyPREFERENCES",Context.MODE_PRIVATE);
        return new sizeHolder(Sizes);
    }
}
