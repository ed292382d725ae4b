/*
 * Shows "+" and the selected region's calling code, starting from the default locale's region and
 * falling back to US when libphonenumber does not support that region. Unless
 * setCcpClickable(false) was called, a click lists every supported region sorted by its localized
 * name, with the current region checked.
 */
package com.hbb20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the hbb20 CountryCodePicker view: shows the selected country's calling code
 * (e.g. "+98"); a click lists the countries (regions and codes from libphonenumber, names from
 * Locale) in a dialog, and a choice selects that country and tells the OnCountryChangeListener.
 */
public class CountryCodePicker extends TextView {

    public interface OnCountryChangeListener {
        void onCountrySelected();
    }

    private String selectedNameCode;
    private int selectedPhoneCode;
    private boolean ccpClickable = true;
    private OnCountryChangeListener onCountryChangeListener;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        String localeRegion = Locale.getDefault().getCountry();
        if (!select(localeRegion))
            select("US");
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ccpClickable)
                    showCountryList();
            }
        });
    }

    /**
     * Selects the country with the given ISO name code (e.g. "IR"). Unknown codes leave the
     * selection as it is.
     */
    public void setDefaultCountryUsingNameCode(String code) {
        if (code == null)
            return;
        select(code.trim().toUpperCase(Locale.US));
    }

    public String getSelectedCountryCode() {
        return String.valueOf(selectedPhoneCode);
    }

    public void setCcpClickable(boolean clickable) {
        ccpClickable = clickable;
        setClickable(clickable);
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        this.onCountryChangeListener = listener;
    }

    private boolean select(String region) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        if (region == null || !util.getSupportedRegions().contains(region))
            return false;
        selectedNameCode = region;
        selectedPhoneCode = util.getCountryCodeForRegion(region);
        setText("+" + selectedPhoneCode);
        return true;
    }

    private void showCountryList() {
        final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        final List<String> regions = new ArrayList<>(util.getSupportedRegions());
        final Collator collator = Collator.getInstance();
        Collections.sort(regions, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return collator.compare(countryName(a), countryName(b));
            }
        });
        String[] labels = new String[regions.size()];
        int checked = -1;
        for (int i = 0; i < regions.size(); i++) {
            String region = regions.get(i);
            labels[i] = countryName(region) + " (+" + util.getCountryCodeForRegion(region) + ")";
            if (region.equals(selectedNameCode))
                checked = i;
        }
        new AlertDialog.Builder(getContext())
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        select(regions.get(which));
                        if (onCountryChangeListener != null)
                            onCountryChangeListener.onCountrySelected();
                    }
                })
                .show();
    }

    private static String countryName(String region) {
        return new Locale("", region).getDisplayCountry();
    }
}
