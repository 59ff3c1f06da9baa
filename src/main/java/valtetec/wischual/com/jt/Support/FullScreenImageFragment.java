/*
 * Shows one stored image full screen in a pinch-zoomable view, downloading it with Picasso from
 * the image's address. The image arrives through newInstance; when the system rebuilds the
 * fragment without it, onCreateView looks it up again by the id saved in the arguments.
 */
package valtetec.wischual.com.jt.Support;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import valtetec.wischual.com.jt.R;
import valtetec.wischual.com.jt.Realm.Image;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class FullScreenImageFragment extends Fragment{

    private static final String LOGTAG = FullScreenImageFragment.class.getSimpleName();

    /**
     * Null after the system recreates the fragment, since only the arguments bundle survives;
     * onCreateView refills it.
     */
    private Image image;

    /**
     * The image is held in a field, and its id in the arguments, so a fragment recreated by the
     * system after process death or rotation finds its image again.
     */
    public static FullScreenImageFragment newInstance(Image image) {
        FullScreenImageFragment f = new FullScreenImageFragment();
        f.image = image;
        Bundle args = new Bundle();
        args.putLong("imageID", image.getId());
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (image == null) {
            // Queries the shared Realm for the first Image whose id matches the saved one.
            image = DataManager.getInstance().generalRealm.where(Image.class).equalTo("id", getArguments().getLong("imageID")).findFirst();
        }
        View v = inflater.inflate(R.layout.full_screen_image, container, false);
        ImageViewTouch fullscreenPhotoView = (ImageViewTouch) v.findViewById(R.id.photo_view);
        // The image starts scaled to fit inside the screen, and zooming works from that size.
        fullscreenPhotoView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        Picasso.with(getActivity()).load(image.getImage()).into(fullscreenPhotoView);

        return v;
    }
}
