package com.dranonex.dranonex;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows one video, given by the intent's "objectId", through VideoDetailAdapter.
 */
public class VideoDetailActivity extends MyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same container screen as PhotoDetailActivity
		setContentView(R.layout.activity_photo_detail);

		// After recreation the fragment manager restores the fragment itself. Adding it again here
		// would stack a second copy in the container.
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			// The fragment reads the video id only from its arguments.
			args.putString("objectId", getIntent().getStringExtra("objectId"));
			PlaceholderFragment fragment = new PlaceholderFragment();
			fragment.setArguments(args);
			getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}
	}

	// Shows the video detail built by VideoDetailAdapter.
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
			// Empty constructor is required
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return new VideoDetailAdapter(getActivity(), getArguments()).getView();
		}
	}
}
