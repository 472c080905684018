/*
 * Caches each button's on and off icons as PNG files in app-private storage. loadImages starts a
 * BitmapLoadTask that reads both files in the background. If that works, onPostExecute installs
 * them as the button background; otherwise it calls fetchImagesFromNetwork, which asks the service
 * binder to stream frames to a StatusBitmapListener. That listener paints the frames and, after
 * each state's last frame, runs a BitmapSaveTask that writes the same file name the load task
 * looks up next time.
 */
package com.dalvivik.android.smarthome.protocol.hdl;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ToggleButton;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.protocol.hdl.component.ConfigurableSubComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.protocol.hdl.service.HdlService;
import com.dalvivik.android.smarthome.protocol.hdl.service.listener.ResponseListener;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import lib.common.util.log.Logger;
import lib.common.util.crash.CrashReporter;

public class HdlImageCache {
    protected static HdlImageCache instance;

    private static final Logger log =
            Logger.getLogger(HdlImageCache.class.getSimpleName(), Log.INFO);

    protected final Context context;

    protected HdlImageCache(final Context context) {
        this.context = context;
    }

    // Expands every byte into 8 flags, least significant bit first.
    public static boolean[] toBooleanArray(byte[] bytes) {
        final boolean bits[] = new boolean[bytes.length * 8];
        for (int i = 0; i < bits.length; ++i) {
            // Byte i/8 supplies bit i%8, so for the single byte 0x05 the result is true, false,
            // true, then five false. The > 0 test still catches bit 7, because the byte is widened
            // to int before masking with 128, which leaves a positive 128.
            if ((bytes[i/8] & (1<<(i%8))) > 0) {
                bits[i] = true;
            }
        }

        return bits;
    }

    /**
     * The cache is not per Context: once built, the same instance and its first Context are
     * returned whatever Context later callers pass.
     */
    public static HdlImageCache getInstance(final Context context) {
        if (instance == null) {
            instance = new HdlImageCache(context);
        }

        return instance;
    }

    public void cancelImages(final HdlComponent component, final int page, final int column, final int row,
                             final HdlService.ServiceBinder serviceBinder) {
        // With no bound service there is nothing to cancel, so the call does nothing.
        if (serviceBinder != null) {
            serviceBinder.cancelImages(component, page, column, row);
        }
    }

    public void loadImages(final HdlComponent component, final int page, final int column, final int row,
                           final ToggleButton button, final HdlService.ServiceBinder serviceBinder) {
        // Returns at once; the disk read happens in the background and the button is only changed
        // later, on the main thread.
        new BitmapLoadTask(component, page, column, row, button, serviceBinder).execute();
    }

    /**
     * Loads both cached icons for one button and installs them on the button, or starts a network
     * fetch if they are missing.
     */
    public class BitmapLoadTask extends AsyncTask<Void, Void, BitmapDrawable[]> {
        protected HdlComponent component;
        protected int page;
        protected int column;
        protected int row;
        protected HdlService.ServiceBinder serviceBinder;
        protected ToggleButton button;

        protected String onFileName;
        protected String offFileName;

        public BitmapLoadTask(final HdlComponent component, final int page, final int column,
                              final int row, final ToggleButton button, final HdlService.ServiceBinder serviceBinder) {
            this.component = component;
            this.button = button;
            this.serviceBinder = serviceBinder;
            this.page = page;
            this.column = column;
            this.row = row;
        }

        @Override
        protected BitmapDrawable[] doInBackground(Void... params) {
            // The name order is base-page-row-column-state.png. BitmapSaveTask builds the
            // same pattern, so both must change together.
            final String baseFilename = ComponentKeys.getKey(component, true, context);

            onFileName = baseFilename + "-"  + page + "-" + row + "-" + column + "-on.png";
            offFileName = baseFilename + "-"  + page + "-" + row + "-" + column + "-off.png";
            // Both streams are opened before either is decoded. If the on file is missing, the off
            // file is never opened, and a missing off file also raises FileNotFoundException;
            // either way both icons are fetched again from the network.
            try (FileInputStream onStream = context.openFileInput(onFileName);
                 FileInputStream offStream = context.openFileInput(offFileName)) {

                // Index 0 is the on icon and index 1 the off icon, and onPostExecute relies on
                // this order.
                return new BitmapDrawable[] {
                        new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(onStream)),
                        new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(offStream))
                };

            } catch (FileNotFoundException e) {
                // The files do not exist yet. Fall through and try from network.
            } catch (Exception e) {
                log.error("Got exception while trying to load image file [" + onFileName + "] and ["
                        + offFileName + "].", e);

                // Any other failure is logged and reported, then also falls through to the null
                // return and so to a network fetch.
                CrashReporter.report(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(BitmapDrawable[] drawables) {
            if (drawables != null) {
                log.debug("Successfully loaded bitmap from disk: [" + onFileName + "], [" + offFileName + "]");

                final StateListDrawable stateListDrawable = new StateListDrawable();
                // The checked state shows the on icon, and the unchecked entry shows the off icon;
                // StateListDrawable picks the first entry whose states match.
                stateListDrawable.addState(new int[] {android.R.attr.state_checked}, drawables[0]);
                stateListDrawable.addState(new int[] {-android.R.attr.state_checked}, drawables[1]);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final int accentColor = context.getResources().getColor(R.color.accent);
                    // All four state sets use the accent colour, and the empty set matches any
                    // state, so the ripple is accent-coloured in every state. The state list is
                    // the ripple's content, so the on or off icon still shows beneath it.
                    final RippleDrawable ripple = new RippleDrawable(new ColorStateList(
                        new int[][] {
                                new int[] {android.R.attr.state_pressed},
                                new int[] {android.R.attr.state_focused},
                                new int[] {android.R.attr.state_activated},
                                new int[] {}
                        },
                        new int[] {
                            accentColor, accentColor, accentColor, accentColor
                        }),
                        stateListDrawable,
                        null
                    );

                    button.setBackgroundDrawable(ripple);
                } else {
                    button.setBackgroundDrawable(stateListDrawable);
                }

                // The toggle's labels are cleared so that no text is drawn over the icon in either
                // state.
                button.setTextOn("");
                button.setTextOff("");
                button.setText("");
                button.postInvalidate();
            } else {
                log.debug("Bitmap not loaded from disk. Trying network.");
                // This runs on the main thread, so the blank bitmaps and the listener are created
                // there before the request goes out.
                fetchImagesFromNetwork(component, page, column, row, button, serviceBinder);
            }
        }
    }

