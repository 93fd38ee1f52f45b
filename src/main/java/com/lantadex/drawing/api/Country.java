/*
 * Holds one country with one of its dialing codes, as built by CountryDirectory; owner refers back
 * to that directory.
 */
package com.lantadex.drawing.api;

import java.util.ArrayList;

@SuppressWarnings("ALL")
public class Country
{
    public String name;
    public String code;
    public String dialCode;
    public ArrayList<String> nativeNames;
    final CountryDirectory owner;
    public Country(CountryDirectory directory) {
        super();
        owner = directory;
    }
}
