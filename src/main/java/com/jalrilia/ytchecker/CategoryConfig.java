/*
 * Screen for maintaining channel categories and two app-wide switches. onCreate loads private
 * preferences and wires views and listeners. disp then reads every category row from DBAdapter
 * into categoryList, rebinds the list and syncs both checkboxes from preferences. Tapping a row
 * opens editCategory, which branches to updateCategory or deleteCategory, and the add row opens
 * addCategory. Each of those dialogs writes through DBAdapter and then calls disp, so the list and
 * its positions match the database again. The two toggles keep their state in fields that are
 * mirrored to the checkboxes and committed to preferences on each click.
 */
package com.jalrilia.ytchecker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class CategoryConfig extends FragmentActivity implements MyConst,
		View.OnClickListener {
	private Button btn_back;
	private CategoryListAdapter adapter = null;
	private LinearLayout llAddPackage;
	private LinearLayout llAutoReturn;
	private LinearLayout llAppDefault;
	private ListView lvCategorylist;
	private CheckBox cbAutoReturn;
	private CheckBox cbAppDefault;
	private DBAdapter dbadapter;
	/**
	 * Rebuilt from the database by every disp call; dialog callbacks look entries up by list
	 * position, so a position is only meaningful until the next disp.
	 */
	private List<CategoryInfo> categoryList = new ArrayList<CategoryInfo>();

	
	/**
	 * Private preferences file named "ytchecker"; the single editor below is reused for every
	 * toggle commit.
	 */
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

	
	/**
	 * These initial values are overwritten by disp, where autoReturn reads as true and appDefault
	 * as false when nothing has been saved yet.
	 */
	private boolean autoReturn = false;
	private boolean appDefault = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_config);


		// pref and editor must be set before disp runs, because disp reads both toggles from pref.
		this.pref = getSharedPreferences("ytchecker", Context.MODE_PRIVATE);
		this.editor = this.pref.edit();
		
		findView();
		setListener();

		
		// dbadapter must exist before disp, which opens and closes it around each read.
		dbadapter = new DBAdapter(this);
		disp();

	}

	private void findView() {
		lvCategorylist = (ListView) findViewById(R.id.lvCategorylist);
		llAddPackage = (LinearLayout) findViewById(R.id.llAddPackage);
		llAutoReturn = (LinearLayout) findViewById(R.id.llAutoReturn);
		llAppDefault = (LinearLayout) findViewById(R.id.llAppDefault);
		
		cbAutoReturn = (CheckBox) findViewById(R.id.cbAutoReturn);
		cbAppDefault = (CheckBox) findViewById(R.id.cbAppDefault);
		btn_back = (Button) findViewById(R.id.btn_back);
	}

	private void setListener() {
		// The row position passed on is an index into categoryList as last built by disp.
		lvCategorylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				editCategory(position);
			}
		});
		llAddPackage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addCategory();
			}
		});

		// Both the row layout and its checkbox go to onClick, so tapping either one flips the same
		// setting.
		llAutoReturn.setOnClickListener(this);
		llAppDefault.setOnClickListener(this);
		cbAutoReturn.setOnClickListener(this);
		cbAppDefault.setOnClickListener(this);
		btn_back.setOnClickListener(this);




	}

	

	private void disp() {
		// Clearing first keeps repeated calls from appending the same rows again.
		categoryList.clear();
		dbadapter.open();
		Cursor c = dbadapter.getAllCategory();
		// On an empty table moveToFirst returns false, the loop is skipped and the list stays
		// empty.
		if (c.moveToFirst()) {
			do {
				CategoryInfo cInfo = new CategoryInfo();
				cInfo.category_id=c.getLong(c.getColumnIndex("category_id"));
				cInfo.category_name=c.getString(c.getColumnIndex("category_name"));
				categoryList.add(cInfo);
			} while (c.moveToNext());
		}
		c.close();
		// A new adapter is built on each call over the freshly refilled list, so the view always
		// shows the rows just read.
		adapter = new CategoryListAdapter(getApplicationContext(),
				categoryList);
		lvCategorylist.setAdapter(adapter);
		if (adapter != null)
			adapter.notifyDataSetChanged();
		dbadapter.close();
		
		
		// autoReturn defaults to true when the preference has never been saved; appDefault
		// defaults to false.
		this.autoReturn = this.pref.getBoolean("autoReturn", true);
		cbAutoReturn.setChecked(this.autoReturn);
		this.appDefault = this.pref.getBoolean("appDefault", false);
		cbAppDefault.setChecked(this.appDefault);
	}

	private void addCategory() {

		// The inflated view carries the name field and a clear button that empties it.
		View view = LayoutInflater.from(this).inflate(R.layout.inputcategory,
				null);
		final EditText edMemo = (EditText) view.findViewById(R.id.edMemo);
		edMemo.setText("");
		
		Button btn_clear = (Button) view.findViewById(R.id.btn_clear);
		btn_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edMemo.setText("");
			}
		});
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.lbl_category_add))
				.setCancelable(false).setView(view)
				.setPositiveButton(getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							
								dbadapter.open();
								CategoryInfo bInfo = new CategoryInfo();
								bInfo.category_name=edMemo.getText().toString();
								// Any negative insert result is reported to the user with the
								// duplicate-name message.
								if (dbadapter.addCategory(bInfo) < 0L) {
									MyUtils
											.alertOK(
													CategoryConfig.this,
													getString(R.string.msg_duplicate));
								}
								dbadapter.close();
								// Reloading after close makes the new row appear and renumbers the
								// positions.
								disp();
							}
						})

				.setNegativeButton(getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).show();

	}

	/**
	 * pos must still index categoryList. The field is prefilled with the current name, and the
	 * stored category_id is kept, so only the name changes.
	 */
	private void updateCategory(final int pos) {
		View view = LayoutInflater.from(this).inflate(R.layout.inputcategory, null);
		final EditText edMemo = (EditText) view.findViewById(R.id.edMemo);
		edMemo.setText(categoryList.get(pos).category_name);
		
		Button btn_clear = (Button) view.findViewById(R.id.btn_clear);
		btn_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edMemo.setText("");
			}
		});
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.lbl_category_edit))
				.setCancelable(false).setView(view)
				.setPositiveButton(getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							
								dbadapter.open();
								CategoryInfo bInfo = new CategoryInfo();
								bInfo.category_id = categoryList.get(pos).category_id;
								bInfo.category_name=edMemo.getText().toString();

								// Fewer than one updated row is reported with the same
								// duplicate-name message that addCategory uses for a failed
								// insert.
								if (dbadapter.updateCategory(bInfo) < 1) {
									MyUtils
											.alertOK(
													CategoryConfig.this,
													getString(R.string.msg_duplicate));
								}
								dbadapter.close();
								disp();
							

							}
						})

				.setNegativeButton(getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).show();
	}

	

	/**
	 * Three-way chooser: edit goes on to updateCategory, delete goes on to a second confirmation
	 * in deleteCategory, and cancel only closes.
	 */
	private void editCategory(final int pos) {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.lbl_category_edit))
				.setMessage(getString(R.string.msg_edit_category))
				.setCancelable(false)
				.setIcon(R.mipmap.ic_launcher)
				.setPositiveButton(getString(R.string.btn_edit),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								updateCategory(pos);
								dialog.cancel();
							}
						})
				.setNeutralButton(getString(R.string.btn_delete),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								deleteCategory(pos);
								dialog.cancel();
							}
						})
				.setNegativeButton(getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).show();
	}

	private void deleteCategory(final int pos) {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.lbl_category_delete))
				.setMessage(getString(R.string.msg_delete_q))
				.setCancelable(false)
				.setIcon(R.mipmap.ic_launcher)
				.setPositiveButton(getString(R.string.btn_delete),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								
								dbadapter.open();
								// updateAllChannelCategory is called with the old id and 0 only
								// when at least one row was deleted. 0 is the id ChannelConfig
								// gives its built-in all-categories entry. When nothing is
								// deleted, a failure message is shown instead.
								if (dbadapter.deleteCategory(categoryList.get(pos).category_id) >0){
									dbadapter.updateAllChannelCategory(categoryList.get(pos).category_id, 0);
								} else {
									MyUtils.alertOK(
											CategoryConfig.this,
											getString(R.string.msg_delete_fail));
								}
								dbadapter.close();
								// Reloading removes the deleted row and shifts the later positions
								// down by one.
								disp();
								dialog.cancel();

							}
						})
				
				.setNegativeButton(getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).show();
	}

	


	@Override
	public void onClick(View v) {
		// The fields, not the checkbox states, decide the result. A direct checkbox tap has
		// already flipped the box, and setChecked then forces it to the toggled field, so row and
		// box taps end alike. Example: autoReturn true becomes false, the box is unchecked and
		// false is committed.
		switch (v.getId()) {
		case R.id.llAutoReturn:
		case R.id.cbAutoReturn:
			if (autoReturn) {
				autoReturn = false;
			} else {
				autoReturn = true;
			}
			cbAutoReturn.setChecked(autoReturn);
			editor.putBoolean("autoReturn", autoReturn).commit();

			break;
		case R.id.llAppDefault:
		case R.id.cbAppDefault:
			if (appDefault) {
				appDefault = false;
			} else {
				appDefault = true;
			}
			cbAppDefault.setChecked(appDefault);
			editor.putBoolean("appDefault", appDefault).commit();
			break;
		// Back only finishes the activity; the toggles were already committed on each click.
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}
}
