/*
 * Feeds a RecyclerView with header rows and local image cells from one list of ImageData:
 * getItemViewType tags each entry as header or image, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills it. Header binding sets the title and tooltip button; image
 * binding loads the picture by its content URI through a lazily built, lock-guarded shared
 * instance, then draws the selection overlay. The view model's reservationId decides whether
 * selection shows as a numbered box or a checkbox, and fresh click listeners are attached on every
 * bind.
 */
package co.kr.garrera.android.imageselect;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import co.kr.garrera.android.garrera_app.R;
import co.kr.garrera.android.imageselect.data.ImageData;

import com.squareup.picasso.PicassoProvider;

import java.util.ArrayList;

import n9.m_2;
import n9.q_2;
import n9.r;
import n9.t_2;
import n9.u_2;
import n9.v_2;
import n9.y;

public final class ImageRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Read on every image bind, so a change to reservationId takes effect at the next rebind.
     */
    public final ImageSelectViewModel viewModel;
    public final TooltipClickListener tooltipClickListener;
    /**
     * Adapter positions index straight into this list, so headers and images must be stored in
     * display order; getItemCount reports its size.
     */
    public final ArrayList<ImageData> itemList;
    public int selectedCount;

    static {
        new Companion(0);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int positon) {
        // Starting value for the selection view in both modes; it stays GONE unless a branch below
        // changes it.
        int visibility = View.GONE;
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            final ImageData imageData = this.itemList.get(positon);
            TextView headerTitle = headerViewHolder.headerTitle;
            if (headerTitle != null) {
                headerTitle.setText("전체 사진");
            }
            ImageView tooltipButton = headerViewHolder.tooltipButton;
            // A recommended header gets the recommendation title and a visible tooltip button, any
            // other header the default title and a GONE button, so a reused holder never keeps the
            // previous row's state.
            if (imageData.getRecommend()) {
                if (headerTitle != null) {
                    headerTitle.setText("이 사진 찾고계세요?");
                }
                if (tooltipButton != null) {
                    tooltipButton.setVisibility(Integer.valueOf(View.VISIBLE).intValue());
                }
            } else if (tooltipButton != null) {
                tooltipButton.setVisibility(Integer.valueOf(View.GONE).intValue());
            }
            if (tooltipButton != null) {
                // A new listener is built on each bind and holds the adapter rather than the item.
                tooltipButton.setOnClickListener(new HeaderTooltipClickListener(0, ImageRecyclerViewAdapter.this));
            }
        } else {
            // Anything that is not a header is cast to an image cell, which holds as long as
            // getItemViewType returns only these two types.
            final LocalImageViewHolder localImageViewHolder = (LocalImageViewHolder) holder;
            final ImageData imageData2 = this.itemList.get(positon);
            ImageView image2 = localImageViewHolder.image;
            if (image2 != null) {
                // Rebinding the listener ties each click to the item now at this position, since
                // holders are reused across positions.
                image2.setOnClickListener(new ImageItemClickListener(imageData2, ImageRecyclerViewAdapter.this));
            }
            // An empty URI skips both the image load and every selection display update below.
            if (imageData2.getContentUri().length() > 0) {
                ImageView image3 = localImageViewHolder.image;
                if (image3 != null) {
                    // Lazily creates the shared Picasso instance.
                    if (r.n == null) {
                        // The null check is repeated inside the lock so two threads arriving
                        // together create only one instance.
                        synchronized (r.class) {
                            if (r.n == null) {
                                Context context = PicassoProvider.a;
                                // Binding fails with IllegalStateException if the provider has no
                                // context yet.
                                if (context == null) {
                                    throw new IllegalStateException("context == null");
                                }
                                Context applicationContext = context.getApplicationContext();
                                q_2 downloader = new q_2(applicationContext);
                                m_2 cache = new m_2(applicationContext);
                                t_2 executor = new t_2();
                                r.d_2 transformer = r.d_2.a;
                                y stats = new y(cache);
                                n9.h_2 dispatcher = new n9.h_2(applicationContext, executor, r.m, downloader, cache, stats);
                                r.n = new r(applicationContext, dispatcher, cache, transformer, stats);
                            }
                        }
                    }
                    r picasso = r.n;
                    String contentUri = imageData2.getContentUri();
                    v_2 requestCreator;
                    if (contentUri == null) {
                        requestCreator = new v_2(picasso, null);
                    } else {
                        // A URI of only spaces passes the length check above but throws here.
                        if (contentUri.trim().length() == 0) {
                            throw new IllegalArgumentException("Path must not be empty.");
                        }
                        Uri uri = Uri.parse(contentUri);
                        requestCreator = new v_2(picasso, uri);
                    }
                    requestCreator.c = true;
                    requestCreator.d = true;
                    u_2.a_2 requestData = requestCreator.b;
                    requestData.e = true;
                    requestData.f = 17;
                    requestCreator.a(image3);
                }
                // Multi-select shows the selection number, single-select shows a checkbox.
                View visibilityTarget;
                // Example: reservationId 3 and a selected item with selectNum 2 shows a visible
                // box reading "2" plus the image layout, then returns; an unselected item gets an
                // INVISIBLE box, which keeps its space, and a GONE layout.
                if (this.viewModel.reservationId > 1) {
                    if (imageData2.isSelected()) {
                        TextView numBox = localImageViewHolder.numBox;
                        if (numBox != null) {
                            numBox.setVisibility(Integer.valueOf(View.VISIBLE).intValue());
                        }
                        if (numBox != null) {
                            numBox.setText(String.valueOf(imageData2.getSelectNum()));
                        }
                        ConstraintLayout imageLayout = localImageViewHolder.imageLayout;
                        if (imageLayout == null) {
                            return;
                        }
                        imageLayout.setVisibility(Integer.valueOf(View.VISIBLE).intValue());
                        return;
                    }
                    TextView numBox = localImageViewHolder.numBox;
                    if (numBox != null) {
                        numBox.setVisibility(Integer.valueOf(View.INVISIBLE).intValue());
                    }
                    visibilityTarget = localImageViewHolder.imageLayout;
                    if (visibilityTarget == null) {
                        return;
                    }
                } else {
                    // With reservationId 1 or less the checkbox frame is VISIBLE only for selected
                    // items and GONE otherwise.
                    visibilityTarget = localImageViewHolder.checkboxFrameLayout;
                    if (visibilityTarget == null) {
                        return;
                    }
                    if (imageData2.isSelected()) {
                        visibility = View.VISIBLE;
                    }
                }
                visibilityTarget.setVisibility(visibility);
            }
        }
    }

    @Override
    public int getItemViewType(int positon) {
        // Headers map to type 0 and images to 1; onCreateViewHolder depends on these same numbers.
        return !this.itemList.get(positon).getHeader() ? 1 : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int inputType) {
        // Every type other than 0 inflates the image cell layout.
        if (inputType == 0) {
            HeaderViewHolder headerViewHolder = new HeaderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_header, viewGroup, false));
            return headerViewHolder;
        }
        LocalImageViewHolder localImageViewHolder = new LocalImageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_image, viewGroup, false));
        return localImageViewHolder;
    }

    /**
     * Looks up the header views once per inflation; either can be null if the layout lacks that
     * id, which is why binding checks both.
     */
    public final class HeaderViewHolder extends RecyclerView.ViewHolder {
        public static final int DEFAULT_VALUE = 0;

        public final TextView headerTitle;

        public final ImageView tooltipButton;

        public HeaderViewHolder(View item) {
            super(item);
            this.headerTitle = (TextView) item.findViewById(R.id.header_title);
            this.tooltipButton = (ImageView) item.findViewById(R.id.btn_header_tooltip);
        }
    }

    /**
     * Looks up the image cell views once per inflation; any may be null, and binding returns early
     * when a needed container is missing.
     */
    public final class LocalImageViewHolder extends RecyclerView.ViewHolder {
        public static final int DEFAULT_VALUE = 0;

        public final ImageView image;
        public final ConstraintLayout imageLayout;
        public final TextView numBox;

        public final FrameLayout checkboxFrameLayout;

        public LocalImageViewHolder(View item) {
            super(item);
            this.image = (ImageView) item.findViewById(R.id.item_image);
            this.imageLayout = (ConstraintLayout) item.findViewById(R.id.item_image_layout);
            this.numBox = (TextView) item.findViewById(R.id.item_num_box);
            this.checkboxFrameLayout = (FrameLayout) item.findViewById(R.id.checkboxFrameLayout);
        }
    }

    public ImageRecyclerViewAdapter(ImageSelectViewModel viewModel, TooltipClickListener tooltipClickListener) {
        this.itemList = new ArrayList<>();
        this.viewModel = viewModel;
        this.tooltipClickListener = tooltipClickListener;
    }

    /**
     * Callbacks the host implements for selection changes and tooltip taps.
     */
    public interface TooltipClickListener {
        void onImageSelected(String imageId, boolean isSelected);

        void onSelectionChanged();

        void onTooltipClick(View view);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(int marker) {
            this();
        }
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }
}
