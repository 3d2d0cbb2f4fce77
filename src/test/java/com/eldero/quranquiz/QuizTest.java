/*
 * Robolectric tests that drive the app the way a user would. Each test fills MainActivity's
 * fields, checks sorahs, presses start, and builds QuizActivity from the Intent that MainActivity
 * started. The tests compare the quiz's question and option texts against quran.txt from the app
 * assets, which is loaded once into a map. Timed steps are run by advancing the paused main
 * looper, and sounds are observed through the MediaPlayer shadows captured in setUp.
 */
package com.eldero.quranquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// Each test starts at MainActivity as a user does: it checks sorahs, presses start and follows the
// Intent into QuizActivity.
@RunWith(RobolectricTestRunner.class)
public class QuizTest {
	/**
	 * Button i and text view i stand for the same answer slot, so a test can press either one for
	 * option i.
	 */
	private static final int[] BUTTONS = { R.id.toAyahButton, R.id.Button2, R.id.Button3 };
	private static final int[] OPTIONS = { R.id.a1TextView, R.id.a2TextView, R.id.a3TextView };

	/**
	 * Holds the shadow of every MediaPlayer the app creates, in creation order.
	 */
	private final List<ShadowMediaPlayer> mSounds = new ArrayList<ShadowMediaPlayer>();
	/**
	 * Loaded on first use; maps "sorah|ayah" to the ayah text.
	 */
	private Map<String, String> mQuran;

