/*
 * Decodes image bytes into a Bitmap in the background, then puts it on the given ImageView on the
 * UI thread. An exception during decoding leaves the view unchanged.
 */
package org.talvitec.upods;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

public class ImageDecoder extends AsyncTask<Void, Void, Void> {

	private Bitmap iconBitmap;
	private ImageView img;
	private byte[] icon;
	private boolean wasError;

	ImageDecoder(ImageView img, byte[] icon) {
		this.img = img;
		this.icon = icon;
		wasError = false;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// A null icon array throws here and sets wasError.
			iconBitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
		} catch (Exception e) {
			wasError = true;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// set image to imageView
		try {
			if (!wasError) {
				img.setImageBitmap(iconBitmap);
			}
		} catch (Exception e) {

		}

	}
}
