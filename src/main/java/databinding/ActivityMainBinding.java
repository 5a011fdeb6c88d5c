/*
 * View binding for activity_main. inflate creates the layout without attaching it to a parent, and
 * the constructor looks up each view by id once. Several fields are assigned from the same
 * findViewById result. For example, mainLayout, rootLayout and constraintContainer are one view,
 * so a change made through any of those names shows through all of them.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;

import co.kr.garrera.android.LollipopFixedWebView;
import co.kr.garrera.android.R;

/**
 * The views of activity_main.xml. The second names are the ones other files of the main screen use for the
 * same views.
 */
public final class ActivityMainBinding {
    /**
     * The inflated layout root, handed out by getRoot; none of the public fields refers to it.
     */
    private final ConstraintLayout rootView;
    public final RelativeLayout relativeContainer;
    public final LollipopFixedWebView webView;
    public final ConstraintLayout splashContainer;
    public final ConstraintLayout mainLayout;
    public final ConstraintLayout rootLayout;
    public final ConstraintLayout constraintContainer;
    public final ImageView defaultSplashImage;
    public final ImageView splashLogo;
    public final ImageView wideImage;
    public final ImageView bannerImage;
    public final ImageView fullImage;
    public final FrameLayout videoContainer;
    public final PlayerView playerView;
    public final ImageView keyVisualImage;
    public final ImageView videoThumbnail;
    public final ImageView thumbnailImage;
    public final View gradientView;
    public final ImageView brandingLogo;
    public final ImageView videoLogo;

    private ActivityMainBinding(ConstraintLayout rootView) {
        this.rootView = rootView;
        // If an id is absent from the layout, findViewById returns null and the field holds null.
        relativeContainer = rootView.findViewById(R.id.web_view_layout);
        webView = rootView.findViewById(R.id.web_view);
        splashContainer = rootView.findViewById(R.id.splash_container);
        // A chained assignment, so all three names refer to the same main_layout view.
        mainLayout = rootLayout = constraintContainer = rootView.findViewById(R.id.main_layout);
        // defaultSplashImage and splashLogo are the same view.
        defaultSplashImage = splashLogo = rootView.findViewById(R.id.default_splash_image);
        wideImage = rootView.findViewById(R.id.wide_image);
        bannerImage = rootView.findViewById(R.id.banner_image);
        fullImage = rootView.findViewById(R.id.full_image);
        videoContainer = rootView.findViewById(R.id.video_container);
        playerView = rootView.findViewById(R.id.player_view);
        // keyVisualImage, videoThumbnail and thumbnailImage are one key_visual_image view, so a
        // change to the thumbnail is a change to the key visual.
        keyVisualImage = videoThumbnail = thumbnailImage = rootView.findViewById(R.id.key_visual_image);
        gradientView = rootView.findViewById(R.id.gradient_view);
        // brandingLogo and videoLogo are the same view.
        brandingLogo = videoLogo = rootView.findViewById(R.id.branding_logo);
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // A null parent with attachToRoot false returns the layout unattached. The cast requires
        // the layout's root to be a ConstraintLayout, or it throws ClassCastException.
        return new ActivityMainBinding((ConstraintLayout) inflater.inflate(R.layout.activity_main, null, false));
    }
}
