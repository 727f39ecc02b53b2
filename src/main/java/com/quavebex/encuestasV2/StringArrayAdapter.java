/*
 * Spinner adapter over a String array: getView and getDropDownView return exactly what
 * ArrayAdapter builds from the given resource layout, so each row shows the array string at its
 * position; the frmEncuesta argument is not stored.
 */
package com.quavebex.encuestasV2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

class StringArrayAdapter extends ArrayAdapter<String>
{
	StringArrayAdapter(final frmEncuesta encuesta, final Context context, final int textViewResourceId,
					   final String[] objects)
	{
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getDropDownView(final int position, final View convertView, final ViewGroup parent)
	{
		final View view = super.getDropDownView(position, convertView, parent);

		return view;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		final View view = super.getView(position, convertView, parent);

		return view;
	}
}
