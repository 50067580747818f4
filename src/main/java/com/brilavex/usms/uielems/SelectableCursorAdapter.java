/*
 * Cursor adapter that keeps a set of selected row ids and paints those rows with a selection color
 * when it binds them. Each change to the set calls notifyDataSetChanged so visible rows are
 * rebound with the new background.
 */
package com.brilavex.usms.uielems;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;

import java.util.ArrayList;

public class SelectableCursorAdapter extends SimpleCursorAdapter {
    /**
     * Only true values are ever stored, since toggling off removes the key, so size equals the
     * selected count.
     */
    private final LongSparseArray<Boolean> mSelectedIds = new LongSparseArray<>();
    private int mColor = 0;

    public SelectableCursorAdapter(Context context, int layout, Cursor c,
                                   String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.mContext = context;
    }

    public void setSelectionColor(int selectionColor) {
        mColor = selectionColor;
    }

    public void toggleSelected(long id) {
        final boolean checkValue = mSelectedIds.get(id, false);
        if (checkValue)
            mSelectedIds.remove(id);
        else
            mSelectedIds.put(id, true);
        notifyDataSetChanged();
    }

    public void clearSelection() {
        mSelectedIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Adds to the current selection without clearing it; ids already present stay selected.
     */
    public void setSelectedIds(long[] ids) {
        for (long id : ids)
            mSelectedIds.put(id, true);
        notifyDataSetChanged();
    }

    /**
     * Returns ids in ascending order, as LongSparseArray keeps its keys sorted, or null rather
     * than an empty array when nothing is selected.
     */
    public long[] getSelectedIds() {
        final ArrayList<Long> selectedIdsList = new ArrayList<>();
        for (int i = 0; i < mSelectedIds.size(); ++i)
            if (mSelectedIds.valueAt(i))
                selectedIdsList.add(mSelectedIds.keyAt(i));
        final long[] selectedIds;
        if (!selectedIdsList.isEmpty()) {
            selectedIds = new long[selectedIdsList.size()];
            for (int i = 0; i < selectedIds.length; ++i)
                selectedIds[i] = selectedIdsList.get(i);
        } else selectedIds = null;
        return selectedIds;
    }

    public int getSelectedCount() {
        return mSelectedIds.size();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The cursor needs an _id column; unselected rows get color 0, fully transparent, so a
        // recycled view loses an earlier highlight.
        final long itemId = cursor.getLong(cursor.getColumnIndex("_id"));
        final int selectionColor = mSelectedIds.get(itemId, false) ? mColor : 0;
        view.setBackgroundColor(selectionColor);
        super.bindView(view, context, cursor);
    }
}
