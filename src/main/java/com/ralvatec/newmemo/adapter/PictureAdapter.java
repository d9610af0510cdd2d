package com.ralvatec.newmemo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.activity.CreateUpdateNoteActivity;
import com.ralvatec.newmemo.fragment.PictureFragment;
import com.ralvatec.newmemo.model.MemoPictureJoin;
import com.ralvatec.newmemo.model.Picture;
import com.ralvatec.newmemo.util.Utils;
import com.afollestad.materialdialogs.MaterialDialog;
import com.orm.SugarRecord;
import com.squareup.picasso.Picasso;
import com.stfalcon.imageviewer.StfalconImageViewer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a memo's pictures; deleting one also removes its join row for memoId when the picture has
 * an id.
 */
public class PictureAdapter extends RecyclerView.Adapter<PictureAdapter.PictureViewHolder> implements PictureItemClickListener {
    private final List<Picture> data;
    private final Long memoId;

    private final PictureFragment fragment;

    // For optimizing the adapter we use the view holder pattern.
    // Each item in the RecyclerView needs a view. And each view needs to find the
    // elements inside them (here the image element). So the ViewHolder pattern allows
    // to put on "cache" each View and the elements inside to reuse them and avoid to call findViewById
    // on this View (using inflate()).
    public static class PictureViewHolder extends RecyclerView.ViewHolder {

        final ImageView picture;
        final ImageView delete;

        /**
         * The click is reported with the holder's current adapter position, not the position it
         * was bound at.
         */
        public PictureViewHolder(View itemView, final PictureItemClickListener listener) {
            super(itemView);
            picture = itemView.findViewById(R.id.picture);
            delete = itemView.findViewById(R.id.deletepicture);
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClicked(v, getAdapterPosition());
                }
            });
        }
    }

    private Context context;

    // The constructor to initialize the data list of the adapter
    public PictureAdapter(List<Picture> data, final Long memoId, PictureFragment fragment) {
        this.data = data;
        this.memoId = memoId;
        this.fragment = fragment;
    }

    // The method called when the RecyclerView need to create a view
    // to display an item (in fact each RecyclerView need to:
    // create a view to display the item,
    // and a view holder to cache the item and access easily to the views inside it) !
    @Override
    public PictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Context is stored only here; dialogs and onItemClicked rely on it, so it stays null
        // until a holder is created.
        context = parent.getContext();
        // The item layout is picture_item_list.xml,
        // so we inflate this item and create a pictureViewHolder for this view.
        View photoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.picture_item_list, parent, false);
        return new PictureViewHolder(photoView, this);
    }

    // Called by the RecyclerView when it needs to update the data displayed
    // for a specific item using the PictureViewHolder (in parameter) of this item.
    @Override
    public void onBindViewHolder(final PictureViewHolder pictureViewHolder, int i) {
        // Uses the holder's live adapter position rather than i.
        final Picture picture = data.get(pictureViewHolder.getAdapterPosition());
        final File imgFile = new File(picture.getPictureName());
        if (imgFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            pictureViewHolder.picture.setImageBitmap(bitmap);
            pictureViewHolder.delete.setOnClickListener(view -> new MaterialDialog.Builder(context)
                    .titleColor(ContextCompat.getColor(context, Utils.colorMode(context)))
                    .contentColor(ContextCompat.getColor(context, Utils.colorMode(context)))
                    .limitIconToDefaultSize()
                    .title(context.getString(R.string.delete_picture))
                    .content(picture.getPictureName() + context.getString(R.string.dialog_note_image_remove))
                    .positiveText(context.getString(R.string.remove_button))
                    .negativeText(context.getString(R.string.cancel_button))
                    .onPositive((dialog1, which) -> {
                                // A null id skips the database deletes; the picture is still
                                // dropped from the fragment's temp list and from data.
                                if (data.get(pictureViewHolder.getAdapterPosition()).getId() != null) {
                                    String pictureId = String.valueOf(data.get(pictureViewHolder.getAdapterPosition()).getId());
                                    String memo = String.valueOf(memoId);
                                    SugarRecord.deleteAll(MemoPictureJoin.class, "PICTURE_ID = " + pictureId + " AND MEMO_ID = " + memo);
                                    SugarRecord.delete(data.get(pictureViewHolder.getAdapterPosition()));
                                }
                                // Must run before data.remove, since both look up the item at the
                                // current adapter position.
                                fragment.removePictureFromTempList(data.get(pictureViewHolder.getAdapterPosition()));
                                data.remove(data.get(pictureViewHolder.getAdapterPosition()));
                                notifyDataSetChanged();
                            }
                    ).show());
        } else {
            // The file is gone: the record goes now, and the row once the current layout is done,
            // since the list may not change while the RecyclerView binds.
            SugarRecord.delete(picture);
            new Handler(Looper.getMainLooper()).post(() -> {
                data.remove(picture);
                notifyDataSetChanged();
            });
        }
    }

    // Return the size of your data (invoked by the layout manager = RecyclerView) :
    // just the size of the picture list.
    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onItemClicked(View v, int position) {
        // From API level R the picture opens in the in-app viewer; older versions hand the file
        // URI to an ACTION_VIEW activity.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ArrayList<String> list = new ArrayList<>();
            list.add(data.get(position).getPictureName());
            new StfalconImageViewer.Builder<>(context, list, (imageView, image) -> Picasso.get().load(new File(image)).into(imageView)).show().setCurrentPosition(0);
        } else {
            // Flag is set before leaving for the external viewer.
            CreateUpdateNoteActivity.toViewPicture = true;
            Intent viewIntent = new Intent();
            viewIntent.setAction(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(Uri.fromFile(new File(data.get(position).getPictureName())), "image/*");
            context.startActivity(viewIntent);
        }
    }

    public void add(List<Picture> pictureList) {
        // Start index is taken before adding; with 3 items and 2 added, rows 3 and 4 are reported
        // as inserted.
        int positionStart = data.size();
        data.addAll(pictureList);
        notifyItemRangeInserted(positionStart, pictureList.size());
    }

    /**
     * A single picture triggers a full redraw rather than a range insert.
     */
    public void add(Picture picture) {
        data.add(picture);
        notifyDataSetChanged();
    }
}
