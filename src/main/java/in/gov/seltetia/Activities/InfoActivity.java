/*
 * Shows either one information post or a scrolling list of posts, chosen by the "action" extra the
 * activity is started with. onCreate reads the "id" and "action" extras, sets the matching layout,
 * then calls setupViews, which binds that layout's views and calls loadInfo with request type 20
 * for a single post or 21 for a list. loadInfo posts the id together with stored preference
 * values, generated keys and the device's Android ID. Its response listener decrypts the returned
 * fields with a key derived from the stored "tree" preference, then fills the views or builds an
 * InfoAdapter. A list item reports a tap through onPair, which opens another InfoActivity in
 * single mode, and tapping a single post's title opens one in agency mode.
 */
package in.gov.seltetia.Activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;

import in.gov.seltetia.MainActivity;
import in.gov.seltetia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.RequestManager;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import unnamed.CryptoUtil;
import unnamed.StringPairCallback;
import unnamed.InfoAdapter;
import unnamed.LoadMoreListener;
import unnamed.AppUtils;
import unnamed.InfoItem;
import unnamed.ImageUrls;
import unnamed.BitmapCache;

/**
 * Acts as its own StringPairCallback and LoadMoreListener; onCreate stores this in itemListener
 * and actionListener, so the InfoAdapter built for a list calls back into this activity.
 */
public class InfoActivity extends AppCompatActivity implements StringPairCallback,LoadMoreListener {



    Context context;
    /**
     * Replaced at the end of every loadInfo call, after the request is queued, so it is set by the
     * time a response arrives on the main thread.
     */
    ImageLoader imageLoader;
    /**
     * infoId comes from the "id" extra and is posted as the first value; pdfId and pdfTitle are
     * filled from a single-post response and then read by the attachment link's click handler.
     */
    String infoId,pdfId,pdfTitle;
    ProgressBar progressBar;
    /**
     * Rebuilt on each list response rather than appended to, so it holds only the entries from the
     * latest reply.
     */
    ArrayList<InfoItem> items;
    RecyclerView recyclerView;
    InfoAdapter adapter;
    TextView titleView,detailView,sourceView,bodyView,pdfLinkView;
    SwipeRefreshLayout swipeRefresh;
    StringPairCallback itemListener;
    LoadMoreListener actionListener;
    NetworkImageView imageView;



