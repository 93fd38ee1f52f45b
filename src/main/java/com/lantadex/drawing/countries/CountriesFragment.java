/*
 * Builds a plain ListView in code whose row i is the label of countries.get(i), so list positions
 * and directory indexes coincide. It needs a "regionCode" argument bundle and a host activity that
 * implements CountrySelectListener. The activity is cast on each tap.
 */
package com.lantadex.drawing.countries;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lantadex.drawing.api.Country;
import com.lantadex.drawing.api.CountryDirectory;

import java.util.ArrayList;

/**
 * Country picker: lists CountryDirectory's countries with their dialing codes, checks the one of
 * the "regionCode" argument, and calls the hosting CountrySelectListener back on a tap.
 */
public class CountriesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Final so the click listener captures this same list; taps look countries up in it rather
        // than fetching them again.
        final ArrayList<Country> countries = CountryDirectory.getInstance().getCountries();

        ArrayList<String> rows = new ArrayList<>();
        for (Country country : countries) {
            rows.add(country.name + " (" + country.dialCode + ")");
        }

        ListView list = new ListView(getActivity());
        list.setBackgroundColor(Color.WHITE);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The single-choice row layout is what shows the check mark set by setItemChecked.
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, rows));

        // The current country is checked and scrolled into view; an unknown code checks none.
        int current = CountryDirectory.getInstance().indexOfCountry(getArguments().getString("regionCode"));
        if (current >= 0) {
            list.setItemChecked(current, true);
            list.setSelection(current);
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This holds because the rows were built from countries in the same order and the
                // list adds no header rows.
                Country country = countries.get(position);
                ((CountrySelectListener) getActivity()).onCountrySelected(country.dialCode, country.code);
            }
        });

        return list;
    }
}
