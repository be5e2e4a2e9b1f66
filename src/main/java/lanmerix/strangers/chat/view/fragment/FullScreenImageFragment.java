/*
 * Shows one image in a frameless dialog, loaded either from a local file path or from the chat
 * server by file name. newInstance stores the name and a fromLocal flag in the arguments.
 * a(Bundle) sets the style and reads both values back. a(View, Bundle) loads the image into
 * iv_image with Glide and shows a placeholder until it is ready.
 */
package lanmerix.strangers.chat.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.a.h;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import lanmerix.strangers.chat.R;

import java.io.File;

public class FullScreenImageFragment extends h {
    private String imageName;
    private FullScreenImageListener listener;
    /**
     * When true, imageName is read as a local file path. When false, it is a file name appended to
     * the server's image endpoint.
     */
    private boolean fromLocal=false;

    public static FullScreenImageFragment newInstance(String name, boolean fromLocal) {
        FullScreenImageFragment fragment = new FullScreenImageFragment();
        Bundle args = new Bundle();
        args.putString("image_name", name);
        args.putBoolean("fromLocal",fromLocal);
        fragment.g(args);
        return fragment;
    }


    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        // frameless dialog style
        a(STYLE_NO_FRAME, R.style.MyCustomTheme);

        if (h() != null) {
            imageName = h().getString("image_name");
            fromLocal = h().getBoolean("fromLocal");
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_full_screen_image, container, false);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_image);
        // Local files load directly. Server images use DiskCacheStrategy.ALL, so both the
        // downloaded source and the resized result are cached on disk.
        if(this.fromLocal){
            Glide.with(k()).load(new File(this.imageName))
                    .placeholder(R.drawable.placehoder).into(imageView);
        }
        else{
        String url = "https://chat.example:4000/api/post/image/" + imageName;

        Glide.with(k())
                .load(url)
                .placeholder(R.drawable.placehoder)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                })


                .into(imageView);
        }

    }

    @Override
    public void a(Context context) {
        super.a(context);

    }

    @Override
    public void c() {
        super.c();
        listener = null;
    }

    public interface FullScreenImageListener {
    }

}
