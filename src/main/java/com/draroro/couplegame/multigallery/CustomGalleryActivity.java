/*
 * Builds an image picker. onCreate reads every image path from MediaStore into galleryList, and
 * the grid shows those paths through the adapter field. A tap flips the item's isSelected flag and
 * redraws the grid. OK gathers the ticked paths in list order. It finishes with RESULT_OK only
 * when their count equals the photo count a preset needs on this kind of device; otherwise it
 * shows a toast and stays open.
 */
package com.draroro.couplegame.multigallery;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.draroro.couplegame.Constants;
import com.draroro.couplegame.R;

import java.util.ArrayList;

/**
 * Lists the device's images in a grid. Taps tick and untick them; OK returns the ticked paths as
 * the String[] extra "all_path" once exactly as many are ticked as a preset holds.
 */
public class CustomGalleryActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	ArrayList<CustomGallery> galleryList;
	int thumbSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_gallery);
		// Each cell is a square a third of the screen width wide; for example, a 1080 px wide
		// screen gives 360 px cells.
		thumbSize = getResources().getDisplayMetrics().widthPixels / 3;

		galleryList = new ArrayList<CustomGallery>();
		// Only the DATA column is requested, so column 0 of each row is the file path. With no
		// selection, every image is listed, in the provider's default order.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		// With a null cursor the list stays empty and the grid shows no cells.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				CustomGallery item = new CustomGallery();
				item.sdcardPath = cursor.getString(0);
				galleryList.add(item);
			}
			cursor.close();
		}

		GridView gridGallery = (GridView) findViewById(R.id.grid_gallery);
		// The adapter is a field initialised when the activity is constructed, so it already
		// exists here, and it reads galleryList on every call.
		gridGallery.setAdapter(adapter);
		gridGallery.setOnItemClickListener(this);
		findViewById(R.id.btn_gallery_ok).setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CustomGallery item = galleryList.get(position);
		// Nothing limits the number of ticks here; the count is checked only when OK is pressed.
		item.isSelected = !item.isSelected;
		// Redraws the visible cells so each border follows its flag.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		ArrayList<String> paths = new ArrayList<String>();
		// Paths keep the gallery's order, not the order of the taps.
		for (CustomGallery item : galleryList)
			if (item.isSelected)
				paths.add(item.sdcardPath);

		// A preset always reads 0.jpg to PHOTO_HIGH-1.jpg, so exactly that many are needed.
		int need = Constants.isTabletDevice(this) ? Constants.TABLET_PHOTO_HIGH : Constants.PHONE_PHOTO_HIGH;
		// Too few and too many both show the toast and return, leaving the ticks as they were.
		if (paths.size() != need) {
			Toast.makeText(this, "Choose " + need + " photos.", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent data = new Intent().putExtra("all_path", paths.toArray(new String[0]));
		setResult(RESULT_OK, data);
		finish();
	}

	BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return galleryList.size();
		}

		@Override
		public Object getItem(int position) {
			return galleryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell is reused as it is; only a new cell gets its size, crop and padding.
			ImageView view = (ImageView) convertView;
			if (view == null) {
				view = new ImageView(CustomGalleryActivity.this);
				view.setLayoutParams(new GridView.LayoutParams(thumbSize, thumbSize));
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				view.setPadding(8, 8, 8, 8);
			}
			CustomGallery item = galleryList.get(position);

			// Decodes the thumbnail small: the sample size halves the image until its shorter side
			// is under twice the cell.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(item.sdcardPath, options);
			int shorter = Math.min(options.outWidth, options.outHeight);
			options.inSampleSize = 1;
			// For example, with 360 px cells and a 4000x3000 photo, the shorter side of 3000 stays
			// above 720 at sample sizes 1, 2 and 4 (3000, 1500, 750). The size therefore doubles
			// to 8, and the photo decodes at about 500x375.
			while (shorter / options.inSampleSize > thumbSize * 2)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;
			view.setImageBitmap(BitmapFactory.decodeFile(item.sdcardPath, options));

			// The tick is a coloured border around the thumbnail.
			view.setBackgroundColor(item.isSelected ? 0xff1e88e5 : 0x00000000);
			return view;
		}
	};
}