    /**
     * Sends one POST request and routes its response by requestType: 20 fills the single-post
     * views, 21 builds the list adapter, and any other value only hides the progress bar. The
     * three value arguments become form fields, next to the values added in getParams.
     */
    private void loadInfo(final int requestType, String url, final String first_value, final String second_value, final String third_value){
        // Stays visible until either the response listener or the error listener hides it.
        progressBar.setVisibility(View.VISIBLE);

        StringRequest request =new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                progressBar.setVisibility(View.GONE);
                // A null body is dropped after the bar is hidden, so the views keep whatever they
                // showed before.
                if (response==null)
                    return;

                // A single post comes back as a JSON array read by position: 1 title, 2 source, 3
                // detail, 4 body, 5 attachment id, 6 attachment title and 7 a flag. Every text
                // field is decrypted with the key that CryptoUtil.decrypt returns for the stored
                // "tree" preference.
                if(requestType==20){
                    try {
                        CryptoUtil utils = new CryptoUtil();
                        JSONArray arrayList=new JSONArray(response);
                        titleView.setText(CryptoUtil.decryptWithKey(arrayList.getString(1),CryptoUtil.decrypt(AppUtils.getPreference("tree","",context))));
                        detailView.setText(CryptoUtil.decryptWithKey(arrayList.getString(3),CryptoUtil.decrypt(AppUtils.getPreference("tree","",context))));
                        sourceView.setText(CryptoUtil.decryptWithKey(arrayList.getString(2),CryptoUtil.decrypt(AppUtils.getPreference("tree","",context))));
                        String infoString = CryptoUtil.decryptWithKey(arrayList.getString(4),CryptoUtil.decrypt(AppUtils.getPreference("tree","",context)));
                        // The two-character sequence backslash-n becomes a real newline first,
                        // then each newline becomes a br tag, so a body of "a", backslash-n, "b"
                        // is shown by Html.fromHtml on two lines.
                        infoString=infoString.replace("\\n","\n");
                        infoString=infoString.replace("\n","<br />");

                        bodyView.setText(Html.fromHtml(infoString));
                        pdfId=CryptoUtil.decryptWithKey(arrayList.getString(5),CryptoUtil.decrypt(AppUtils.getPreference("tree","",context)));
                        pdfTitle=CryptoUtil.decryptWithKey(arrayList.getString(6),CryptoUtil.decrypt(AppUtils.getPreference("tree","",context)));
                        // A flag of "true", in any case, shows the attachment title as a link with
                        // a PDF icon. Otherwise a non-empty attachment id is passed to
                        // buildImageUrl and loaded into the thumbnail.
                        if(arrayList.getString(7).equalsIgnoreCase("true")) {
                            pdfLinkView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pdf_icon, 0, 0, 0);
                            pdfLinkView.setMovementMethod(LinkMovementMethod.getInstance());
                            pdfLinkView.setVisibility(View.VISIBLE);
                            pdfLinkView.setText(pdfTitle);
                        }else{
                            if(!"".equals(pdfId)){
                                ImageUrls urlUtils=new ImageUrls();
                                String imageUrl=ImageUrls.buildImageUrl(pdfId,context);
                                imageView.setImageUrl(imageUrl,imageLoader);
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed array or a missing index stops filling at that field; fields
                        // set before it keep their new text.
                        e.printStackTrace();
                    }
                }
                // A list comes back as an object whose value under a fixed key is itself the text
                // of a JSON array. Each element of that array is another array read by position,
                // and the decryption key is derived once before the loop.
                if(requestType==21){
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray posList=new JSONArray(jsonObject.getString("8fEdC"));
                        CryptoUtil utils = new CryptoUtil();
                        String key=CryptoUtil.decrypt(AppUtils.getPreference("tree","",context));
                        JSONArray infoArray;
                        items= new ArrayList<>();
                        // Each element is parsed inside its own try, so one bad entry is skipped
                        // and the rest are kept.
                        for (int i = 0; i < posList.length(); i++)
                            try {

                                infoArray = new JSONArray(posList.get(i).toString());
                                InfoItem infoItem = new InfoItem();

                                infoItem.setTitle(CryptoUtil.decryptWithKey(infoArray.getString(3),key));
                                infoItem.setImageUrl(CryptoUtil.decryptWithKey(infoArray.getString(6),key));
                                infoItem.setAgency(CryptoUtil.decryptWithKey(infoArray.getString(4),key));
                                infoItem.setDescription(CryptoUtil.decryptWithKey(infoArray.getString(2),key));
                                infoItem.setDate(CryptoUtil.decryptWithKey(infoArray.getString(5),key));
                                infoItem.setPostId(infoArray.getString(9));
                                // items.add runs only after indexes 8 and 7 are both read, so an
                                // entry missing either one is dropped.
                                try {
                                    infoItem.setAttachment(CryptoUtil.decryptWithKey(infoArray.getString(8),key));
                                    if(infoArray.getString(7).equalsIgnoreCase("true")){
                                        infoItem.setFlagged(true);
                                    }
                                    items.add(infoItem);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        // An empty result, including one where every entry failed to parse, shows
                        // a toast and closes the screen.
                        if (items.size()>0) {
                            // A fresh adapter is built for each response, marked as having more
                            // data and not loading, and attached before notifyDataChanged is
                            // called.
                            adapter = new InfoAdapter(context,items,imageLoader,itemListener,actionListener);
                            adapter.setMoreDataAvailable(true);
                            adapter.reset();
                            adapter.setLoading(false);
                            recyclerView.setAdapter(adapter);
                            adapter.notifyDataChanged();
                        }
                        else {
                            Toast.makeText(context, "No Posts found", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } catch (JSONException e) {
                        // A failure on the outer object is only logged, so any list already shown
                        // stays in place.
                        Log.e("InfoActivity",e.getMessage().toString());
                    }
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network or server error only shows a toast; the request is not retried.
                Toast.makeText(context,"Check Internet",Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

              params.put("first_Value", first_value);
              params.put("second_Value", second_value);
              params.put("third_Value", third_value);
              params.put("final_Value", AppUtils.getPreference("tree", "", context));

                CryptoUtil utils = new CryptoUtil();
                // Only indexes 0 and 1 of generateKeys' result are sent, so it must return at
                // least two entries.
                String[] keys = CryptoUtil.generateKeys(context);
                params.put("zero_Value",keys[0]);
                params.put("negative_Value",keys[1]);
                params.put("t1", AppUtils.getPreference("Devak", "", context));
                params.put("t2", AppUtils.getPreference("Vellanad", "", context));
                params.put("positive_Value", Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                return params;

            }
        };


        // Each call goes on the app's shared queue. The image loader below is replaced with one on
        // that queue and a new cache.
        RequestQueue requestQueue = RequestManager.getQueue(context);
        //add the request object to the queue to be executed
        requestQueue.add(request);
        imageLoader = new ImageLoader(requestQueue,new BitmapCache());
    }

    /**
     * Must run after setContentView, because it looks up views in whichever layout onCreate chose,
     * and action must be non-null. "single" and "agency" each start their own load.
     */
    public void setupViews(String action){
        progressBar=findViewById(R.id.progressBar);

        if(action.equalsIgnoreCase("single")){
            titleView=findViewById(R.id.titleView);
            swipeRefresh=findViewById(R.id.refresh_layout);
            detailView=findViewById(R.id.detail);
            sourceView=findViewById(R.id.sourceView);
            bodyView=findViewById(R.id.bodyView);
            imageView=findViewById(R.id.thumbnail);
            pdfLinkView=findViewById(R.id.pdflinkView);

            // The post id is sent as the first value and the other two are empty; the reply is
            // handled as request type 20.
            loadInfo(20,"https://seltetia.gov.in/seltetia_api/v1.2/info_api/info_list_single.php",infoId,"","");

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks up the thumbnail from the clicked view, turns its current drawable
                    // into a bitmap and a content Uri, and does nothing if no Uri comes back.
                    NetworkImageView imageView=v.findViewById(R.id.thumbnail);
                    Uri uri=AppUtils.getImageUri(MainActivity.getInstance(), AppUtils.drawableToBitmap(imageView.getDrawable()));
                    if(uri!=null){
                        Intent intent=new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri,"image/*");
                        context.startActivity(intent);
                    }
                }
            });
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent agencyIntent =new Intent(context,InfoActivity.class);
                    // The title text is passed as the id for the agency list that the new screen
                    // loads, and this screen closes.
                    agencyIntent.putExtra("id",titleView.getText());
                    agencyIntent.putExtra("action","agency");
                    context.startActivity(agencyIntent);
                    finish();
                }
            });
       // Pulling to refresh only clears the spinner and sends no new request.
       swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                  @Override
                   public void onRefresh() {
                              swipeRefresh.setRefreshing(false);
                                }
       });
            pdfLinkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The attachment id goes into the query of a fixed server address, and the PDF
                    // intent is shown through a chooser titled with the attachment title.
                    Uri uri=Uri.parse("https://seltetia.gov.in/seltetia_api/v1.2/index.php?fd_id="+pdfId);
                    Log.e("InfoActivity",uri+"");
                    intent.setDataAndType(uri, "application/pdf");
                    Intent chooser = Intent.createChooser(intent, pdfTitle);
                    chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(chooser);
                }
            });
        }else if(action.equalsIgnoreCase("agency")){
            recyclerView=findViewById(R.id.recyclerView);
            swipeRefresh=findViewById(R.id.posts_refresh_layout);
            // Tells the RecyclerView that its size does not depend on the adapter contents, so it
            // can skip a relayout when items change.
            recyclerView.setHasFixedSize(true);
            ImageView noTransaction=findViewById(R.id.notransaction);
            // The empty-state image is hidden up front; an empty reply closes the screen instead
            // of showing it.
            noTransaction.setVisibility(View.GONE);
            //bind the recycler view to linear layout manager
            LinearLayoutManager layoutManager=new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);

            // The agency id is sent as the first value, and the reply is handled as request type
            // 21.
            loadInfo(21,"https://seltetia.gov.in/seltetia_api/v1.2/info_api/info_list_all.php",infoId,"","");
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView , int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    LinearLayoutManager mLayoutManager=(LinearLayoutManager)recyclerView.getLayoutManager();
                    // Only downward scrolls can ask for more. With 10 items, loadMore is called
                    // when findLastVisibleItemPosition() returns 8.
                    if(dy>0){
                        int lastVisiblePosition=mLayoutManager.findLastVisibleItemPosition();
                        // The test needs an exact match, so a fling that scrolls past the
                        // second-to-last position in one step does not call loadMore.
                        if(lastVisiblePosition==adapter.getItemCount()-2){
                            adapter.loadMore();
                        }
                    }
                }
            });
        }
        // Set for both modes, so in single mode it replaces the listener set above; like that one,
        // it only stops the spinner and does not reload.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(false);
            }}
        );
    }
    @Override
    public void loadMore() {
    }

    @Override
    public void onPair(String type, String id) {
        switch (type) {
            case "agency": {
                break;
            }
            case "post": {
                Intent intent=new Intent(context,InfoActivity.class);
                intent.putExtra("id",id);
                intent.putExtra("action","single");
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, ahead of any preference reads in this activity.
        AppUtils.initialize();
        super.onCreate(savedInstanceState);
        context=this;
        infoId=getIntent().getStringExtra("id");
        String action=getIntent().getStringExtra("action");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        int layout_id= R.layout.activity_info;
        // The single-post layout is set first and is replaced only for "agency", so an action that
        // is neither keeps activity_info.
        setContentView(layout_id);
        if(action.equalsIgnoreCase("single")){
            layout_id=R.layout.activity_info;
            setContentView(layout_id);

        }else if(action.equalsIgnoreCase("agency")){
            layout_id=R.layout.posts_main;
            setContentView(layout_id);
        }

        // Must be set before setupViews, because the list adapter built later in the response
        // receives these references.
        itemListener=this;
        actionListener=this;
        setupViews(action);
        setTitle("Information Timeline");

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow closes this screen instead of navigating to a parent activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                // APP icon on toolbar
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
