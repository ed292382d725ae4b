/*
 * Shows a dialog offering up to three purchase plans, filled from the Pack list given to the
 * constructor, and lets the user pick one and buy it. onCreate loads the layout, binds the views,
 * copies each pack's texts into the plan card at the same position, and records its purchase URL
 * by index. Selecting a card restyles all three cards and stores its index; the second plan is
 * selected first. The buy button opens WebViewScreen with the stored URL for the selected index
 * and expects a result on the host Activity. The context must therefore be an Activity.
 */
package com.ralnomex.talk24.dialog;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnomex.talk24.R;
import com.ralnomex.talk24.activity.WebViewScreen;
import com.ralnomex.talk24.util.Helper;
import com.ralnomex.talk24.util.volleyHelper.RequestBuilder;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyVIPDialog extends Dialog implements View.OnClickListener {

    private TextView priceOne;
    private TextView priceTwo;
    private TextView priceThree;
    private TextView durationOne;
    private TextView durationTwo;
    private TextView durationThree;
    private TextView validationOne;
    private TextView validationThree;
    private TextView validationTwo;
    private TextView minute1;
    private TextView minute2;
    private TextView minute3;
    private RelativeLayout plan1Button;
    private RelativeLayout plan2Button;
    private RelativeLayout plan3Button;
    /**
     * Index of the selected card, 0 to 2, set only by the three onPlanNSelected methods and used
     * by the buy button as the key into packageIds.
     */
    private int selectedPlanIndex;
    /**
     * Purchase URL per plan position, filled in onCreate. For example, with three packs the keys
     * are 0, 1 and 2, and choosing the third card makes the buy button read key 2.
     */
    private HashMap<Integer, String> packageIds = new HashMap<>();
    /**
     * Kept in addition to getContext() because onClick casts it to Activity to start the payment
     * screen for a result.
     */
    private Context context;
    /**
     * Plans in display order; only the first three have cards, though every entry gets a
     * packageIds key.
     */
    private List<Pack> packs;

    public BuyVIPDialog(@NonNull Context context, List<Pack> packs) {
        super(context, R.style.AppDialog);
        this.context = context;
        this.packs = packs;
    }

    /**
     * Animates the card's scale to 1.1 when zoom is true, or back to 1 otherwise, over 200 ms.
     * With one target value, ObjectAnimator starts from the view's current scale, so selecting an
     * already enlarged card keeps it at 1.1 rather than growing it further.
     */
    private void animateViewSize(View v, boolean zoom) {

        ObjectAnimator scaleX;
        ObjectAnimator scaleY;
        if (zoom) {
            scaleX = ObjectAnimator.ofFloat(v, "scaleX", 1.1f);
            scaleY = ObjectAnimator.ofFloat(v, "scaleY", 1.1f);
        } else {
            scaleX = ObjectAnimator.ofFloat(v, "scaleX", 1f);
            scaleY = ObjectAnimator.ofFloat(v, "scaleY", 1f);
        }
        scaleX.setDuration(200);
        scaleY.setDuration(200);
        scaleX.start();
        scaleY.start();

    }

    private void getPackages() {
        RequestBuilder.build()
                .get(com.ralnomex.talk24.Helper.endpoints.getCallPackages())
                .arrayResponse(new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject plan = response.getJSONObject(i);
                                packageIds.put(i, plan.getString("purchaseUrl"));
                                String tomans = String.valueOf(plan.getInt("price"));
                                tomans = Helper.formatNumber(tomans.substring(0, tomans.length() - 1));
                                String price = context.getString(R.string.price_toman, tomans);
                                String validity = context.getString(R.string.package_valid_time, String.valueOf(plan.getInt("endAfter")));
                                String duration = String.valueOf(plan.getInt("talkDuration"));
                                switch (i) {
                                    case 0:
                                        validationOne.setText(validity);
                                        priceOne.setText(price);
                                        durationOne.setText(duration);
                                        break;
                                    case 1:
                                        validationTwo.setText(validity);
                                        priceTwo.setText(price);
                                        durationTwo.setText(duration);
                                        break;
                                    case 2:
                                        validationThree.setText(validity);
                                        priceThree.setText(price);
                                        durationThree.setText(duration);
                                        break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        onPlan2Selected();
                    }

                })
                .error(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getContext(), context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * Must run after setContentView, because findViewById only finds views in the dialog's
     * content.
     */
    private void initViews() {
        plan1Button = findViewById(R.id.plan1);
        plan2Button = findViewById(R.id.plan2);
        plan3Button = findViewById(R.id.plan3);
        durationOne = findViewById(R.id.textView42);
        durationTwo = findViewById(R.id.textView51);
        durationThree = findViewById(R.id.textView53);
        priceOne = findViewById(R.id.textView31);
        priceTwo = findViewById(R.id.textView50);
        priceThree = findViewById(R.id.textView52);
        minute1 = findViewById(R.id.textView14);
        minute2 = findViewById(R.id.textView10);
        minute3 = findViewById(R.id.textView11);
        validationOne = findViewById(R.id.score1);
        validationTwo = findViewById(R.id.score2);
        validationThree = findViewById(R.id.score3);
        Button buyButton = findViewById(R.id.buy_button);
        TextView cancelButton = findViewById(R.id.cancel);

        //set fonts
        Typeface light = Typeface.createFromAsset(context.getAssets(), "fonts/IRANSansNumericLight.ttf");
        // Light face for validity and price texts, bold for durations. createFromAsset throws if a
        // font file is missing from assets, so both files must ship with the app.
        Typeface bold = Typeface.createFromAsset(context.getAssets(), "fonts/IRANSansNumericBold.ttf");
        validationOne.setTypeface(light);
        validationTwo.setTypeface(light);
        validationThree.setTypeface(light);
        priceOne.setTypeface(light);
        priceTwo.setTypeface(light);
        priceThree.setTypeface(light);
        durationOne.setTypeface(bold);
        durationTwo.setTypeface(bold);
        durationThree.setTypeface(bold);
        // All five clickable views share this dialog as listener; onClick tells them apart by view
        // ID.
        plan1Button.setOnClickListener(this);
        plan2Button.setOnClickListener(this);
        plan3Button.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

    }

    /**
     * Highlights the first card and dims the other two. The three selection methods each set the
     * full state of all cards (background, elevation, text colours, badge visibility and scale),
     * so they can be called in any order without leftover styling.
     */
    private void onPlan1Selected() {
        selectedPlanIndex = 0;
        plan1Button.setBackgroundResource(R.drawable.promotion_button_active);
        plan2Button.setBackgroundResource(R.drawable.promotion_button_normal);
        plan3Button.setBackgroundResource(R.drawable.promotion_button_normal);
        // An elevation of 20 lifts the active card above the others, which are reset to 0.
        ViewCompat.setElevation(plan1Button, 20);
        ViewCompat.setElevation(plan2Button, 0);
        ViewCompat.setElevation(plan3Button, 0);
        priceOne.setTextColor(context.getResources().getColor(R.color.orange_light));
        priceTwo.setTextColor(context.getResources().getColor(R.color.aluminum));
        priceThree.setTextColor(context.getResources().getColor(R.color.aluminum));
        durationOne.setTextColor(context.getResources().getColor(R.color.black));
        durationTwo.setTextColor(context.getResources().getColor(R.color.aluminum));
        durationThree.setTextColor(context.getResources().getColor(R.color.aluminum));
        minute1.setTextColor(context.getResources().getColor(R.color.black));
        minute2.setTextColor(context.getResources().getColor(R.color.aluminum));
        minute3.setTextColor(context.getResources().getColor(R.color.aluminum));
        // Only the selected card's validity badge is visible; the others are INVISIBLE, so they
        // keep their space and the layout does not shift.
        validationThree.setVisibility(View.INVISIBLE);
        validationTwo.setVisibility(View.INVISIBLE);
        validationOne.setVisibility(View.VISIBLE);
        animateViewSize(plan1Button, true);
        animateViewSize(plan2Button, false);
        animateViewSize(plan3Button, false);

    }

    /**
     * Default selection, applied at the end of onCreate once the card texts are filled.
     */
    private void onPlan2Selected() {
        selectedPlanIndex = 1;
        plan1Button.setBackgroundResource(R.drawable.promotion_button_normal);
        plan2Button.setBackgroundResource(R.drawable.promotion_button_active);
        plan3Button.setBackgroundResource(R.drawable.promotion_button_normal);
        // Gives the second card's validity text the badge background when this plan is chosen.
        validationTwo.setBackgroundResource(R.drawable.blue_badge);
        ViewCompat.setElevation(plan1Button, 0);
        ViewCompat.setElevation(plan2Button, 20);
        ViewCompat.setElevation(plan3Button, 0);
        priceOne.setTextColor(context.getResources().getColor(R.color.aluminum));
        priceTwo.setTextColor(context.getResources().getColor(R.color.orange_light));
        priceThree.setTextColor(context.getResources().getColor(R.color.aluminum));
        durationOne.setTextColor(context.getResources().getColor(R.color.aluminum));
        durationTwo.setTextColor(context.getResources().getColor(R.color.black));
        durationThree.setTextColor(context.getResources().getColor(R.color.aluminum));
        minute1.setTextColor(context.getResources().getColor(R.color.aluminum));
        minute2.setTextColor(context.getResources().getColor(R.color.black));
        minute3.setTextColor(context.getResources().getColor(R.color.aluminum));
        validationThree.setVisibility(View.INVISIBLE);
        validationTwo.setVisibility(View.VISIBLE);
        validationOne.setVisibility(View.INVISIBLE);
        animateViewSize(plan1Button, false);
        animateViewSize(plan2Button, true);
        animateViewSize(plan3Button, false);

    }

    /**
     * Same restyling as the other selection methods, with the third card active and index 2
     * stored.
     */
    private void onPlan3Selected() {
        selectedPlanIndex = 2;
        plan1Button.setBackgroundResource(R.drawable.promotion_button_normal);
        plan2Button.setBackgroundResource(R.drawable.promotion_button_normal);
        plan3Button.setBackgroundResource(R.drawable.promotion_button_active);
        // Gives the third card's validity text the badge background when this plan is chosen.
        validationThree.setBackgroundResource(R.drawable.blue_badge);
        ViewCompat.setElevation(plan1Button, 0);
        ViewCompat.setElevation(plan2Button, 0);
        ViewCompat.setElevation(plan3Button, 20);
        priceOne.setTextColor(context.getResources().getColor(R.color.aluminum));
        priceTwo.setTextColor(context.getResources().getColor(R.color.aluminum));
        priceThree.setTextColor(context.getResources().getColor(R.color.orange_light));
        durationOne.setTextColor(context.getResources().getColor(R.color.aluminum));
        durationTwo.setTextColor(context.getResources().getColor(R.color.aluminum));
        durationThree.setTextColor(context.getResources().getColor(R.color.black));
        minute1.setTextColor(context.getResources().getColor(R.color.aluminum));
        minute2.setTextColor(context.getResources().getColor(R.color.aluminum));
        minute3.setTextColor(context.getResources().getColor(R.color.black));
        validationThree.setVisibility(View.VISIBLE);
        validationTwo.setVisibility(View.INVISIBLE);
        validationOne.setVisibility(View.INVISIBLE);
        animateViewSize(plan1Button, false);
        animateViewSize(plan2Button, false);
        animateViewSize(plan3Button, true);

    }

    @Override
    public void onClick(View v) {

        // Plan clicks only change the selection; nothing is bought until buy_button is pressed.
        switch (v.getId()) {
            case R.id.plan1:
                onPlan1Selected();
                break;
            case R.id.plan2:
                onPlan2Selected();
                break;
            case R.id.plan3:
                onPlan3Selected();
                break;
            case R.id.buy_button:
                Intent intent = new Intent(getContext(), WebViewScreen.class);
                // packageIds.get returns null when no pack exists at the selected index, for
                // example the default index 1 with a single-pack list, and null is then put as the
                // url extra. The cast means a context that is not an Activity throws
                // ClassCastException. The payment result comes back to that Activity under
                // REQUEST_NEW_PAYMENT.
                intent.putExtra("url", packageIds.get(selectedPlanIndex));
                ((Activity) context).startActivityForResult(intent, WebViewScreen.REQUEST_NEW_PAYMENT);
                break;
            case R.id.cancel:
                // Closes the dialog without buying; selection and URLs are discarded with it.
                dismiss();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_eco_package);
        // Views are bound before the loop below writes texts into them.
        initViews();

        // Fills cards by list position: pack 0 to the first card, 1 to the second, 2 to the third.
        // Values are shown as given, without formatting.
        for (int i = 0; i < packs.size(); i++) {
            Pack pack = packs.get(i);
            packageIds.put(i, pack.purchaseUrl);
            // Positions beyond 2 match no case, so extra packs get only a packageIds entry and no
            // visible card.
            switch (i) {
                case 0:
                    validationOne.setText(pack.endAfter);
                    priceOne.setText(pack.price);
                    durationOne.setText(pack.durationTime);
                    break;
                case 1:
                    validationTwo.setText(pack.endAfter);
                    priceTwo.setText(pack.price);
                    durationTwo.setText(pack.durationTime);
                    break;
                case 2:
                    validationThree.setText(pack.endAfter);
                    priceThree.setText(pack.price);
                    durationThree.setText(pack.durationTime);
                    break;
            }
        }
            // Applies the default selection after the texts are set, so the highlighted card
            // already shows its data.
            onPlan2Selected();

    }

    /**
     * Display texts and purchase URL for one plan, already formatted by the code that builds the
     * list.
     */
    public static class Pack {
        public String endAfter;
        public String price;
        public String durationTime;
        public String purchaseUrl;
    }
}
