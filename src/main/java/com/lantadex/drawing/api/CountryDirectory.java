/*
 * Loads the country list once from the countries.json asset and serves it either by list position
 * or by lowercase two-letter code. Each calling code of a country becomes its own Country entry,
 * so list positions count code pairs, while the code map keeps only the last entry per country.
 * loadCountries must run before the getters return anything.
 */
package com.lantadex.drawing.api;

import com.lantadex.drawing.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class CountryDirectory {
    // Singleton
    static private CountryDirectory instance = null;
    // Instance fields
    private ArrayList<Country> countries = new ArrayList<Country>();
    /**
     * Keyed by the lowercased cca2 code; a later entry with the same code overwrites an earlier
     * one.
     */
    private HashMap<String,Country> countriesByCode = new HashMap<String,Country>();

    public static CountryDirectory getInstance() {
        if(instance == null) {
            instance = new CountryDirectory();
        }
        return instance;
    }

    // Instance methods
    public void loadCountries() {
        // Parses only while the list is empty, so repeat calls are cheap; a failed parse keeps
        // whatever it added before failing.
        if(this.countries.size() <= 0) {
            try {
                JSONArray jArray = AppUtils.loadJsonAsset("countries.json");
                this.parseCountries(jArray);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void parseCountries(JSONArray jArray) {
        // One try wraps the whole loop, so a malformed entry stops parsing at that point and keeps
        // the countries already added.
        try {
            for (int i = 0; i < jArray.length(); i++) {
                String name;
                String cca2;
                JSONArray callingCode;
                // This one nativeNames list is shared by every entry created for the same country.
                ArrayList<String> nativeNames = new ArrayList<String>();
                JSONObject json_data = jArray.getJSONObject(i);
                JSONObject jNames = json_data.getJSONObject("name");
                name = jNames.getString("common");
                JSONObject jNativeNames = jNames.getJSONObject("native");
                Iterator<String> nnKeys = jNativeNames.keys();
                while (nnKeys.hasNext()) {
                    String nKey = nnKeys.next();
                    JSONObject jNames2 = jNativeNames.getJSONObject(nKey);
                    String nname = jNames2.getString("common");
                    nativeNames.add(nname);
                }
                cca2 = json_data.getString("cca2");
                callingCode = json_data.getJSONArray("callingCode");
                // Example: an entry with callingCode ["1","2"] adds two Country objects with dial
                // codes "+1" and "+2", and countriesByCode ends up holding the "+2" one.
                for (int idx = 0; idx < callingCode.length(); idx++) {
                    Country country = new Country(this);
                    country.name = name;
                    country.nativeNames = nativeNames;
                    country.code = cca2.toLowerCase();
                    country.dialCode = String.format("+%s", callingCode.getString(idx));
                    this.countries.add(country);
                    this.countriesByCode.put(cca2.toLowerCase(), country);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized static void clearInstance() {
        if(instance != null) {
            instance.countries.clear();
            instance.countriesByCode.clear();
        }
        instance = null;
    }

    public ArrayList<Country> getCountries() {
        return this.countries;
    }

    /**
     * Matches the code without regard to case and returns the dial code of that country's last
     * entry, or an empty string when the code is unknown.
     */
    public String getDialingCode(String code) {
        Country country = this.countriesByCode.get(code.toLowerCase());
        return country == null ? "" : country.dialCode;
    }

    /**
     * Position of the map's entry in the list, or -1 for an unknown code; for a country with
     * several calling codes this is its last entry.
     */
    public int indexOfCountry(String code) {
        return this.countries.indexOf(this.countriesByCode.get(code.toLowerCase()));
    }
}
