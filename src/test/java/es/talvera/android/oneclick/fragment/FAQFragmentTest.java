/*
 * Checks the FAQ screen opened from MainActivity's side panel. Its expandable list must have one
 * group per entry in the faq/faq.json asset, show each question, and reveal an answer only once
 * its question is clicked. A second test checks the header text size on a dense screen. openFaq is
 * the shared way in, and closeStarted runs before and after each test.
 */
package es.talvera.android.oneclick.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import es.talvera.android.oneclick.AppRun;
import es.talvera.android.oneclick.R;
import es.talvera.android.oneclick.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class FAQFragmentTest {

    /** No MainActivity of another test is left on the event bus, before or after this one. */
    @Before
    @After
    public void closeLeftActivities() {
        AppRun.closeStarted();
    }

    @Test
    public void theQuestionsListedOpenTheirAnswers() throws Exception {
        MainActivity main = AppRun.startMain();
        ExpandableListView list = openFaq(main);
        InputStream in = main.getAssets().open("faq/faq.json");
        // The \A delimiter matches only at the start of the input, so next() returns the whole
        // asset as one string.
        JSONArray faqs = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();

        assertEquals(faqs.length(), list.getExpandableListAdapter().getGroupCount());
        for (int i = 0; i < faqs.length(); i++) {
            assertNotNull(AppRun.findText(list, faqs.getJSONObject(i).getString("question")));
        }
        // Entry 2's answer must be absent before any click, which shows the groups start
        // collapsed.
        String answer = faqs.getJSONObject(2).getString("answer");
        assertNull(AppRun.findText(list, answer));

        View question = AppRun.findText(list, faqs.getJSONObject(2).getString("question"));
        // Clicking the question at its own list position expands that group; the 300 ms idle lets
        // the answer row be laid out.
        list.performItemClick(question, list.getPositionForView(question), 0);
        AppRun.idleFor(300);
        assertNotNull(AppRun.findText(list, answer));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void headerTextIsItsDimensionOnADenseScreen() throws Exception {
        MainActivity main = AppRun.startMain();
        TextView header = AppRun.findText(openFaq(main), main.getString(R.string.activityFAQofflineTitle));
        assertEquals(main.getResources().getDimensionPixelSize(R.dimen.separator_medium), header.getTextSize(), 0.01f);
    }

    /** Opens the FAQ from the side panel and returns its list, once shown. */
    private static ExpandableListView openFaq(final MainActivity main) throws Exception {
        AppRun.openSidePanel(main);
        AppRun.findText(main.findViewById(R.id.slice), "Preguntas frecuentes").performClick();
        // isShown needs the list and all its ancestors visible, since the click on the side panel
        // does not show it at once.
        AppRun.idleUntil("the FAQ list", new Callable<Boolean>() {
            public Boolean call() {
                View list = main.findViewById(R.id.faqlist);
                return list != null && list.isShown();
            }
        });
        return (ExpandableListView) main.findViewById(R.id.faqlist);
    }
}
