/*
 * Stores a spinner's current choice and forwards it to the vertical form. Each spinner gets its
 * own listener, built around the index given at construction, the answer list and a suffix.
 */
package com.quavebex.encuestasV2;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.quavebex.encuestasV2.model.AnswerRecord;

import java.util.List;

class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener
{
	private final frmEncuestaVertical form;
	private final int                position;
	private final Spinner                spinner;
	private final List<AnswerRecord> items;
	private final String suffix;

	SpinnerItemSelectedListener(
			final frmEncuestaVertical form,
			final Spinner spinner,
			final int position,
			final List<AnswerRecord> items,
			final String suffix)
	{
		this.form = form;
		this.spinner = spinner;
		this.position = position;
		this.items = items;
		this.suffix = suffix;
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		// The parameter position indexes items, while this.position is the constructor's index;
		// the tag becomes "index,idAnswer,suffix", so index 3, answer 7 and suffix "a" give
		// "3,7,a".
		spinner.setTag(new StringBuilder().append(this.position)
										  .append(",")
										  .append(items.get(position).idAnswer)
										  .append(",")
										  .append(suffix)
										  .toString());

		form.onRadioButtonClicked(parent, items.get(position).idAnswer, this.position);
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent)
	{
	}
}
