/*
 * Collects a hand-drawn signature. SignatureView records touch points into one Path and paints it.
 * The activity's buttons clear that path, render the view to a JPEG in app-private storage and
 * return its path, or cancel. The view holds the only drawing state, so clear and save both act on
 * what onDraw shows.
 */
package pl.dordero.spedycja.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

import pl.dordero.spedycja.R;

/**
 * The signature screen: the driver draws with a finger; save returns RESULT_OK with the saved
 * image file's path in the extra "path", cancel returns RESULT_CANCELED.
 */
public class CaptureSignature extends Activity {

	private final Logger log = Logger.getLogger(getClass());
	private SignatureView signatureView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.singature);

		signatureView = new SignatureView(this);
		((LinearLayout) findViewById(R.id.linearLayout)).addView(signatureView,
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				signatureView.clear();
			}
		});
		findViewById(R.id.getsign).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// createTempFile picks a new unique name in getFilesDir on each save, so an
					// earlier signature is never overwritten. A failure here only logs and leaves
					// the screen open.
					File file = File.createTempFile("signature_", ".jpg", getFilesDir());
					signatureView.save(file);
					// The result is set only after the image has been written, so the caller never
					// receives the path of a half-written file.
					setResult(RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
					finish();
				} catch (IOException e) {
					log.error("Unable to save the signature", e);
				}
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	static class SignatureView extends View {

		private final Paint paint = new Paint();
		private final Path path = new Path();

		SignatureView(Context context) {
			super(context);
			setBackgroundColor(Color.WHITE);
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(5f);
		}

		void clear() {
			path.reset();
			invalidate();
		}

		void save(File file) throws IOException {
			// Math.max keeps the bitmap at least 1 by 1, because createBitmap rejects a zero width
			// or height, which the view has before layout. RGB_565 has no alpha, which JPEG cannot
			// store anyway.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.RGB_565);
			// draw paints the white background set in the constructor, then the path through
			// onDraw.
			draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Every action other than down, including up and cancel, extends the stroke with a
			// line, so a new stroke starts only at ACTION_DOWN.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				path.moveTo(event.getX(), event.getY());
			} else {
				path.lineTo(event.getX(), event.getY());
			}
			invalidate();
			return true;
		}
	}
}
