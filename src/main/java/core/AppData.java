/*
 * Copies one JSON object into twenty public text fields, each read once in the constructor by
 * optString under its own fixed lowercase key. A key the object lacks leaves its field as the
 * empty string instead of null, and a number or other non-text value is stored as its text form.
 */
package core;

import org.json.JSONObject;

/**
 * The server list: one text per server, under the server's own key. RetryFetcher reads it and
 * MyApplication keeps it as timeTracker.
 */
public class AppData {
    public String timeMovies, topCinema, coolCima, dramaSlayer, garvenix, weyak, dramaWorld, fasel,
            eisk, witcher, animeHq, appsAnime, aflaam, wecima, anime3rb, movizHome, ifushaar,
            animeSlayer, animeWitcher, arabicToons;

    public AppData(JSONObject json) {
        timeMovies = json.optString("timemovies");
        topCinema = json.optString("topcinema");
        coolCima = json.optString("coolcima");
        // Keys are written out rather than derived from field names (dramaSlayer reads
        // "dramasalyer"), so renaming a field leaves its key unchanged.
        dramaSlayer = json.optString("dramasalyer");
        garvenix = json.optString("garvenix");
        weyak = json.optString("weyak");
        dramaWorld = json.optString("dramaworld");
        fasel = json.optString("fasel");
        eisk = json.optString("eisk");
        witcher = json.optString("witcher");
        animeHq = json.optString("animhq");
        appsAnime = json.optString("appsanime");
        aflaam = json.optString("aflaam");
        wecima = json.optString("wecima");
        anime3rb = json.optString("anime3rb");
        movizHome = json.optString("movizhome");
        ifushaar = json.optString("ifushaar");
        animeSlayer = json.optString("animeslayer");
        animeWitcher = json.optString("animewitcher");
        arabicToons = json.optString("arabictoons");
    }
}
