/*
 * A string list adapter that shows one selected row through its text style and can cap how many
 * rows it shows. Position 0 counts as a catch-all row that has no item value.
 */
package gallaro.georg.locationhistoryviewer.custom_gui;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import gallaro.georg.locationhistoryviewer.R;

public class SelectableListAdapter extends ArrayAdapter<String> {
	private List<String> items;
	/**
	 * -1 means no row is selected; setSelectedPosition maps any index outside the list to it.
	 */
	private int selectedPosition = -1;
	/**
	 * A value of 0 or less shows every row. A positive value caps the row count, so 5 shows rows 0
	 * to 4.
	 */
	private int limit = 0;

	public SelectableListAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, objects);
		items = objects;
	}

	public List<String> getItems(){
		return items;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position >= 0 && position < items.size() ? position : -1;
		notifyDataSetChanged();
	}

	public int getSelectedPosition(){
		return selectedPosition;
	}

	public void setLimit(int limit){
		this.limit = limit;
		notifyDataSetChanged();
	}

	public String getSelectedItem() {
		// Returns null for position 0 as well as for no selection, and callers rely on this to
		// detect the catch-all row.
		return selectedPosition > 0 ? items.get(selectedPosition) : null;
	}

	@Override
	public int getCount() {
		if(limit > 0){
			return Math.min(super.getCount(), limit);
		}
		return super.getCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		TextView tv = (TextView) view.findViewById(android.R.id.text1);
		if(tv != null) {
			//noinspection deprecation
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				tv.setTextAppearance(getContext(),
						position == selectedPosition ? R.style.ListView_Primary : R.style.ListView_Secondary);
			} else {
				tv.setTextAppearance(position == selectedPosition ? R.style.ListView_Primary : R.style.ListView_Secondary);
			}
		}
		return view;
	}
}
