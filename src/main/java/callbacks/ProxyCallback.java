/*
 * Supplies proxy credentials to OkHttp for the site screens that load through an authenticating
 * HTTP proxy, and takes the kind 28 server list for Info_Activity_SM. When the proxy challenges a
 * request, authenticate asks credentials for the owner screen's user and password and sends the
 * request again with a Proxy-Authorization header, at most once per request. credentials maps each
 * screen class to the pair of fields that class keeps. onServerList is the RetryFetcher path: it
 * stores the list on the application and continues that screen's loading on the main thread.
 */
package callbacks;

import com.garvenix.orgss.Server_PM.Activity.Server_Activity_PM;

import com.garvenix.orgss.Server_PM.Activity.List_Activity_PM;

import com.garvenix.orgss.Server_MP.Activity.Server_Activity_MP;

import androidx.annotation.Nullable;

import com.garvenix.orgss.Server_MP.Activity.List_Activity_MP;
import com.garvenix.orgss.Server_MP.Activity.SearchActivity_MP;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Answers the HTTP proxy's challenge of a site screen that loads through its proxy, with the
 * user name and password the screen was given; a challenge already answered is given up.
 */
public final class ProxyCallback implements Authenticator, loader.RetryFetcher.Listener {
    /**
     * The screen whose credentials are sent; it is typed Object because it may be any of the site
     * screen classes matched in credentials.
     */
    public final Object owner;
    /**
     * Kind handed on to InfoLoadTask in onServerList; authenticate and credentials do not read it.
     */
    public final int type;

