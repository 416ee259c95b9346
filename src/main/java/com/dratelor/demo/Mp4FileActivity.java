/*
 * Lists the .mp4 files directly inside the video folder and opens a tapped one in the MP4 player
 * activity, flagged as local. The code needs initSettings to run before initUi, since initUi reads
 * the array that initSettings fills. A missing folder leaves that array null, which initUi treats
 * like an empty folder.
 */
package com.dratelor.demo;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvevel.ihawk.hd.R;
import com.dratelor.Consts;
import com.dratelor.adapter.Mp4FileAdapter;

import java.io.File;
import java.io.FileFilter;

public class Mp4FileActivity extends BaseActivity {

	private ListView fileListView;
	private TextView fileInfo;

	private Mp4FileAdapter mp4FileAdapter;
	private File[] fileArray;
	private String folderPath = Consts.VIDEO_PATH;

	@Override
	protected void initSettings() {
		FileFilter filter = new FileFilter() {
			public boolean accept(File file) {
				// The suffix match is case-sensitive, so "clip.MP4" is not listed.
				if (file.getName().endsWith(".mp4"))
					return true;
				return false;
			}
		};
		File videoFolder = new File(folderPath);
		if (videoFolder.exists()) {
			fileArray = videoFolder.listFiles(filter);
		}
	}

	@Override
	protected void initUi() {
		setContentView(R.layout.mp4file_layout325);

		fileInfo = (TextView) findViewById(R.id.fileinfo);
		fileListView = (ListView) findViewById(R.id.mp4filelist);
		// Covers both a null array (missing folder) and an empty one by showing the message
		// instead of the list.
		if (fileArray == null || fileArray.length == 0) {
			fileInfo.setVisibility(View.VISIBLE);
			fileInfo.setText("No file!");
		} else {
			mp4FileAdapter = new Mp4FileAdapter(this);
			mp4FileAdapter.setData(fileArray);
			fileListView.setAdapter(mp4FileAdapter);
			fileInfo.setVisibility(View.GONE);
		}
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					Intent intent = new Intent();
					intent.setClass(Mp4FileActivity.this, OnPlayMP4Activity.class);
					// The clicked position indexes fileArray directly, which holds only while the
					// adapter shows the files in that same order.
					intent.putExtra("URL",
							fileArray[position].getAbsolutePath());
					intent.putExtra("IS_LOCAL", true);
					startActivity(intent);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	protected void freeMe() {

	}

	@Override
	protected void saveSettings() {

	}

	@Override
	public void onNotify(int what, int arg1, int arg2, Object obj) {

	}

	@Override
	public void onHandler(int what, int arg1, int arg2, Object obj) {

	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

}
