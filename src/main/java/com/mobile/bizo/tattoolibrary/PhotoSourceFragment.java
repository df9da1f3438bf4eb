/*
 * Shows a dialog without a title that offers two tappable areas, camera and gallery, and reports
 * the choice to the host activity's PhotoSourceCallback. onAttach takes the callback, and
 * onCreateDialog stores the dialog and drops its title. onCreateView inflates the layout through
 * overridable hooks and limits both labels to one line in a shared TextFitGroup. onStart then
 * sizes the window from the screen width.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.mobile.bizo.widget.TextFitGroup;
import com.mobile.bizo.widget.TextFitTextView;

/**
 * Simple dialog fragment allowing to choose image source
 * 
 * Provided options:<br>
 * - camera<br>
 * - gallery
 * 
 */
public class PhotoSourceFragment extends DialogFragment {
    /**
     * Must be implemented by the host activity, or onAttach throws. Each method receives this
     * fragment.
     */
    public interface PhotoSourceCallback {

        public void onTakePhotoClicked(PhotoSourceFragment fragment);

        public void onChoosePhotoClicked(PhotoSourceFragment fragment);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast is the only check, so a host without the interface fails at attach time.
            callback = (PhotoSourceCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnPhotoSourceChosenCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(getLayoutId(), container, false);

        ViewGroup cameraLayout = findCameraLayout(content);
        cameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onTakePhotoClicked(PhotoSourceFragment.this);
            }
        });
        TextFitTextView cameraText = findCameraText(content);
        // Labels are kept to one line so the text-fit views shrink them instead of wrapping.
        cameraText.setMaxLines(1);

        ViewGroup galleryLayout = findGalleryLayout(content);
        galleryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onChoosePhotoClicked(PhotoSourceFragment.this);
            }
        });
        TextFitTextView galleryText = findGalleryText(content);
        galleryText.setMaxLines(1);

        // The group is kept in a field so it stays referenced while the views exist.
        textFitHelper = new TextFitGroup(50f);
        textFitHelper.add(cameraText);
        textFitHelper.add(galleryText);

        return content;
    }

    @Override
    public void onStart() {
        super.onStart();

        // set dialog size
        Point dialogSize = getDialogSize();
        // The dialog field is set in onCreateDialog, which runs before onStart. The window size is
        // set here, after the window exists, so the layout does not override it.
        dialog.getWindow().setLayout(dialogSize.x, dialogSize.y);
    }

    protected int getLayoutId() {
        return R.layout.menu_source_dialog;
    }

    protected ViewGroup findCameraLayout(View content) {
        return (ViewGroup) content.findViewById(R.id.menu_source_camera_layout);
    }

    protected TextFitTextView findCameraText(View content) {
        return (TextFitTextView) content.findViewById(R.id.menu_source_camera_text);
    }

    protected ViewGroup findGalleryLayout(View content) {
        return (ViewGroup) content.findViewById(R.id.menu_source_gallery_layout);
    }

    protected TextFitTextView findGalleryText(View content) {
        return (TextFitTextView) content.findViewById(R.id.menu_source_gallery_text);
    }

    protected Point getDialogSize() {
        float relWidth = 0.95f;

        float heightToWidth = 0.7f;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Width is 95% of the screen width and height is 0.7 of that width. For example, 1080
        // pixels gives 1026 by 718, since 1026 times 0.7 is 718.2 and the cast truncates it.
        int dialogWidth = (int) (relWidth * displayMetrics.widthPixels);

        int dialogHeight = (int) (dialogWidth * heightToWidth);

        return new Point(dialogWidth, dialogHeight);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);

        // The window feature must be requested before the dialog's content is set, which is why
        // this happens right after creation.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    private PhotoSourceCallback callback;
    protected TextFitGroup textFitHelper;
    protected Dialog dialog;

}
