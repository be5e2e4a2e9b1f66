package lanmerix.strangers.chat.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.a.h;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.a.a.e_2;
import com.a.a.h.b.j;

import lanmerix.strangers.chat.R;

import java.io.File;

public class FullScreenImageFragment extends h {
    private String imageName;
    private FullScreenImageListener listener;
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
        a(2, R.style.MyCustomTheme);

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
        if(this.fromLocal){
            e_2.a(k()).a(new File(this.imageName))
                    .a(R.drawable.placehoder).a(imageView);
        }
        else{
        String url = "http://chat.example:4000/api/post/image/" + imageName;

        e_2.a(k())
                .a(url)
                .a(R.drawable.placehoder)
                .a(com.a.a.d.b.b_2.ALL)
                .a(new com.a.a.h.d_2<String, com.a.a.d.d.b.b_2>() {
                    @Override
                    public boolean a(Exception e, String s, j<com.a.a.d.d.b.b_2> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean a(com.a.a.d.d.b.b_2 resource, String model, j<com.a.a.d.d.b.b_2> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                })


                .a(imageView);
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
