package hc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The document answers of a site that is read as a document store over REST (BO's screens): a
 * query answer is an array of {"document": {...}}, a listing is {"documents": [...]}, and each
 * document has a "name" (its path, ".../documents/Collection/id") and "fields" of typed values
 * ({"stringValue": ...}, {"integerValue": ...}, {"arrayValue": {"values": [...]}}).
 */
public final class FirestoreDocs {
    private FirestoreDocs() {
    }

    /** The documents of a query answer or a listing, in order; none for an empty or unreadable text. */
    public static List<JSONObject> documents(String body) {
        ArrayList<JSONObject> out = new ArrayList<>();
        String text = body == null ? "" : body.trim();
        try {
            if (text.startsWith("[")) {
                JSONArray rows = new JSONArray(text);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject doc = rows.getJSONObject(i).optJSONObject("document");
                    if (doc != null) {
                        out.add(doc);
                    }
                }
            } else if (text.startsWith("{")) {
                JSONObject answer = new JSONObject(text);
                JSONArray docs = answer.optJSONArray("documents");
                if (docs == null && answer.has("fields")) {
                    out.add(answer);
                }
                for (int i = 0; docs != null && i < docs.length(); i++) {
                    out.add(docs.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            out.clear();
        }
        return out;
    }

    /** The text of a field ("" when absent); an array field gives its values joined by ", ". */
    public static String field(JSONObject doc, String name) {
        JSONObject fields = doc.optJSONObject("fields");
        JSONObject value = fields == null ? null : fields.optJSONObject(name);
        if (value == null) {
            return "";
        }
        JSONObject array = value.optJSONObject("arrayValue");
        if (array != null) {
            StringBuilder sb = new StringBuilder();
            JSONArray values = array.optJSONArray("values");
            for (int i = 0; values != null && i < values.length(); i++) {
                sb.append(i > 0 ? ", " : "").append(scalar(values.optJSONObject(i)));
            }
            return sb.toString();
        }
        return scalar(value);
    }

    private static String scalar(JSONObject value) {
        if (value == null) {
            return "";
        }
        for (String kind : new String[]{"stringValue", "integerValue", "doubleValue", "booleanValue", "referenceValue", "timestampValue"}) {
            if (value.has(kind)) {
                return value.optString(kind);
            }
        }
        return "";
    }

    /** The document's path under the store's "/documents" root ("/Movies/m1"). */
    public static String path(JSONObject doc) {
        String name = doc.optString("name");
        int at = name.indexOf("/documents/");
        return at < 0 ? "/" + name : name.substring(at + "/documents".length());
    }

    /** The address of a document, on the store root of the address it was read from. */
    public static String link(String requestUrl, JSONObject doc) {
        int at = requestUrl.indexOf("/documents");
        String root = at < 0 ? requestUrl.replaceAll("/+$", "") : requestUrl.substring(0, at + "/documents".length());
        return root + path(doc);
    }

    /** Title cards of a query answer: name, poster, the document's address and its type text. */
    public static List<TitleItem> cards(String body, String requestUrl) {
        ArrayList<TitleItem> out = new ArrayList<>();
        for (JSONObject doc : documents(body)) {
            out.add(new TitleItem(field(doc, "name"), field(doc, "poster"), link(requestUrl, doc), field(doc, "type")));
        }
        return out;
    }
}
