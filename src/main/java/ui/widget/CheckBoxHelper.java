/*
 * Makes a parent view act as a checkbox: each tap toggles a flag, notifies the listener and swaps
 * the ImageView between the checked and unchecked drawables from TR. It starts checked without
 * notifying anyone.
 */
package ui.widget;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.lorvonor.utils.TR;

public class CheckBoxHelper {
	protected ImageView checkImage;
	protected boolean checked;
	protected CompoundButton.OnCheckedChangeListener checkedListener;

	public CheckBoxHelper(View parent, ImageView checkImage) {
		this.checkImage = checkImage;

		parent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checked = !checked;
				// The listener is called with a null button and without a null check, so
				// setOnCheckedChangeListener must be called before the first tap.
				checkedListener.onCheckedChanged(null, checked);
				updateImage();
			}
		});

		checked = true;

		updateImage();
	}

	protected void updateImage() {
		checkImage.setImageResource(checked ? TR.drawable.gg_icon_checkbox_checked
				: TR.drawable.gg_icon_checkbox);
	}

	public void setOnCheckedChangeListener(
			CompoundButton.OnCheckedChangeListener checkedListener) {
		this.checkedListener = checkedListener;
	}

}
