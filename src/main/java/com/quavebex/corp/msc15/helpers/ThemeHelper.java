/*
 * Builds themed drawables from colour strings parsed by AppComponents.dialogs.parseColorSafe,
 * applies the app colour to a fragment's toolbar, title, text views and status bar, renders map
 * marker bitmaps from a layout and blurs bitmaps. The class holds no state; applyTheme calls
 * applyStatusBarColor, createMarkerDrawable wraps renderMarkerBitmap, and blurBitmap drives
 * boxBlur, which addresses pixels through index. applyModuleTitle, applyTheme and
 * applyStatusBarColor log each failing step with Timber and carry on.
 */
package com.quavebex.corp.msc15.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;

import corp.msc.pro.R;

import timber.log.Timber;

public class ThemeHelper {

	public GradientDrawable createGradientBackground(String color) {
		GradientDrawable gradient;
		// The given colour sits in the middle of a top-to-bottom gradient with the same fixed
		// colour at both ends; radius 0 keeps square corners.
		int[] gradientColors = new int[] {
			AppComponents.dialogs.parseColorSafe("#DCE4E9"),
			AppComponents.dialogs.parseColorSafe(color),
			AppComponents.dialogs.parseColorSafe("#DCE4E9")};
		gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
		gradient.setCornerRadius(0);
		return gradient;
	}

	public InsetDrawable createInsetButtonBackground(String colorStr) {
		int color = AppComponents.dialogs.parseColorSafe(colorStr);
		GradientDrawable normalDrawable = new GradientDrawable();
		normalDrawable.setColor(color);
		// With the application instance available the 5 is converted from dp to pixels; otherwise
		// it is used as 5 raw pixels.
		if (appPedidos.instance != null) {
			normalDrawable.setCornerRadius(AppComponents.dialogs.dpToPx(5, appPedidos.instance));
		} else {
			normalDrawable.setCornerRadius(5);
		}
		normalDrawable.setShape(GradientDrawable.RECTANGLE);
		StateListDrawable states = new StateListDrawable();
		// An empty state set matches every state, so this single entry draws for pressed, focused
		// and normal alike.
		states.addState(new int[] {}, normalDrawable);
		return new InsetDrawable(states, 0, 0, 0, 0);
	}

	public InsetDrawable createPressableBackground(String colorStr) {
		int color = AppComponents.dialogs.parseColorSafe(colorStr);
		GradientDrawable pressedDrawable = new GradientDrawable();
		pressedDrawable.setColor(color);
		pressedDrawable.setShape(GradientDrawable.RECTANGLE);
		GradientDrawable focusedDrawable = new GradientDrawable();
		focusedDrawable.setColor(color);
		focusedDrawable.setShape(GradientDrawable.RECTANGLE);
		StateListDrawable states = new StateListDrawable();
		// A StateListDrawable uses the first entry whose states match, so the catch-all empty set
		// must be added last; pressed and focused here use the same colour as the default.
		states.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
		states.addState(new int[] {android.R.attr.state_focused}, focusedDrawable);
		states.addState(new int[] {}, new ColorDrawable(color));
		return new InsetDrawable(states, 0, 0, 0, 0);
	}

	public InsetDrawable createRoundedPressableBackground(String colorStr) {
		int color = AppComponents.dialogs.parseColorSafe(colorStr);
		GradientDrawable pressedDrawable = new GradientDrawable();
		pressedDrawable.setColor(color);
		pressedDrawable.setCornerRadius(10);
		pressedDrawable.setShape(GradientDrawable.RECTANGLE);
		GradientDrawable focusedDrawable = new GradientDrawable();
		focusedDrawable.setColor(color);
		focusedDrawable.setCornerRadius(10);
		focusedDrawable.setShape(GradientDrawable.RECTANGLE);
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
		states.addState(new int[] {android.R.attr.state_focused}, focusedDrawable);
		// Outside pressed or focused the background is transparent; alpha 190 of 255 dims the
		// whole drawable, and the inset leaves 2 px on each side.
		states.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
		states.setAlpha(190);
		return new InsetDrawable(states, 2, 2, 2, 2);
	}

