/*
 * One tutorial page. newInstance stores the position, page count, drawable id and two texts in the
 * argument bundle, and onCreateView reads them back to set an image and two text views. The
 * fragment must be built through newInstance, because onCreateView reads getArguments() without a
 * null check.
 */
package com.quabevik.myapplication.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.quabevik.myapplication.R;

public class TutoFragment extends Fragment {
    private TextView myTextViewt1,myTextViewt2;
    private static final String KEY_T1 = "t1";
    private static final String KEY_T2 = "t2";
    private ImageView imageView;
    private static final String KEY_IMAGE = "image";
    private static final String KEY_POSITION = "position";
    private static final String KEY_COUNT = "count";

    /**
     * Keeping the values in the arguments rather than in fields lets the framework restore them
     * when it recreates the fragment with the empty constructor.
     */
    public static TutoFragment newInstance(int position, int totalCount,int image, String t1,String t2){
        TutoFragment customFragment = new TutoFragment();
        Bundle bundle = new Bundle();

        bundle.putInt( KEY_POSITION, position );
        bundle.putInt( KEY_COUNT, totalCount );
        bundle.putInt( KEY_IMAGE, image );
        bundle.putString( KEY_T1, t1);
        bundle.putString( KEY_T2, t2);

        customFragment.setArguments(bundle);
        return customFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tuto, container, false);

        imageView = view.findViewById(R.id.imageView);
        myTextViewt1 = view.findViewById(R.id.t1);
        myTextViewt2 = view.findViewById(R.id.t2);


        // Missing int keys fall back to -1.
        int currentPage =  getArguments().getInt( KEY_POSITION, -1 );
        int totalPages =  getArguments().getInt( KEY_COUNT, -1 );
        int image = getArguments().getInt( KEY_IMAGE, -1 );
        String t1 =  getArguments().getString(KEY_T1);
        String t2 =  getArguments().getString(KEY_T2);



        // image must be a real drawable resource id; the -1 default is not one, so the lookup
        // fails if the key is absent.
        imageView.setImageDrawable(ContextCompat.getDrawable(getContext(),image));
        myTextViewt1.setText(t1);
        myTextViewt2.setText(t2);

        return view;
    }
}
