/*
 * Stores an int chosen on a seek bar whose range is shifted to start at zero. The bar runs from 0
 * to maxValue - minValue, and every value shown or saved adds minValue back. The constructor reads
 * the bounds, and onSetInitialValue loads or seeds the stored value. Each time the dialog opens,
 * onBindDialogView builds the bar from that value. onDialogClosed saves the bar's position only
 * when the dialog closes positively and the change listener accepts it.
 */
package net.calsavo.caramelle;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference whose dialog picks a whole number between its minValue and maxValue attributes
 * with a seek bar, stored as an int (the maximum distance, read by Settings.getMaxDistance).
 */
public class SliderPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{
	private int minValue;
	private int maxValue;
	/**
	 * Used until onSetInitialValue runs; the dialog reads it to place the bar.
	 */
	private int value = Settings.MAX_DISTANCE_DEFAULT;

	private SeekBar seekBar;
	private TextView currentValue;

	public SliderPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.net_calsavo_caramelle_SliderPreference);
		minValue = a.getInt(R.styleable.net_calsavo_caramelle_SliderPreference_minValue, 0);
		// With no maxValue attribute, the bar tops out at the default distance.
		maxValue = a.getInt(R.styleable.net_calsavo_caramelle_SliderPreference_maxValue, Settings.MAX_DISTANCE_DEFAULT);
		a.recycle();
		setDialogLayoutResource(R.layout.settings_slider);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return a.getInt(index, Settings.MAX_DISTANCE_DEFAULT);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{
		if (restorePersistedValue)
		{
			value = getPersistedInt(Settings.MAX_DISTANCE_DEFAULT);
		}
		else
		{
			// With no stored value yet, the default is saved at once so later reads find it.
			value = (Integer) defaultValue;
			persistInt(value);
		}
	}

	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);
		currentValue = (TextView) view.findViewById(R.id.settings_slider_current_value);
		((TextView) view.findViewById(R.id.settings_slider_min_value)).setText(Integer.toString(minValue));
		((TextView) view.findViewById(R.id.settings_slider_max_value)).setText(Integer.toString(maxValue));
		seekBar = (SeekBar) view.findViewById(R.id.settings_slider_seek_bar);
		// Example: minValue 100 and maxValue 5000 give a bar of 0..4900, and a value of 1000 sits
		// at progress 900.
		seekBar.setMax(maxValue - minValue);
		seekBar.setProgress(value - minValue);
		seekBar.setOnSeekBarChangeListener(this);
		currentValue.setText(Integer.toString(value));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		// seekBar is set by onBindDialogView, so this relies on the dialog having been bound
		// before it closes.
		int chosen = seekBar.getProgress() + minValue;
		if (positiveResult && callChangeListener(chosen))
		{
			value = chosen;
			persistInt(value);
		}
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Live preview only; nothing is stored until the dialog closes.
		currentValue.setText(Integer.toString(progress + minValue));
	}

	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
