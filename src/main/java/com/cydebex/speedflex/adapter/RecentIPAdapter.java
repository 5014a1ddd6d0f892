/*
 * Keeps the full list of IP strings in ipList and shows only the rows in filterList. filterList
 * starts empty and is filled either when IpFilter publishes its matches for a typed prefix or when
 * resetData runs. getView draws each shown string into a reused row with a semi-bold font. setData
 * puts in a new source list with duplicates removed in first-seen order.
 */
package com.cydebex.speedflex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.cydebex.speedflex.R;
import com.cydebex.speedflex.utils.FontManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public class RecentIPAdapter extends ArrayAdapter<String> {

	private List<String> ipList = null;
	private List<String> filterList;
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private Filter ipFilter;

	public RecentIPAdapter(List<String> ipList, Context ctx) {
		super(ctx, R.layout.rowlist, ipList);
		this.ipList = ipList;
		this.mContext = ctx;
		// Starts as its own empty list rather than sharing ipList, so getCount is 0 until a filter
		// result is published or resetData runs.
		filterList = new ArrayList<String>();
		mInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {

		return filterList == null ? 0 : filterList.size();
	}

	@Override
	public String getItem(int position) {

		return (filterList != null) ? filterList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void setData(List<String> list) {
		if (list != null) {
			// ipList keeps the caller's list object, so the clear and refill below also change the
			// caller's list; filterList is not touched here.
			ipList = list;
			// Removing duplicate ip list
			LinkedHashSet<String> hs = new LinkedHashSet<String>(list);
			list.clear();
			list.addAll(hs);
			notifyDataSetChanged();
		}
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.rowlist, parent, false);
			holder.ip = (TextView) convertView.findViewById(R.id.ipadd);
			FontManager.getInstance(mContext).setTypeface(holder.ip,
					FontManager.Font.SEMI_BOLD);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.ip.setText(getItem(position));
		return convertView;
	}

	public void resetData() {
		// Shows every stored entry by pointing filterList at the ipList object itself rather than
		// at a copy.
		filterList = ipList;

	}

	@Override
	public Filter getFilter() {
		if (ipFilter == null) {
			ipFilter = new IpFilter();
		}
		return ipFilter;
	}

	/** IP specific filter class */
	private class IpFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();
			if (constraint != null && constraint.length() != 0) {
				List<String> tempList = new ArrayList<String>();

				for (String p : ipList) {
					if (p.toUpperCase(Locale.ENGLISH).startsWith(

							constraint.toString().toUpperCase(Locale.ENGLISH))) {
						tempList.add(p);
					}
				}
				result.values = tempList;
				result.count = tempList.size();
			} else {
				result.values = ipList;
				result.count = ipList.size();
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			filterList = (List<String>) results.values;
			notifyDataSetChanged();
		}

	}

	public static class ViewHolder {
		public TextView ip;
		public TextView description;

	}
}
