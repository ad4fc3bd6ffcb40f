/*
 * Builds a preset row in code as a RelativeLayout, with a choose icon at the left, a centred label
 * and a delete button at the right. showBtnChoose and hideBtnChoose switch the row between a
 * selected look and an unselected look. The selected look has a highlighted background, white
 * text, the "on" delete image and a visible icon. isShownBtnChoose reads that state back from the
 * icon's visibility. Taps on the row body or on the delete button are passed through onClick to an
 * optional ClickCallback, together with the index the owner assigned via setIndex.
 */
package com.draroro.couplegame;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PresetItem extends RelativeLayout implements View.OnClickListener {

	/**
	 * Opaque ARGB colour used for the label text in the unselected state.
	 */
	static final int COLOR_BLUE = 0xff32cbdf;
	
	private ImageButton btnChoose;
	private ImageButton btnDelete;
	private TextView textPresetLabel;
	
	private int index;
	private ClickCallback callback;
	/**
	 * Filled with real screen metrics only when the context is an Activity; otherwise its default
	 * values feed the dp-to-pixel conversion of the choose icon's margin.
	 */
	DisplayMetrics dm = new DisplayMetrics();
	
	public PresetItem(Context context) {
		super(context);
		if(context instanceof Activity) {
			Activity current = (Activity) context;
			current.getWindowManager().getDefaultDisplay().getMetrics(dm);
		}
		
		// Stays -1 until setIndex is called, so a click before that reports index -1.
		index = -1;
		
		btnChoose = new ImageButton(context);
		btnDelete = new ImageButton(context);
		textPresetLabel = new TextView(context);

		setBackgroundResource(R.drawable.bg_deck_item);
		btnChoose.setBackgroundColor(Color.TRANSPARENT);
		btnDelete.setBackgroundColor(Color.TRANSPARENT);

		// The constructor does not call hideBtnChoose, so the icon starts visible while the
		// background and delete image use the unselected style.
		btnChoose.setImageResource(R.drawable.btn_chosen_preset);
		btnDelete.setImageResource(R.drawable.btn_delete_preset_off);

		textPresetLabel.setGravity(Gravity.CENTER);
		// setTextSize with a plain float is in scaled pixels (sp).
		textPresetLabel.setTextSize(25);
		
		RelativeLayout.LayoutParams chooseLayout = 
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, 
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		chooseLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		chooseLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		// Converts 10 dp to pixels; e.g. at density 2.0 the margin is 20 px.
		chooseLayout.leftMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, dm);
		
		
		RelativeLayout.LayoutParams labelLayout = 
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, 
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		labelLayout.addRule(RelativeLayout.CENTER_IN_PARENT);

		
		RelativeLayout.LayoutParams deleteLayout = 
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, 
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		deleteLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		deleteLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		
		this.setOnClickListener(this);
		// Only the row and btnDelete get this listener, which is what lets onClick tell them
		// apart.
		btnDelete.setOnClickListener(this);
		
		this.addView(btnChoose, chooseLayout);
		this.addView(textPresetLabel, labelLayout);
		this.addView(btnDelete, deleteLayout);
	}
	
	public void showBtnChoose() {
		this.setBackgroundResource(R.drawable.bg_deck_item_select);
		textPresetLabel.setTextColor(Color.WHITE);
		btnDelete.setImageResource(R.drawable.btn_delete_preset_on);
		btnChoose.setVisibility(View.VISIBLE);
	}
	
	public void hideBtnChoose() {
		this.setBackgroundResource(R.drawable.bg_deck_item);
		textPresetLabel.setTextColor(COLOR_BLUE);
		btnDelete.setImageResource(R.drawable.btn_delete_preset_off);
		// GONE removes the icon from layout, unlike hideBtnDelete, whose INVISIBLE keeps the
		// delete button's space.
		btnChoose.setVisibility(View.GONE);
	}
	
	public boolean isShownBtnChoose() {
		return btnChoose.getVisibility() == View.VISIBLE;
	}
	
	public void showBtnDelete() {
		btnDelete.setVisibility(View.VISIBLE);
	}
	
	public void hideBtnDelete() {
		btnDelete.setVisibility(View.INVISIBLE);
	}
	
	public CharSequence getText() {
		return textPresetLabel.getText();
	}
	
	public void setText(CharSequence text) {
		textPresetLabel.setText(text);
	}
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	public void setCallback(ClickCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		if(callback != null) {
			// Compares against the row itself; any other view reaching here is btnDelete, the only
			// other view registered.
			if(v.equals(this)) {
				callback.callback(ClickCallback.CLICK_BODY, index);
			} else {
				callback.callback(ClickCallback.CLICK_DELETE, index);
			}
		}
	}
	
	public static interface ClickCallback {
		/**
		 * Passed as the first callback argument so one handler can tell a body tap from a delete
		 * tap.
		 */
		static final int CLICK_BODY = 10000000;
		static final int CLICK_DELETE = 10000001;
		public void callback(int id, int index);
	}

}
