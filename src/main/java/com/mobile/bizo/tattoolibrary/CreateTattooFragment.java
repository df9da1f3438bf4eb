/*
 * Lets the user turn a photo and its outline into a tattoo by moving a 0–255 seek bar that reruns
 * a RenderScript threshold filter and then a blur on the filter's output, which the
 * CreateTattooView then redraws. Setup in process() needs the two bitmaps from setPhoto and the
 * view from onCreateView, which may arrive in either order. Confirming passes the bitmaps and the
 * selected area to the host activity, which must implement CreateTattooListener. onDestroyView
 * releases the RenderScript objects and, if asked to, recycles the bitmaps.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.renderscript.RSRuntimeException;

public class CreateTattooFragment extends TattooBaseFragment {
    /**
     * Set from the host activity in onAttach; onTattooError gets RenderScript failures from setup,
     * and onTattooCreated gets the confirmed result.
     */
    public interface CreateTattooListener {
        void onTattooCreated(CreateTattooFragment fragment, Bitmap cameraBitmap, Bitmap layoutBitmap, RectF normalizedOrgArea);
        void onTattooError(CreateTattooFragment fragment, Exception e);
    }

    /**
     * Bundle key holding the seek bar progress across recreation.
     */
    protected static final String THRESHOLD_PROGRESS_KEY = "thresholdProgress";

    protected CreateTattooListener callback;

    protected ViewGroup adContainer;
    protected CreateTattooView imageView;
    protected SeekBar thresholdSeekBar;
    protected View cancelButton;
    protected View confirmButton;

    protected RenderScriptFilter thresholdFilter;
    protected BlurProcessor blurProcessor;

    protected Bitmap sourceBitmap;
    protected Bitmap outlineBitmap;
    /**
     * When true, onDestroyView recycles both bitmaps, so the caller must not use them after the
     * view is destroyed.
     */
    protected boolean recycleBitmaps;

    /**
     * Becomes true only after the filter, the blur and the view's bitmaps are all set up;
     * applyThreshold and the confirm button do nothing until then.
     */
    protected boolean ready;


    /**
     * If the view already exists, process() builds the filters at once; otherwise onCreateView
     * does it later.
     */
    public void setPhoto(Bitmap sourceBitmap, Bitmap outlineBitmap, boolean recycleBitmaps) {
        this.sourceBitmap = sourceBitmap;
        this.outlineBitmap = outlineBitmap;
        this.recycleBitmaps = recycleBitmaps;
        process();
    }

    /**
     * Called from both setPhoto and onCreateView. Whichever call comes last, with both bitmaps
     * and the view present, does the setup.
     */
    protected synchronized void process() {
        if(sourceBitmap != null && outlineBitmap != null && imageView != null) {
            try {
                thresholdFilter = getTattooApp().createThresholdFilter(getActivity(), sourceBitmap, outlineBitmap);
                // The threshold filter's output allocation is passed as both of the blur's allocations,
                // so the blur works on the filter result.
                blurProcessor = new BlurProcessor(getActivity(), outlineBitmap, thresholdFilter.getRenderScript(), thresholdFilter.getOutputAllocation(), thresholdFilter.getOutputAllocation());
                imageView.setTattooBitmap(sourceBitmap, outlineBitmap);
                ready = true;
                // Runs the filter with the current seek bar value, so a restored progress shows at
                // once.
                applyThreshold();
            }catch(RSRuntimeException e) {
                // ready stays false here, so later confirm taps are ignored.
                callback.onTattooError(CreateTattooFragment.this, e);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that does not implement the listener fails here, at attach time, not
            // at the first callback.
            callback = (CreateTattooListener) activity;
        }catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCreateTattooActionSelectedCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.create_tattoo, container, false);

        imageView = (CreateTattooView) view.findViewById(R.id.createTattoo_image);

        thresholdSeekBar = (SeekBar) view.findViewById(R.id.createTattoo_threshold);
        cancelButton = view.findViewById(R.id.createTattoo_cancel);
        confirmButton = view.findViewById(R.id.createTattoo_confirm);

        this.adContainer = (ViewGroup) view.findViewById(R.id.createTattoo_adContainer);

        // Restores the saved progress, or 0 on first creation.
        int thresholdProgress = (savedInstanceState != null) ? savedInstanceState.getInt(THRESHOLD_PROGRESS_KEY, 0) : 0;
        thresholdSeekBar.setProgress(thresholdProgress);
        thresholdSeekBar.setMax(255);

        // Each progress change reruns the filter and the blur on the full bitmap.
        thresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                applyThreshold();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getMainActivity().onBackPressed();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps before setup has finished or after a RenderScript error.
                if(!ready) {
                    return;
                }
                // A null result means the selected area is not valid, so the user gets a toast and
                // stays on this screen.
                RectF normalizedOrgArea = imageView.getSelectedOrgAreaIfValid();
                if(normalizedOrgArea == null) {
                    Toast.makeText(getActivity(), R.string.create_tattoo_invalid_area, Toast.LENGTH_SHORT).show();
                    return;
                }
                callback.onTattooCreated(CreateTattooFragment.this, sourceBitmap, outlineBitmap, normalizedOrgArea);
            }
        });

        // Covers the case where setPhoto ran before the view existed.
        process();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(imageView != null) {
            // Detaches the bitmaps from the view before they may be recycled below, so the view
            // does not hold recycled bitmaps.
            imageView.setTattooBitmap(null, null);
        }
        if(recycleBitmaps) {
            if(sourceBitmap != null) {
                sourceBitmap.recycle();
            }
            if(outlineBitmap != null) {
                outlineBitmap.recycle();
            }
        }
        sourceBitmap = null;
        outlineBitmap = null;
        if(thresholdFilter != null) {
            thresholdFilter.release();
            thresholdFilter = null;
        }
        if(blurProcessor != null) {
            blurProcessor.release();
            blurProcessor = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(thresholdSeekBar != null) {
            outState.putInt(THRESHOLD_PROGRESS_KEY, thresholdSeekBar.getProgress());
        }
    }

    /**
     * Maps the progress to a fraction of the maximum and inverts it. For example, progress 64 of
     * 255 gives about 0.251, so the filter gets about 0.749; progress 0 gives 1.0 and 255 gives
     * 0.0. The blur radius of 4.0 then smooths that output before the view is redrawn.
     */
    protected void applyThreshold() {
        if(!ready || thresholdFilter == null || blurProcessor == null) {
            return;
        }
        float threshold = (float)thresholdSeekBar.getProgress() / (float)thresholdSeekBar.getMax();
        thresholdFilter.apply(1.0f - threshold);
        blurProcessor.blur(4.0f);
        if(imageView != null) {
            imageView.invalidate();
        }
    }
}
