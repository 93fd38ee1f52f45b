/*
 * The dialing code comes first, then the region code, matching Country.dialCode and Country.code.
 */
package com.lantadex.drawing.countries;

/**
 * Told by CountriesFragment which country the user tapped.
 */
public interface CountrySelectListener {

    void onCountrySelected(String dialingCode, String regionCode);
}