	public void applyModuleTitle(View v, Fragment parentFragment) {
		try {
			final AppCompatTextView nombreModulo = v.findViewById(R.id.nombreModulo);
			// The title comes from the nombreModulo extra of the hosting activity's intent; a
			// missing view, activity or extras throws, is logged and leaves the title unchanged.
			nombreModulo.setText(parentFragment.getActivity().getIntent().getExtras().getString("nombreModulo"));
		    } catch (Exception e) { Timber.e(e); }
	}

	public void applyTheme(View v, Fragment parentFragment, boolean allTags) {
		appPedidos.currentMethod = "funciones.CambiarTema()";
		applyStatusBarColor(parentFragment.getActivity());

		// Cabecera
		try {
			final View cabecera = v.findViewById(R.id.toolbar);
			cabecera.setBackgroundColor(AppComponents.dialogs.getAppColor(parentFragment.getContext()));
		} catch (Exception e) { Timber.e(e); }
		try {
			AppCompatTextView tvCabecera = v.findViewById(R.id.nombreModulo);
			tvCabecera.setText(parentFragment.getActivity().getIntent().getExtras().getString("nombreModulo"));
		} catch (Exception e) { Timber.e(e); }

		if(allTags) {
			// Covers i from 0 to 10 inclusive, 11 ids resolved by name at runtime; an id absent
			// from the layout makes the lookup fail, which is logged, and the loop goes on.
			for (int i = 0; i <= 10; i++) {
				String id = "tvTexto_" + AppComponents.dialogs.padThreeDigits(i);
                try {
					TextView tv = (TextView) v.findViewById(v.getResources().getIdentifier(id, "id", v.getContext().getPackageName()));
					tv.setTextColor(AppComponents.dialogs.getAppColor(v.getContext()));
				} catch (Exception e) { Timber.e(e); }
			}
		}
	}

	public Drawable createMarkerDrawable(
		Context context, String name, boolean showAll
	) {
		Resources res = context.getResources();
		return new BitmapDrawable(res, renderMarkerBitmap(context, name, showAll));
	}

	// Get a dimension attribute based on our current DPI.
	//
	// Return the basic text size dimension from the current theme,
	// based on the current device DPI.  The array is the value
	// dimension in pixels, and the resource ID.
	public int[] getTextSizeAttributes(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int densityDpi = metrics.densityDpi;
		int res = 0;
		int[] attr = {
			res,
			android.R.attr.textAppearanceMedium
		};
		// Returns {pixel size, theme attribute}, and the initial values are always overwritten.
		// Low and medium densities get small, TV, XXHIGH and XXXHIGH get large, and every other
		// density, such as HIGH or XHIGH, gets medium.
		if (densityDpi == DisplayMetrics.DENSITY_LOW ||  densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
			attr[0] = (int)context.getResources().getDimension(R.dimen.text_size_small);
			attr[1] = android.R.attr.textAppearanceSmall;
		}
		else if (densityDpi == DisplayMetrics.DENSITY_TV ||
				densityDpi == DisplayMetrics.DENSITY_XXHIGH || densityDpi == DisplayMetrics.DENSITY_XXXHIGH) {
			attr[0] = (int)context.getResources().getDimension(R.dimen.text_size_large);
			attr[1] = android.R.attr.textAppearanceLarge;
		} else {
			attr[0] = (int)context.getResources().getDimension(R.dimen.text_size_medium);
			attr[1] = android.R.attr.textAppearanceMedium;
		}
		return attr;
	}

