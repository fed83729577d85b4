/*
 * Shows a dialog for adding or editing a faucet, with brand and distributor fields that
 * autocomplete from a list, a notes field and a hidden name field. onCreate reads the inputs from
 * the arguments. getDialogView either reuses the list cached in Global.brandsAndDistributors or
 * fetches it through CallApi, whose reply reaches onCallBack and then setupBrands. On OK, users
 * with LUser.allowSystemBuilder set write the faucet directly through a Volley request in
 * addOrEditFaucet, and others send a change request through save(), which is answered in
 * onCallBack. Both paths then ask the target fragment, cast to SystemFragment, to reload, and
 * close the dialog.
 */
package com.beltetix.android.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltetix.android.Global;
import com.beltetix.android.R;
import com.beltetix.android.adapters.AutocompleteSimpleItem;
import com.beltetix.android.utils.ApiUtils;
import com.beltetix.android.utils.AsyncTaskListener;
import com.beltetix.android.utils.CallApi;
import com.beltetix.android.utils.Const;
import com.beltetix.android.utils.LUser;
import com.beltetix.android.utils.Utils;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the CallApi listener for both the brand list fetch and the change request, and
 * onCallBack tells the two replies apart by their method field.
 */
public class SystemChangeRequestFragment extends DialogFragment implements AsyncTaskListener<Boolean, JSONObject> {

    /**
     * Argument keys read by onCreate, passed in the Bundle given to newInstance; each key is
     * optional.
     */
    public static final String EXTRA_SYSTEM_CHANGE_REQUEST_ID = "system_change_request_id", EXTRA_LOCATION_ID = "extra_location_id",
            EXTRA_TRIP_ID = "extra_trip_id", EXTRA_TOWER_ID = "extra_tower_id", EXTRA_FAUCET_ID = "extra_faucet_id",
            EXTRA_FAUCET_NAME = "extra_faucet_name", EXTRA_BRAND_ID = "extra_brand_id",
            EXTRA_DISTRIBUTOR_ID = "extra_distributor_id", EXTRA_DISTRIBUTOR_NAME = "extra_distrubutor_name",
            EXTRA_BRAND_NAME = "extra_brand_name", EXTRA_NOTES = "extra_notes";
    /**
     * Ids default to 0. mFaucetId > 0 switches both the title and the request type from add to
     * edit, and mBrandId and mDistributorId are replaced when a suggestion is picked.
     */
    private int mSystemChangeRequestId = 0, mLocationId = 0, mTripId = 0, mTowerId = 0, mFaucetId = 0, mBrandId = 0,
            mDistributorId = 0;
    private EditText edtName, edtNotes;
    private String mFaucetName = "", mBrandName = "", mDistributorName = "", mNotes = "";
    private AutoCompleteTextView edtBrand, edtDistributor;
    private RelativeLayout layLoading;
    private LinearLayout layForm;
    private LinkedList<JSONObject> mBrands, mDistributors;
    private AutocompleteSimpleItem mBrandsAdapter, mDistributorsAdapter;

    public SystemChangeRequestFragment() {

    }

