/*
 * Shows an eye icon over a photo; tapping it opens a grid of emoticon images, and picking one
 * reports its file name. The constructor inflates the layout, attaches an adapter over a fixed
 * list of emoticon file names, wires the click handlers and hides everything through reset. The
 * eye appears only after display() is called. Tapping the eye calls toggleGridView, which opens or
 * closes the grid. Selecting a grid item logs an analytics event, passes the name to the listener
 * set through SetOnSelectedListener, and then closes the grid.
 */
package com.midafen.midafen;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

public class PhotoGlanceOverlayView
        extends RelativeLayout {

    private GridView mIconsGridView;
    private ImageView mEyeImageView;

    public interface OnSelectedListener {
        /**
         * Receives the file name of the chosen emoticon, such as "tango_wink.png", not a full URL.
         */
        public void glanceEmoticonSelected(String emoticonName);
    }

    /**
     * Stays null until SetOnSelectedListener is called. A selection made before that is logged,
     * but no listener is notified.
     */
    private OnSelectedListener mOnSelectedListener = null;

    /**
     * Grid position equals array index. Each name is appended to GLANCE_EMOTICONS_BASE_URL to form
     * the image address.
     */
    private static final String[] GLANCE_EMOTICON_NAMES = new String[] {
            "tango_airplane.png",
            "tango_angel.png",
            "tango_angry.png",
            "tango_bad.png",
            "tango_beer.png",
            "tango_bowl.png",
            "tango_boy.png",
            "tango_brb.png",
            "tango_bunny.png",
            "tango_cake.png",
            "tango_camera.png",
            "tango_car.png",
            "tango_cat.png",
            "tango_cigarette.png",
            "tango_clock.png",
            "tango_coffee.png",
            "tango_coins.png",
            "tango_computer.png",
            "tango_confused.png",
            "tango_console.png",
            "tango_crying.png",
            "tango_devil.png",
            "tango_dog.png",
            "tango_dont_know.png",
            "tango_drink.png",
            "tango_embarrassed.png",
            "tango_eyeroll.png",
            "tango_film.png",
            "tango_fingers_crossed.png",
            "tango_girl.png",
            "tango_glasses_cool.png",
            "tango_glasses_nerdy.png",
            "tango_goat.png",
            "tango_good.png",
            "tango_handcuffs.png",
            "tango_highfive.png",
            "tango_hug_left.png",
            "tango_hug_right.png",
            "tango_island.png",
            "tango_kiss.png",
            "tango_lamp.png",
            "tango_love.png",
            "tango_love_over.png",
            "tango_mail.png",
            "tango_mobile.png",
            "tango_monkey.png",
            "tango_moon.png",
            "tango_musical_note.png",
            "tango_neutral.png",
            "tango_party.png",
            "tango_phone.png",
            "tango_pizza.png",
            "tango_plate.png",
            "tango_present.png",
            "tango_quiet.png",
            "tango_rain.png",
            "tango_rainbow.png",
            "tango_rose.png",
            "tango_rose_dead.png",
            "tango_sad.png",
            "tango_sarcastic.png",
            "tango_secret.png",
            "tango_sheep.png",
            "tango_shock.png",
            "tango_sick.png",
            "tango_skywalker.png",
            "tango_smile.png",
            "tango_smile_big.png",
            "tango_snail.png",
            "tango_soccerball.png",
            "tango_star.png",
            "tango_sun.png",
            "tango_teeth.png",
            "tango_thinking.png",
            "tango_thunder.png",
            "tango_tongue.png",
            "tango_turtle.png",
            "tango_umbrella.png",
            "tango_vampire.png",
            "tango_wink.png",
            "tango_yawn.png"
    };

    /**
     * Sets its measured height to its measured width, so every grid cell is a square whose size
     * follows the column width.
     */
    private static class StretchImageView extends ImageView {

        public StretchImageView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }

    /**
     * Passes 0 as the layout resource to ArrayAdapter, because getView below builds its own image
     * views instead of inflating a layout.
     */
    private static class EmoticonsAdapter extends ArrayAdapter<String> {

        public EmoticonsAdapter(Context context) {
            super(context, 0, GLANCE_EMOTICON_NAMES);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            String emoticonName = getItem(position);

            StretchImageView imageView;
            // A recycled cell is always a StretchImageView, because this adapter creates no other
            // view type.
            if (convertView != null) {
                imageView = (StretchImageView) convertView;
            } else {
                imageView = new StretchImageView(getContext());
            }

            // Reset the drawable first
            imageView.setImageDrawable(null);

            // The loader fills the view asynchronously. Clearing the image above keeps a recycled
            // cell from showing its previous emoticon while the new one loads.
            ImageLoader.getInstance().displayImage(GLANCE_EMOTICONS_BASE_URL + emoticonName, imageView);

            return imageView;
        }
    }

    public PhotoGlanceOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_photo_glance_overlay, this, true);

        mIconsGridView = (GridView) findViewById(R.id.iconsGridView);
        mIconsGridView.setAdapter(new EmoticonsAdapter(getContext()));

        mEyeImageView = (ImageView) findViewById(R.id.eyeImageView);

        mEyeImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleGridView();
            }
        });

        mIconsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String emoticon = (String) mIconsGridView.getItemAtPosition(position);

                UsageAnalytics.track("Photo Glance Emoticon Selected", "emoticon_name", emoticon);

                if (mOnSelectedListener != null) {
                    mOnSelectedListener.glanceEmoticonSelected(emoticon);
                }

                close();
            }
        });

        // Both the eye and the grid start hidden, so nothing shows until display() is called.
        reset();
    }

    public void SetOnSelectedListener(OnSelectedListener onSelectedListener) {
        mOnSelectedListener = onSelectedListener;
    }

    public static final String GLANCE_EMOTICONS_BASE_URL = "https://static-assets.example/";

    public void reset() {
        mEyeImageView.setVisibility(GONE);
        mIconsGridView.setVisibility(GONE);
    }

    public void display() {
        UsageAnalytics.track("Photo Glance Eye Displayed");

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float density = displayMetrics.density;

        // Only the eye is shown; the grid stays closed until the eye is tapped.
        mEyeImageView.setVisibility(VISIBLE);

        // Keeps the width fixed and grows the height from 0 to full size, around a pivot 24 dp
        // down the view. On a screen with density 2, that pivot sits 48 px down.
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                1.0f, 1.0f,
                0.0f, 1.0f,
                0.0f, 24 * density
        );

        scaleAnimation.setDuration(200);
        mEyeImageView.startAnimation(scaleAnimation);
    }

    public boolean isOpen() {
        return mIconsGridView.getVisibility() == VISIBLE;
    }

    public void close() {
        // Toggles only when the grid is open, so calling close on a closed grid never opens it.
        if (isOpen()) {
            toggleGridView();
        }
    }

    private void toggleGridView() {
        // Closing hides the grid at once, with no animation. Only opening animates.
        if (mIconsGridView.getVisibility() == VISIBLE) {
            UsageAnalytics.track("Photo Glance Menu Closed");

            mIconsGridView.setVisibility(GONE);
        } else {
            mIconsGridView.setVisibility(VISIBLE);
            UsageAnalytics.track("Photo Glance Menu Opened");

            // Without pivot arguments the pivot is the top-left corner, so the grid unrolls
            // downward from its top edge over 80 ms.
            ScaleAnimation scaleAnimation = new ScaleAnimation(
                    1.0f, 1.0f,
                    0.0f, 1.0f
            );

            scaleAnimation.setDuration(80);
            mIconsGridView.startAnimation(scaleAnimation);
        }
    }
}
