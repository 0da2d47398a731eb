/*
 * Backs an auto-complete drop-down whose rows come from a subclass's getList. The Filter from
 * getFilter calls getList with the typed text. publishResults then replaces mModels with that list
 * and notifies the view, and getView, getItem and getModel all read that same list.
 */
package com.mt.app.spaces.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.mt.app.spaces.models.base.BaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down adapter of an auto-complete field: for each typed text, getList (run off the UI
 * thread by the filter) gives the models to suggest. Rows are the layoutId layout, whose text
 * view android.R.id.text1 shows each model's toString.
 */
public abstract class SuggestionAdapter extends BaseAdapter implements Filterable {
    private final Context mContext;
    private final int mLayoutId;
    /**
     * Empty until the first filter result; each result replaces it whole.
     */
    private List<BaseModel> mModels = new ArrayList<>();

    public SuggestionAdapter(Context context, int layoutId) {
        mContext = context;
        mLayoutId = layoutId;
    }

    /**
     * Must return a non-null list, since performFiltering reads its size right away.
     */
    protected abstract List<BaseModel> getList(CharSequence constraint);

    public BaseModel getModel(int position) {
        return mModels.get(position);
    }

    @Override
    public int getCount() {
        return mModels.size();
    }

    @Override
    public Object getItem(int position) {
        return mModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
        // A row layout that is a bare TextView is used directly; any other layout must hold
        // android.R.id.text1.
        TextView text = view instanceof TextView ? (TextView) view : view.findViewById(android.R.id.text1);
        // String.valueOf shows "null" for a null model instead of failing.
        text.setText(String.valueOf(mModels.get(position)));
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<BaseModel> list = getList(constraint);
                results.values = list;
                results.count = list.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter publishes results on the UI thread; a null value becomes an empty list.
                mModels = results.values != null ? (List<BaseModel>) results.values : new ArrayList<BaseModel>();
                // A non-empty result redraws the rows, and an empty one reports the data as
                // invalid.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
