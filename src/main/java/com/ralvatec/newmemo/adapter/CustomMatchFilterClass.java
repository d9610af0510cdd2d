package com.ralvatec.newmemo.adapter;

import android.widget.Filter;

import com.ralvatec.newmemo.model.Memo;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters memos by case-insensitive substring match on text or title, then hands the matches back
 * to the adapter.
 */
class CustomMatchFilterClass extends Filter {

    private final MemoAdapter adapter;
    private List<Memo> memoList;


    public CustomMatchFilterClass(List<Memo> memoList, MemoAdapter adapter) {
        this.adapter = adapter;
        this.memoList = memoList;

    }

    /**
     * Empties the previously held list in place before switching to the new one, so anyone else
     * holding that old list sees it empty.
     */
    public void updateMemoCustomList(List<Memo> list){
        memoList.clear();
        memoList = list;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // Each run fills a new list, so the list the adapter shows is not changed on this thread.
        final List<Memo> memoFilteredCustomFilterList = new ArrayList<Memo>();
        final FilterResults results = new FilterResults();

        // The memo text must be non-null and the constraint must be non-null. The title may be
        // null. An empty constraint matches every memo.
        for (final Memo memo : memoList) {
            if (memo.getMemoText().toLowerCase().trim()
                    .contains(constraint.toString().toLowerCase()) || (memo.getMemoTitle() != null && memo.getMemoTitle().toLowerCase().trim()
                    .contains(constraint.toString().toLowerCase()))) {
                memoFilteredCustomFilterList.add(memo);
            }
        }

        results.values = memoFilteredCustomFilterList;
        results.count = memoFilteredCustomFilterList.size();

        return results;
    }


    @Override
    protected void publishResults(CharSequence constraint, FilterResults filterResults) {
        // A run that threw has no values, and the shown list then stays.
        if (filterResults.values != null) adapter.updateFilteredList((List<Memo>) filterResults.values);
    }
}
