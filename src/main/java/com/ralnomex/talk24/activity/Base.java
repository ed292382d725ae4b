/*
 * Drives the main screen after sign-in: it reports the device as logged in, copies server-supplied
 * URLs and SIP credentials into the shared Helper.settings, fills a drawer menu and an expert
 * list, and shows the user's credit and call packages. A call tap goes through a permission check
 * and a network check, then a fresh customer-details fetch that decides between starting the call
 * screen and offering packages to buy. SIP phone registration runs on a background thread that
 * waits until callDevices has stored a SIP token. The registration callbacks resume a call the
 * user tried before permissions were granted. Results from the call and payment screens trigger a
 * refresh of the customer details.
 */
package com.ralnomex.talk24.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ralnomex.talk24.Helper;
import com.ralnomex.talk24.R;
import com.ralnomex.talk24.adapter.ExpertsListAdapter;
import com.ralnomex.talk24.adapter.MenuItemsAdapter;
import com.ralnomex.talk24.caller.PostDevices;
import com.ralnomex.talk24.dialog.BuyVIPDialog;
import com.ralnomex.talk24.dialog.RateExpertDialog;
import com.ralnomex.talk24.dialog.SimpleNotify;
import com.ralnomex.talk24.model.Expert;
import com.ralnomex.talk24.model.MenuItem;
import com.ralnomex.talk24.util.CoreActivity;
import com.ralnomex.talk24.util.ListInterface;
import com.ralnomex.talk24.util.PhoneInterface;
import com.ralnomex.talk24.util.PhoneManager;
import com.ralnomex.talk24.util.PrefHelper;
import com.ralnomex.talk24.util.volleyHelper.RequestBuilder;
import com.yarolegovich.slidingrootnav.SlideGravity;
import com.yarolegovich.slidingrootnav.SlidingRootNav;
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder;
import com.yarolegovich.slidingrootnav.callback.DragStateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the call button, the credit views, the overlay mask and the close
 * button. It is also the drawer-menu and expert-list listener, and the registration callback
 * handed to PhoneManager.
 */
