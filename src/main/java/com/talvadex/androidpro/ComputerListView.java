/*
 * A non-scrolling ListView of one category's computers. Each row shows the alias, or the name when
 * the alias is empty, with an icon picked by operating system and online state. It registers
 * itself for the activity's context menu. onMeasure lets the list grow to the full height of its
 * rows inside the outer expandable list.
 */
package com.talvadex.androidpro;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvadex.jni.ClientOM;

import java.util.List;

/**
 * The computers of one category, shown whole inside its group. The items are the computers'
 * OMComputerInfo; a long press on a row opens the activity's context menu with this view as v.
 */
public class ComputerListView extends ListView {
	/**
	 * Matched exactly against strOS; the position of a match picks the row of c_OSIcons.
	 */
	private static final String[] c_OS = { "win", "mac", "lin", "and", "fbs" };
	// online and offline icon of each OS in c_OS, then of any other
	private static final int[][] c_OSIcons = {
			{ R.drawable.pcwin, R.drawable.pcwin1 },
			{ R.drawable.pcmac, R.drawable.pcmac1 },
			{ R.drawable.pclin, R.drawable.pclin1 },
			{ R.drawable.pcand, R.drawable.pcand1 },
			{ R.drawable.pcfbs, R.drawable.pcfbs1 },
			{ R.drawable.computer, R.drawable.computer1 },
	};

	public ComputerListView(final Activity activity, List<ClientOM.OMComputerInfo> computers) {
		super(activity);
		setAdapter(new ArrayAdapter<ClientOM.OMComputerInfo>(activity, R.layout.computer, computers) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused as is; only its text and icon are reset below.
				TextView txtComputer = (TextView) (convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.computer, parent, false));
				ClientOM.OMComputerInfo info = getItem(position);
				txtComputer.setText(info.strComputerAlias.length() == 0 ? info.strComputerName : info.strComputerAlias);
				// Linear search; an unknown or null strOS leaves os at c_OS.length (5), which
				// selects the last, generic row of c_OSIcons.
				int os = 0;
				while (os < c_OS.length && !c_OS[os].equals(info.strOS))
					os++;
				// Column 0 when online, 1 when offline: an offline "mac" computer gives os 1 and
				// column 1, so R.drawable.pcmac1.
				txtComputer.setCompoundDrawablesWithIntrinsicBounds(c_OSIcons[os][info.fOnline ? 0 : 1], 0, 0, 0);
				return txtComputer;
			}
		});
		activity.registerForContextMenu(this);
	}

	/** As tall as all its rows, since the outer list does the scrolling. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with the largest size a MeasureSpec can hold makes ListView measure the sum of
		// its rows instead of a single row.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