    public ProxyCallback(Object owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    /** The owner's proxy user and password. */
    public static String credentials(Object owner) {
        // Each branch reads the field pair of one screen class, and the field names differ between
        // classes, so a screen added to proxy loading needs its own branch here.
        if (owner instanceof List_Activity_MP) {
            List_Activity_MP a = (List_Activity_MP) owner;
            // Credentials.basic joins user and password with a colon, Base64-encodes the result
            // (ISO-8859-1 by default) and puts "Basic " in front.
            return Credentials.basic(a.proxyUser, a.proxyPass);
        }
        if (owner instanceof List_Activity_PM) {
            List_Activity_PM a = (List_Activity_PM) owner;
            return Credentials.basic(a.username, a.password);
        }
        if (owner instanceof Server_Activity_PM) {
            Server_Activity_PM a = (Server_Activity_PM) owner;
            return Credentials.basic(a.userValue, a.passwordValue);
        }
        if (owner instanceof Server_Activity_MP) {
            Server_Activity_MP a = (Server_Activity_MP) owner;
            return Credentials.basic(a.user, a.pass);
        }
        if (owner instanceof com.garvenix.orgss.Server_FH.Activity.Server_Activity_FH) {
            com.garvenix.orgss.Server_FH.Activity.Server_Activity_FH a = (com.garvenix.orgss.Server_FH.Activity.Server_Activity_FH) owner;
            return Credentials.basic(a.proxyUsername, a.proxyPasswordValue);
        }
        if (owner instanceof com.garvenix.orgss.Server_FS.Activity.Server_Activity_FS) {
            com.garvenix.orgss.Server_FS.Activity.Server_Activity_FS a = (com.garvenix.orgss.Server_FS.Activity.Server_Activity_FS) owner;
            return Credentials.basic(a.proxyUser, a.proxyPass);
        }
        if (owner instanceof com.garvenix.orgss.Server_FS.Activity.List_Activity_FS) {
            com.garvenix.orgss.Server_FS.Activity.List_Activity_FS a = (com.garvenix.orgss.Server_FS.Activity.List_Activity_FS) owner;
            return Credentials.basic(a.proxyUsername, a.proxyPassword);
        }
        if (owner instanceof com.garvenix.orgss.Server_FS.Activity.SearchActivity_FS) {
            com.garvenix.orgss.Server_FS.Activity.SearchActivity_FS a = (com.garvenix.orgss.Server_FS.Activity.SearchActivity_FS) owner;
            return Credentials.basic(a.proxyUsername, a.proxyPassword);
        }
        if (owner instanceof com.garvenix.orgss.Server_SV.Activity.Server_Activity_SV) {
            com.garvenix.orgss.Server_SV.Activity.Server_Activity_SV a = (com.garvenix.orgss.Server_SV.Activity.Server_Activity_SV) owner;
            return Credentials.basic(a.proxyUsername, a.proxyPassword);
        }
        if (owner instanceof com.garvenix.orgss.Server_SV.Activity.List_Activity_SV) {
            com.garvenix.orgss.Server_SV.Activity.List_Activity_SV a = (com.garvenix.orgss.Server_SV.Activity.List_Activity_SV) owner;
            return Credentials.basic(a.proxyUsername, a.proxyPassword);
        }
        if (owner instanceof com.garvenix.orgss.Server_SV.Activity.SearchActivity_SV) {
            com.garvenix.orgss.Server_SV.Activity.SearchActivity_SV a = (com.garvenix.orgss.Server_SV.Activity.SearchActivity_SV) owner;
            return Credentials.basic(a.proxyUsername, a.proxyPassword);
        }
        if (owner instanceof com.garvenix.orgss.Server_RO.Activity.Server_Activity_RO) {
            com.garvenix.orgss.Server_RO.Activity.Server_Activity_RO a = (com.garvenix.orgss.Server_RO.Activity.Server_Activity_RO) owner;
            return Credentials.basic(a.proxyUserName, a.proxyPasswordValue);
        }
        if (owner instanceof com.garvenix.orgss.Server_SM.Activity.List_Activity_SM) {
            com.garvenix.orgss.Server_SM.Activity.List_Activity_SM a = (com.garvenix.orgss.Server_SM.Activity.List_Activity_SM) owner;
            return Credentials.basic(a.username, a.password);
        }
        if (owner instanceof com.garvenix.orgss.Server_SM.Activity.Info_Activity_SM) {
            com.garvenix.orgss.Server_SM.Activity.Info_Activity_SM a = (com.garvenix.orgss.Server_SM.Activity.Info_Activity_SM) owner;
            return Credentials.basic(a.username, a.password);
        }
        if (owner instanceof com.garvenix.orgss.Server_SM.Activity.Episeod_Activity_SM) {
            com.garvenix.orgss.Server_SM.Activity.Episeod_Activity_SM a = (com.garvenix.orgss.Server_SM.Activity.Episeod_Activity_SM) owner;
            return Credentials.basic(a.username, a.password);
        }
        if (owner instanceof com.garvenix.orgss.Server_SM.Activity.SearchActivity_SM) {
            com.garvenix.orgss.Server_SM.Activity.SearchActivity_SM a = (com.garvenix.orgss.Server_SM.Activity.SearchActivity_SM) owner;
            return Credentials.basic(a.username, a.password);
        }
        // Server_Activity_SM keeps its pair in proxyUser and proxyPassword, unlike the other SM
        // screens, which use username and password.
        if (owner instanceof com.garvenix.orgss.Server_SM.Activity.Server_Activity_SM) {
            com.garvenix.orgss.Server_SM.Activity.Server_Activity_SM a = (com.garvenix.orgss.Server_SM.Activity.Server_Activity_SM) owner;
            return Credentials.basic(a.proxyUser, a.proxyPassword);
        }
        // Any owner not matched above is cast to SearchActivity_MP, and an owner of yet another
        // type throws ClassCastException here.
        SearchActivity_MP a = (SearchActivity_MP) owner;
        return Credentials.basic(a.user, a.pass);
    }

    /**
     * Returning null tells OkHttp to stop answering the challenge and hand the challenge response
     * back to the caller.
     */
    @Nullable
    @Override
    public Request authenticate(@Nullable Route route, Response response) {
        // A request that already carries Proxy-Authorization has had these credentials refused, so
        // sending the same header again would only repeat the challenge.
        if (response.request().header("Proxy-Authorization") != null) {
            return null;
        }
        // newBuilder copies the original request, and header() replaces any value already set
        // under that name.
        return response.request().newBuilder().header("Proxy-Authorization", credentials(owner)).build();
    }

    /**
     * Kind 28: the server list that Info_Activity_SM asked for when the app had none; it is kept
     * on the application and the screen goes on with the site's home address.
     */
    @Override
    public void onServerList(core.AppData data) {
        // Only an Info_Activity_SM owner can take this path; the cast fails for the other screens.
        com.garvenix.orgss.Server_SM.Activity.Info_Activity_SM a = (com.garvenix.orgss.Server_SM.Activity.Info_Activity_SM) owner;
        ((com.garvenix.orgss.Server_MO.MyApplication) a.getApplication()).timeTracker = data;
        // runOnUiThread runs the task at once when called on the main thread and otherwise queues
        // it there.
        a.runOnUiThread(new details.InfoLoadTask(a, data.wecima, type));
    }
}
