/*
 * Exercises the information timeline and its follow-on screens: page loading in the recycler list,
 * pull-to-refresh, refused requests, agency search, post detail with a picture, a PDF link and an
 * attachment viewer. timeline logs a user in and waits until the first page is shown. list, count
 * and card read the recycler view of either MainActivity or InfoActivity, and next builds
 * whichever activity the current screen started, so a test can continue on it. Requests are made
 * to fail by blanking the "Devak" value in the "Hasher" preferences and then restoring it.
 */
package in.gov.seltetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import in.gov.seltetia.Activities.InfoActivity;
import in.gov.seltetia.Activities.ViewPdf;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoTest extends AppRun {
    /**
     * Endpoint of the timeline pages; passed to serverCalls, it counts only requests to this path.
     */
    static final String TIMELINE = "service.example/api/v1.2/info_api/info_list_all.php";

    /** A new user's timeline, opened from the home screen, with its first page shown. */
    private MainActivity timeline() {
        MainActivity main = loggedIn();
        int calls = serverCalls(TIMELINE);
        open(main, "Information Timeline");
        // the timeline asks for its first page twice; each reply puts a new adapter in
        waitUntil("both first pages asked", () -> serverCalls(TIMELINE) >= calls + 2);
        // A further second of wall time lets the later reply replace the earlier adapter, so the
        // 20 items checked are from the final adapter.
        long settled = System.currentTimeMillis() + 1000;
        waitUntil("both first pages", () -> System.currentTimeMillis() > settled && count(list(main)) == 20);
        return main;
    }

    private static RecyclerView list(Activity activity) {
        // MainActivity holds the timeline in information_recycler_view; the other screens use
        // recyclerView.
        return (RecyclerView) activity.findViewById(activity instanceof MainActivity ? R.id.information_recycler_view : R.id.recyclerView);
    }

    private static int count(RecyclerView list) {
        // Gives 0 until a reply has set an adapter.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The card of the post with this title, scrolled into view. */
    private static View card(RecyclerView list, String title) {
        // Scrolls to each position in turn and idles so the cards around it are laid out; a title
        // matches only when a line ends right after it.
        for (int i = 0; i < count(list); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            for (int c = 0; c < list.getChildCount(); c++)
                if (screenText(list.getChildAt(c)).contains(title + "\n"))
                    return list.getChildAt(c);
        }
        throw new AssertionError("no card " + title);
    }

    /** Scrolls down in small steps, as a finger would, until the list's end shows (no reply arrives meanwhile). */
    private static void scrollToEnd(RecyclerView list) {
        // canScrollVertically(1) turns false at the bottom, and the looper is not idled in the
        // loop, so a page reply is not delivered while scrolling.
        while (list.canScrollVertically(1))
            list.scrollBy(0, 30);
    }

    /** Pulls to refresh, as the swipe gesture does. */
    private static void refresh(SwipeRefreshLayout swipe) throws Exception {
        // The refresh listener has no public getter, so it is read by reflection;
        // setRefreshing(true) only shows the spinner, hence the direct onRefresh call.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Checks the started intent targets the expected class before building that activity with
        // setup.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void timelineShowsTheFirstPageDecryptedAndRefreshReloadsIt() throws Exception {
        MainActivity main = timeline();
        RecyclerView list = list(main);
        assertEquals("Information Timeline", main.getTitle().toString());
        String first = screenText(list.getChildAt(0));
        // The first card's lines read agency, date, title, then body.
        assertTrue(first, first.startsWith("Department of Revenue\n2019-08-30\nLand records camp\nCamps in every block next week.\n"));
        card(list, "Bus timings revised");

        scrollToEnd(list);
        // Reaching the end asks for the next page, taking 20 items to 24.
        waitUntil("the second page", () -> count(list) == 24);
        int calls = serverCalls(TIMELINE);
        SwipeRefreshLayout swipe = main.findViewById(R.id.information_swipe_screen);
        refresh(swipe);
        // The reload replaces the list with a fresh first page of 20 and turns the spinner off.
        waitUntil("the reload", () -> serverCalls(TIMELINE) > calls && count(list) == 20 && !swipe.isRefreshing());
    }

    @Test
    public void failedPageIsAskedAgainAndFailedRefreshStops() throws Exception {
        MainActivity main = timeline();
        RecyclerView list = list(main);
        SharedPreferences hasher = main.getSharedPreferences("Hasher", Context.MODE_PRIVATE);
        String user = hasher.getString("Devak", "");
        // The blanked value makes the next request fail; the original is kept so it can be put
        // back.
        hasher.edit().putString("Devak", "").commit();
        scrollToEnd(list);
        waitUntil("the refused page", () -> "Check Internet".equals(toast()));
        hasher.edit().putString("Devak", user).commit();
        // Returning to the top and scrolling down again brings the list to its end once more, so
        // the refused page is requested again.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        scrollToEnd(list);
        waitUntil("the second page", () -> count(list) == 24);
        card(list, "Fare chart");

        // A refused refresh stops the spinner and keeps all 24 loaded items.
        hasher.edit().putString("Devak", "").commit();
        SwipeRefreshLayout swipe = main.findViewById(R.id.information_swipe_screen);
        refresh(swipe);
        waitUntil("the refused reload", () -> !swipe.isRefreshing());
        assertEquals(24, count(list));
    }

    @Test
    public void refusedRequestSaysCheckInternet() {
        MainActivity main = loggedIn();
        main.getSharedPreferences("Hasher", Context.MODE_PRIVATE).edit().putString("Devak", "").commit();
        open(main, "Information Timeline");
        waitUntil("the refusal", () -> "Check Internet".equals(toast()));
        // No adapter was set, and the progress bar is hidden after the refusal.
        assertEquals(0, count(list(main)));
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void scrollingAppendsPagesUntilNoMoreData() {
        MainActivity main = timeline();
        RecyclerView list = list(main);
        int calls = serverCalls(TIMELINE);
        scrollToEnd(list);
        waitUntil("the second page", () -> count(list) == 24);
        // Exactly one request fetched the second page.
        assertEquals(calls + 1, serverCalls(TIMELINE));
        card(list, "Fare chart");
        card(list, "Malaria survey");

        scrollToEnd(list);
        // The third page brings the "No more data" toast and adds no cards.
        waitUntil("the end of the posts", () -> "No more data".equals(toast()));
        assertEquals(calls + 2, serverCalls(TIMELINE));
        assertEquals(24, count(list));
        // More scrolling at the end, even after moving up and back down, sends no further timeline
        // requests.
        scrollToEnd(list);
        list.scrollBy(0, -200);
        scrollToEnd(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(calls + 2, serverCalls(TIMELINE));
    }

    @Test
    public void searchingAnAgencyListsItsPostsOnly() {
        MainActivity main = timeline();
        main.findViewById(R.id.toggle_search).performClick();
        AutoCompleteTextView search = main.findViewById(R.id.inbox_searchview);
        assertEquals(View.VISIBLE, search.getVisibility());
        // Six entries: a prompt at index 0 and five agencies.
        waitUntil("the agencies", () -> search.getAdapter() != null && search.getAdapter().getCount() == 6);
        ListAdapter agencies = search.getAdapter();
        assertEquals("Select Agency...", agencies.getItem(0));
        assertEquals("Directorate of Health Services", agencies.getItem(1));
        assertEquals("Fisheries Department", agencies.getItem(5));

        search.setListSelection(1);
        // Completing with entry 1 hides the search field and opens that agency's posts in an
        // InfoActivity with action "agency".
        search.performCompletion();
        assertEquals(View.GONE, search.getVisibility());
        InfoActivity health = next(main, InfoActivity.class);
        assertEquals("agency", health.getIntent().getStringExtra("action"));
        waitUntil("the agency's posts", () -> count(list(health)) == 6);
        for (String title : new String[] {"Monsoon preparedness circular", "Vaccination drive", "Malaria survey"})
            assertTrue(screenText(card(list(health), title)).startsWith("Directorate of Health Services\n"));

        // Two toggles hide the field again; the third shows it and loads a new adapter, which the
        // != check waits for.
        main.findViewById(R.id.toggle_search).performClick();
        main.findViewById(R.id.toggle_search).performClick();
        assertEquals(View.GONE, search.getVisibility());
        main.findViewById(R.id.toggle_search).performClick();
        waitUntil("the agencies", () -> search.getAdapter() != agencies && search.getAdapter().getCount() == 6);
        search.setListSelection(5);
        search.performCompletion();
        InfoActivity fisheries = next(main, InfoActivity.class);
        // An agency with no posts shows a toast and finishes its screen.
        waitUntil("the empty list's reply", () -> "No Posts found".equals(toast()));
        assertTrue(fisheries.isFinishing());

        // The agency label on a timeline card opens the agency screen as well, with the agency
        // name as its id.
        card(list(main), "Tender notice").findViewById(R.id.info_agency).performClick();
        InfoActivity works = next(main, InfoActivity.class);
        assertEquals("Public Works Department", works.getIntent().getStringExtra("id"));
        assertEquals("agency", works.getIntent().getStringExtra("action"));
    }

    @Test
    public void postShowsItsPictureTitleLeadsToTheAgency() {
        MainActivity main = timeline();
        card(list(main), "New bridge opened").performClick();
        InfoActivity post = next(main, InfoActivity.class);
        assertEquals("single", post.getIntent().getStringExtra("action"));
        NetworkImageView picture = post.findViewById(R.id.thumbnail);
        // Volley's ImageLoader hands a picture over 100 ms after it arrives
        waitUntil("the post and its picture", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return picture.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) picture.getDrawable()).getBitmap() != null;
        });
        // The text of refresh_layout reads agency, title, date, then the body lines.
        assertEquals("Public Works Department\nNew bridge opened\n2019-08-29\nThe two-lane bridge at Kalpur opened on 29 August.\nHeavy vehicles may use it from 1 September.\n",
                screenText(post.getWindow().getDecorView().findViewById(R.id.refresh_layout)));
        // Given no mark, serverLine is searched for a request to the picture endpoint; a non-null
        // line shows the picture was fetched.
        assertTrue(serverLine("the picture", l -> l.startsWith("call chat-service.example/service_api/image_crawl/pic.php")) != null);
        assertEquals(View.GONE, post.findViewById(R.id.pdflinkView).getVisibility());
        // the picture goes to the media store (none under Robolectric: a stream stands in for it)
        shadowOf(main.getContentResolver()).setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(main.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        // Tapping the picture writes it through the content resolver and opens an image viewer on
        // the new entry; a non-empty stream shows bytes were written.
        picture.performClick();
        Intent viewer = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", viewer.getData().toString());
        assertTrue(saved.size() > 0);

        // Tapping the title opens the agency's posts and finishes the post screen.
        post.findViewById(R.id.titleView).performClick();
        InfoActivity agency = next(post, InfoActivity.class);
        assertTrue(post.isFinishing());
        assertEquals("Public Works Department", agency.getIntent().getStringExtra("id"));
        waitUntil("the agency's posts", () -> count(list(agency)) == 6);

        card(list(agency), "Street lights").performClick();
        InfoActivity other = next(agency, InfoActivity.class);
        // A post opened from an agency's list shows its own body text.
        waitForText(other, "Report faults to the ward office.");
    }

    @Test
    public void postWithAPdfOpensItInAViewerApp() {
        MainActivity main = timeline();
        card(list(main), "Monsoon preparedness circular").performClick();
        InfoActivity post = next(main, InfoActivity.class);
        TextView link = post.findViewById(R.id.pdflinkView);
        waitUntil("the PDF link", () -> link.getVisibility() == View.VISIBLE);
        assertEquals("Circular 14/2019", link.getText().toString());
        link.performClick();
        // The link opens a chooser that wraps a VIEW intent for the PDF, not the viewer directly.
        Intent chooser = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("https://seltetia.gov.in/seltetia_api/v1.2/index.php?fd_id=info_circular.pdf", view.getData().toString());
    }

    @Test
    public void attachmentOpensInViewPdf() {
        MainActivity main = timeline();
        card(list(main), "Monsoon preparedness circular").findViewById(R.id.info_attachment).performClick();
        // Tapping the attachment asks for storage write permission and opens ViewPdf, titled with
        // the post's title.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        ViewPdf viewer = next(main, ViewPdf.class);
        assertEquals("Monsoon preparedness circular", viewer.getTitle().toString());
        // The WebView sits as the first child of the first child of the content view.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://seltetia.gov.in/viewer/docs/?url="));
        // the document's own parameters stay inside the viewer's url parameter
        Uri document = Uri.parse(Uri.parse(url).getQueryParameter("url"));
        assertTrue(url, document.toString().startsWith("https://seltetia.gov.in/seltetia_api/v1.2/index.php?fd_id=info_circular.pdf&default="));
        // Exactly these four parameters, in this order, end up in the document address.
        assertEquals(url, "[fd_id, default, token, random]", document.getQueryParameterNames().toString());
        // The token parameter equals the "sree" value stored in the "Hasher" preferences.
        assertEquals(main.getSharedPreferences("Hasher", Context.MODE_PRIVATE).getString("sree", ""), document.getQueryParameter("token"));
    }
}
