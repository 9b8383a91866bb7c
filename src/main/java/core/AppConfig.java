/*
 * Turns one JSON settings object into public String fields and keeps the object itself in json.
 * The constructor does all the work: for each field it calls optString with the field's own name
 * as the key and null as the fallback. A key the object lacks leaves its field null, not an empty
 * string, so readers must check for null before using a value. The fields are not final and
 * nothing checks them, so what the object holds is what the screens see. The two groups declared
 * after the constructor are filled by that same constructor.
 */
package core;

import org.json.JSONObject;

/** The app's session settings that http.ConfigLoader reads; MyApplication keeps them as sessionHelper. */
public class AppConfig {
    /** The server MainActivity opens first, as a decimal index. */
    public String serverId;

    /** The site screens' settings (servers, check modes, referers, patterns), under their own names. */
    public String domin, home, home1, api, host_img, serverBnUrl1, serverBnUrl2, serverBnUrl3, serverBnUrl4,
            serverBnCheckMode, serverBnCheckPassword, referer, image, mainUrl, extraUrl, apiBaseUrl,
            host, cmApiUrlOne, cmApiUrlTwo, cmApiUrlThree, cmApiUrlFour, cmApiUrlFive, cmServerMode,
            cmPostUrl, cmApiUrlSeven, cmApiUrlEight, cmApiUrlNine, cmQualityRegex, infoYear,
            infoCountry, infoDuration, infoQuality, infoLanguage, infoRating, infoExtra, domain, origin,
            cookieName, serverType, qualityType, path, userAgent, baseUrl, playerMode;
    /**
     * Every field in this group is read under a key spelled exactly like the field, with the same
     * case and underscores. Renaming a field without renaming its key in the source JSON leaves it
     * null, because optString finds nothing and returns the fallback.
     */
    public String mpDomain, mpText4, mpText5, mpText6, mpText7, mpText8, mpText9, mpText10, mpText11,
            mpText12, mpText13, mpText14, mpText15, mpText16, mpText17, mpText18, ip, port, retry, pageno,
            user, pass, proxyNeeded, uagentNeeded, qualityNeeded, cookies, cookie2, cookie4, cookie5, cookie6,
            cookie7, regex_mp, regex_mp1, regex_mp2, replace1src_mp, replace2src_mp, query, firstLink, secondLink,
            thirdLink, fourthLink, originUrl, requestPath, proxyHost, proxyPort, extraValueOne, extraValueTwo;
    /**
     * As with every field here, an absent key gives null. The only checking is the existence test
     * inside optString, so an empty string in the JSON stays an empty string.
     */
    public String checkTokenAlt, proxyUser, proxyPass, apiKey, mirrorPrefix, proxyCheckMode1, proxyCheckMode2,
            serverTypeFlag, playerType, urlPrefix, directorName, movieYear, storyText, movieGenre, movieCountry,
            movieCast, movieLanguage, eiskDomain, eiskGenre, eiskYear, eiskDuration, eiskCountry, eiskLanguage,
            checkEnglish, checkAds, proxyState, serverUrlW1b, serverUrlV1b, serverUrlY1b, checkToken,
            quality, rating, genre, status;
    /**
     * These are filled in the constructor in the same order as they are declared here. Order does
     * not matter, because each assignment reads its own key and no field depends on another.
     */
    public String primaryUrl, secondaryUrl, detailsUrlA, detailsUrlB, cookiePrefix, refererHeaderName, siteKey,
            serverUrlA1, serverUrlB1, serverUrlC1, serverUrlD1, serverUrlE1, serverUrlJ1, serverUrlK1, serverUrlL1,
            serverUrlM1, serverUrlN1, serverUrlO1;
    /**
     * Like the rest, these hold whatever text the JSON carries. The class neither parses URLs nor
     * tests tokens, so a malformed value only shows up where a screen uses it.
     */
    public String authToken, apiPath, primaryServerUrl, secondaryServerUrl, tertiaryServerUrl, serverDomain,
            serverAuthToken, serverApiKey, serverApiPath, serverMainUrl, serverSearchUrl, serverAppVersion,
            serverReferer, serverStreamUrl, serverCookie;
    /**
     * Plain strings read the same way as every other field. Nothing here combines them, so a
     * screen that needs several of them together must read each one itself.
     */
    public String username, password, ajaxPath, proxyIp, proxyUsername, proxyPassword;
    /**
     * The last declared group before json. Its values are read at the very end of the constructor,
     * after the two groups that are declared below the constructor.
     */
    public String seriesStartValue, seriesStartReference, movieStartValue, movieStartReference, serverBoSiteTextOne,
            serverBoSiteTextTwo, serverBoSiteTextThree, serverBoSiteTextFour, serverBoSiteTextFive, serverBoBaseUrl,
            backupHost, backupPort, sourceToken;

