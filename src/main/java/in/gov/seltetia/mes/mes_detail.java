/*
 * Shows one complaint, passed as a serialized Complaint under the "FEEDBACK_DETAILS" argument, by
 * filling text views from its getters and turning a literal "null" into "-" for the work and
 * agency fields. When the feedback value is "null", it reveals the feedback rows and a button
 * whose handler stores the complaint id and two shown values in the default preferences before
 * opening mes_feedback. Otherwise it reveals the reply rows. A photo is loaded through Volley when
 * getFdFkId is not "0", and tapping it saves the shown image and opens it in a viewer.
 * onViewCreated calls initViews before wiring that tap, because the listener needs the view
 * initViews finds.
 */
package in.gov.seltetia.mes;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import in.gov.seltetia.ApplicationController;
import in.gov.seltetia.MainActivity;
import in.gov.seltetia.R;

import android.support.v4.content.ContextCompat;
import com.android.volley.toolbox.ImageLoader;
import unnamed.AppUtils;
import unnamed.ImageUrls;
import unnamed.Complaint;

public class mes_detail extends Fragment {

    /**
     * Volley NetworkImageView filled by URL in initViews and opened in an external viewer on tap.
     */
    NetworkImageView photo;
    /**
     * Several views hold data other than their names suggest: c_name shows the house number, c_loc
     * the station, c_add the colony, c_originator the work id, c_priority the work response, c_rem
     * (like c_reso) the complaint status, subtask_task the agency contact number and subtask_type
     * the work-done-by value.
     */
    TextView c_id,c_name, c_date, c_loc, c_type,c_status, c_add, c_reso, c_desc, c_taname, c_tadate, c_originator, c_priority, c_rem,
            subtask_type, subtask_task;
    TextView reply,replyDate,replyRemark,replyStatus;
    /**
     * Default preferences, assigned only when openFeedback runs; the keys written there are read
     * by mes_feedback.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Taken from the application-wide controller when the fragment is constructed, and passed to
     * the photo view for loading.
     */
    ImageLoader imgLoader = ApplicationController.getInstance().getImageLoader();

    public mes_detail() {
        // Required empty public constructor
    }


    /**
     * Needs WRITE_EXTERNAL_STORAGE; without it the method only asks for the permission, and the
     * user has to tap the photo again after granting it.
     */
    private void openImage(ImageView pic){
        Uri bmpUri = null;
        // Used only as the request code of the permission prompt below.
        int MY_PERMISSION_READ_EXTERNAL_STORAGE=7;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if(AppUtils.isExternalStorageReady(MainActivity.getInstance())){
                // The drawable currently shown by the view is turned into a bitmap and handed to
                // AppUtils.getImageUri; a null Uri means no viewer is opened.
                bmpUri = AppUtils.getImageUri(MainActivity.getInstance(), AppUtils.drawableToBitmap(pic.getDrawable()));
                if (bmpUri != null) {
                    // Open the saved image in a viewer
                    Intent openIntent = new Intent();
                    openIntent.setAction(Intent.ACTION_VIEW);
                    openIntent.setDataAndType(bmpUri, "image/*");
                    startActivity(openIntent);
                }
            }
        }else{
            // The request is made on the host activity, so the user's answer goes to that
            // activity's permission callback.
            ActivityCompat.requestPermissions((Activity) getContext(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSION_READ_EXTERNAL_STORAGE);
        }


    }

