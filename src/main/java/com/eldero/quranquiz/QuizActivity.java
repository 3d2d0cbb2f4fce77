/*
 * Runs a multiple-choice quiz: the user sees one ayah from a randomly chosen selected sorah and
 * must pick the ayah that follows it from three options. The settings are read from static arrays
 * and counts on MainActivity: which sorahs are selected, each sorah's ayah count, its from/to
 * range, and the number of questions. Each round runs startQuiz, then getRandomAyat, which picks
 * the sorah and zero-based ayah indices and stores the sorah in sorahIdx. Next, showAyat looks up
 * the texts in the quran.txt asset and puts the correct one in a random slot, recorded in
 * correctAnswer. A tap reaches answerSelected, which checks it against correctAnswer and then
 * either schedules the next round or shows the score dialog.
 */
package com.eldero.quranquiz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

// Handles the quiz by the user

public class QuizActivity extends Activity {
	/**
	 * Set by indexOfSelectedSorahs each round; it is only read for the final report.
	 */
	private int mNumOfSelectedSorahs = 1;

	/**
	 * Zero-based index of the previous question ayah. Only the index is compared, not the sorah,
	 * so the same index in a different sorah is also redrawn.
	 */
	private int mprev_randIdx_ayah = -1;

	/**
	 * Zero-based index into MainActivity's sorah arrays. It is written by getRandomAyat and must
	 * be set before showAyat builds its lookup key.
	 */
	private int sorahIdx;
	/**
	 * Slot (1 to 3) that holds the correct answer. It is set in showAyat and compared in
	 * answerSelected.
	 */
	private int correctAnswer;
	private int correctAnswers;
	/**
	 * Counts every tap, right or wrong. It is the divisor of the final score.
	 */
	private int totalGuesses;

	/**
	 * One-based number of the current question. After the last correct answer it equals
	 * mNumOfQuestions + 1.
	 */
	private int mQuizCntr;

	private TextView qTextView;
	private TextView a1TextView;
	private TextView a2TextView;
	private TextView a3TextView;
	private TextView qNumTextView;
	private TextView replyTextView;

	private Random random;
	private Handler handler;

	private Button Button1;
	private Button Button2;
	private Button Button3;

