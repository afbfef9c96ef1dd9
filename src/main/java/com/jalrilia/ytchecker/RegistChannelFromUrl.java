/*
 * Registers a channel from a URL that is typed, pasted or shared into the screen. execSearch shows
 * a progress dialog and starts a worker thread on this activity. run calls addChannel, which
 * parses the channel, stores it and its feed entries in one database transaction and, on success,
 * sets an alarm; it then posts a result code to the handler. The handler drops results from a
 * cancelled worker, closes the dialog, and then either shows a toast and finishes or shows an
 * alert. The dialog's cancel clears the thread field, and addChannel and the handler both compare
 * that field with the worker.
 */
package com.jalrilia.ytchecker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

/**
 * チャンネルの登録を行うクラス
 * 
 */
public class RegistChannelFromUrl extends Activity implements MyConst, View.OnClickListener,
		Runnable {

	private Button btn_paste;
	private Button btn_ok;
	private Button btn_cancel;
	private EditText edUrl;
	private ProgressDialog pdialog;
	// null once the dialog is cancelled; the worker checks it before committing.
	private volatile Thread thread;
	// 結果コード: 0=登録完了, 1=未対応, 2=登録済み, 3=登録エラー, -1=通信エラー
	private Handler handler = new Handler() {
		// Runs on the thread that created the handler, so the dialog and dialogs shown here stay
		// on the UI thread. msg.obj is the worker; a cancelled worker's result is not shown.
		public void handleMessage(Message msg) {
			if (msg.obj != thread) {
				return;
			}
			// pdialog is cleared here because execSearch builds a new dialog on every run.
			pdialog.dismiss();
			pdialog = null;
			switch (msg.what) {
			case 0:
				Toast.makeText(RegistChannelFromUrl.this,
						getString(R.string.msg_regist_complete),
						Toast.LENGTH_LONG).show();
				finish();
				break;
			case 3:
				MyUtils.alertOK(RegistChannelFromUrl.this,
						getString(R.string.msg_regist_error));
				break;
			case 1:
				MyUtils.alertOK(RegistChannelFromUrl.this,
						getString(R.string.msg_not_supported));
				break;
			case 2:
				MyUtils.alertOK(RegistChannelFromUrl.this,
						getString(R.string.msg_duplicate));
				break;
			case -1:
				MyUtils.alertOK(RegistChannelFromUrl.this,
						getString(R.string.msg_network_error));
			default:
				break;
			}
		}
	};
	private FeedManager fm;
	private ChannelManager cm;
	private DBAdapter dbadapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_channel_from_url);
		edUrl = (EditText) findViewById(R.id.edUrl);
		btn_paste = (Button) findViewById(R.id.btn_paste);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_paste.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		dbadapter = new DBAdapter(this);

		// ACTION_SEND解析
		String action = this.getIntent().getAction();
		if (Intent.ACTION_SEND.equals(action)) {
			Bundle extras = this.getIntent().getExtras();
			// A share intent puts its text in the field and starts registration at once, without
			// the OK button.
			edUrl.setText(extras.getCharSequence(Intent.EXTRA_TEXT).toString());
			execSearch();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_paste:
			paste();
			break;
		case R.id.btn_ok:
			// An empty field only shows an alert, so no dialog or thread is started.
			if (edUrl.getText().toString().length() > 0) {
				execSearch();
			} else {
				MyUtils.alertOK(this, getString(R.string.msg_input_url));
			}
			break;
		case R.id.btn_cancel:
			finish();
		default:
			break;
		}
	}

	private void paste() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		int start = edUrl.getSelectionStart();
		int end = edUrl.getSelectionEnd();
		if (clipboard.getText() == null) {
			Toast.makeText(this, getString(R.string.msg_cannot_paste),
					Toast.LENGTH_SHORT).show();
		} else {
			Editable editable = edUrl.getText();
			// min and max put the ends in order, because a selection made backwards has start
			// above end. With no selection both values equal the cursor, so the clipboard text is
			// inserted there.
			editable.replace(Math.min(start, end), Math.max(start, end), clipboard
					.getText());
			edUrl.setText(editable.toString());
		}
	}

	private void execSearch() {
		// プログレスダイアログの表示
		pdialog = new ProgressDialog(this);
		pdialog.setTitle(getString(R.string.lbl_channel_regist));
		pdialog.setMessage(getString(R.string.msg_loading));
		// Back cannot close the dialog. Only its Cancel button can, and its dialog.cancel()
		// reaches the cancel listener, which clears thread.
		pdialog.setCancelable(false);
		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				thread = null;
			}
		});
		pdialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		pdialog.show();
		// A new worker replaces thread, so results from any earlier worker no longer match in the
		// handler.
		thread = new Thread(this);
		thread.start();
	}
	
	@Override
	public synchronized void run() {
		// Runs on the worker thread; the result goes back through the handler. A retry after a
		// cancel waits here, since both workers share cm and dbadapter.
		int rc = addChannel();
		handler.sendMessage(handler.obtainMessage(rc, Thread.currentThread()));
	}

	private int addChannel() {
		int rc;
		// The URL is read from the field on the worker thread, and cm is replaced on each run.
		cm = new ChannelManager(this, edUrl.getText().toString());
		if (cm.parseChannelInfo()) {
			// チャンネル情報が取得できた時
			dbadapter.open();
			// Commit is called only when the channel row and every entry were added and the dialog
			// was not cancelled; every other path reaches endTransaction without it.
			dbadapter.beginTransaction();

			// チャンネルの登録
			long sqlcd;
			try {
				// An existing channel id gives sqlcd 0 and code 2 without writing anything. A
				// constraint failure gives -1 and code 3.
				if(dbadapter.isChannelExists(cm.getChannelInfo().channel_id)) {
					// 同じチャンネルがチャンネルテーブルに登録済み
					sqlcd = 0;
				} else {
					sqlcd = dbadapter.addChannel(cm.getChannelInfo());
				}
			} catch (SQLiteConstraintException e) {
				sqlcd = -1;
				e.printStackTrace();
			}
			// Only a positive value from addChannel leads on to storing entries. That value is
			// used as the channel row id.
			if (sqlcd > 0) {
				// チャンネルの登録に成功
				rc = 0;
				// エントリの登録
				if (getEntry(sqlcd) && thread == Thread.currentThread()) {
					dbadapter.commit();
				} else {
					// 何らかの理由でエントリが登録できない、またはキャンセルされた
					rc = 3;
				}
			} else if(sqlcd == 0){
				// すでに登録されている
				rc = 2;
			}else {
				// チャンネルの登録に失敗
				rc = 3;
			}
			// Ending the transaction without a commit rolls back the channel row as well. A failed
			// or cancelled run therefore leaves no partial channel.
			dbadapter.endTransaction();
			dbadapter.close();
			// The alarm is set only for code 0, after the database is closed, and it uses the new
			// row id.
			if(rc == 0) {
				// アラーム登録
				MyAlarmManager mam = new MyAlarmManager(this);
				mam.addAlarm(sqlcd);
			}
		} else {
			// チャンネル情報の取得に失敗
			rc = 3;
		}
		return rc;
	}

	private boolean getEntry(long _id) {
		// RSSフィードの解析
		fm = new FeedManager(this, cm.getChannelInfo().channel_id);
		if (fm.parseEntryInfo()) {
			// エントリの登録
			List<EntryInfo> entryList = fm.getEntryList();
			// One EntryInfo is overwritten for each feed item and passed to addEntry, with the
			// channel row id as _id.
			EntryInfo eInfo = new EntryInfo();
			for (int i = 0; i < entryList.size(); i++) {
				eInfo._id = _id;
				eInfo.date = entryList.get(i).date;
				eInfo.time = entryList.get(i).time;
				eInfo.videoid = entryList.get(i).videoid;
				eInfo.entryurl = entryList.get(i).entryurl;
				eInfo.title = entryList.get(i).title;
				eInfo.description = entryList.get(i).description;
				eInfo.thumbnail_url = entryList.get(i).thumbnail_url;
				// The first failed insert stops the loop and returns false, so addChannel skips
				// the commit. An empty feed list returns true.
				if (dbadapter.addEntry(eInfo) < 0) {
					// 1つでもエントリ登録に失敗した場合
					return false;
				}
			}
		} else {
			// RSSフィードの解析に失敗
			return false;
		}
		// 全て成功
		return true;
	}
}