public class Base extends CoreActivity implements View.OnClickListener, MenuItemsAdapter.OnMenuItemClickListener,
        ListInterface, PhoneInterface {

    /**
     * Set when the call button is tapped without permissions; onSuccessfulRegister clears it and
     * retries the call, so that tap is resumed once the phone registers.
     */
    private boolean isFromAFailedCall = false;
    /**
     * Backing list handed to the expert adapter in initViews; getExpertsList appends to this same
     * instance and then notifies the adapter, so the adapter never needs a new reference.
     */
    private ArrayList<Expert> experts = new ArrayList<>();
    private SlidingRootNav slidingRootNav;
    private TextView credit;
    private TextView packages;
    private TextView packagesExpirationDate;
    private TextView userNum;
    /**
     * Created afresh in showLogoutDialog each time logout is confirmed, and closed by the logout
     * callbacks in performLogOut.
     */
    private ProgressDialog progressDialog;
    private ExpertsListAdapter adapter;
    private RecyclerView expertsList;
    private Button callButton;
    private View screenMask;
    private RelativeLayout viewExpertHolder;
    private SimpleDraweeView expertImage;
    private TextView expertName;
    private RatingBar expertRate;
    private TextView expertDescription;
    private ImageView closeViewExpertButton;
    private TextView expertDetails;
    private PostDevices.Response settings;

    /**
     * Builds the credentials body for getAppSettings from the stored user number and password; any
     * failure while building yields null instead of throwing.
     */
    private JSONObject authBody() {
        try {
            JSONObject body = new JSONObject();
            body.put("username", prefHelper.userNumber());
            body.put("password", prefHelper.userPass());
            body.put("rememberMe", true);
            return body;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reports this device as logged in, with the OS release, build date and Firebase token, and
     * stores the configuration that comes back. The SIP URI and token written here are what
     * initAndRegisterPhone polls for, so phone registration cannot complete until this request
     * succeeds.
     */
    private void callDevices() {
        PostDevices.Request deviceRequest = new PostDevices.Request();
        deviceRequest.os = PostDevices.OS.ANDROID;
        deviceRequest.status = PostDevices.Status.LOGGED_IN;
        deviceRequest.buildDate = Helper.buildDateString;
        deviceRequest.version = Build.VERSION.RELEASE;
        deviceRequest.cmid = FirebaseInstanceId.getInstance().getToken();

        new PostDevices(prefHelper.userId(), deviceRequest, new PostDevices.Handler() {
            @Override
            public void onSuccess(PostDevices.Response response) {
                Helper.settings.setBaseURL(response.baseURL);
                Helper.settings.setForceUpdateURL(response.forceUpdateURL);
                Helper.settings.setUpdateURL(response.updateURL);
                Helper.settings.setStun(response.stun);
                Helper.settings.setSipURI(response.sipURI);
                Helper.settings.setSipToken(response.sipToken);

                // When the server sends neither a forced nor an optional update URL, the stored
                // lastBuildDate is cleared; otherwise it is set to this build's date before
                // checkForUpdate runs.
                if (Helper.settings.getForceUpdateURL().equals("") &&
                        Helper.settings.getUpdateURL().equals(""))
                    Helper.pairs.edit().putString("lastBuildDate", "").apply();
                else {
                    Helper.pairs.edit().putString("lastBuildDate", Helper.buildDateString).apply();
                    checkForUpdate();
                }
                // App settings are fetched only after a successful device report, so a failed
                // report leaves the about, support and terms URLs untouched by this screen.
                getAppSettings();
            }

            @Override
            public void onOtherStatus(int statusCode, JSONObject obj) { }

            @Override
            public void onError(VolleyError error) {
                // A failed device report shows the shared server error; onOtherStatus and
                // onException do nothing, so app settings are not fetched in those cases either.
                showServerError();
            }

            @Override
            public void onException(JSONException exp) { }
        }).call();
    }

    /**
     * Fetches the buyable call packages and shows them in BuyVIPDialog. An entry missing any field
     * is skipped, and the dialog still opens when no entry parsed.
     */
    private void callVIPPackages() {
        RequestBuilder
                .build()
                .get(Helper.endpoints.getCallPackages())
                .arrayResponse(new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        ArrayList<BuyVIPDialog.Pack> packs = new ArrayList<>();
                        for (int i = 0; i < response.length(); i++) {
                            BuyVIPDialog.Pack pack = new BuyVIPDialog.Pack();
                            try {
                                JSONObject plan = response.getJSONObject(i);

                                pack.purchaseUrl = plan.getString("purchaseUrl");
                                // The integer price loses its last digit before formatting; for
                                // example, 150000 becomes "15000", which formatNumber and the
                                // price string resource then render.
                                String price = String.valueOf(plan.getInt("price"));
                                price = price.substring(0, price.length() - 1);
                                price = com.ralnomex.talk24.util.Helper.formatNumber(price);
                                price = context.getString(R.string.price_toman, price);

                                // endAfter and talkDuration are shown as given; only endAfter is
                                // wrapped in the validity text resource.
                                String endAfter = context.getString(R.string.package_valid_time,
                                        String.valueOf(plan.getInt("endAfter")));

                                String duration = String.valueOf(plan.getInt("talkDuration"));

                                pack.endAfter = endAfter;
                                pack.price = price;
                                pack.durationTime = duration;
                                packs.add(pack);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        new BuyVIPDialog(context, packs).show();
                    }
                })
                .error(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(Base.this, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Loads the about, support and terms URLs that the drawer menu later opens; a missing field or
     * a request error leaves the previous values in Helper.settings.
     */
    private void getAppSettings() {
        RequestBuilder.build().get(Helper.endpoints.getAppSettingURL())
                .body(authBody())
                .objectResponse(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject urls = response.getJSONObject("urls");
                            if (urls != null) {
                                Helper.settings.setAboutURL(urls.getString("aboutUs"));
                                Helper.settings.setSupportURL(urls.getString("support"));
                                Helper.settings.setPrivacyPolicyURL(urls.getString("terms"));
                            }
                        } catch (JSONException e) {
                            System.out.println("OK");
                        }
                    }
                })
                .error(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("OK");
                    }
                });
    }

    /**
     * Refreshes the header with the customer id, phone number, credit and package state. When
     * callRequested is true it also decides the call: any gift, a charge above 100 or an unexpired
     * package starts it; otherwise the package dialog opens. For example, a charge of 100 with no
     * gifts and only expired packages re-enables the button and shows the packages. Every failure
     * path re-enables the call button that onClick disabled.
     */
    private void getCustomerDetails(final boolean callRequested) {
        RequestBuilder
                .build()
                .get(Helper.endpoints.getPaymentHistory(prefHelper.userId()))
                .objectResponse(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            prefHelper.put(PrefHelper.CUSTOMER_ID, response.getString("_id"));
                            // Drops the first two characters of mobile and prefixes a 0, so
                            // "12345678901" is shown as "0345678901".
                            userNum.setText(String.format("0%s", response.getString("mobile").substring(2)));

                            String creditText;

                            int remaining = response.getInt("charge");
                            creditText = getString(
                                    R.string.credit_in_tomans,
                                    com.ralnomex.talk24.util.Helper.formatNumber(remaining));

                            credit.setText(creditText);

                            boolean hasPack;

                            if (response.getJSONArray("callPackages").length() == 0) {
                                hasPack = false;
                                packagesExpirationDate.setVisibility(View.GONE);
                                packages.setText(R.string.no_eco_pack_err);
                            } else {
                                hasPack = false;
                                packagesExpirationDate.setVisibility(View.VISIBLE);
                                JSONArray callPackages = response.getJSONArray("callPackages");
                                // Each unexpired package overwrites the expiry and description
                                // texts, so the last unexpired entry in the array is the one the
                                // user sees.
                                for (int i = 0; i < callPackages.length(); i++) {
                                    JSONObject customerPackage = callPackages.getJSONObject(i);
                                    if (!customerPackage.getBoolean("expired")) {
                                        hasPack = true;
                                        packagesExpirationDate.setText(getString(R.string.valid_until, com.ralnomex.talk24.util.Helper.gregorianToShamsi(customerPackage.getString("expireDate"))));

                                        packages.setText(com.ralnomex.talk24.util.Helper.getPersianDigits(customerPackage.getJSONObject("callPackage").getString("description")));
                                    }
                                }

                                // When every package has expired, the expiry line is hidden and a
                                // different message from the empty-list case is shown.
                                if (!hasPack) {
                                    packagesExpirationDate.setVisibility(View.GONE);
                                    packages.setText(R.string.no_package_err);
                                }
                            }
                            // Calls from onCreate and onActivityResult pass false, so only a
                            // call-button tap or the retry after registration can start a call
                            // here.
                            if (callRequested) {
                                if (response.getJSONArray("gifts").length() > 0) {
                                    startCall();
                                } else {
                                    if (remaining > 100 || hasPack) {
                                        startCall();
                                    } else {
                                        // The button is re-enabled before the package dialog opens
                                        // because onClick disabled it for the duration of this
                                        // check.
                                        callButton.setEnabled(true);
                                        callVIPPackages();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callRequested)
                                callButton.setEnabled(true);
                        }
                    }
                })
                .error(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callRequested)
                            callButton.setEnabled(true);
                        showServerError();
                    }
                });


    }

    /**
     * Parses each expert from the nested user.ad._json fields plus rateAvg and the user id; an
     * entry with any missing field is skipped.
     */
    private void getExpertsList() {
        RequestBuilder.build()
                .get(Helper.endpoints.getExpertsURL())
                .arrayResponse(new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject profile = response.getJSONObject(i).
                                        getJSONObject("user").
                                        getJSONObject("ad").
                                        getJSONObject("_json");

                                Expert expert = new Expert();
                                expert.setDescription(profile.getString("displayNamePrintable"))
                                        .setName(profile.getString("middleName"))
                                        .setRate(response.getJSONObject(i).getInt("rateAvg"))
                                        .setId(response.getJSONObject(i).getJSONObject("user").getString("_id"))
                                        .setWorkingHours(profile.getString("physicalDeliveryOfficeName"))
                                        .setCodeNumber(profile.getString("telephoneNumber"));

                                experts.add(expert);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Shuffling before the stable Collections.sort yields descending rate
                        // order while giving equally rated experts a random order on each load.
                        Collections.shuffle(experts);
                        Collections.sort(experts, new Comparator<Expert>() {
                            @Override
                            public int compare(Expert first, Expert second) {
                                return second.getRate() - first.getRate();
                            }
                        });
                        adapter.notifyDataSetChanged();
                    }
                })
                .error(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showServerError();
                    }
                });
    }

    /**
     * Restores the expert list that showViewExpert made invisible, and hides the detail panel and
     * its close button.
     */
    private void hideViewExpert() {
        expertsList.setVisibility(View.VISIBLE);
        viewExpertHolder.setVisibility(View.GONE);
        closeViewExpertButton.setVisibility(View.GONE);
    }

    /**
     * Runs from onCreate when permissions are already held, and from onRequestPermissionsResult
     * once they are granted. The call button stays half-transparent and unclickable until the
     * thread below re-enables it.
     */
    private void initAndRegisterPhone() {
        setCallButtonActivated(false);
        // Waits for the SIP token while the screen is not finishing, then registers the phone and
        // re-enables the call button
        new Thread() {
            @Override
            public void run() {
                while (!isFinishing()) {
                    try {
                        // Polls every 100 ms; the token becomes non-empty only after callDevices
                        // succeeds, so a failed device report keeps this loop running until the
                        // activity finishes.
                        Thread.sleep(100);
                        if (!Helper.settings.getSipToken().equals("")) {

                            // Assigns the inherited phoneManager field with this activity as the
                            // registration callback, which receives onSuccessfulRegister,
                            // onRegistrationFailed and onUnRegistered.
                            phoneManager = PhoneManager.getInstance()
                                    .setDomain(Helper.settings.getSipURI())
                                    .userNumber(prefHelper.userNumber())
                                    .userPass(Helper.settings.getSipToken())
                                    .registrationCallback(Base.this).init();

                            try {
                                // Waits one more second before enabling the button; an interrupt
                                // here is swallowed and the button is still enabled.
                                Thread.sleep(1000);
                            } catch (Exception ignored) {

                            }

                            // View changes have to run on the UI thread, so the button is
                            // re-enabled through runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setCallButtonActivated(true);
                                }
                            });
                            // Stops polling once the phone manager has been set up.
                            break;
                        }
                    } catch (InterruptedException ignored) {

                    }
                }
            }
        }.start();
    }

    private void initSettingPage(String settings) {

    }

    /**
     * Text notifications show only the payload data; subject and title are not used.
     */
    private void initTextPage(String subject, String title, String data) {
        new SimpleNotify(this, data, null).show();
    }

    /**
     * URL notifications show the title and pass the URL as SimpleNotify's second argument; subject
     * is not used.
     */
    private void initURLPage(String subject, String title, String data) {
        new SimpleNotify(this, title, data).show();
    }

    /**
     * Must run after setContentView, since every view is looked up here. It wires the right-side
     * drawer, the menu list, the header texts, the expert detail panel and the expert list, then
     * starts loading experts.
     */
    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Keeps the toolbar left-to-right regardless of the locale's layout direction.
        ViewCompat.setLayoutDirection(toolbar, ViewCompat.LAYOUT_DIRECTION_LTR);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slidingRootNav.isMenuOpened())
                    slidingRootNav.closeMenu();
                else
                    slidingRootNav.openMenu();
            }
        });
        // The drawer slides in from the right. When a drag ends, the overlay mask is shown only
        // while the menu is open, and tapping the mask closes the menu.
        slidingRootNav = new SlidingRootNavBuilder(this)
                .withMenuLayout(R.layout.design_drawer_menu)
                .withGravity(SlideGravity.RIGHT)
                .withDragDistance(240)
                .withToolbarMenuToggle(toolbar)
                .addDragStateListener(new DragStateListener() {
                    @Override
                    public void onDragEnd(boolean isMenuOpened) {
                        screenMask.setVisibility(isMenuOpened ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onDragStart() {

                    }
                })
                .inject();
        // The order of items here defines the positions handled in onMenuItemClick, so adding or
        // reordering entries must be mirrored there.
        List<MenuItem> items = new ArrayList<>();
        MenuItemsAdapter adapter = new MenuItemsAdapter(items, this);
        RecyclerView list = findViewById(R.id.rv_items);
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        list.setAdapter(adapter);
        items.add(new MenuItem(R.string.buy_eco_pack, R.drawable.ic_vip));
        items.add(new MenuItem(R.string.activities_report, R.drawable.ic_activities));
        items.add(new MenuItem(R.string.messages, R.drawable.ic_messages));
        items.add(new MenuItem(R.string.about_rk, R.drawable.ic_about_rk));
        items.add(new MenuItem(R.string.support, R.drawable.ic_support));
        items.add(new MenuItem(R.string.terms_of_use, R.drawable.ic_terms));
        items.add(new MenuItem(R.string.logout, R.drawable.ic_logout));
        adapter.notifyDataSetChanged();

        packages = findViewById(R.id.textView6);
        screenMask = findViewById(R.id.screen_mask);
        credit = findViewById(R.id.credit);
        packagesExpirationDate = findViewById(R.id.textView5);
        userNum = findViewById(R.id.phone_num);

        // The numeric font is applied to the credit, the expiry date and the phone number, the
        // header views that display digits.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/IRANSansNumeric.ttf");

        credit.setTypeface(typeface);
        credit.setOnClickListener(this);

        packagesExpirationDate.setTypeface(typeface);

        userNum.setTypeface(typeface);

        findViewById(R.id.eco_package_holder).setOnClickListener(this);

        viewExpertHolder = findViewById(R.id.fullview_expert);
        expertImage = findViewById(R.id.expert_img);

        expertName = findViewById(R.id.textView2);
        expertRate = findViewById(R.id.ratingBar2);
        expertDescription = findViewById(R.id.textView3);
        closeViewExpertButton = findViewById(R.id.close_view);
        closeViewExpertButton.setOnClickListener(this);
        expertDetails = findViewById(R.id.textView15);

        expertsList = findViewById(R.id.rv_experts);

        // The adapter holds the experts list itself, which getExpertsList fills later.
        this.adapter = new ExpertsListAdapter(experts, this);
        expertsList.setItemAnimator(new DefaultItemAnimator());
        expertsList.setLayoutManager(new LinearLayoutManager(
                context,
                LinearLayoutManager.VERTICAL,
                false));
        expertsList.setAdapter(this.adapter);

        callButton = findViewById(R.id.call_button);
        callButton.setOnClickListener(this);
        findViewById(R.id.root_view).setOnClickListener(this);
        screenMask.setOnClickListener(this);
        // Experts load only after the adapter is attached, because the response handler notifies
        // it.
        getExpertsList();
    }

    /**
     * Reports the device as logged out, then calls the logout endpoint; only when both succeed are
     * preferences cleared, the phone manager killed and the sign-up screen opened in place of this
     * one. This relies on showLogoutDialog having created progressDialog first, since the success
     * and error callbacks close it.
     */
    private void performLogOut() {
        PostDevices.Request deviceRequest = new PostDevices.Request();
        deviceRequest.os = PostDevices.OS.ANDROID;
        deviceRequest.status = PostDevices.Status.LOGGED_OUT;
        deviceRequest.buildDate = Helper.buildDateString;
        deviceRequest.version = Build.VERSION.RELEASE;
        deviceRequest.cmid = FirebaseInstanceId.getInstance().getToken();
        new PostDevices(prefHelper.userId(), deviceRequest, new PostDevices.Handler() {
            @Override
            public void onSuccess(PostDevices.Response response) {
                RequestBuilder.build()
                        .get(Helper.endpoints.getLogout())
                        .stringResponse(new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                prefHelper.clearAll();
                                phoneManager.kill();
                                progressDialog.dismiss();
                                startActivity(new Intent(context, SignUp.class));
                                finish();
                            }
                        })
                        .error(new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // If the logout endpoint fails, the dialog is hidden instead of
                                // dismissed, and preferences are kept.
                                progressDialog.hide();
                                showServerError();
                            }
                        });
            }

            @Override
            public void onOtherStatus(int statusCode, JSONObject obj) {

            }

            @Override
            public void onError(VolleyError error) {
                progressDialog.dismiss();
                showServerError();
            }

            @Override
            public void onException(JSONException exp) {

            }
        }).call();
    }

    /**
     * Deactivated means half-transparent, unclickable and disabled; activated restores all three.
     */
    private void setCallButtonActivated(boolean activated) {
        callButton.setAlpha(activated ? 1 : 0.5f);
        callButton.setClickable(activated);
        callButton.setEnabled(activated);
    }

    /**
     * Confirming creates a non-cancelable progress dialog before performLogOut, whose callbacks
     * close it; the negative button only dismisses the prompt.
     */
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.exit_app);
        builder.setMessage("\u0622\u06cc\u0627 \u0645\u06cc \u062e\u0648\u0627\u0647\u06cc\u062f \u0627\u0632 \u0628\u0631\u0646\u0627\u0645\u0647 \u062e\u0627\u0631\u062c \u0634\u0648\u06cc\u062f\u061f");
        builder.setPositiveButton("\u062e\u0631\u0648\u062c", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog = new ProgressDialog(context, R.style.AppProgressDialog);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.logging_out));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                performLogOut();
            }
        });
        builder.setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * An expert with an id shows the image from its URL; otherwise a blank profile drawable is
     * shown. The list is made INVISIBLE rather than GONE, and onBackPressed or the close button
     * restore it through hideViewExpert.
     */
    private void showViewExpert(Expert expert) {
        if (expert.getId() != null)
            expertImage.setImageURI(expert.getImageUrl());
        else
            expertImage.setActualImageResource(R.drawable.blank_profile);

        expertName.setText(expert.getName());
        expertRate.setRating(expert.getRate());

        expertDescription.setText(expert.getDescription());
        expertDetails.setText(expert.getExpertDetails());
        viewExpertHolder.setVisibility(View.VISIBLE);
        expertImage.setVisibility(View.VISIBLE);
        expertName.setVisibility(View.VISIBLE);
        expertRate.setVisibility(View.VISIBLE);
        expertDescription.setVisibility(View.VISIBLE);
        closeViewExpertButton.setVisibility(View.VISIBLE);
        expertsList.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens NewCall for a result, with a fixed number and the rating flag; onActivityResult
     * handles BEGIN_CALL to offer a rating and re-enable the call button.
     */
    private void startCall() {
        Intent intent = new Intent(context, NewCall.class);
        intent.putExtra("number", "7130");
        intent.putExtra("showRatingDialog", true);
        startActivityForResult(intent, NewCall.BEGIN_CALL);
    }

    /**
     * Places a phone call to a fixed dial string through ACTION_CALL; a SecurityException, which
     * the platform throws when call permission is missing, is only logged.
     */
    private void startRealCall() {
        String number = "208*11";
        String dial = "tel:" + number.trim();
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(dial));
        try {
            startActivity(intent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getCustomerDetails(false);
            }
        }, 1000);
        if (requestCode == NewCall.BEGIN_CALL) {
            if (resultCode == NewCall.MORE_THAN_30_SECONDS_CALL) {
                new RateExpertDialog(context).show();
            }
            callButton.setEnabled(true);
        }

        if (requestCode == WebViewScreen.REQUEST_NEW_PAYMENT) {
            if (resultCode == WebViewScreen.SUCCESSFUL_PAYMENT) {
                getCustomerDetails(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the expert detail panel is open, Back closes it instead of leaving the screen.
        if (viewExpertHolder.getVisibility() == View.VISIBLE) {
            hideViewExpert();
        } else
            super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id for every view that registered this activity as its listener in
        // initViews.
        switch (v.getId()) {
            case R.id.close_view:
                hideViewExpert();
                break;
            case R.id.call_button:
                // A call needs permissions, then network. With both, the button is disabled until
                // getCustomerDetails decides. Without permissions, the tap is remembered in
                // isFromAFailedCall and resumed after registration.
                if (com.ralnomex.talk24.util.Helper.areNecessaryPermissionsAllowed(this)) {
                    if (com.ralnomex.talk24.util.Helper.isNetworkAvailable(this)) {
                        callButton.setEnabled(false);
                        getCustomerDetails(true);
                    } else
                        Toast.makeText(context, "\u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u06cc\u0633\u062a", Toast.LENGTH_SHORT).show();
                } else {
                    isFromAFailedCall = true;
                    com.ralnomex.talk24.util.Helper.requestNecessaryPermissions(this);
                }
                break;
            case R.id.credit:
            case R.id.eco_package_holder:
                callVIPPackages();
                break;
            // Taps on the root view or the overlay close the drawer when it is open, and otherwise
            // do nothing.
            case R.id.root_view:
            case R.id.screen_mask:
                if (slidingRootNav.isMenuOpened()) {
                    slidingRootNav.closeMenu();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_new);
        callDevices();
        initViews();
        getCustomerDetails(false);
        if (com.ralnomex.talk24.util.Helper.areNecessaryPermissionsAllowed(this)) {
            initAndRegisterPhone();
        } else
            com.ralnomex.talk24.util.Helper.requestNecessaryPermissions(this);

        // A notification may pass a JSON body with ptype, pdata and extraData. extraData is read
        // before the type check, so a body without it is skipped entirely, as is any other
        // malformed JSON.
        Bundle data = getIntent().getExtras();

        if (data != null) {
            String body = data.getString("body");
            if (body != null) {
                try {
                    JSONObject payload = new JSONObject(body);
                    JSONObject extraData = payload.getJSONObject("extraData");
                    String ptype = payload.getString("ptype");
                    String pdata = payload.getString("pdata");

                    // A ptype of settings goes to initSettingPage; url and text open a
                    // SimpleNotify dialog using the extraData subject and title, and any other
                    // type shows nothing.
                    if (ptype.equals("settings"))
                        initSettingPage(pdata);
                    else {
                        String subject = extraData.getString("subject");
                        String title = extraData.getString("title");

                        if (pdata != null) {
                            switch (payload.getString("ptype")) {
                                case "url":
                                    initURLPage(subject, title, pdata);
                                    break;
                                case "text":
                                    initTextPage(subject, title, pdata);
                                    break;
                            }
                        }
                    }

                } catch (JSONException e) {
                    System.out.println("OK");
                }
            }
        }

    }

    @Override
    public void onListItemClick(Object model, int position) {
        showViewExpert((Expert) model);
    }

    @Override
    public void onMenuItemClick(int pos) {
        switch (pos) {
            case 0:
                callVIPPackages();
                break;
            case 1:
                startActivity(new Intent(context, RecentActivities.class));
                break;
            case 2:
                startActivity(new Intent(context, MessagesActivity.class));
                break;
            case 3:
                startActivity(new Intent(context, WebViewScreen.class)
                        .putExtra("url", Helper.settings.getAboutURL()));
                break;
            case 4:
                startActivity(new Intent(context, ChatActivity.class));
                break;
            case 5:
                startActivity(new Intent(context, WebViewScreen.class)
                        .putExtra("url", Helper.settings.getPrivacyPolicyURL()));
                break;
            case 6:
                showLogoutDialog();
                break;
        }
    }

    @Override
    public void onRegistrationFailed() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == com.ralnomex.talk24.util.Helper.REQUEST_NECESSARY_PERMISSIONS && grantResults.length == com.ralnomex.talk24.util.Helper.NECESSARY_PERMISSIONS_COUNT &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                grantResults[2] == PackageManager.PERMISSION_GRANTED &&
                grantResults[3] == PackageManager.PERMISSION_GRANTED) {
            initAndRegisterPhone();
        } else {
            showToast(getString(R.string.permissions_denied));
            callButton.setAlpha(0.5f);
            callButton.setClickable(true);
            callButton.setEnabled(true);
        }
    }

    @Override
    public void onSuccessfulRegister() {
        if (isFromAFailedCall) {
            isFromAFailedCall = false;
            getCustomerDetails(true);
        }
    }

    @Override
    public void onUnRegistered() {
        finish();
    }
}
