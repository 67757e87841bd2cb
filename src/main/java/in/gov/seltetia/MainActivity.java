package in.gov.seltetia;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import in.gov.seltetia.fragments.Broadcast;
import in.gov.seltetia.fragments.Contacts;
import in.gov.seltetia.fragments.Inbox;
import unnamed.AppUtils;

/**
 * The home screen a successful MPIN login opens: the list of the app's modules. Each module's
 * first screen goes into R.id.main_content; Back from it returns to the list.
 */
public class MainActivity extends AppCompatActivity {
    private static MainActivity instance;

    // the module titles, in the order the list shows them
    static final String[] MODULES = {"Inbox", "Contacts", "Broadcast"};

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
        moduleList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, MODULES));
        moduleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openModule(MODULES[position]);
            }
        });
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                showHomeIfEmpty();
            }
        });
        showHomeIfEmpty();
    }

    void openModule(String title) {
        Fragment fragment = null;
        Bundle args = new Bundle();
        switch (title) {
        case "Inbox":
            fragment = new Inbox();
            break;
        case "Contacts":
            fragment = new Contacts();
            break;
        case "Broadcast":
            fragment = new Broadcast();
            break;
        }
        if (fragment == null)
            return;
        if (fragment.getArguments() == null)
            fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).addToBackStack(null).commit();
        moduleList.setVisibility(View.GONE);
    }

    private void showHomeIfEmpty() {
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
        if (id == R.id.my_toolbar || id == R.id.custom_toolbar)
            id = R.id.toolbar;
        else if (id == R.id.feedback_fab || id == R.id.fab_user || id == R.id.nextMore || id == R.id.add_passanger)
            id = R.id.fab;
        else if (id == R.id.progressLayout || id == R.id.layout_loading_common || id == R.id.framer || id == R.id.loadingPanel)
            id = R.id.loadingLayout;
        return super.findViewById(id);
    }
}
