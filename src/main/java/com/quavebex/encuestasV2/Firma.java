/*
 * Collects a hand-drawn signature and saves it as a PNG image. The drawing view keeps the stroke
 * in progress as a path and, on each finger lift, paints it into an off-screen bitmap sized to the
 * view. That bitmap is what clean erases and what save copies. Save refuses until at least one
 * stroke has been lifted, then flattens the bitmap over white, hands it to MscUtils under the
 * fixed name firma.png, broadcasts that name and closes.
 */
package com.quavebex.encuestasV2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.AppComponents;

import com.quavebex.util.AnalyticsLogger;
import com.quavebex.util.MscUtils;

import corp.msc.pro.R;

public class Firma extends Activity implements View.OnClickListener {
	Bundle eventParams;
	AnalyticsLogger tracker;
	private String screenName = "";
	private SignatureView canvasView;
	public Paint strokePaint;
	private Canvas bitmapCanvas;
	private String signatureFile = "";
	/**
	 * Set on each finger lift and cleared by the clean button; save checks it before writing
	 * anything.
	 */
	private boolean hasSignature=false;
	public int canvasWidth;
	public int canvasHeight;
	/**
	 * Draws strokes as the finger moves and keeps finished strokes in a bitmap that the activity's
	 * canvas field paints into.
	 */
	private class SignatureView extends View implements View.OnClickListener {
		public Path path = new Path();
		private float lastX;
		private float lastY;
		public Bitmap bitmap;
		public SignatureView(Context ctx) {
			super(ctx);
		}
		@Override
		protected void onDraw(Canvas canvas) {
			// White goes first, then the live stroke, then the committed bitmap, whose untouched
			// pixels are transparent so earlier strokes appear over white.
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(path, strokePaint);
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
		/**
		 * Each size change replaces the bitmap and its canvas with blank ones, so strokes drawn
		 * before a resize are dropped.
		 */
		protected void onSizeChanged(int width, int height, int oldw, int oldh) {
			super.onSizeChanged(width, height, oldw, oldh);
			canvasWidth = width;
			canvasHeight = height;
			this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmapCanvas = new Canvas(this.bitmap);
		}
		public boolean onTouchEvent(MotionEvent ev) {
			final float x = ev.getX();
			final float y = ev.getY();
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				appPedidos.currentMethod = screenName + "touch_start";
				path.reset();
				path.moveTo(x, y);
				lastX = x;
				lastY = y;
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves under 4 px on both axes are skipped. Otherwise a quadratic segment runs to
				// the midpoint with the last point as control: from (10,10) to (20,14) the curve
				// ends at (15,12).
				final float dx = Math.abs(x - lastX);
				final float dy = Math.abs(y - lastY);
				if (dx >= 4 || dy >= 4) {
					path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
					lastX = x;
					lastY = y;
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				appPedidos.currentMethod = screenName + "touch_up";
				// On lift the stroke is finished to the last accepted point, committed to the
				// bitmap and cleared from the path.
				path.lineTo(lastX, lastY);
				bitmapCanvas.drawPath(path, strokePaint);
				path.reset();
				hasSignature=true;
				invalidate();
				break;
			}
			return true;
		}
		@Override
		public void onClick(View v) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		screenName = "mscEncV2Firma.";
		appPedidos.currentMethod = screenName + "onCreate";
		// Window features have to be requested before content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Analytics event logger
		tracker = new AnalyticsLogger();

		// Missing extras and a missing filename both leave signatureFile empty.
		final Bundle params = getIntent().getExtras();
		try {
			signatureFile = params.getString("mscPollSignatureFilename");
		} catch (Exception e) {
			signatureFile = "";
		}
		if (signatureFile == null) {
			signatureFile = "";
		}
		this.strokePaint = new Paint();
		this.strokePaint.setAntiAlias(true);
		this.strokePaint.setDither(true);
		this.strokePaint.setColor(0xFF003F87);
		this.strokePaint.setStyle(Paint.Style.STROKE);
		this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
		this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
		this.strokePaint.setStrokeWidth(3);
		
		canvasView = new SignatureView(this);
		RelativeLayout rl = new RelativeLayout(this);
		LinearLayout tl = new LinearLayout(this);
		tl.setOrientation(LinearLayout.HORIZONTAL);
		tl.setBackgroundColor(AppComponents.dialogs.getAppColor(this));
		rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		rl.setBackgroundColor(Color.WHITE);
		Button saveButton = new Button(this);
		saveButton.setText(R.string.poll_signature_save);
		// These listeners are replaced further down, and a view keeps only its last click
		// listener, so the activity's empty onClick never runs for them.
		saveButton.setOnClickListener(this);
		Button cleanButton = new Button(this);
		cleanButton.setText(R.string.poll_signature_clean);
		cleanButton.setOnClickListener(this);
		rl.addView(canvasView);
		tl.addView(saveButton);
		tl.addView(cleanButton);
		rl.addView(tl);
		RelativeLayout.LayoutParams layoutParams =
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		tl.setLayoutParams(layoutParams);
		tl.setGravity(Gravity.RIGHT);
		saveButton.bringToFront();
		cleanButton.bringToFront();
		setContentView(rl);

		cleanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				eventParams = new Bundle();
				eventParams.putString("module_id", "dynamics_forms");
				eventParams.putString("question_type", "firm_question");
				tracker.logEvent(getApplicationContext(), "clean", eventParams);

				if (canvasView.bitmap != null) {
					// CLEAR mode makes every bitmap pixel transparent, which onDraw then shows as
					// the white background.
					bitmapCanvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
					canvasView.path.reset();
					canvasView.invalidate();
					hasSignature=false;
				}
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eventParams = new Bundle();
				eventParams.putString("module_id", "dynamics_forms");
				eventParams.putString("question_type", "firm_question");
				tracker.logEvent(getApplicationContext(), "save_record", eventParams);

				if(!hasSignature){
					AppComponents.dialogs.showMsgboxInflater(
							getString(R.string.poll_signature_save_message), 
							getApplicationContext(), 
							getLayoutInflater());
					return;
				}
				//OJO el canvasWidth y el canvasHeight deberian ser del bitmap del 
				//canvas, no del canvasView... al final siempre son iguales, pero aca esta
				//otra opcion, del bitmap que se esta dibujando en el canvas
				Bitmap finalBitmap = 
						Bitmap.createBitmap(canvasView.bitmap.getWidth(), 
								canvasView.bitmap.getHeight(), 
								canvasView.bitmap.getConfig());
				// The committed bitmap is transparent wherever nothing was drawn, so it is drawn
				// over white in a copy of the same size and config before compressing.
				Canvas c = new Canvas(finalBitmap);
				c.drawColor(Color.WHITE);
				c.drawBitmap(canvasView.bitmap, 0, 0, null);
				MscUtils msc = new MscUtils();
				// Always written to the image media directory as firma.png, at full size and
				// quality 100, whatever the filename extra held.
				msc.compressImage(Firma.this, finalBitmap, 
						MediaType.Image.getValue(),
						"firma.png", Bitmap.CompressFormat.PNG, finalBitmap.getWidth(), finalBitmap.getHeight(), 100);
				sendSignatureResult();
			}
		});
	}
	@Override
	public void onClick(View arg0) {
	}
	/**
	 * Receivers registered for mscPollSignatureReceiver get the fixed filename, and the activity
	 * finishes whether or not the broadcast throws.
	 */
	private void sendSignatureResult(){
		try{
			Intent intent = new Intent();
			intent.setAction("mscPollSignatureReceiver");
			intent.putExtra("mscPollSignatureFilename", "firma.png");
			sendBroadcast(intent);
		}
		catch(Exception e){
			finish();
		}
		finish();
	}
}
