/*
 * Subclasses supply row views through createView and fill them through bindView. This class owns
 * the item list, reports its size and wires every row to the OnViewHolderClick listener. Each list
 * change calls notifyDataSetChanged, so all visible rows are rebound.
 */
package com.ralvatec.newmemo.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter that holds the item list and forwards row clicks and long clicks to a listener.
 */
public abstract class GenericRecyclerView<T> extends RecyclerView.Adapter<GenericRecyclerView.ViewHolder> {
    private final Context context;
    private final OnViewHolderClick listener;
    private List<T> list = new ArrayList<>();

    public GenericRecyclerView(Context context, OnViewHolderClick listener) {
        this.context = context;
        this.listener = listener;
    }

    protected abstract View createView(Context context, ViewGroup parent, int viewType);

    protected abstract void bindView(T item, ViewHolder holder);

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(createView(context, parent, viewType));
        // Listeners are set once per holder and read the position at click time, because holders
        // are reused for other rows. A NO_POSITION click, during a pending removal or update, is
        // ignored.
        holder.itemView.setOnClickListener(v -> {
            if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                listener.onClick(v, holder.getAdapterPosition());
        });
        // Returns false for NO_POSITION, which leaves the long press unconsumed.
        holder.itemView.setOnLongClickListener(v -> holder.getAdapterPosition() != RecyclerView.NO_POSITION
                && listener.onLongClick(v, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        bindView(getItem(position), holder);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public T getItem(int position) {
        return list.get(position);
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        // Keeps the caller's list object rather than a copy, so clearList, addItem and deleteItem
        // change that same list. A null list makes getItemCount throw.
        this.list = list;
        notifyDataSetChanged();
    }

    public void refreshList(List<T> list) {
        setList(list);
    }

    public void clearList() {
        list.clear();
        notifyDataSetChanged();
    }

    public void addItem(T item) {
        list.add(item);
        notifyDataSetChanged();
    }

    public void deleteItem(T item) {
        // Removes the first element equal to item, as decided by the item type's equals.
        list.remove(item);
        notifyDataSetChanged();
    }

    public interface OnViewHolderClick {
        void onClick(View view, int position);

        boolean onLongClick(View view, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final SparseArray<View> views = new SparseArray<>();

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public View getView(int id) {
            // Caches findViewById results per id; a missing view is stored as null and looked up
            // again on the next call.
            View view = views.get(id);
            if (view == null) {
                view = itemView.findViewById(id);
                views.put(id, view);
            }
            return view;
        }
    }
}