    /**
     * Passing the values as arguments rather than through the constructor lets the framework keep
     * them when it recreates the fragment.
     */
    public static SystemChangeRequestFragment newInstance(Bundle data) {
        SystemChangeRequestFragment newFragment = new SystemChangeRequestFragment();
        newFragment.setArguments(data);

        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the picked ids, across configuration changes.
        setRetainInstance(true);

        Bundle extras = getArguments();
        if (extras != null) {
            // Each value is read only when its key is present, so a missing key keeps the 0 or
            // empty-string default.
            if (extras.containsKey(EXTRA_SYSTEM_CHANGE_REQUEST_ID))
                mSystemChangeRequestId = extras.getInt(EXTRA_SYSTEM_CHANGE_REQUEST_ID);
            if (extras.containsKey(EXTRA_LOCATION_ID))
                mLocationId = extras.getInt(EXTRA_LOCATION_ID);
            if (extras.containsKey(EXTRA_TOWER_ID))
                mTowerId = extras.getInt(EXTRA_TOWER_ID);
            if (extras.containsKey(EXTRA_TRIP_ID))
                mTripId = extras.getInt(EXTRA_TRIP_ID);
            if (extras.containsKey(EXTRA_FAUCET_ID))
                mFaucetId = extras.getInt(EXTRA_FAUCET_ID);
            if (extras.containsKey(EXTRA_FAUCET_NAME))
                mFaucetName = extras.getString(EXTRA_FAUCET_NAME);
            if (extras.containsKey(EXTRA_BRAND_ID))
                mBrandId = extras.getInt(EXTRA_BRAND_ID);
            if (extras.containsKey(EXTRA_BRAND_NAME))
                mBrandName = extras.getString(EXTRA_BRAND_NAME);
            if (extras.containsKey(EXTRA_DISTRIBUTOR_ID))
                mDistributorId = extras.getInt(EXTRA_DISTRIBUTOR_ID);
            if (extras.containsKey(EXTRA_DISTRIBUTOR_NAME))
                mDistributorName = extras.getString(EXTRA_DISTRIBUTOR_NAME);
            if (extras.containsKey(EXTRA_NOTES))
                mNotes = extras.getString(EXTRA_NOTES);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The title reads faucet, edit, request when a faucet id was given, and faucet, add,
        // request otherwise; the faucet word passes through Const.getRegionString.
        builder.setTitle((mFaucetId > 0 ? Const.getRegionString(getString(R.string.faucet)) + " " + getString(R.string.edit) :
                        Const.getRegionString(getString(R.string.faucet)) + " " + getString(R.string.add)) + " " + getString(R.string.request))
                .setView(getDialogView(getActivity().getLayoutInflater()))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Utils.hideKeyboard(edtName);

                        // Users allowed to build systems write the faucet straight away; everyone
                        // else files a change request through save().
                        if (LUser.allowSystemBuilder)
                            addOrEditFaucet();
                        else
                            save();
                    }
                })
                .setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    private View getDialogView(LayoutInflater inflater) {
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        View view = inflater.inflate(R.layout.fragment_system_change_request, null);

        layLoading = view.findViewById(R.id.layLoading);
        layForm = view.findViewById(R.id.layForm);

        edtName = view.findViewById(R.id.edtName);
        edtName.setText(mFaucetName);
        // The name field is hidden, so the name sent by both requests is the one passed in as
        // EXTRA_FAUCET_NAME.
        edtName.setVisibility(View.GONE);

        edtBrand = view.findViewById(R.id.edtBrand);
        edtBrand.setText(mBrandName);
        // Suggestions start after two typed characters.
        edtBrand.setThreshold(2);
        edtBrand.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are the JSONObjects built in PrepareBrandsForAdapter, where bid is stored
                // as a string, and optInt converts it, e.g. "12" becomes 12. Typing without
                // picking a suggestion leaves mBrandId at its earlier value, while the typed text
                // is sent separately.
                JSONObject selectedBrand = (JSONObject) parent.getAdapter().getItem(position);
                mBrandId = selectedBrand.optInt("bid");
                Utils.l("systemchangerequest", "mBrandId=" + mBrandId);
                Utils.l("systemchangerequest", "mDistributorId=" + mDistributorId);
            }
        });

        edtDistributor = view.findViewById(R.id.edtDistributor);
        edtDistributor.setText(mDistributorName);
        edtDistributor.setThreshold(2);
        edtDistributor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject selectedDistributor = (JSONObject) parent.getAdapter().getItem(position);
                // Works like the brand listener, using the did key built in
                // PrepareDistributorsForAdapter.
                mDistributorId = selectedDistributor.optInt("did");
                Utils.l("systemchangerequest", "mBrandId=" + mBrandId);
                Utils.l("systemchangerequest", "mDistributorId=" + mDistributorId);
            }
        });

        edtNotes = view.findViewById(R.id.edtNotes);
        edtNotes.setText(mNotes);

        // The list is fetched only while the shared cache is empty, because setupBrands stores the
        // reply there and later dialogs take the else branch. setupBrands is also what hides the
        // loading view and shows the form.
        if (Global.brandsAndDistributors == null) {
            CallApi call = new CallApi(this, "TechnicianAPIver2.GetBrandsAndDistributors", getContext());
            call.execute();
        } else
            setupBrands(Global.brandsAndDistributors);


        return view;
    }

    private void addOrEditFaucet() {
        // Swaps the form for the loading view in this dialog and calls showLoading on the target
        // fragment.
        layLoading.setVisibility(View.VISIBLE);
        layForm.setVisibility(View.GONE);
        ((SystemFragment)getTargetFragment()).showLoading();

        // Parameters are positional: trip, tower, faucet, distributor id and text, brand id and
        // text, then name. Free texts go through serializeStringForParam, so both the id and the
        // typed text reach the server.
        String url = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.InsertOrUpdateFaucet",
                Integer.toString(mTripId), Integer.toString(mTowerId), Integer.toString(mFaucetId),
                Integer.toString(mDistributorId), ApiUtils.serializeStringForParam(edtDistributor.getText().toString()),
                Integer.toString(mBrandId), ApiUtils.serializeStringForParam(edtBrand.getText().toString()),
                ApiUtils.serializeStringForParam(edtName.getText().toString()));
        Utils.l(url);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Utils.hideKeyboard(edtName);

                        ((SystemFragment)getTargetFragment()).LoadData();
                        // The target list is reloaded before the dialog closes, and this happens
                        // on the error path below as well.
                        SystemChangeRequestFragment.this.dismiss();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // As a failed change request: the user is told, the target list reloads
                        // and the dialog closes.
                        Utils.l(error.getMessage());
                        // Returns without closing the dialog when the target fragment's activity
                        // is gone, since the toast uses that activity as its context.
                        if (getTargetFragment().getActivity() == null) return;
                        Toast.makeText(getTargetFragment().getActivity(), R.string.request_sent_error, Toast.LENGTH_LONG).show();
                        ((SystemFragment)getTargetFragment()).LoadData();
                        SystemChangeRequestFragment.this.dismiss();
                    }
                });

        // Queued on the shared queue held by Global.sInstance; Volley delivers both listeners on
        // the main thread, so they can touch views directly.
        Global.sInstance.addToRequestQueue(request);
    }

    private void save() {
        Utils.hideKeyboard(edtName);

        // service type 10; request type 2 = modify existing faucet, 1 = new faucet
        CallApi call = new CallApi(this, "TechnicianAPIver2.SendSystemChangeRequestNew", getContext());
        // Arguments are positional: request id, location, service type, request type, brand id and
        // text, distributor id and text, tower, faucet, name and notes. The request type follows
        // mFaucetId the same way the title does, and the reply arrives in onCallBack.
        call.execute(Integer.toString(mSystemChangeRequestId), Integer.toString(mLocationId),
                Integer.toString(10),
                Integer.toString((mFaucetId > 0 ? Const.SystemChangeRequestType.EditExisting : Const.SystemChangeRequestType.AddNew)),
                Integer.toString(mBrandId), ApiUtils.serializeStringForParam(edtBrand.getEditableText().toString()),
                Integer.toString(mDistributorId), ApiUtils.serializeStringForParam(edtDistributor.getEditableText().toString()), Integer.toString(mTowerId), Integer.toString(mFaucetId),
                ApiUtils.serializeStringForParam(edtName.getEditableText().toString()), ApiUtils.serializeStringForParam(edtNotes.getEditableText().toString()));
    }

    @Override
    public void onCallBack(Boolean isError, JSONObject jResponse) {
        // Stops when the target fragment exists but its activity is gone, since every toast below
        // uses that activity.
        if (getTargetFragment() != null && getTargetFragment().getActivity() == null) return;
        // An error reply shows its own message when it has one, otherwise a generic loading error,
        // and the dialog stays open.
        if (isError) {
            if (jResponse != null && jResponse.has("message"))
                Toast.makeText(getTargetFragment().getActivity(), jResponse.optString("message"), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(getTargetFragment().getActivity(), R.string.error_loading_data, Toast.LENGTH_LONG).show();
        } else {
            try {
                // endsWith is called on the constant, so a reply naming either the full method or
                // a trailing part of it, such as SendSystemChangeRequestNew, takes this branch.
                // The result holds Item1 for success and Item2 for a message.
                if (jResponse != null && "TechnicianAPIver2.SendSystemChangeRequestNew".endsWith(jResponse.optString("method"))) {
                    if (jResponse.optJSONObject("result").optBoolean("Item1")) {
                        // On success the server message is shown only when it is not empty.
                        if (!TextUtils.isEmpty(jResponse.optJSONObject("result").optString("Item2")))
                            Toast.makeText(getTargetFragment().getActivity(), jResponse.optJSONObject("result").optString("Item2"), Toast.LENGTH_LONG).show();
                    } else {
                        if (!jResponse.optJSONObject("result").optBoolean("Item1")) {
                            // On failure the server message is preferred, with request_sent_error
                            // as the fallback.
                            if (!TextUtils.isEmpty(jResponse.optJSONObject("result").optString("Item2")))
                                Toast.makeText(getTargetFragment().getActivity(), jResponse.optJSONObject("result").optString("Item2"), Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(getTargetFragment().getActivity(), R.string.request_sent_error, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getTargetFragment().getActivity(), R.string.request_sent_error, Toast.LENGTH_LONG).show();
                        }
                    }

                    // Whatever the outcome, a SystemFragment target reloads and the dialog closes.
                    if (getTargetFragment() != null && getTargetFragment() instanceof SystemFragment) {
                        ((SystemFragment) getTargetFragment()).LoadData();
                    }
                    dismiss();
                } else if (jResponse != null && "TechnicianAPIver2.GetBrandsAndDistributors".endsWith(jResponse.optString("method"))) {
                    // The brand list reply fills the suggestions and, unlike the change request,
                    // leaves the dialog open.
                    setupBrands(jResponse);
                }

            } catch (Exception e) {
                // A reply without a result object makes the optJSONObject chains above throw, and
                // the exception's message is shown instead.
                e.printStackTrace();
                if (getTargetFragment().getActivity() != null)
                    try {
                        Toast.makeText(getTargetFragment().getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
            }
        }

    }

    private void setupBrands(JSONObject jResponse) {
        try {
            // The whole reply is stored in the shared cache before parsing, so later dialogs skip
            // the fetch.
            Global.brandsAndDistributors = jResponse;

            // Both arrays sit under result; a missing one throws JSONException, which leaves the
            // loading view showing.
            PrepareBrandsForAdapter(jResponse.getJSONObject("result").getJSONArray("brands"));
            PrepareDistributorsForAdapter(jResponse.getJSONObject("result").getJSONArray("distributors"));

            mBrandsAdapter = new AutocompleteSimpleItem(getActivity(), mBrands);
            edtBrand.setAdapter(mBrandsAdapter);

            mDistributorsAdapter = new AutocompleteSimpleItem(getActivity(), mDistributors);
            edtDistributor.setAdapter(mDistributorsAdapter);

            // The form replaces the loading view only after both adapters are set.
            layLoading.setVisibility(View.GONE);
            layForm.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void PrepareBrandsForAdapter(JSONArray brands){
        // Starts from a new list, so repeated calls do not duplicate items.
        mBrands = new LinkedList<>();

        for(int i=0; i<brands.length(); i++)
            try {
                JSONObject jBrand = brands.getJSONObject(i);

                JSONObject item = new JSONObject();
                item.put("bid", jBrand.getString("bid"));
                item.put("brewery", jBrand.getString("brewery"));
                item.put("name", jBrand.getString("name"));
                item.put("title", jBrand.getString("name"));

                mBrands.add(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    private void PrepareDistributorsForAdapter(JSONArray distributors){
        mDistributors = new LinkedList<>();

        // Follows the brand pattern with did and name, and an entry missing either key is skipped.
        for(int i=0; i<distributors.length(); i++)
            try {
                JSONObject jDistributor = distributors.getJSONObject(i);

                JSONObject item = new JSONObject();
                item.put("did", jDistributor.getString("did"));
                item.put("name", jDistributor.getString("name"));
                item.put("title", jDistributor.getString("name"));
                mDistributors.add(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
}
