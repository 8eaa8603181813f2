package ar.com.wd.wdservice;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * A volume step from 0 to 10, stored as an int, chosen on a slider in a dialog.
 */
public class SeekBarPreference extends DialogPreference {

    SeekBar seekBar;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        seekBar = new SeekBar(getContext());
        // Ten steps; WDService.getVolumeFactor divides the step by 10, so step 5 is half volume.
        seekBar.setMax(10);
        seekBar.setProgress(getPersistedInt(0));
        return seekBar;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The value is stored only on OK and only when the change listener accepts it.
        if (positiveResult && callChangeListener(seekBar.getProgress())) {
            persistInt(seekBar.getProgress());
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Without a default in the XML, the default is 0.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // On first use the default is stored. Later the stored value is kept.
        if (!restorePersistedValue) {
            persistInt((Integer) defaultValue);
        }
    }
}
