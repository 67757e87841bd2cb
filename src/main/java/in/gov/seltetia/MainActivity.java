/*
 * Shows the module list as the home screen and swaps each module's first fragment into
 * R.id.main_content on the back stack, hiding the list while a fragment is there. openModule picks
 * the fragment by title, either from a list tap or, on a fresh start, from the launching intent's
 * "Mode" extra. showHomeIfEmpty runs on create and on every back-stack change; once the container
 * is empty it brings the list back, hides the shared floating button and loading overlay, and
 * resets the title. The findViewById override maps several ids onto the activity's single toolbar,
 * fab and loading layout, and the static instance lets other code reach the activity.
 */
package in.gov.seltetia;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import in.gov.seltetia.changeMPIN_SQ.change_mapin;
import in.gov.seltetia.changeMPIN_SQ.change_sq;
import in.gov.seltetia.dd_quota.ddq_lv;
import in.gov.seltetia.fragments.feedback_lv;
import in.gov.seltetia.fragments.InfoDissemination;
import in.gov.seltetia.fragments.Broadcast;
import in.gov.seltetia.fragments.Contacts;
import in.gov.seltetia.fragments.Inbox;
import in.gov.seltetia.mes.mes_lv;
import in.gov.seltetia.mes.mes_set_home;
import in.gov.seltetia.services.Notification;
import unnamed.AppUtils;

/**
 * The home screen a successful MPIN login opens: the list of the app's modules. Each module's
 * first screen goes into R.id.main_content; Back from it returns to the list.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate and not cleared anywhere here, so getInstance returns null until the first
     * onCreate has run.
     */
    private static MainActivity instance;

    // the module titles, in the order the list shows them
    static final String[] MODULES = {"Information Timeline", "Inbox", "Contacts", "Broadcast", "My Interactions", "My Feedbacks",
            "My Aramgrah Applications", "DD Quota", "My MES Complaints", "Home Details", "Change MPIN", "Change Security Question"};

    private ListView moduleList;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // set before super.onCreate: restored fragments read it in their constructors
        instance = this;
        // the modules' screens load their animations through AppUtils
        AppUtils.initialize();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        moduleList = findViewById(R.id.module_list);
        // List positions match MODULES indices one to one, which is what lets the click listener
        // index MODULES by position.
        moduleList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, MODULES));
        moduleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openModule(MODULES[position]);
            }
        });
        // Popping the last module fragment leaves main_content empty, and this listener brings the
        // home list back at that point.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                showHomeIfEmpty();
            }
        });
        // On a fresh start the container is empty and the home state is set up; after a restore
        // with a fragment still in main_content it returns early without changing the list's
        // visibility.
        showHomeIfEmpty();
        // Only on a fresh start, because after a restore the fragment manager already holds the
        // open module and opening it again would push a second copy onto the back stack.
        if (savedInstanceState == null) {
            // a lodged form (InternalOTP_otp's "Mode", the Hasher "mode" the form set) opens its
            // module's list
            switch (getIntent().getIntExtra("Mode", 0)) {
                case 1: openModule("My Interactions"); break;
                case 2: openModule("My MES Complaints"); break;
                case 3: openModule("DD Quota"); break;
                case 4: openModule("My Aramgrah Applications"); break;
                case 5: openModule("My Feedbacks"); break;
            }
        }
    }

    /** The sync service syncs every minute, with notifications, while the app's screens are in front. */
    @Override
    protected void onResume() {
        super.onResume();
        if (Notification.getAppListener() != null)
            Notification.getAppListener().switchAppMode(true);
    }

    /** Back to its default hourly sync when they leave. */
    @Override
    protected void onPause() {
        super.onPause();
        if (Notification.getAppListener() != null)
            Notification.getAppListener().switchAppMode(false);
    }

    /** feedback_lv lists the module that the default preferences' "module" names. */
    private Fragment submissionList(String module) {
        // commit writes synchronously, so the new "module" value is in place before feedback_lv is
        // created.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("module", module).commit();
        return new feedback_lv();
    }

    void openModule(String title) {
        Fragment fragment = null;
        Bundle args = new Bundle();
        // Titles must match the MODULES strings exactly; an unknown title leaves fragment null,
        // and the method returns without touching the back stack or the list.
        switch (title) {
            case "Change MPIN":
                fragment = new change_mapin();
                // Only the change-MPIN and home-details screens get a "Mode" of 0; the other
                // modules get an empty Bundle.
                args.putInt("Mode", 0);
                break;
            case "Change Security Question":
                fragment = new change_sq();
                break;
            case "My Interactions":
                fragment = submissionList("Grievances");
                break;
            case "My Feedbacks":
                fragment = submissionList("Feedbacks");
                break;
            case "Information Timeline":
                fragment = new InfoDissemination();
                break;
            case "My Aramgrah Applications":
                fragment = submissionList("Aramgrah");
                break;
            case "Inbox":
                fragment = new Inbox();
                break;
            case "Contacts":
                fragment = new Contacts();
                break;
            case "Broadcast":
                fragment = new Broadcast();
                break;
            case "My MES Complaints":
                fragment = new mes_lv();
                break;
            case "Home Details":
                fragment = new mes_set_home();
                args.putInt("Mode", 0);
                break;
            case "DD Quota":
                fragment = new ddq_lv();
                break;
        }
        if (fragment == null)
            return;
        // A fragment that already has its own arguments keeps them; only fragments without
        // arguments get this Bundle.
        if (fragment.getArguments() == null)
            fragment.setArguments(args);
        // Because of addToBackStack(null), Back pops this transaction, which empties main_content
        // and fires the back-stack listener that restores the list.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).addToBackStack(null).commit();
        moduleList.setVisibility(View.GONE);
    }

    private void showHomeIfEmpty() {
        // Any fragment in the container means a module is open, so its toolbar, fab and overlay
        // are left as that screen set them.
        if (getSupportFragmentManager().findFragmentById(R.id.main_content) != null)
            return;
        moduleList.setVisibility(View.VISIBLE);
        findViewById(R.id.fab).setVisibility(View.GONE);
        findViewById(R.id.loadingLayout).setVisibility(View.GONE);
        setTitle(R.string.app_name);
    }

    /**
     * The screens look up this activity's toolbar, floating button and loading overlay under
     * several names; each name finds the one view.
     */
    @Override
    public <T extends View> T findViewById(int id) {
        // Example: a screen calling findViewById(R.id.feedback_fab) gets the view whose id is
        // R.id.fab. Any id that is not listed passes through unchanged.
        if (id == R.id.my_toolbar || id == R.id.custom_toolbar)
            id = R.id.toolbar;
        else if (id == R.id.feedback_fab || id == R.id.fab_user || id == R.id.nextMore || id == R.id.add_passanger)
            id = R.id.fab;
        else if (id == R.id.progressLayout || id == R.id.layout_loading_common || id == R.id.framer || id == R.id.loadingPanel)
            id = R.id.loadingLayout;
        return super.findViewById(id);
    }
}