	private Animation animBlink;
	private Animation animBounce;
	private Animation animFadeOut;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.quiz);

		qTextView = findViewById(R.id.qTextView);
		a1TextView = findViewById(R.id.a1TextView);
		a2TextView = findViewById(R.id.a2TextView);
		a3TextView = findViewById(R.id.a3TextView);
		qNumTextView = findViewById(R.id.qNumTextView);
		replyTextView = findViewById(R.id.replyTextView);

		qTextView.setMovementMethod(new ScrollingMovementMethod());
		a1TextView.setMovementMethod(new ScrollingMovementMethod());
		a2TextView.setMovementMethod(new ScrollingMovementMethod());
		a3TextView.setMovementMethod(new ScrollingMovementMethod());

		Button1 = findViewById(R.id.toAyahButton);
		Button2 = findViewById(R.id.Button2);
		Button3 = findViewById(R.id.Button3);

		animFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		animBounce = AnimationUtils.loadAnimation(this, R.anim.bounce);
		animBlink = AnimationUtils.loadAnimation(this, R.anim.blink);

		random = new Random(System.currentTimeMillis());
		handler = new Handler();

		correctAnswers = 0;
		totalGuesses = 0;
		mQuizCntr = 1;

		startQuiz();
	}

	/**
	 * Makes two passes over MainActivity.mSelectedSorahArr: the first sizes the result, the second
	 * fills it with the indices of the true entries in ascending order. For example, {false, true,
	 * true} gives {1, 2}. If nothing is selected, the result is empty.
	 */
	private int[] indexOfSelectedSorahs() {
		int[] idx = null;

		int cntr = 0;

		for (int i = 0; i < MainActivity.mSelectedSorahArr.length; i++) {
			cntr += (MainActivity.mSelectedSorahArr[i] == true) ? 1 : 0;
		}

		idx = new int[cntr];

		int j = 0;
		for (int i = 0; i < MainActivity.mSelectedSorahArr.length; i++) {
			if (MainActivity.mSelectedSorahArr[i] == true) {
				idx[j] = i;
				j++;
			}
		}

		mNumOfSelectedSorahs = cntr;
		return idx;
	}

	/**
	 * Maps each selected sorah index to its total ayah count, keeping the order of the input.
	 */
	private int[] getCorrespondingAyat(int[] indexOfSelectedSorahs) {
		int[] ayatArrForSelectedSorahs = new int[indexOfSelectedSorahs.length];

		for (int i = 0; i < indexOfSelectedSorahs.length; i++) {
			ayatArrForSelectedSorahs[i] = MainActivity.mAyatArray[indexOfSelectedSorahs[i]];
		}

		return ayatArrForSelectedSorahs;
	}

	private int[] getCorrespondingAyat_from(int[] indexOfSelectedSorahs) {
		int[] fromayatArrForSelectedSorahs = new int[indexOfSelectedSorahs.length];

		for (int i = 0; i < indexOfSelectedSorahs.length; i++) {
			fromayatArrForSelectedSorahs[i] = MainActivity.mfromAyatArray[indexOfSelectedSorahs[i]];
		}

		return fromayatArrForSelectedSorahs;
	}

	private int[] getCorrespondingAyat_to(int[] indexOfSelectedSorahs) {
		int[] toayatArrForSelectedSorahs = new int[indexOfSelectedSorahs.length];

		for (int i = 0; i < indexOfSelectedSorahs.length; i++) {
			toayatArrForSelectedSorahs[i] = MainActivity.mtoAyatArray[indexOfSelectedSorahs[i]];
		}

		return toayatArrForSelectedSorahs;
	}

	/**
	 * Computes to minus from for each selected sorah. Note that it also rewrites the caller's
	 * fromayat and toayat arrays in place when it widens a range.
	 */
	private int[] getCorrespondingAyat_range(int[] indexOfSelectedSorahs,
			int[] fromayat, int[] toayat) {
		int[] rangeayatArrForSelectedSorahs = new int[indexOfSelectedSorahs.length];

		// to fix some ranges
		for (int i = 0; i < indexOfSelectedSorahs.length; i++) {
			rangeayatArrForSelectedSorahs[i] = toayat[i] - fromayat[i];
			if (rangeayatArrForSelectedSorahs[i] < 2) {
				// A range below 2 is widened to the whole sorah. For example, from 5 and to 6
				// gives 1, which becomes from 1 and to the sorah's ayah count, e.g. 7, so the
				// range is 6.
				fromayat[i] = 1;
				toayat[i] = MainActivity.mAyatArray[indexOfSelectedSorahs[i]];
				rangeayatArrForSelectedSorahs[i] = toayat[i] - fromayat[i];
			}
		}

		return rangeayatArrForSelectedSorahs;
	}

	/**
	 * Layout click handlers. The button and the answer text in the same slot both map to the same
	 * answer number.
	 */
	public void onClick_Button1(View view) {
		answerSelected(1);
	}

	public void onClick_Button2(View view) {
		answerSelected(2);
	}

	public void onClick_Button3(View view) {
		answerSelected(3);
	}

	public void onClick_a1TextView(View view) {
		answerSelected(1);
	}

	public void onClick_a2TextView(View view) {
		answerSelected(2);
	}

	public void onClick_a3TextView(View view) {
		answerSelected(3);
	}

	// called when the user selects an answer
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void answerSelected(int index) {
		// Each tap counts, so wrong attempts lower the final percentage.
		totalGuesses++;

		// A notification manager and an empty Notification are created here on every tap.
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();

		if (index == correctAnswer) // correct answer chosen
		{
			// play the sound resource for a correct answer
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.correct));
			// Sound resource addressed by an android.resource URI built from the package name and
			// raw resource id.
			r.play();

			replyTextView.setText("الإجابة صحيحة - أحسنت !");
			replyTextView.setTextColor(getResources().getColor(
					R.color.darkolivegreen));
			replyTextView.startAnimation(animBlink); // display correct!

			// disable all answer buttons and texts

			Button1.setEnabled(false);
			// All choices are disabled so that extra taps cannot be counted during the 1200 ms
			// delay before the next question.
			Button2.setEnabled(false);
			Button3.setEnabled(false);
			a1TextView.setEnabled(false);
			a2TextView.setEnabled(false);
			a3TextView.setEnabled(false);

			++correctAnswers; // increment the number of correct answers

			// display next
			mQuizCntr++;
			// With, e.g., 5 questions, a correct answer to question 5 makes the counter 6, so
			// reportResult runs instead of another round.
			if (mQuizCntr <= MainActivity.mNumOfQuestions)
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startQuiz();
					}
				}, 1200);
			else
				reportResult();

		} else // answer was incorrect
		{
			replyTextView.setText("الإجابة خاطئه - أعد المحاولة !");
			replyTextView.setTextColor(getResources().getColor(
					R.color.DarkRed));
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(200);

			// disable incorrect answer choice
			switch (index) {
			// Only the wrong choice is disabled and faded out, so the user can try the remaining
			// ones.
			case 1: // incorrect answer button 1 selected, therefore fade
					// out button 1
				Button1.setEnabled(false);
				Button1.setTextColor(this.getResources().getColor(R.color.LightSlateGray));

                a1TextView.setBackgroundColor(this.getResources().getColor(R.color.LightSlateGray));
                a1TextView.startAnimation(animFadeOut);
				a1TextView.setEnabled(false);
				Button1.startAnimation(animFadeOut);
				break;
			case 2:
				Button2.setEnabled(false);
				Button2.setTextColor(getResources().getColor(R.color.LightSlateGray));
                a2TextView.setBackgroundColor(getResources().getColor(R.color.LightSlateGray));
                a2TextView.startAnimation(animFadeOut);
				a2TextView.setEnabled(false);
				Button2.startAnimation(animFadeOut);
				break;
			case 3:
				Button3.setEnabled(false);
				Button3.setTextColor(getResources().getColor(R.color.LightSlateGray));
                a3TextView.setBackgroundColor(getResources().getColor(R.color.LightSlateGray));
                a3TextView.startAnimation(animFadeOut);
				a3TextView.setEnabled(false);
				Button3.startAnimation(animFadeOut);
				break;
			}
		}

	}

	/**
	 * Styles a short toast by taking its default view as a LinearLayout whose first child is the
	 * text view. The background is Gray when Is_wrong is false and SlateGray when it is true.
	 */
	private void myToast(String msg, boolean Is_wrong) {
		LinearLayout lnrLayout;
		TextView toastTextView;

		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		lnrLayout = (LinearLayout) toast.getView();
		toastTextView = (TextView) lnrLayout.getChildAt(0);
		toastTextView.setTextSize(20);
		toastTextView.setGravity(Gravity.CENTER);
		if (!Is_wrong)
			toastTextView.setBackgroundColor(getResources().getColor(
					R.color.Gray));
		else
			toastTextView.setBackgroundColor(getResources().getColor(
					R.color.SlateGray));
		toast.show();
	}

	/**
	 * resetColors must run first to re-enable and restore the choices that the previous question
	 * disabled or faded.
	 */
	private void startQuiz() {
		resetColors();

		qNumTextView.setText("سؤال رقم " + String.valueOf(mQuizCntr) + " من "
				+ String.valueOf(MainActivity.mNumOfQuestions));

		// The first question appears without the bounce animation.
		if (mQuizCntr != 1)
			qNumTextView.startAnimation(animBounce);

		List<Integer> randAyat = getRandomAyat();

		// Array of question ayah, answer ayah + wrong answer ayat
		showAyat(randAyat);
	} // end method startQuiz

	/**
	 * Draws a zero-based question index in [from - 1, from - 2 + range], so the following ayah
	 * stays within the range. For example, from 3 and to 10 gives range 7 and indices 2..8, i.e.
	 * ayat 3..9, with answers up to ayah 10. It redraws while the result equals the previous
	 * question's index.
	 */
	private int getRandomAyah(int selected_position, int[] fromayatArr,
			int[] toayatArr, int[] rangeayatArr) {
		int rand_idx_ayah = random.nextInt(rangeayatArr[selected_position]) + (fromayatArr[selected_position] - 1);
		while (rand_idx_ayah == mprev_randIdx_ayah)
		{
			rand_idx_ayah = random.nextInt(rangeayatArr[selected_position]) + (fromayatArr[selected_position] - 1);
		}
		mprev_randIdx_ayah = rand_idx_ayah;
		return rand_idx_ayah;
	}

	/**
	 * Rebuilds the selection arrays on every call, so the ranges that getCorrespondingAyat_range
	 * widens are recomputed from MainActivity each round.
	 */
	private List<Integer> getRandomAyat() {
		int[] indexOfSelectedSorahs = indexOfSelectedSorahs();

		int[] fromayatArr = getCorrespondingAyat_from(indexOfSelectedSorahs);

		int[] toayatArr = getCorrespondingAyat_to(indexOfSelectedSorahs);

		int[] rangeayatArr = getCorrespondingAyat_range(indexOfSelectedSorahs, fromayatArr, toayatArr);

		// The list holds the question index first, then the correct next-ayah index, then the
		// wrong-answer indices. showAyat reads exactly four entries.
		// nextInt throws if no sorah is selected, because the length is then 0.
		int selected_position = random.nextInt(indexOfSelectedSorahs.length); // pick a random
																// Sorah

		sorahIdx = indexOfSelectedSorahs[selected_position];

		// store the random question ayah, the answer ayah and the wrong answer ayat
		// first element is the question
		List<Integer> randAyat = new ArrayList<Integer>();

		int rand_idx_ayah = getRandomAyah(selected_position, fromayatArr,toayatArr, rangeayatArr);
		randAyat.add(rand_idx_ayah);

		// The correct answer is always the next ayah index.
		randAyat.add(rand_idx_ayah + 1);

		// generate the wrong answer indices

		int i = 2;
		// A range of three ayat leaves one wrong answer to draw, and the question is appended again
		// as the fourth entry to fill the list.
		if(rangeayatArr[selected_position]<3)
			i = 1;  // 3 ayat [N N+1 N ]

		while (i > 0) {
			// Wrong candidates come from [from - 1, to - 1], one wider than the question range, so
			// the last ayah of the range can be a wrong choice. A range of 3 gives four
			// candidates, two of them taken, which leaves enough distinct values for the loop to
			// finish.
			int rand_idx_ayah_wrong = random.nextInt((rangeayatArr[selected_position] + 1))
					+ (fromayatArr[selected_position] - 1);

			// Redraws until the candidate differs from the question, the correct answer and any
			// earlier wrong choice.
			if (!randAyat.contains(rand_idx_ayah_wrong)) {
				randAyat.add(rand_idx_ayah_wrong);
				--i;
			}
		}

		if(rangeayatArr[selected_position]<3)
			randAyat.add(randAyat.get(0));  // 3 ayat [N N+1 N ]

		return randAyat;
	}

	@SuppressWarnings("resource")
	private void showAyat(List<Integer> ayatList) {
		// Entries 0 to 3 are the question, the correct answer and two wrong choices. Any entry
		// that is not found keeps this placeholder text.
		String FileName = "quran.txt";
		BufferedReader br = null;
		String[] ayatArr = { "الآية الكريمة", "الآية الكريمة", "الآية الكريمة", "الآية الكريمة" };

		for (int i = 0; i < 4; i++) {
			try {
				
				// The asset is reopened and scanned from the top for each of the four entries.
				br = new BufferedReader(new InputStreamReader(getAssets() .open(FileName),"UTF-8"));
			} catch (IOException e) {
				Toast.makeText(QuizActivity.this, "Error opening quran.txt!",Toast.LENGTH_LONG).show();
			}
			// Search for ayah
			String ayatString = String.valueOf(sorahIdx + 1) + "|"
					+ String.valueOf(ayatList.get(i) + 1);

			// The key is "sorah|ayah" with both values converted to one-based numbers. The first
			// line containing that key supplies its third pipe-separated field as the text.
			try {
				String strLine;
				strLine = br.readLine();

				boolean search_overflow = false;

				int line_idx = 0;
				while (!search_overflow && (strLine != null)) {
					if (strLine.contains(ayatString)) {
						ayatArr[i] =  strLine.split("\\|")[2];
						search_overflow = true;
					}
					strLine = br.readLine();
					++line_idx;

					// over flow check
					if (line_idx == 6237) {
						// Stops the scan after 6237 lines even when no match was found.
						search_overflow = true;
					}

				}
			} catch (IOException e) {
				Toast.makeText(QuizActivity.this, "Error reading Quran Text!",Toast.LENGTH_LONG).show();
				// After a read error the reader is not closed here, and the loop moves on to the
				// next entry.
				continue;
			}
			try {
				br.close();
			} catch (IOException e) {
			}
		} // end for

		try {
			br.close();
		} catch (IOException e) {
		}

		// Text longer than 380 characters is cut at the first space at or after position 380, then
		// wrapped in quotes and followed by a suffix.
		for (int i = 0; i < 4; i++) {
			// shorten long ayat
			if (ayatArr[i].length() > 380)
				ayatArr[i] = "\""
						+ ayatArr[i].substring(0, findSpace(ayatArr[i], 380))
						+ "\"" + "...الآية";
		}

		// random correct answer place
		correctAnswer = random.nextInt(3) + 1;

		//append the ayah number
		ayatArr[0] = ayatArr[0] + " (الآيه " + String.valueOf(ayatList.get(0) + 1) + ")";

		// swap the correct answer with a randomly selected one
		String temp = ayatArr[1];
		// Swaps the correct text out of slot 1 into the random slot. For example, correctAnswer 3
		// moves the correct ayah to a3TextView and the wrong one from slot 3 to slot 1. When
		// correctAnswer is 1, the swap leaves the order unchanged.
		ayatArr[1] = ayatArr[correctAnswer];
		ayatArr[correctAnswer] = temp;

		// set the text of the textboxes
		qTextView.setText(ayatArr[0]);

		a1TextView.setText(ayatArr[1]);
		a2TextView.setText(ayatArr[2]);
		a3TextView.setText(ayatArr[3]);

		// From the second question on, each view bounces and is scrolled back to the top, because
		// the views keep the scroll position of the previous question.
		if (mQuizCntr != 1) {
			qTextView.setAnimation(animBounce);
			a1TextView.setAnimation(animBounce);
			a2TextView.setAnimation(animBounce);
			a3TextView.setAnimation(animBounce);

			qTextView.scrollTo(0, 0);
			a1TextView.scrollTo(0, 0);
			a2TextView.scrollTo(0, 0);
			a3TextView.scrollTo(0, 0);
		}
	}

	/**
	 * Returns the index of the first space at or after from, or the string length if there is
	 * none, so the substring never goes past the end of the text.
	 */
	private int findSpace(String str, int from) {
		int i = from;

		for (i = from; i < str.length(); i++) {
			if (str.charAt(i) == ' ')
				return i;
		}
		return i;
	}

	/**
	 * The dialog is not cancelable, so closing the activity through its single button is the only
	 * way out of it.
	 */
	private void reportResult() {
		AlertDialog.Builder quizReport = new AlertDialog.Builder(this);

		TextView myMsg = new TextView(this);
		myMsg.setGravity(Gravity.CENTER);
		myMsg.setText("النتيجة");
		myMsg.setTextSize(22);
		quizReport.setCustomTitle(myMsg);

		// The score is the questions completed (mQuizCntr - 1) times 100 divided by totalGuesses.
		// For example, 5 questions in 7 taps gives 71.4. The %% prints a literal percent sign
		// before the value.
		quizReport.setMessage(String.format("%s: %d\n%s: %d\n%s: %d\n\n%s: %%%.01f", "عدد السور",mNumOfSelectedSorahs,"عدد الأسئلة",MainActivity.mNumOfQuestions,"عدد المحاولات",totalGuesses,"العلامة النهائيه", (double) (100*(mQuizCntr-1))/totalGuesses));
		quizReport.setCancelable(false);
		quizReport.setPositiveButton("إنهاء الإختبار",new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				finish();
			}

		});
		AlertDialog alert = quizReport.create();
		alert.show();
	}

	/**
	 * Restores every choice to its enabled, default-coloured state and clears the fade animations
	 * left by wrong answers.
	 */
	private void resetColors() {
		int sdk = Build.VERSION.SDK_INT;

		Button1.setEnabled(true);
		Button1.setTextColor(this.getResources().getColor(R.color.DarkBlue));
		// setBackgroundDrawable is used on API levels below 16 (JELLY_BEAN), where setBackground
		// is not available.
		if (sdk < Build.VERSION_CODES.JELLY_BEAN)
			a1TextView.setBackgroundDrawable(this.getResources().getDrawable(
					R.drawable.back));
		else
			a1TextView.setBackground(getResources().getDrawable(R.drawable.back));
		a1TextView.setEnabled(true);

		Button2.setEnabled(true);
		Button2.setTextColor(this.getResources().getColor(R.color.DarkBlue));
		if (sdk < Build.VERSION_CODES.JELLY_BEAN)
			a2TextView.setBackgroundDrawable(this.getResources().getDrawable(
					R.drawable.back));
		else
			a2TextView.setBackground(getResources().getDrawable(R.drawable.back));
		a2TextView.setEnabled(true);

		Button3.setEnabled(true);
		Button3.setTextColor(this.getResources().getColor(R.color.DarkBlue));
		if (sdk < Build.VERSION_CODES.JELLY_BEAN)
			a3TextView.setBackgroundDrawable(this.getResources().getDrawable(
					R.drawable.back));
		else
			a3TextView.setBackground(getResources().getDrawable(R.drawable.back));
		a3TextView.setEnabled(true);

		// Clearing the animations keeps faded views from staying hidden when the next question
		// appears.
		a1TextView.clearAnimation();
		a2TextView.clearAnimation();
		a3TextView.clearAnimation();

		Button1.clearAnimation();
		Button2.clearAnimation();
		Button3.clearAnimation();

		replyTextView.setText("");
	}

	/**
	 * Asks for confirmation instead of leaving the quiz straight away.
	 */
	@Override
	public void onBackPressed() {

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("إنهاء الإختبار");

		adb.setMessage("هل تريد إنهاء الإختبار؟");

		adb.setPositiveButton("نعم", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		// A null listener means "no" only dismisses the dialog, and the quiz continues.
		adb.setNegativeButton("لا", null);
		adb.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returning true without adding any items leaves the options menu empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