    /** The settings as read, for the main screen's bodies (ServerFragment): sections, search and site keys. */
    public final JSONObject json;

    /**
     * The constructor cannot itself throw for missing keys: optString with a fallback returns that
     * fallback. It does not guard json against null, so passing null fails on the first line that
     * reads from it.
     */
    public AppConfig(JSONObject json) {
        // The object is stored before any field is read, so json is set even if a later read
        // throws. Keys that have no field here can still be read from it.
        this.json = json;
        // A missing key leaves serverId null, so turning it into an index with Integer.parseInt
        // must first check for null, or it throws NumberFormatException.
        serverId = json.optString("serverId", null);
        domin = json.optString("domin", null);
        home = json.optString("home", null);
        home1 = json.optString("home1", null);
        api = json.optString("api", null);
        host_img = json.optString("host_img", null);
        // The four numbered keys are read one by one under their exact names. No loop builds the
        // names, so adding a fifth means adding a field and a line here.
        serverBnUrl1 = json.optString("serverBnUrl1", null);
        serverBnUrl2 = json.optString("serverBnUrl2", null);
        serverBnUrl3 = json.optString("serverBnUrl3", null);
        serverBnUrl4 = json.optString("serverBnUrl4", null);
        serverBnCheckMode = json.optString("serverBnCheckMode", null);
        serverBnCheckPassword = json.optString("serverBnCheckPassword", null);
        referer = json.optString("referer", null);
        image = json.optString("image", null);
        mainUrl = json.optString("mainUrl", null);
        extraUrl = json.optString("extraUrl", null);
        apiBaseUrl = json.optString("apiBaseUrl", null);
        host = json.optString("host", null);
        // The cm keys skip a number between cmPostUrl and cmApiUrlSeven. Each field still reads
        // only the key of its own name, so the gap changes nothing here.
        cmApiUrlOne = json.optString("cmApiUrlOne", null);
        cmApiUrlTwo = json.optString("cmApiUrlTwo", null);
        cmApiUrlThree = json.optString("cmApiUrlThree", null);
        cmApiUrlFour = json.optString("cmApiUrlFour", null);
        cmApiUrlFive = json.optString("cmApiUrlFive", null);
        cmServerMode = json.optString("cmServerMode", null);
        cmPostUrl = json.optString("cmPostUrl", null);
        cmApiUrlSeven = json.optString("cmApiUrlSeven", null);
        cmApiUrlEight = json.optString("cmApiUrlEight", null);
        cmApiUrlNine = json.optString("cmApiUrlNine", null);
        cmQualityRegex = json.optString("cmQualityRegex", null);
        // The info group is read as text like everything else. A number in the JSON arrives as its
        // text form, so a year of 2020 becomes "2020".
        infoYear = json.optString("infoYear", null);
        infoCountry = json.optString("infoCountry", null);
        infoDuration = json.optString("infoDuration", null);
        infoQuality = json.optString("infoQuality", null);
        infoLanguage = json.optString("infoLanguage", null);
        infoRating = json.optString("infoRating", null);
        infoExtra = json.optString("infoExtra", null);
        domain = json.optString("domain", null);
        origin = json.optString("origin", null);
        cookieName = json.optString("cookieName", null);
        serverType = json.optString("serverType", null);
        qualityType = json.optString("qualityType", null);
        path = json.optString("path", null);
        userAgent = json.optString("userAgent", null);
        baseUrl = json.optString("baseUrl", null);
        playerMode = json.optString("playerMode", null);
        // mpText4 through mpText18 are read under their own numbered names. The numbering starts
        // at 4 and none of the lower names is read.
        mpDomain = json.optString("mpDomain", null);
        mpText4 = json.optString("mpText4", null);
        mpText5 = json.optString("mpText5", null);
        mpText6 = json.optString("mpText6", null);
        mpText7 = json.optString("mpText7", null);
        mpText8 = json.optString("mpText8", null);
        mpText9 = json.optString("mpText9", null);
        mpText10 = json.optString("mpText10", null);
        mpText11 = json.optString("mpText11", null);
        mpText12 = json.optString("mpText12", null);
        mpText13 = json.optString("mpText13", null);
        mpText14 = json.optString("mpText14", null);
        mpText15 = json.optString("mpText15", null);
        mpText16 = json.optString("mpText16", null);
        mpText17 = json.optString("mpText17", null);
        mpText18 = json.optString("mpText18", null);
        // ip, port and retry stay strings. A port or retry count must be parsed by whoever uses
        // it, and a missing key gives null, not zero.
        ip = json.optString("ip", null);
        port = json.optString("port", null);
        retry = json.optString("retry", null);
        pageno = json.optString("pageno", null);
        user = json.optString("user", null);
        pass = json.optString("pass", null);
        // The "Needed" values are taken as text and not as booleans. A JSON true arrives as the
        // text "true", so readers compare strings.
        proxyNeeded = json.optString("proxyNeeded", null);
        uagentNeeded = json.optString("uagentNeeded", null);
        qualityNeeded = json.optString("qualityNeeded", null);
        cookies = json.optString("cookies", null);
        cookie2 = json.optString("cookie2", null);
        cookie4 = json.optString("cookie4", null);
        cookie5 = json.optString("cookie5", null);
        cookie6 = json.optString("cookie6", null);
        cookie7 = json.optString("cookie7", null);
        // The regex and replacement texts are stored uncompiled. Compiling happens wherever they
        // are used, so a bad pattern fails there and not here.
        regex_mp = json.optString("regex_mp", null);
        regex_mp1 = json.optString("regex_mp1", null);
        regex_mp2 = json.optString("regex_mp2", null);
        replace1src_mp = json.optString("replace1src_mp", null);
        replace2src_mp = json.optString("replace2src_mp", null);
        query = json.optString("query", null);
        firstLink = json.optString("firstLink", null);
        secondLink = json.optString("secondLink", null);
        thirdLink = json.optString("thirdLink", null);
        fourthLink = json.optString("fourthLink", null);
        originUrl = json.optString("originUrl", null);
        requestPath = json.optString("requestPath", null);
        // proxyHost and proxyPort here are separate from ip, port, proxyIp, backupHost and
        // backupPort further on. Each reads its own key, and none of them falls back to another.
        proxyHost = json.optString("proxyHost", null);
        proxyPort = json.optString("proxyPort", null);
        extraValueOne = json.optString("extraValueOne", null);
        extraValueTwo = json.optString("extraValueTwo", null);
        checkTokenAlt = json.optString("checkTokenAlt", null);
        proxyUser = json.optString("proxyUser", null);
        proxyPass = json.optString("proxyPass", null);
        apiKey = json.optString("apiKey", null);
        mirrorPrefix = json.optString("mirrorPrefix", null);
        proxyCheckMode1 = json.optString("proxyCheckMode1", null);
        proxyCheckMode2 = json.optString("proxyCheckMode2", null);
        serverTypeFlag = json.optString("serverTypeFlag", null);
        playerType = json.optString("playerType", null);
        urlPrefix = json.optString("urlPrefix", null);
        directorName = json.optString("directorName", null);
        movieYear = json.optString("movieYear", null);
        storyText = json.optString("storyText", null);
        movieGenre = json.optString("movieGenre", null);
        movieCountry = json.optString("movieCountry", null);
        movieCast = json.optString("movieCast", null);
        movieLanguage = json.optString("movieLanguage", null);
        // The eisk group is read under those exact prefixed names, one key per field.
        eiskDomain = json.optString("eiskDomain", null);
        eiskGenre = json.optString("eiskGenre", null);
        eiskYear = json.optString("eiskYear", null);
        eiskDuration = json.optString("eiskDuration", null);
        eiskCountry = json.optString("eiskCountry", null);
        eiskLanguage = json.optString("eiskLanguage", null);
        checkEnglish = json.optString("checkEnglish", null);
        checkAds = json.optString("checkAds", null);
        proxyState = json.optString("proxyState", null);
        // The three serverUrl keys with the 1b ending are read here, apart from the serverUrl…1
        // group read further down.
        serverUrlW1b = json.optString("serverUrlW1b", null);
        serverUrlV1b = json.optString("serverUrlV1b", null);
        serverUrlY1b = json.optString("serverUrlY1b", null);
        checkToken = json.optString("checkToken", null);
        quality = json.optString("quality", null);
        rating = json.optString("rating", null);
        genre = json.optString("genre", null);
        status = json.optString("status", null);
        // These five fields and the ds group below are declared after the constructor. Java still
        // lets the constructor assign them, and because they have no initializers the values set
        // here are kept.
        clientMode = json.optString("clientMode", null);
        serverUrl = json.optString("serverUrl", null);
        posterPath = json.optString("posterPath", null);
        coverUrl = json.optString("coverUrl", null);
        backdropUrl = json.optString("backdropUrl", null);
        primaryUrl = json.optString("primaryUrl", null);
        secondaryUrl = json.optString("secondaryUrl", null);
        detailsUrlA = json.optString("detailsUrlA", null);
        detailsUrlB = json.optString("detailsUrlB", null);
        cookiePrefix = json.optString("cookiePrefix", null);
        refererHeaderName = json.optString("refererHeaderName", null);
        siteKey = json.optString("siteKey", null);
        // The serverUrl…1 letters skip from E1 to J1. Only the keys named here are read, so a key
        // such as serverUrlF1 in the JSON is seen only through json.
        serverUrlA1 = json.optString("serverUrlA1", null);
        serverUrlB1 = json.optString("serverUrlB1", null);
        serverUrlC1 = json.optString("serverUrlC1", null);
        serverUrlD1 = json.optString("serverUrlD1", null);
        serverUrlE1 = json.optString("serverUrlE1", null);
        serverUrlJ1 = json.optString("serverUrlJ1", null);
        serverUrlK1 = json.optString("serverUrlK1", null);
        serverUrlL1 = json.optString("serverUrlL1", null);
        serverUrlM1 = json.optString("serverUrlM1", null);
        serverUrlN1 = json.optString("serverUrlN1", null);
        serverUrlO1 = json.optString("serverUrlO1", null);
        // The ds fields are declared in the last group, after the constructor, and are read here
        // under their own names like every other field.
        dsApiBaseUrl = json.optString("dsApiBaseUrl", null);
        dsEpisodesPath = json.optString("dsEpisodesPath", null);
        dsApiPath = json.optString("dsApiPath", null);
        dsClientSecret = json.optString("dsClientSecret", null);
        dsClientId = json.optString("dsClientId", null);
        dsEndpointPath = json.optString("dsEndpointPath", null);
        dsDramaIdKey = json.optString("dsDramaIdKey", null);
        sourceUrl = json.optString("sourceUrl", null);
        serverBaseUrl = json.optString("serverBaseUrl", null);
        hostUrl = json.optString("hostUrl", null);
        pathUrl = json.optString("pathUrl", null);
        textUrl = json.optString("textUrl", null);
        fileUrl = json.optString("fileUrl", null);
        queryUrl = json.optString("queryUrl", null);
        formFieldName = json.optString("formFieldName", null);
        postPath = json.optString("postPath", null);
        // authToken, apiKey and the server keys are kept as plain text from the JSON, with nothing
        // added or removed.
        authToken = json.optString("authToken", null);
        apiPath = json.optString("apiPath", null);
        primaryServerUrl = json.optString("primaryServerUrl", null);
        secondaryServerUrl = json.optString("secondaryServerUrl", null);
        tertiaryServerUrl = json.optString("tertiaryServerUrl", null);
        serverDomain = json.optString("serverDomain", null);
        serverAuthToken = json.optString("serverAuthToken", null);
        serverApiKey = json.optString("serverApiKey", null);
        serverApiPath = json.optString("serverApiPath", null);
        serverMainUrl = json.optString("serverMainUrl", null);
        serverSearchUrl = json.optString("serverSearchUrl", null);
        serverAppVersion = json.optString("serverAppVersion", null);
        serverReferer = json.optString("serverReferer", null);
        serverStreamUrl = json.optString("serverStreamUrl", null);
        serverCookie = json.optString("serverCookie", null);
        // username and password are separate fields from user, pass, proxyUser and proxyPass. Each
        // reads only its own key.
        username = json.optString("username", null);
        password = json.optString("password", null);
        ajaxPath = json.optString("ajaxPath", null);
        proxyIp = json.optString("proxyIp", null);
        proxyUsername = json.optString("proxyUsername", null);
        proxyPassword = json.optString("proxyPassword", null);
        // The series and movie start values are kept as text. Any numeric use needs parsing, and a
        // null check comes first.
        seriesStartValue = json.optString("seriesStartValue", null);
        seriesStartReference = json.optString("seriesStartReference", null);
        movieStartValue = json.optString("movieStartValue", null);
        movieStartReference = json.optString("movieStartReference", null);
        serverBoSiteTextOne = json.optString("serverBoSiteTextOne", null);
        serverBoSiteTextTwo = json.optString("serverBoSiteTextTwo", null);
        serverBoSiteTextThree = json.optString("serverBoSiteTextThree", null);
        serverBoSiteTextFour = json.optString("serverBoSiteTextFour", null);
        serverBoSiteTextFive = json.optString("serverBoSiteTextFive", null);
        serverBoBaseUrl = json.optString("serverBoBaseUrl", null);
        backupHost = json.optString("backupHost", null);
        backupPort = json.optString("backupPort", null);
        // sourceToken is the last key read. A field added to the class gets a value only if a
        // matching line is added here.
        sourceToken = json.optString("sourceToken", null);
    }

    /** Site SO: "check" sends its WebView pages without the proxy; its info screen's addresses. */
    public String clientMode, serverUrl, posterPath, coverUrl, backdropUrl;

    /** Site DS: its API (address, paths, client headers, the id key) and its server screen's post. */
    public String dsApiBaseUrl, dsEpisodesPath, dsApiPath, dsClientSecret, dsClientId, dsEndpointPath, dsDramaIdKey,
            sourceUrl, serverBaseUrl, hostUrl, pathUrl, textUrl, fileUrl, queryUrl, formFieldName, postPath;
}
