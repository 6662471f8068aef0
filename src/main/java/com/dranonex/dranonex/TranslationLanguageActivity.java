package com.dranonex.dranonex;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Lists the translation languages of TranslationLanguageAdapter and returns the picked one to the
 * caller: "key" is stored on the user and "value" is the name shown.
 */
public class TranslationLanguageActivity extends MyActivity {

	private View progressBarView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter inflates activity_translation_language as each row, so the screen itself
		// uses the selector layout with the list and the progress bar.
		setContentView(R.layout.activity_specialty);
		progressBarView = findViewById(R.id.progress_bar);
		showProgress(true);
		final TranslationLanguageAdapter adapter = new TranslationLanguageAdapter(this);
		// The adapter tells of its loaded languages only through notifyDataSetChanged.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				showProgress(false);
			}
		});
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("key", adapter.getItem(position).firstKey());
				intent.putExtra("value", adapter.getItem(position).firstEntry().getValue());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent();
		// RESULT_CANCELED tells the caller that no language was picked.
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	public void showProgress(final boolean show) {
		progressBarView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}
}