    void initViews(){

        c_id = getActivity().findViewById(R.id.c_id);
        c_name = getActivity().findViewById(R.id.c_name);
        c_type =getActivity().findViewById(R.id.c_type);
        c_date =getActivity().findViewById(R.id.c_date);
        c_loc=getActivity().findViewById(R.id.c_loc);
        c_add=getActivity().findViewById(R.id.c_add);
        c_status =getActivity().findViewById(R.id.c_status);
        photo = getActivity().findViewById(R.id.c_photo) ;
        c_reso = getActivity().findViewById(R.id.c_reso);
        c_desc =getActivity().findViewById(R.id.c_desc);
        c_taname = getActivity().findViewById(R.id.c_taname);
        c_tadate = getActivity().findViewById(R.id.c_tadate);
        c_originator= getActivity().findViewById(R.id.c_orginator);
        c_priority =getActivity().findViewById(R.id.c_priority);
        c_rem = getActivity().findViewById(R.id.c_rem);
        subtask_task = getActivity().findViewById(R.id.subtask_task);
        subtask_type = getActivity().findViewById(R.id.subtask_type);
        reply = getActivity().findViewById(R.id.reply);
        replyDate = getActivity().findViewById(R.id.replyDate);
        replyStatus = getActivity().findViewById(R.id.replyStatus);
        replyRemark = getActivity().findViewById(R.id.replyRemark);

        // Whoever creates this fragment must put the Complaint in its arguments; if it is null,
        // every view keeps the text from the layout and no row is revealed.
        Complaint c =(Complaint) getArguments().getSerializable("FEEDBACK_DETAILS");
        if (c !=null){
            c_id.setText(c.getComplaintId());
            c_name.setText(c.getHouseNo());
            c_date.setText(c.getComplaintDate());
            c_type.setText(c.getComplaintType());
            c_add.setText(c.getColony());
            c_loc.setText(c.getStation());
            c_status.setText(c.getApplicationStatus());
            c_desc.setText(c.getComplaint());
            reply.setText(c.getFeedback());
            replyDate.setText(c.getFeedbackDate());
            replyStatus.setText(c.getFeedbackRating());
            replyRemark.setText(c.getFeedbackComments());
            c_reso.setText(c.getComplaintStatus());
            String concernedGe =c.getConcernedGe();
            String workDate = c.getWorkDate();
            String workId =c.getWorkId();
            String workResponse =c.getWorkResponse();
            String complaintStatus = c.getComplaintStatus();
            String agencyContactNo = c.getAgencyContactNo();
            String workDoneByMes = c.getWorkDoneByMes();
            // Absent values arrive as the literal text "null", so each of these seven fields shows
            // "-" instead; an empty string is shown as it is.
            if(concernedGe.contentEquals("null")){
                c_taname.setText("-");
            }else{
                c_taname.setText(c.getConcernedGe());
            }
            if(workDate.contentEquals("null")){
                c_tadate.setText("-");
            }else{
                c_tadate.setText(c.getWorkDate());
            }
            if(workId.contentEquals("null")){
                c_originator.setText("-");
            }else{
                c_originator.setText(c.getWorkId());
            }
            if(workResponse.contentEquals("null")){
                c_priority.setText("-");
            }else{
                c_priority.setText(c.getWorkResponse());
            }
            if(complaintStatus.contentEquals("null")){
                c_rem.setText("-");
            }else{
                c_rem.setText(c.getComplaintStatus());
            }
            if(agencyContactNo.contentEquals("null")){
                subtask_task.setText("-");
            }else{
                subtask_task.setText(c.getAgencyContactNo());
            }
            if(workDoneByMes.contentEquals("null")){
                subtask_type.setText("-");
            }else{
                subtask_type.setText(c.getWorkDoneByMes());
            }



            // A feedback of "null" means none is recorded, so rows r_10 and r_11 are shown and the
            // feedback button is wired; otherwise rows r_05 to r_09 are shown with the reply
            // values.
            if(c.getFeedback().contentEquals("null")){
                TableRow tr1 =getActivity().findViewById(R.id.r_10);
                TableRow tr2 =getActivity().findViewById(R.id.r_11);
                tr1.setVisibility(View.VISIBLE);
                tr2.setVisibility(View.VISIBLE);
                Button feed = getActivity().findViewById(R.id.action_feedback);
                feed.setOnClickListener(
                        new Button.OnClickListener(){

                            public void onClick(View view)
                            {
                                openFeedback();
                            }
                        }
                );
            }else{
                TableRow tr1 =getActivity().findViewById(R.id.r_05);
                TableRow tr2 =getActivity().findViewById(R.id.r_06);
                TableRow tr3 =getActivity().findViewById(R.id.r_07);
                TableRow tr4 =getActivity().findViewById(R.id.r_08);
                TableRow tr5 =getActivity().findViewById(R.id.r_09);
                tr1.setVisibility(View.VISIBLE);
                tr2.setVisibility(View.VISIBLE);
                tr3.setVisibility(View.VISIBLE);
                tr4.setVisibility(View.VISIBLE);
                tr5.setVisibility(View.VISIBLE);
                reply.setText(c.getFeedback());
                replyDate.setText(c.getFeedbackDate());
                replyStatus.setText(c.getFeedbackRating());
                replyRemark.setText(c.getFeedbackComments());
            }
            // When the id is "0" no URL is set and the image view stays empty; any other id is
            // turned into a URL by ImageUrls.buildImageUrl.
            if(!"0".equals(c.getFdFkId())){
                ImageUrls imageUrls = new ImageUrls();
                String url = imageUrls.buildImageUrl(c.getFdFkId(),getContext());
                photo.setImageUrl(url, imgLoader);
            }
        }

    }

    void openFeedback(){
        // Values are read back from the text views, not from the Complaint, so a field shown as
        // "-" is saved as "-"; e.g. a work id of "null" reaches mes_feedback as action id "-".
        String comp_id = c_id.getText().toString().trim();
        String at_id = c_originator.getText().toString().trim();
        String to_agency = c_taname.getText().toString().trim();


        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = prefs.edit();
        // These three keys are what mes_feedback reads back and sends as complaint_id, action_id
        // and maint_agency.
        editor.putString("Complaint_id",comp_id);
        editor.putString("mes_action_id",at_id);
        editor.putString("mes_agency",to_agency);
        editor.apply();
        editor.commit();


        mes_feedback fragment = new mes_feedback();
        FragmentTransaction FT =getActivity().getSupportFragmentManager().beginTransaction();
        // Added to the back stack, so Back from the feedback form returns to this detail screen.
        FT.replace(R.id.main_content,fragment).addToBackStack(null).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.mes_detail,container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        // Shows the floating button again, since mes_apply_00 hides it.
        fab.setVisibility(View.VISIBLE);
        initViews();

        photo.setOnClickListener(
                new NetworkImageView.OnClickListener(){

                    public void onClick(View view)
                    {
                        openImage(photo);
                    }
                }
        );
    }
}
