/*
 * Builds one help page, picking a screenshot, title and description by the position stored in its
 * arguments by newInstance. The screenshot is sized to the screen width, with its height derived
 * from a fixed ratio. Texts get the singleton's Roboto typefaces and sizes from
 * Utiles.fontSizeSetter.
 */
package org.talvitec.upods;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class HelpFragment extends Fragment {
	/**
	 * Width-to-height ratio of the screenshot area.
	 */
	private final float KOEF = 1.04f;
    private static final String KEY_CONTENT = "TestFragment:Content";
    private String mContent = "???";
    private int position;
    
    public static HelpFragment newInstance(int position) {
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        // The retained fragment survives configuration changes, and its position field survives
        // with it.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        // Without arguments, the page falls back to position 1.
        position = (getArguments() != null) ? getArguments().getInt("position") : 1;
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
        } 
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    
    	LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService
				  (Context.LAYOUT_INFLATER_SERVICE);
    	// The layout is inflated without a parent container.
    	View v =inflator.inflate(R.layout.help_fragment, null);
	    
    	int width = Utiles.getWidth(getActivity());
    	// The height is width divided by 1.04 and truncated; a 720 px width gives 692 px.
    	int height = (int) (width/KOEF);
		ImageView imgScreen = (ImageView) v.findViewById(R.id.img_screenshot);
		imgScreen.getLayoutParams().width = width;
		imgScreen.getLayoutParams().height = height;
		
		TextView tvTitle = (TextView) v.findViewById(R.id.tvHelpTitle);
		TextView tvDescription = (TextView) v.findViewById(R.id.tvHelpDescription);
		
		tvTitle.setTypeface(MySingltone.getRobotoMedium());
		tvDescription.setTypeface(MySingltone.getRobotoLight());
		
		tvTitle.setTextSize(Utiles.fontSizeSetter(getActivity(), 15f, 17f));
		tvDescription.setTextSize(Utiles.fontSizeSetter(getActivity(), 14f, 16f));

		// Only positions 0 to 4 have content; any other position keeps whatever the layout XML
		// defines.
		if(position == 0){

			imgScreen.setBackgroundResource(R.drawable.step1);
			tvTitle.setText(getResources().getString(R.string.title_step1));
			tvDescription.setText(getResources().getString(
					R.string.discription_step1));
		}
		if(position == 1){
			imgScreen.setBackgroundResource(R.drawable.step2);
			tvTitle.setText(getResources().getString(R.string.title_step2));
			tvDescription.setText(getResources().getString(
					R.string.discription_step2));
		}
		if(position == 2){
			imgScreen.setBackgroundResource(R.drawable.step3);
			tvTitle.setText(getResources().getString(R.string.title_step3));
			tvDescription.setText(getResources().getString(
					R.string.discription_step3));
		}
		if(position == 3){
			imgScreen.setBackgroundResource(R.drawable.step4);
			tvTitle.setText(getResources().getString(R.string.title_step4));
			tvDescription.setText(getResources().getString(
					R.string.discription_step4));
		}
		if(position == 4){
			imgScreen.setBackgroundResource(R.drawable.step5);
			tvTitle.setText(getResources().getString(R.string.title_step5));
			tvDescription.setText(getResources().getString(
					R.string.discription_step5));
		}
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mContent is written back under the same key that onCreate reads.
        outState.putString(KEY_CONTENT, mContent);
    }
}