	void applyStatusBarColor(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				Window window = activity.getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				// setStatusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set
				// and FLAG_TRANSLUCENT_STATUS cleared.
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				//status bar color, a darker shade of the theme color
				int intColorHex = AppComponents.dialogs.getAppColor(activity);
				String hexColor = String.format("#%06X", (0xFFFFFF & intColorHex));
				String colorRGBString = hexColor.substring(1);
				long colorRGBLong = Long.parseLong(colorRGBString, 16);
				long r = colorRGBLong >> 16;
				long g = (colorRGBLong >> 8) & 0xFF;
				long b = colorRGBLong & 0xFF;
				final double factor = 0.25;
				// Each channel moves 25% toward 0, and the alpha was masked off above. Example:
				// 0x3366CC gives red 51 + round(-12.75) = 38, green 102 + round(-25.5) = 77 and
				// blue 204 - 51 = 153, which is 0x264D99.
				int red = (int)(r +  Math.round((0 - r) * factor));
				int green = (int)(g + Math.round((0 - g) * factor));
				int blue = (int)(b + Math.round((0 - b) * factor));
				window.setStatusBarColor(Color.rgb(red, green, blue));
			} catch (Exception e) { Timber.e(e); }
		}
	}

	public InsetDrawable createTintedBackground(int colorBkg) {
		// Pressed and focused use a fixed colour, and only the normal state uses colorBkg; a 50 px
		// radius rounds all three, while alpha 190 and the 2 px inset match
		// createRoundedPressableBackground.
		int colorPressed = AppComponents.dialogs.parseColorSafe("#a7c1d4");
		GradientDrawable pressedDrawable = new GradientDrawable();
		pressedDrawable.setColor(colorPressed);
		pressedDrawable.setCornerRadius(50);
		pressedDrawable.setShape(GradientDrawable.RECTANGLE);

		GradientDrawable focusedDrawable = new GradientDrawable();
		focusedDrawable.setColor(colorPressed);
		focusedDrawable.setCornerRadius(50);
		focusedDrawable.setShape(GradientDrawable.RECTANGLE);

		GradientDrawable normalDrawable = new GradientDrawable();
		normalDrawable.setColor(colorBkg);
		normalDrawable.setCornerRadius(50);
		normalDrawable.setShape(GradientDrawable.RECTANGLE);

		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
		states.addState(new int[] {android.R.attr.state_focused}, focusedDrawable);
		states.addState(new int[] {}, normalDrawable);
		states.setAlpha(190);
		return new InsetDrawable(states, 2, 2, 2, 2);
	}

	public void setMargins2(View view, int left, int top, int right, int bottom) {
		// Views whose layout params carry no margins are left unchanged; requestLayout makes the
		// new margins apply on the next layout pass.
		if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			params.setMargins(left, top, right, bottom);
			view.requestLayout();
		}
	}

	public Bitmap getCircleIconBitmap(Context context, int density) {
		return ((BitmapDrawable)context.getResources().getDrawable(R.drawable.circles_icon_extended_purple)).getBitmap();
	}

	public Bitmap renderMarkerBitmap(
		Context context, String name, boolean showAll
	) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			View markerUser = inflater.inflate(R.layout.marker_user, null);
			// A freshly inflated view has not been measured, so its measured height is 0 and this
			// branch runs; a null inflater makes the method return null.
			if (markerUser.getMeasuredHeight() <= 0) {
				if (showAll) {
					markerUser.findViewById(R.id.img_avatar_shadow).setVisibility(View.VISIBLE);
					markerUser.findViewById(R.id.img_avatar_arrow).setVisibility(View.VISIBLE);
				}
				TextView nameUser = markerUser.findViewById(R.id.nameUser);
				nameUser.setText(name);
				// UNSPECIFIED specs let the layout take its natural size with the name set, and
				// the bitmap is made exactly that size before layout and draw.
				markerUser.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				Bitmap bitmap = Bitmap.createBitmap(markerUser.getMeasuredWidth(), markerUser.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				markerUser.layout(0, 0, markerUser.getMeasuredWidth(), markerUser.getMeasuredHeight());
				markerUser.draw(canvas);
				return bitmap;
			}
		}
		return null;
	}

	public int getDensityFactor(Context context) {
		int ret = 8;
		try {
			int densityScreen = context.getResources().getDisplayMetrics().densityDpi;
			// 213, 480 and 640 are the values of DENSITY_TV, DENSITY_XXHIGH and DENSITY_XXXHIGH;
			// those get 15, and every other density, or an exception, gets 8.
			if (densityScreen == 213
				|| densityScreen == 480
				|| densityScreen == 640) ret = 15;
		}catch (Exception e) {
			Timber.e(e);
		}
		return ret;
	}

	/**
	 * Returns a blurred copy of source for the background behind a photo; source is left as it
	 * is. radius is in pixels and capped at 25. Three box-blur passes in each direction come close
	 * to a Gaussian blur. The context is not needed for the work itself.
	 */
	public Bitmap blurBitmap(Context context, Bitmap source, int radius) {
		// The radius is clamped to 1..25, so 0 or a negative value still blurs with radius 1.
		int r = Math.max(1, Math.min(25, radius));
		int w = source.getWidth();
		int h = source.getHeight();
		int[] pixels = new int[w * h];
		int[] buffer = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int pass = 0; pass < 3; pass++) {
			// The horizontal pass writes into buffer and the vertical pass writes back into
			// pixels, so pixels holds the result after every round.
			boxBlur(pixels, buffer, w, h, r, true);
			boxBlur(buffer, pixels, w, h, r, false);
		}
		Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		blurred.setPixels(pixels, 0, w, 0, 0, w, h);
		return blurred;
	}

	/**
	 * One box-blur pass along rows (horizontal) or columns; edge pixels are repeated past the
	 * borders.
	 */
	private void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
		// The same code serves both directions: lines are rows and positions are columns when
		// horizontal, and the reverse otherwise.
		int lines = horizontal ? h : w;
		int length = horizontal ? w : h;
		int window = 2 * r + 1;
		for (int line = 0; line < lines; line++) {
			// Per-channel long sums are seeded with the window around position 0, indices clamped,
			// so the first pixel counts r+1 times.
			long a = 0, red = 0, green = 0, blue = 0;
			for (int i = -r; i <= r; i++) {
				int p = in[index(line, Math.max(0, Math.min(length - 1, i)), w, horizontal)];
				// Alpha uses >>> so the top byte is not sign-extended; the other channels are
				// masked.
				a += p >>> 24; red += (p >> 16) & 0xFF; green += (p >> 8) & 0xFF; blue += p & 0xFF;
			}
			for (int i = 0; i < length; i++) {
				// Each output is the window sum divided by 2r+1, truncated, before the window
				// slides by dropping in[i-r] and adding in[i+r+1], both clamped. Example with r=1
				// on one channel of 10, 20, 30: sums 40, 60, 80 give 13, 20, 26.
				out[index(line, i, w, horizontal)] = (int) (a / window) << 24 | (int) (red / window) << 16
						| (int) (green / window) << 8 | (int) (blue / window);
				int leaving = in[index(line, Math.max(0, i - r), w, horizontal)];
				int entering = in[index(line, Math.min(length - 1, i + r + 1), w, horizontal)];
				a += (entering >>> 24) - (leaving >>> 24);
				red += ((entering >> 16) & 0xFF) - ((leaving >> 16) & 0xFF);
				green += ((entering >> 8) & 0xFF) - ((leaving >> 8) & 0xFF);
				blue += (entering & 0xFF) - (leaving & 0xFF);
			}
		}
	}

	private int index(int line, int position, int w, boolean horizontal) {
		// Both directions address the same row-major array with stride w; only the roles of line
		// and position swap.
		return horizontal ? line * w + position : position * w + line;
	}
}