    private void fetchImagesFromNetwork(final HdlComponent component, final int page, final int column,
                                        final int row, ToggleButton button, final HdlService.ServiceBinder serviceBinder) {

        // A ConfigurableSubComponent gets a 40x48 icon in 12 frames, and other components get
        // 40x32 in 8. StatusBitmapListener paints each frame as 4 rows, so the frame count times 4
        // gives the height: 12 x 4 = 48 and 8 x 4 = 32.
        final int pixelHeight = (component instanceof ConfigurableSubComponent ? 48 : 32);
        final int pixelFrames = (component instanceof ConfigurableSubComponent ? 12 : 8);
        final int pixelWidth = 40;

        final Bitmap onBitmap = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
        final Bitmap offBitmap = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);

        final Canvas onCanvas = new Canvas(onBitmap);
        final Canvas offCanvas = new Canvas(offBitmap);

        // The drawables wrap the same bitmaps the canvases paint into, so each painted frame shows
        // up in the drawable without rebuilding it.
        final BitmapDrawable onBitmapDrawable = new BitmapDrawable(context.getResources(), onBitmap);
        final BitmapDrawable offBitmapDrawable = new BitmapDrawable(context.getResources(), offBitmap);

        final StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] {android.R.attr.state_checked}, onBitmapDrawable);
        stateListDrawable.addState(new int[] {-android.R.attr.state_checked}, offBitmapDrawable);

        // The listener is given everything it needs to paint both bitmaps, swap the button
        // background and save each finished bitmap under this column and row.
        final ResponseListener bitmapStatusListener = new StatusBitmapListener(this,onCanvas,offCanvas,button,pixelFrames,onBitmap,
                column,row,stateListDrawable,offBitmap);

        serviceBinder.requestImages(component, page, column, row, bitmapStatusListener);
    }

    /**
     * Writes one finished icon bitmap to private storage under the name BitmapLoadTask reads, so a
     * later load finds it on disk.
     */
    public class BitmapSaveTask extends AsyncTask<Void, Void, Void> {
        protected int column;
        protected int row;
        protected Bitmap bitmap;
        protected int page;
        protected HdlComponent component;
        /**
         * This is the file name suffix. StatusBitmapListener passes the response's state, so the
         * file ends in -on.png or -off.png only when that string is "on" or "off".
         */
        protected String state;

        public BitmapSaveTask(HdlComponent component, Bitmap bitmap, int page, int column, int row,
                              String state) {
            this.component = component;
            this.bitmap = bitmap;
            this.page = page;
            this.row = row;
            this.column = column;
            this.state = state;
        }

        @Override
        protected Void doInBackground(Void... params) {
            final String baseFilename = ComponentKeys.getKey(component, true, context);
            final String filename = baseFilename + "-"  + page + "-" + row + "-" + column + "-" + state + ".png";

            // Mode 0 is Context.MODE_PRIVATE, so an existing file of the same name is replaced
            // rather than appended to.
            try (FileOutputStream out = context.openFileOutput(filename, 0)) {
                // PNG is lossless, so the quality argument 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                log.debug("Wrote image to file [" + filename + "].");
            } catch (FileNotFoundException e) {
                log.warn("Got FileNotFoundException while trying to write image file [" + filename + "].",e);
                CrashReporter.report(e);
            } catch (Exception e) {
                log.error("Got exception while trying to write image file [" + filename + "].",e);
                CrashReporter.report(e);
            }
            return null;
        }
    }
}
