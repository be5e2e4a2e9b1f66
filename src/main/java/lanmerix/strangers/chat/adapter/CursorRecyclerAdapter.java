/*
 * Connects a database Cursor to RecyclerView.Adapter. The item count and ids come from the cursor,
 * and onBindViewHolder moves the cursor to the row before handing it to the subclass's
 * bindViewHolder. A DataSetObserver registered on the current cursor keeps dataValid up to date
 * and calls notifyDataSetChanged when the data changes or becomes invalid. swapCursor replaces the
 * cursor and returns the old one still open, while changeCursor also closes it.
 */
package lanmerix.strangers.chat.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private boolean dataValid;
    private int rowIdColumn;
    private DataSetObserver changeObserver;
    private Context context;
    private Cursor cursor;

    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
        this.dataValid = cursor != null;
        // getColumnIndex gives -1 when _id is missing, whereas swapCursor uses
        // getColumnIndexOrThrow and throws instead.
        this.rowIdColumn = dataValid ? this.cursor.getColumnIndex("_id") : -1;
        changeObserver = new ChangeObserver();
        if (this.cursor != null)
            this.cursor.registerDataSetObserver(changeObserver);
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getItemCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 when there is no valid data or the position cannot be reached.
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(rowIdColumn);
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // The cursor is shared, and the subclass reads its current row, so this move has to come
        // before bindViewHolder.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        bindViewHolder(holder, cursor);
    }

    // abstract method defined for onBindViewHolder so that subclasses will implement their own method
    public abstract void bindViewHolder(VH holder, Cursor cursor);

    public void changeCursor(Cursor cursor) {
        Cursor cursorOld = swapCursor(cursor);
        if (cursorOld != null) {
            cursorOld.close();
        }
    }


    public Cursor swapCursor(Cursor newCursor) {
        // Passing the current cursor does nothing and returns null, so changeCursor does not close
        // a cursor that is still in use.
        if (newCursor == cursor) {
            return null;
        }
        Cursor cursorOld = cursor;
        // The observer is removed from the old cursor so that its later changes or closing no
        // longer refresh this adapter.
        if (cursorOld != null && changeObserver != null) {
            cursorOld.unregisterDataSetObserver(changeObserver);
        }
        cursor = newCursor;
        if (cursor != null) {
            if (changeObserver != null) cursor.registerDataSetObserver(changeObserver);
            rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
            // notify the observers about the new Cursor
            notifyDataSetChanged();
        } else {
            rowIdColumn = -1;
            dataValid = false;
            // notify the observers about the lack of a data set
            notifyDataSetChanged();
        }
        return cursorOld;
    }


    private class ChangeObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            dataValid = true;
            Log.d("ADAPTER", "onChanged");
            notifyDataSetChanged();

        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            dataValid = false;
            Log.d("ADAPTER", "onInvalidated");
            notifyDataSetChanged();

        }
    }
}