	@Before
	public void setUp() {
		// The host plays no media unless told of it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
				"android.resource://com.eldero.quranquiz/" + R.raw.correct), new ShadowMediaPlayer.MediaInfo(100, 0));
		// The create listener lets tests inspect the state of a player the app creates itself.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mSounds.add(shadow));
	}

	/**
	 * The from/to text is set before the item clicks because the click listener reads the range at
	 * the moment of each click.
	 */
	private MainActivity mainWith(String questions, String from, String to, int... sorahs) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.numEditText)).setText(questions);
		((EditText) main.findViewById(R.id.fromEditText)).setText(from);
		((EditText) main.findViewById(R.id.toEditText)).setText(to);
		ListView list = main.findViewById(R.id.sorahListView);
		for (int sorah : sorahs)
			list.performItemClick(null, sorah - 1, sorah - 1);
		main.findViewById(R.id.startButton).performClick();
		return main;
	}

	private QuizActivity quiz(String questions, String from, String to, int... sorahs) {
		// The Intent carries no extras; the choices reach QuizActivity through MainActivity's
		// static fields.
		Intent next = shadowOf(mainWith(questions, from, to, sorahs)).getNextStartedActivity();
		return Robolectric.buildActivity(QuizActivity.class, next).setup().get();
	}

	private String ayah(Context context, int sorah, int ayah) throws Exception {
		if (mQuran == null) {
			mQuran = new HashMap<String, String>();
			BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open("quran.txt"), "UTF-8"));
			for (String line; (line = br.readLine()) != null;) {
				// split takes a regex, so the pipe is escaped; each line is sorah|ayah|text.
				String[] parts = line.split("\\|");
				mQuran.put(parts[0] + "|" + parts[1], parts[2]);
			}
		}
		return mQuran.get(sorah + "|" + ayah);
	}

	private static String text(QuizActivity quiz, int id) {
		return ((TextView) quiz.findViewById(id)).getText().toString();
	}

	private static int questionAyah(QuizActivity quiz) {
		String question = text(quiz, R.id.qTextView);
		// The question ends in "(الآيه N)"; the regex keeps only N. Text without that ending comes
		// back unchanged, and parseInt then throws.
		return Integer.parseInt(question.replaceAll(".*\\(الآيه (\\d+)\\)$", "$1"));
	}

	private static List<String> options(QuizActivity quiz) {
		return Arrays.asList(text(quiz, OPTIONS[0]), text(quiz, OPTIONS[1]), text(quiz, OPTIONS[2]));
	}

	// the place (0 to 2) of the option that is the ayah after the question's
	private int right(QuizActivity quiz, int sorah) throws Exception {
		// Returns -1 if no option equals the ayah that follows the question's ayah.
		return options(quiz).indexOf(ayah(quiz, sorah, questionAyah(quiz) + 1));
	}

	private static void idle(long millis) {
		// Runs every main-looper task that falls due within the given time, including delayed
		// posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void startListsTheSorahsAndRefusesAnEmptyStart() {
		// No sorah is checked here, so the first check refuses the start even though a count is
		// given.
		MainActivity main = mainWith("10", "", "");
		assertEquals(114, ((ListView) main.findViewById(R.id.sorahListView)).getAdapter().getCount());
		assertEquals("اختر سورة واحدة على الأقل", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		main = mainWith("", "", "", 1);
		assertEquals("أدخل عدد الأسئلة", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		// An empty "from" becomes 1, and 500 is clamped to sorah 1's 7 ayat.
		main = mainWith("10", "", "500", 1);
		assertEquals(QuizActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, MainActivity.mfromAyatArray[0]);
		assertEquals(7, MainActivity.mtoAyatArray[0]);
	}

	@Test
	public void aQuestionOfAWholeSorahShowsItsAyahAndTheNext() throws Exception {
		QuizActivity quiz = quiz("40", "", "", 1);
		List<String> fatiha = new ArrayList<String>();
		for (int i = 1; i <= 7; i++)
			fatiha.add(ayah(quiz, 1, i));
		// Confirms that the whole asset file loaded, one entry per ayah.
		assertEquals(6236, mQuran.size());

		// Asking 40 questions from a sorah with 7 ayat shows that questions may repeat.
		for (int q = 1; q <= 40; q++) {
			assertEquals("سؤال رقم " + q + " من 40", text(quiz, R.id.qNumTextView));
			int n = questionAyah(quiz);
			// Ayah 7 never appears as a question because it has no next ayah to serve as the
			// answer.
			assertTrue(n >= 1 && n <= 6);
			assertEquals(ayah(quiz, 1, n) + " (الآيه " + n + ")", text(quiz, R.id.qTextView));
			assertTrue(fatiha.containsAll(options(quiz)));
			quiz.findViewById(BUTTONS[right(quiz, 1)]).performClick();
			// 1200 ms is enough for the next question to appear after a right answer.
			idle(1200);
		}
	}

	@Test
	public void aThreeAyahRangeRepeatsTheQuestionAsAnOption() throws Exception {
		QuizActivity quiz = quiz("1", "5", "7", 2);
		int n = questionAyah(quiz);
		// In the range 5 to 7 only ayat 5 and 6 have a next ayah inside the range.
		assertTrue(n == 5 || n == 6);
		List<String> options = options(quiz);
		// Three ayat give only three distinct texts, so the question's own ayah fills one option
		// slot.
		assertTrue(options.contains(ayah(quiz, 2, n)));
		assertTrue(options.contains(ayah(quiz, 2, n + 1)));
	}

	@Test
	public void longAyatAreCutAtASpace() throws Exception {
		// a range of three: the question and its options are all four ayat, 282 among them
		QuizActivity quiz = quiz("1", "280", "283", 2);
		String longest = ayah(quiz, 2, 282);
		List<String> shown = new ArrayList<String>(options(quiz));
		shown.add(text(quiz, R.id.qTextView).replaceAll(" \\(الآيه \\d+\\)$", ""));
		for (String text : shown)
			if (text.startsWith("\"" + longest.substring(0, 380))) {
				// The suffix of two quotes, "...", and the closing word is 10 characters, so a
				// shown text of 400 characters keeps the first 390 characters of the ayah.
				int cut = text.length() - "\"\"...الآية".length();
				assertEquals("\"" + longest.substring(0, cut) + "\"...الآية", text);
				// The character right after the kept part is a space, which shows the cut falls
				// between words.
				assertEquals(' ', longest.charAt(cut));
				return;
			}
		fail("ayah 282 is not shown");
	}

	@Test
	public void aRightAnswerPlaysTheSoundAndShowsTheNextQuestion() throws Exception {
		QuizActivity quiz = quiz("2", "", "", 1);
		// the host's ringer is silent unless turned up
		((AudioManager) quiz.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		quiz.findViewById(OPTIONS[right(quiz, 1)]).performClick();

		// mSounds.get(0) is the first player created, which is the right-answer sound.
		assertEquals(ShadowMediaPlayer.State.STARTED, mSounds.get(0).getState());
		assertEquals("الإجابة صحيحة - أحسنت !", text(quiz, R.id.replyTextView));
		assertEquals(quiz.getColor(R.color.darkolivegreen), ((TextView) quiz.findViewById(R.id.replyTextView)).getCurrentTextColor());
		// a second tap on an option before the next question would count again
		for (int id : BUTTONS)
			assertFalse(quiz.findViewById(id).isEnabled());
		for (int id : OPTIONS)
			assertFalse(quiz.findViewById(id).isEnabled());

		// At 1100 ms the old question is still shown; by 1200 ms the next one is, so the delay
		// lies between the two.
		idle(1100);
		assertEquals("سؤال رقم 1 من 2", text(quiz, R.id.qNumTextView));
		idle(100);
		assertEquals("سؤال رقم 2 من 2", text(quiz, R.id.qNumTextView));
		assertEquals("", text(quiz, R.id.replyTextView));
		for (int id : BUTTONS)
			assertTrue(quiz.findViewById(id).isEnabled());
		for (int id : OPTIONS)
			assertTrue(quiz.findViewById(id).isEnabled());
	}

	@Test
	public void aWrongAnswerVibratesAndDisablesThatOption() throws Exception {
		QuizActivity quiz = quiz("2", "", "", 1);
		int right = right(quiz, 1);
		// Picks a slot other than the right one; for example, a right slot of 2 gives 0.
		int wrong = (right + 1) % 3;
		quiz.findViewById(OPTIONS[wrong]).performClick();

		assertEquals("الإجابة خاطئه - أعد المحاولة !", text(quiz, R.id.replyTextView));
		assertEquals(quiz.getColor(R.color.DarkRed), ((TextView) quiz.findViewById(R.id.replyTextView)).getCurrentTextColor());
		assertEquals(200, shadowOf((Vibrator) quiz.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertFalse(quiz.findViewById(BUTTONS[wrong]).isEnabled());
		assertFalse(quiz.findViewById(OPTIONS[wrong]).isEnabled());
		// Only the wrongly chosen slot is disabled, so the user can try again.
		assertTrue(quiz.findViewById(BUTTONS[right]).isEnabled());

		quiz.findViewById(BUTTONS[right]).performClick();
		assertEquals("الإجابة صحيحة - أحسنت !", text(quiz, R.id.replyTextView));
	}

	@Test
	public void theResultCountsEveryGuessAndItsButtonClosesTheQuiz() throws Exception {
		QuizActivity quiz = quiz("2", "", "", 1);
		int right = right(quiz, 1);
		// One wrong and one right guess on question 1, then one right guess on question 2: 3
		// attempts for 2 questions, and 2 / 3 shows as %66.7.
		quiz.findViewById(BUTTONS[(right + 1) % 3]).performClick();
		quiz.findViewById(BUTTONS[right]).performClick();
		idle(1200);
		quiz.findViewById(BUTTONS[right(quiz, 1)]).performClick();

		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("عدد السور: 1\nعدد الأسئلة: 2\nعدد المحاولات: 3\n\nالعلامة النهائيه: %66.7",
				shadowOf(result).getMessage().toString());
		result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's click is handled through the looper, so the looper is idled before checking
		// isFinishing.
		idle(0);
		assertTrue(quiz.isFinishing());
	}

	@Test
	public void backAsksBeforeClosingTheQuiz() {
		QuizActivity quiz = quiz("10", "", "", 1);
		quiz.onBackPressed();
		// The negative button keeps the quiz open; the positive button below closes it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertFalse(quiz.isFinishing());

		quiz.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(quiz.isFinishing());
	}
}
