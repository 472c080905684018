/*
 * Paints icon frames streamed from the service into the on or off bitmap, one frame per onResponse
 * call. Every field is supplied by fetchImagesFromNetwork, and ToggleUpdateRunnable reads button
 * and stateDrawable directly. After the first on frame, the state list is installed on the button
 * from the main thread. After the frame numbered frameCount - 1 of each state, that bitmap is
 * saved through BitmapSaveTask.
 */
package com.dalvivik.android.smarthome.protocol.hdl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ToggleButton;

import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.protocol.hdl.service.listener.ResponseListener;

class StatusBitmapListener implements ResponseListener {

    final Canvas onCanvas;
    final Canvas offCanvas;
    final ToggleButton button;
    final int frameCount;
    final Bitmap onBitmap;
    final int column;
    final int row;
    final StateListDrawable stateDrawable;
    final Bitmap offBitmap;
    final HdlImageCache cache;

    StatusBitmapListener(final HdlImageCache cache, final Canvas onCanvas, final Canvas offCanvas, final ToggleButton button,
                         final int frameCount, final Bitmap onBitmap, final int column, final int row, final StateListDrawable stateDrawable,
                         final Bitmap offBitmap) {
        this.cache = cache;
        this.onCanvas = onCanvas;
        this.offCanvas = offCanvas;
        this.button = button;
        this.frameCount = frameCount;
        this.onBitmap = onBitmap;
        this.column = column;
        this.row = row;
        this.stateDrawable = stateDrawable;
        this.offBitmap = offBitmap;
    }

    @Override
    public void onResponse(final HdlComponent component, final int page, final int buttonIndex, final int frame, final String state, final byte[] data) {
        // Only the exact string "on" selects the on canvas; any other state, including null,
        // paints the off icon.
        final boolean isOn = "on".equals(state);

        final boolean[] pixels = HdlImageCache.toBooleanArray(data);

        final Paint paint = new Paint();

        for (int i=0; i < pixels.length; i++) {
            // Set bits are drawn black and clear bits white.
            paint.setColor(pixels[i] ? Color.BLACK : Color.WHITE);

            // Each 40-bit run is one row: bits 0-39 go to row 0, and so on up to bits 120-159 in
            // row 3, with each frame 4 rows lower. For example, frame 2, bit 85 gives x = 85 - 80
            // = 5 and y = 2 + 8 = 10.
            final int x = i - (i < 40 ? 0 : (i < 80 ? 40 : (i < 120 ? 80 : 120)));
            final int y = (i < 40 ? 0 : (i < 80 ? 1 : (i < 120 ? 2 : 3))) + frame * 4;

            if (isOn) {
                onCanvas.drawPoint(x, y, paint);
            } else {
                offCanvas.drawPoint(x, y, paint);
            }

            button.postInvalidate();
        }

        if (isOn) {
            // The save happens on frame frameCount - 1, for example frame 7 of 8. This test comes
            // before the frame 0 test, so with a frameCount of 1 the button swap would not run.
            if (frame + 1 == frameCount) {
                // Uses the stored column and row so the file name matches what BitmapLoadTask
                // looks up.
                cache.new BitmapSaveTask(component, onBitmap, page, this.column, this.row,
                        state).
                        execute();
            } else if (frame == 0) {
                // Update icon for the first frame...
                final Handler uiHandler = new Handler(Looper.getMainLooper());
                // No thread is assumed for onResponse, so the view change is posted to the main
                // looper.
                uiHandler.post(new ToggleUpdateRunnable(this));
            }
        } else {
            if (frame + 1 == frameCount) {
                cache.new BitmapSaveTask(component, offBitmap, page, this.column,
                        this.row, state).
                        execute();
            }
        }
    }
}
