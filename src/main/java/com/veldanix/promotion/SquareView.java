package com.veldanix.promotion;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The square on the host activity: a width x height box at x, y over the activity's content,
 * holding the video surface of childWidth x childHeight, centred and turned by rotation degrees,
 * under a plain frame.
 */
public class SquareView extends FrameLayout {
    private final Activity activity;
    private final float x, y, width, height, rotation, childWidth, childHeight;

    private TextureView videoView;
    private ImageView imageView;

    public SquareView(Activity _activity, float _x, float _y, float _width, float _height, float _rotation,
                      float _childWidth, float _childHeight) {
        super(_activity);
        activity = _activity;
        x = _x;
        y = _y;
        width = _width;
        height = _height;
        rotation = _rotation;
        childWidth = _childWidth;
        childHeight = _childHeight;
    }

    //builds the video surface and its frame, and puts the square on the activity, unseen
    public void VideoSurfaceAndImageViewSetup() {
        videoView = new TextureView(activity);
        addView(videoView, new LayoutParams((int) childWidth, (int) childHeight, Gravity.CENTER));

        // no art exists: the frame is drawn in code
        GradientDrawable frame = new GradientDrawable();
        frame.setStroke(4, Color.WHITE);
        imageView = new ImageView(activity);
        imageView.setImageDrawable(frame);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageView, new LayoutParams((int) childWidth, (int) childHeight, Gravity.CENTER));

        // Transparent rather than invisible: an invisible TextureView never gets its surface.
        setAlpha(0f);
        activity.addContentView(this, new ViewGroup.LayoutParams((int) width, (int) height));
    }

    public TextureView GetVideoView() {
        return videoView;
    }

    //puts the square at its place, moved and turned by the given offsets, and shows it
    public void SetSquarePosition(float offsetX, float offsetY, float offsetRotation) {
        setX(x + offsetX);
        setY(y + offsetY);
        videoView.setRotation(rotation + offsetRotation);
        imageView.setRotation(rotation + offsetRotation);
        setAlpha(1f);
    }

    public void HideSquare() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
