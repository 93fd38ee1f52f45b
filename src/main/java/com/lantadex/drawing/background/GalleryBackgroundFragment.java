/*
 * Shows the device's images in a three-column grid and lets the user enlarge one, zoom and pan it,
 * then confirm it as a background. A background thread fills imagePaths with MediaStore content
 * URIs, newest first, then refreshes the adapter on the main thread. Tapping a cell records
 * selectedPosition and selectedView, loads the image into two preview views, and animates the
 * preview container from the cell's place to the screen centre; cancel or closePreview animates it
 * back. Confirming passes the URI plus the gesture view's offset, size and relative zoom to the
 * ImageSelectListener.
 */
package com.lantadex.drawing.background;

import android.animation.Animator;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lantadex.drawing.R;
import com.lantadex.drawing.custom.ElasticOutInterpolator;
import com.lantadex.drawing.custom.TextView;
import com.lantadex.drawing.painter.OnToggleListener;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.CiaoApplication;
import com.lantadex.gestureimageview.GestureImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class GalleryBackgroundFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = GalleryBackgroundFragment.class.getCanonicalName();

    private Activity activity;
    private ImageSelectListener listener;
    GalleryBackgroundAdapter adapter;
    ImageView previewImage;
    GestureImageView previewGestureImage;
    /**
     * Written by the loader thread and read by the adapter on the main thread; each entry is a
     * content URI string, not a file path.
     */
    ArrayList<String> imagePaths = new ArrayList<String>();

    GridView gridView;
    RelativeLayout previewContainer;
    View buttonContainer;
    View backgroundView;
    /**
     * Field initialisers read resources through the application context, because they run before
     * onAttach supplies an activity.
     */
    final int gridMargin = CiaoApplication.getAppContext().getResources().getDimensionPixelOffset(R.dimen.bg_grid_margin);
    final int itemSize = (AppUtils.getScreenWidth() - (gridMargin * 4)) / 3;
    /**
     * Screen width less 10 dp on each side, e.g. 1080 px at density 3 gives 1080 - 60 = 1020 px.
     */
    final int previewSize = (int)(AppUtils.getScreenWidth() - 2*AppUtils.dpToPx(10f));

    private int color = 0;
    /**
     * -1 means no image is selected; any other value is the grid position the adapter hides.
     */
    int selectedPosition = -1;
    boolean scrolling = false;
    /**
     * Non-null while a preview is open or opening; animatePreview reads its position and size.
     */
    View selectedView = null;

    public GalleryBackgroundFragment() {
        // The query starts at construction, before any view exists, which is why the loader checks
        // adapter for null.
        loadImages();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        // Without arguments the colour stays 0, so the toolbar and icons get that value.
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.color = bundle.getInt("conversation_color");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_background_fragment_layout, parent, false);

        backgroundView = view.findViewById(R.id.gallery_bg_selector_background);

        // The container is laid out at thumbnail size and later scaled up by the inverse ratio, so
        // every size inside it is shrunk in advance, e.g. 344 / 1020 ≈ 0.337.
        final float previewRatio = (float)itemSize / previewSize;

        previewContainer = (RelativeLayout) view.findViewById(R.id.gallery_bg_selector_container);
        // The height adds the row of buttons, one custom_fab_dim high, below the square image,
        // scaled by the same ratio.
        previewContainer.getLayoutParams().height = (int)((previewSize + getResources().getDimensionPixelSize(R.dimen.custom_fab_dim)) * previewRatio);
        previewContainer.getLayoutParams().width = (int)(previewSize * previewRatio);

        buttonContainer = view.findViewById(R.id.gallery_bg_selector_button_container);
        buttonContainer.getLayoutParams().height = (int)(getResources().getDimensionPixelSize(R.dimen.custom_fab_dim) * previewRatio);

        view.findViewById(R.id.gallery_bg_selector_confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming does nothing until a cell has been tapped.
                if (selectedPosition != -1) {
                    selectImage(selectedPosition);
                }
            }
        });

        view.findViewById(R.id.gallery_bg_selector_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animatePreview(false);
            }
        });

        previewImage = (ImageView) previewContainer.findViewById(R.id.gallery_bg_selector_image);
        previewGestureImage = (GestureImageView) previewContainer.findViewById(R.id.gallery_bg_selector_gestureimage);
        // Zoom in the enlarged preview is capped at three times.
        previewGestureImage.setMaxScale(3f);

        final ImageView confirmIcon = (ImageView) previewContainer.findViewById(R.id.gallery_bg_selector_confirm_icon);
        // Both icons are 24 dp once scaled up, so their laid-out height is 24 dp times the shrink
        // ratio.
        confirmIcon.getLayoutParams().height = (int)(AppUtils.dpToPx(24f)*previewRatio);
        confirmIcon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));

        final ImageView cancelIcon = (ImageView) previewContainer.findViewById(R.id.gallery_bg_selector_confirm_cancel);
        cancelIcon.getLayoutParams().height = (int)(previewRatio*AppUtils.dpToPx(24f));
        cancelIcon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.gallery_bg__toolbar);
        toolbar.setBackgroundColor(color);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(this);

        final TextView titleLabel = (TextView) view.findViewById(R.id.gallery_bg_title_label);
        // Posting delays this until after layout, when toolbar and label heights are known; the
        // label is scaled to the toolbar's height about its top centre, then shown.
        titleLabel.post(new Runnable() {
            @Override
            public void run() {
                float scaleFactor = (float) toolbar.getHeight() / titleLabel.getHeight();
                titleLabel.setPivotX(titleLabel.getWidth() / 2);
                titleLabel.setPivotY(0f);
                titleLabel.setScaleX(scaleFactor);
                titleLabel.setScaleY(scaleFactor);
                titleLabel.requestLayout();
                titleLabel.setVisibility(View.VISIBLE);
            }
        });



        gridView = (GridView) view.findViewById(R.id.gallery_bg_gridView);
        gridView.setAdapter(adapter = new GalleryBackgroundAdapter(this));
        // Both callbacks reset scrolling to false on any scroll event.
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                scrolling = false;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                scrolling = false;
            }
        });



        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                // getChildAt counts only visible children, so the adapter position is shifted by
                // the first visible position; a tapped cell is always visible.
                int index = position - gridView.getFirstVisiblePosition();
                View childView = gridView.getChildAt(index);
                ViewHolder holder = (ViewHolder) childView.getTag();
                // The cell's background drawable fills both previews straight away while the
                // loader fetches the full image into them.
                previewImage.setImageDrawable(holder.imageView.getBackground());
                previewGestureImage.setImageDrawable(holder.imageView.getBackground());
                selectedView = childView;
                ImageLoader.getInstance().displayImage(imagePaths.get(selectedPosition), previewImage);
                ImageLoader.getInstance().displayImage(imagePaths.get(selectedPosition), previewGestureImage);
                // selectedView must already be set here, because animatePreview reads its position
                // and size.
                animatePreview(true);
            }
        });



        return view;
    }

    @Override
    public void onClick(View v) {
        // The toolbar's back arrow behaves like the system back button.
        activity.onBackPressed();
    }

    public void setListener(ImageSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Tells the listener false when an open preview is being closed, and true when no preview was
     * open.
     */
    public void closePreview(final OnToggleListener listener) {
        if (selectedView != null) {
            animatePreview(false);
            if (listener != null) {
                listener.onToggled(false);
            }
        } else if (listener != null) {
            listener.onToggled(true);
        }
    }

    private void loadImages() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Clearing first means a repeated call rebuilds the list and does not append to
                // it.
                imagePaths.clear();

                String[] projection = new String[]{MediaStore.Images.Media._ID};
                // Only the image ID column is read; sorting on datetaken puts the newest photos
                // first.
                Cursor cursor = CiaoApplication.getAppContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, "datetaken DESC");
                // A device without a media store answers null, which leaves the grid empty.
                while(cursor != null && cursor.moveToNext()){
                    String imageId = cursor.getString(0);
                    // Each ID is appended to the images content URI, which is the form both the
                    // adapter and the listener receive.
                    String uri = Uri.withAppendedPath(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId).toString();
                    imagePaths.add(uri);
                }
                if (cursor != null) {
                    cursor.close();
                }

                // The adapter may only be refreshed on the main thread; if the view is not built
                // yet, adapter is null and the grid reads the full list when it is created.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * On hide, the button row is removed and the container is shrunk to a bare thumbnail square
     * first, so the reverse animation ends exactly over the cell.
     */
    private void animatePreview(final boolean show) {
        if (!show) {
            buttonContainer.setVisibility(View.GONE);
            previewContainer.getLayoutParams().height = itemSize;
            previewContainer.getLayoutParams().width = itemSize;
            previewContainer.requestLayout();
        }

        // Scaling the thumbnail-sized container by previewSize / itemSize grows it to preview
        // width, e.g. 344 px × 1020 / 344 = 1020 px.
        final float previewRatio = (float)previewSize / itemSize;
        // The cell's place in the grid, shifted by the grid's margin and top edge, is where the
        // small preview sits.
        final float smallX = selectedView.getX() + gridMargin;
        final float smallY = selectedView.getY() + gridView.getTop();
        // These centre a cell-sized box on screen; scaling about the view's default centre pivot
        // keeps it centred as it grows.
        final float bigX = (AppUtils.getScreenWidth()/2f) - (selectedView.getWidth()/2f);
        final float bigY = (AppUtils.getScreenHeight()/2f) - (selectedView.getHeight()/2f);

        // The backdrop fades over 600 ms; when hidden it becomes invisible and the plain preview
        // drops its bitmap.
        backgroundView.animate().alpha(show ? 1f : 0f).setDuration(600).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                backgroundView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!show) {
                    backgroundView.setVisibility(View.INVISIBLE);
                    previewImage.setImageBitmap(null);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });



        if (show) {
            // On show the container first jumps onto the tapped cell, so the growth starts from
            // there.
            previewContainer.setTranslationX(smallX);
            previewContainer.setTranslationY(smallY);
        }

        // Scale and position animate together over 600 ms with an elastic ease-out, either out to
        // the centre or back to the cell.
        previewContainer.animate()
                .scaleX(show ? previewRatio : 1f)
                .scaleY(show ? previewRatio : 1f)
                .translationX(show ? bigX: smallX)
                .translationY(show ? bigY : smallY)
                .setDuration(600)
                .setInterpolator(new ElasticOutInterpolator(0f, 0.125f))
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        previewContainer.setVisibility(View.VISIBLE);
                        previewImage.setVisibility(View.VISIBLE);
                        // Clearing selectedPosition as the shrink begins lets the next grid
                        // refresh show and reload that cell.
                        selectedPosition = show ? selectedPosition : -1;
                        if (show) {
                            // hides the selected grid cell
                            adapter.notifyDataSetChanged();
                        } else {
                            // While shrinking, the gesture view is hidden and the plain image
                            // view, which cannot zoom, is what moves back.
                            scrolling = true;
                            previewGestureImage.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (show) {
                            // Once enlarged, the plain image is swapped for the gesture view so
                            // the user can zoom and pan.
                            previewGestureImage.setVisibility(View.VISIBLE);
                            previewImage.setVisibility(View.INVISIBLE);
                        } else {
                            // With selectedPosition already -1, this refresh draws the cell again
                            // at full opacity.
                            adapter.notifyDataSetChanged();
                            buttonContainer.setVisibility(View.VISIBLE);
                            previewContainer.setVisibility(View.INVISIBLE);
                            // The container gets back its pre-shrunk size with the button row,
                            // ready for the next show.
                            final float previewRatio = (float)itemSize / previewSize;
                            previewContainer.getLayoutParams().height = (int)((previewSize + getResources().getDimensionPixelSize(R.dimen.custom_fab_dim)) * previewRatio);
                            previewContainer.getLayoutParams().width = (int)(previewRatio * previewSize);
                            previewContainer.requestLayout();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

        // This is cleared straight away, not when the animation ends. closePreview uses it to
        // tell whether a preview is open.
        if (!show) {
            selectedView = null;
        }
    }

    private void selectImage(int position) {
        // Nothing is reported without a listener or when the list is empty.
        if (listener != null && imagePaths.size() > 0) {
            // x and y are the image's getImageX and getImageY minus half the view's width and
            // height; the scale divides current by starting scale, so 1 means unzoomed and 2.4 /
            // 1.2 gives 2.
            listener.onImageSelected(imagePaths.get(position),
                    previewGestureImage.getImageX()-previewGestureImage.getWidth()/2,
                    previewGestureImage.getImageY()-previewGestureImage.getHeight()/2,
                    previewGestureImage.getWidth(),
                    previewGestureImage.getHeight(),
                    previewGestureImage.getScale()/previewGestureImage.getStartingScale());
        }
    }
}
