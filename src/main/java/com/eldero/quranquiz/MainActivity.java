/*
 * Main screen where the user picks sorahs and a number of questions, then starts the quiz.
 * onCreate sizes three arrays to the ayat_count resource, one slot per sorah. Each list click
 * stores whether that sorah is now checked, together with the ayah range typed at that moment. The
 * start button checks the input and then opens QuizActivity, which reads the selections from these
 * static fields rather than from the Intent.
 */
package com.eldero.quranquiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

// The main screen: the user checks sorahs, each with the ayat range given at that moment, and
// starts the quiz. QuizActivity reads the choices from the static fields.
public class MainActivity extends Activity {
	/**
	 * Indexed by list position, so sorah 1 is slot 0; the same holds for the three arrays below.
	 */
	public static boolean[] mSelectedSorahArr;
	public static int[] mAyatArray;
	public static int[] mfromAyatArray;
	public static int[] mtoAyatArray;
	public static int mNumOfQuestions;

	private EditText mNumEditText;
	private EditText mFromEditText;
	private EditText mToEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mNumEditText = findViewById(R.id.numEditText);
		mFromEditText = findViewById(R.id.fromEditText);
		mToEditText = findViewById(R.id.toEditText);

		mAyatArray = getResources().getIntArray(R.array.ayat_count);
		// Recreated on every onCreate, so a new MainActivity clears earlier selections and ranges.
		mSelectedSorahArr = new boolean[mAyatArray.length];
		mfromAyatArray = new int[mAyatArray.length];
		mtoAyatArray = new int[mAyatArray.length];

		ListView sorahListView = findViewById(R.id.sorahListView);
		sorahListView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice,
				getResources().getStringArray(R.array.sorah_names)));
		sorahListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// An empty "from" is ayah 1; with no range QuizActivity asks the whole sorah.
				mSelectedSorahArr[position] = ((ListView) parent).isItemChecked(position);
				// The range is overwritten on uncheck as well as on check. Example: for sorah 1 (7
				// ayat), an empty "from" and a "to" of 500 store 1 and min(7, 500) = 7.
				mfromAyatArray[position] = Math.max(1, readNumber(mFromEditText));
				mtoAyatArray[position] = Math.min(mAyatArray[position], readNumber(mToEditText));
			}
		});
	}

	/**
	 * Empty text gives 0; text that is not an int, or is too large for one, makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	private int readNumber(EditText editText) {
		String text = editText.getText().toString();
		return text.isEmpty() ? 0 : Integer.parseInt(text);
	}

	/**
	 * The sorah check runs first, so with no sorah and no count only the sorah toast shows, and no
	 * activity starts until both checks pass.
	 */
	public void onClick_startButton(View view) {
		mNumOfQuestions = readNumber(mNumEditText);

		boolean anySelected = false;
		for (boolean selected : mSelectedSorahArr)
			anySelected |= selected;

		if (!anySelected)
			Toast.makeText(this, "اختر سورة واحدة على الأقل", Toast.LENGTH_SHORT).show();
		else if (mNumOfQuestions < 1)
			Toast.makeText(this, "أدخل عدد الأسئلة", Toast.LENGTH_SHORT).show();
		else
			startActivity(new Intent(this, QuizActivity.class));
	}
}
