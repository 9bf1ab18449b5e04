/*
 * Shows one image slide whose file name arrives as the "via_image_extra" argument. newInstance
 * puts both arguments into a Bundle and onCreate copies them back into fields. onCreateView shows
 * a placeholder, a recent cached file, or starts ImageDownloadTask with this fragment as its
 * listener. The task's result comes back through setValue, which passes the File to showImage.
 * showImage hides the progress bar and falls back to the placeholder when decoding fails.
 */
package de.norlalin.htd.android.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.util.Calendar;

import de.norlalin.htd.android.lib.adapter.ImageDownloadTask;
import de.norlalin.htd.android.lib.client.api.ApiValueListener;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.FileUtil;
import de.norlalin.htd.android.lib.util.StringUtils;

public class ImageSlideFragment extends Fragment implements ApiValueListener {
    private String startExtra;
    private String viaImage;

    private ImageView imageView;
    private ProgressBar progressBar;

    @Override
    public void setValue(String s, Object object) {
        showImage(s, (File) object);
    }

    @Override
    public void setText(String s, String s1) {
    }

    public static ImageSlideFragment newInstance(String startExtra, String detourExtra) {
        final Bundle args = new Bundle();

        // Null arguments are simply left out of the bundle, so the matching fields stay null after
        // onCreate.
        if (startExtra != null) {
            args.putString("start_extra", startExtra);
        }

        if (detourExtra != null) {
            args.putString("via_image_extra", detourExtra);
        }

        final ImageSlideFragment fragment = new ImageSlideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle extras = getArguments();

        // getArguments returns null when the fragment was created without newInstance; both fields
        // then stay null and the placeholder is shown.
        if (extras != null) {
            if (extras.containsKey("start_extra")) {
                this.startExtra = extras.getString("start_extra");
            }

            if (extras.containsKey("via_image_extra")) {
                this.viaImage = extras.getString("via_image_extra");
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View root = inflater.inflate(R.layout.item_slide, container, false);

        this.imageView = root.findViewById(R.id.image);
        this.progressBar = root.findViewById(R.id.progress_bar);

        File file;

        if (!StringUtils.isEmpty(viaImage)) {
            this.progressBar.setVisibility(View.VISIBLE);

            // The lookup uses the name with its path prefix stripped; a null result sends control
            // to the download branch below.
            file = FileUtil.getNonEmptyHtdlibFile(getContext(), FileUtil.stripPathPrefix(viaImage));

            long currentTime = Calendar.getInstance().getTimeInMillis();

            // use the cached file if it is less than two days old
            if (file != null && DateUtil.daysBetween(file.lastModified(), currentTime) < 2) {
                showImage("", file);
            } else {
                // The progress bar stays visible until the task reports back through setValue and
                // showImage hides it.
                new ImageDownloadTask(this, getContext(), viaImage).execute();
            }
        } else {
            this.imageView.setImageResource(R.drawable.image_placeholder);
        }

        return root;
    }

    public void showImage(String key, File file) {
        // decodeFile returns null for a file it cannot decode, and the branch below turns that
        // into the placeholder image.
        final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

        this.progressBar.setVisibility(View.GONE);

        if (bitmap != null) {
            this.imageView.setImageBitmap(bitmap);
        } else {
            this.imageView.setImageResource(R.drawable.image_placeholder);
        }
    }
}
